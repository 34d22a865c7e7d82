// Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language: only what Skyfront uses.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** en_us only: every {@code assets/<namespace>/lang/en_us.json} found on the class path, merged. */
public abstract class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static final Pattern UNSUPPORTED_FORMAT_PATTERN = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static volatile Language instance;

    /**
     * Fills the instance lazily on the first call, using double-checked locking on the volatile
     * field, whereas Minecraft loads it eagerly from loadDefault when the class initializes and
     * offers inject to replace it.
     */
    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                language = instance;
            }
        }
        return language;
    }

    private static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft", "neoforge", "skyfront"));
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    File[] dirs = new File(root.toURI()).listFiles(File::isDirectory);
                    if (dirs != null) for (File dir : dirs) namespaces.add(dir.getName());
                } else if ("jar".equals(root.getProtocol())) {
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String[] parts = e.nextElement().getName().split("/");
                        if (parts.length > 2 && parts[0].equals("assets")) namespaces.add(parts[1]);
                    }
                }
            }
            for (String namespace : namespaces) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        loadFromJson(in, map::put);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Couldn't read the language files", e);
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String defaultValue) {
                return map.getOrDefault(key, defaultValue);
            }

            @Override
            public boolean has(String key) {
                return map.containsKey(key);
            }
        };
    }

    public static void loadFromJson(InputStream stream, java.util.function.BiConsumer<String, String> output) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            output.accept(entry.getKey(), UNSUPPORTED_FORMAT_PATTERN.matcher(entry.getValue().getAsString()).replaceAll("%$1s"));
        }
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String defaultValue);

    public abstract boolean has(String key);

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, string) -> {
            parts.add(FormattedCharSequence.forward(string, style));
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }
}

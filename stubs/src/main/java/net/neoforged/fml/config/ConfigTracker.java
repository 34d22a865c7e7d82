// Stand-in for NeoForge 21.1's net.neoforged.fml.config.ConfigTracker: only what Skyfront uses.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Keeps the registered configs. Each one is loaded when registered: the TOML file under
 * {@code FMLPaths.CONFIGDIR} is read (created empty if missing), corrected against the spec
 * (missing keys get their defaults, comments are written) and saved when it needed correcting.
 */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new ArrayList<>();

    private ConfigTracker() {}

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        ModConfig config = new ModConfig(type, spec, container, fileName);
        configs.add(config);
        load(config, FMLPaths.CONFIGDIR.get());
        return config;
    }

    private static void load(ModConfig modConfig, Path configDir) {
        Path file = configDir.resolve(modConfig.getFileName());
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create config directory " + file.getParent(), e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().writingMode(WritingMode.REPLACE).build();
        config.load();
        modConfig.fullPath = file;
        IConfigSpec spec = modConfig.getSpec();
        if (!spec.isCorrect(config)) {
            spec.correct(config);
            config.save();
        }
        // Unlike NeoForge, no ModConfigEvent.Loading is posted and no file watcher reloads later
        // edits.
        spec.acceptConfig(new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() {
                return config;
            }

            @Override
            public void save() {
                config.save();
            }
        });
    }
}

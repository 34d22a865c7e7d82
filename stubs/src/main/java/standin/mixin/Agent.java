// The stand-in launcher's Java agent: applies the mods' mixin configs and enum extensions at class load,
// as NeoForge's loader does.
package standin.mixin;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Agent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/slf4j/", "org/apache/", "org/junit/", "org/opentest4j/",
            "org/apiguardian/", "io/netty/", "org/lwjgl/", "org/joml/", "it/unimi/", "com/electronwill/",
            "net/jodah/", "org/jetbrains/", "standin/", "net/neoforged/bus/", "org/apache/maven/"};

    private Agent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        List<String> mixinConfigs = new ArrayList<>();
        List<String> enumExtensions = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Config toml = new TomlParser().parse(in);
                List<Config> mixins = toml.getOrElse("mixins", List.of());
                for (Config mixin : mixins) mixinConfigs.add(mixin.get("config"));
                List<Config> mods = toml.getOrElse("mods", List.of());
                for (Config mod : mods) {
                    String file = mod.get("enumExtensions");
                    if (file != null) enumExtensions.add(file);
                }
            }
        }
        EnumExtender.load(enumExtensions);

        MixinBootstrap.init();
        for (String config : mixinConfigs) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Client and server share this process, as in singleplayer: the configs' client mixins apply too.
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);

        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                                    ProtectionDomain domain, byte[] bytes) {
                if (className == null || redefined != null) return null;
                for (String prefix : SKIPPED) if (className.startsWith(prefix)) return null;
                try {
                    byte[] out = EnumExtender.transform(className, bytes);
                    String name = className.replace('/', '.');
                    return StandInMixinService.transformer.transformClassBytes(name, name, out);
                } catch (Throwable t) {
                    // A failed transform is only printed, and returning null lets the class load
                    // unchanged; under NeoForge's own loader a mixin that fails to apply stops the
                    // game instead.
                    System.err.println("[standin] transforming " + className + " failed: " + t);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}

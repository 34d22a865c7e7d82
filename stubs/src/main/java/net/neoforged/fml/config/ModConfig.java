// Stand-in for NeoForge 21.1's net.neoforged.fml.config.ModConfig: only what Skyfront uses.
package net.neoforged.fml.config;

import java.nio.file.Path;
import javax.annotation.Nullable;
import net.neoforged.fml.ModContainer;

public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String fileName;
    private final ModContainer container;
    @Nullable
    Path fullPath;

    ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
        this.container = container;
    }

    public String getFileName() {
        return fileName;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public enum Type {
        /**
         * Only COMMON exists here; NeoForge also has CLIENT, SERVER and STARTUP.
         */
        COMMON;
    }
}

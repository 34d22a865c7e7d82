// Stand-in for NeoForge 21.1's net.neoforged.fml.config.ModConfig: only what Skyfront uses.
package net.neoforged.fml.config;

public final class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }
}

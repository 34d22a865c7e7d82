// Stand-in for NeoForge 21.1's net.neoforged.fml.config.IConfigSpec: only what Skyfront uses.
package net.neoforged.fml.config;

public interface IConfigSpec {
}

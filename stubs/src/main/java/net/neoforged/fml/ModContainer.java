// Stand-in for NeoForge 21.1's net.neoforged.fml.ModContainer: only what Skyfront uses.
package net.neoforged.fml;

public abstract class ModContainer {
}

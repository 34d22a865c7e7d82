// Stand-in for NeoForge 21.1's net.neoforged.fml.ModList: only what Skyfront uses.
package net.neoforged.fml;

public class ModList {
}

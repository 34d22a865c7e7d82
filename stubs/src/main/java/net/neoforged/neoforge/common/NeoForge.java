// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.NeoForge: only what Skyfront uses.
package net.neoforged.neoforge.common;

public class NeoForge {
}

// Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.Capabilities: only what Skyfront uses.
package net.neoforged.neoforge.capabilities;

public final class Capabilities {
    public static final class EnergyStorage {}
}

// Stand-in for NeoForge 21.1's net.neoforged.neoforge.network.PacketDistributor: only what Skyfront uses.
package net.neoforged.neoforge.network;

public final class PacketDistributor {
}

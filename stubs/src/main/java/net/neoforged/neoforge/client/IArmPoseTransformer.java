// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.IArmPoseTransformer: only what Skyfront uses.
package net.neoforged.neoforge.client;

@FunctionalInterface public interface IArmPoseTransformer {
}

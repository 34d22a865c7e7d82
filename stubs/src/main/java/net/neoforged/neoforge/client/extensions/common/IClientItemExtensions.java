// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: only what Skyfront uses.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}

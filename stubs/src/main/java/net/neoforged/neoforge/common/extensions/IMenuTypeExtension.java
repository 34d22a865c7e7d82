// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.extensions.IMenuTypeExtension: only what Skyfront uses.
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension<T> {
}

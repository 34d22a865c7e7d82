// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.IItemDecorator: only what Skyfront uses.
package net.neoforged.neoforge.client;

public interface IItemDecorator {
}

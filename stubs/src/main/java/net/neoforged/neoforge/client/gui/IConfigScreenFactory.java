// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.gui.IConfigScreenFactory: only what Skyfront uses.
package net.neoforged.neoforge.client.gui;

public interface IConfigScreenFactory {
}

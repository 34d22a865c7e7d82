// Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.settings.KeyConflictContext: only what Skyfront uses.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;
}

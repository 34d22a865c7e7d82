// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLPaths: only what Skyfront uses.
package net.neoforged.fml.loading;

public enum FMLPaths {
    GAMEDIR, MODSDIR, CONFIGDIR;
}

// Stand-in for NeoForge 21.1's net.neoforged.fml.loading.FMLPaths: only what Skyfront uses.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Paths under the game directory: the working directory unless the start calls {@link #loadAbsolutePaths}. */
public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Paths.get(".").toAbsolutePath().normalize();
    private final String[] relative;

    FMLPaths(String... relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path rootPath) {
        gameDir = rootPath.toAbsolutePath().normalize();
    }

    public Path relative() {
        return Paths.get("", relative);
    }

    public Path get() {
        return relative.length == 0 ? gameDir : gameDir.resolve(relative());
    }
}

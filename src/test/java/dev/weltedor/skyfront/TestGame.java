/*
 * Starts the shared game once, on the first call to get, in a new temporary directory, and runs it
 * 20 ticks before handing it out; every later call, from any test class, gets that same running
 * instance.
 */
package dev.weltedor.skyfront;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import standin.Main;

/**
 * The one game every test runs in: the stand-in host started as the README starts it (the mod loaded
 * by its host, a flat overworld, one player joined), in a fresh game directory.
 */
public final class TestGame {
    private static Main game;

    private TestGame() {}

    public static synchronized Main get() {
        if (game == null) {
            try {
                game = Main.start(Files.createTempDirectory("skyfront-test"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            game.tick(20);
        }
        return game;
    }
}

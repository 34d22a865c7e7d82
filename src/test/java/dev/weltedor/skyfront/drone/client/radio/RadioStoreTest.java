/*
 * Checks that RadioStore.load builds a full RadioProfile from the radio JSON in the config
 * directory. Fields the file leaves out or sets to null take their defaults, and text that cannot
 * be parsed gives a default profile. The constructor records whatever file is already there, and
 * putBack writes it back after each test or deletes the file the test wrote.
 */
package dev.weltedor.skyfront.drone.client.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.drone.radio.RadioProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RadioStoreTest {
    private final Path file;
    private final byte[] before;

    /**
     * JUnit builds a fresh instance for every test, so before holds the file's bytes from just
     * before that test, or null if there was no file.
     */
    RadioStoreTest() throws IOException {
        TestGame.get();
        file = FMLPaths.CONFIGDIR.get().resolve("skyfront-radio.json");
        before = Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    @AfterEach
    void putBack() throws IOException {
        if (before != null) {
            Files.write(file, before);
        } else {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void aFileWithFieldsMissingIsRepairedAndAnUnreadableOneGivesDefaults() throws IOException {
        Files.writeString(file, "{\"deadband\": 0.05, \"roll\": {\"axis\": 4}, \"arm\": {\"index\": 3}, \"deviceName\": null}");
        RadioProfile partial = RadioStore.load();
        assertEquals(0.05F, partial.deadband, 1e-6);
        assertEquals(4, partial.roll.axis);
        // pitch is absent from the JSON, so its axis comes from the default profile; arm names
        // only an index, so its source and mode are defaults too.
        assertEquals(1, partial.pitch.axis, "missing channel takes its default");
        assertEquals(RadioProfile.Source.NONE, partial.arm.source);
        assertEquals(RadioProfile.AuxMode.SWITCH, partial.arm.mode);
        assertEquals(3, partial.arm.index);
        assertEquals("", partial.deviceName);
        // Channels the file never names are still created, not left null.
        assertNotNull(partial.cameraTilt);
        assertNotNull(partial.zoomIn);

        // Text that is not JSON must not throw; load returns defaults, compared here by deadband.
        Files.writeString(file, "{ not json");
        assertEquals(new RadioProfile().deadband, RadioStore.load().deadband);
    }
}

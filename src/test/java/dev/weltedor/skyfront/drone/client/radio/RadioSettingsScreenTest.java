/*
 * Opens the radio settings screen the two ways a player can, by its key and by the mod list's
 * config button, and drives it with real mouse clicks found by widget label. The first test walks
 * through deadband, calibration and stick detection without a controller, then reads the result
 * back with RadioStore.load. The second checks that Done returns to the screen the settings were
 * opened from. Fields remember the profile's deadband and roll axis so that putBack can restore
 * them and write the file again.
 */
package dev.weltedor.skyfront.drone.client.radio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.drone.client.DroneKeys;
import dev.weltedor.skyfront.drone.radio.RadioProfile;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Main;

class RadioSettingsScreenTest {
    private final Main game = TestGame.get();
    private final Minecraft minecraft = game.minecraft;
    /**
     * JUnit builds a new instance for each test, so these hold the values from just before that
     * test.
     */
    private final float deadband = RadioInput.profile().deadband;
    private final int rollAxis = RadioInput.profile().roll.axis;

    @AfterEach
    void putBack() {
        minecraft.setScreen(null);
        DroneKeys.RADIO_SETTINGS.setKey(InputConstants.UNKNOWN);
        RadioInput.profile().deadband = deadband;
        RadioInput.profile().roll.axis = rollAxis;
        // Saved so the file on disk holds the restored profile, not the test's changes.
        RadioInput.save();
    }

    /** Clicks the widget showing this text, with the mouse, as a player does. */
    private void click(String label) {
        // Matches the whole label exactly and takes the first match; a missing label fails the
        // test and names that label.
        AbstractWidget widget = minecraft.screen.children().stream()
                .filter(child -> child instanceof AbstractWidget w && w.getMessage().getString().equals(label))
                .map(AbstractWidget.class::cast).findFirst().orElseThrow(() -> new AssertionError("no " + label));
        // Widget positions are in GUI units while the mouse reports window pixels, so the centre
        // is multiplied by the GUI scale, e.g. at scale 2 a widget at x 100 and width 50 is
        // clicked at 250.
        double scale = minecraft.getWindow().getGuiScale();
        minecraft.mouseHandler.onMove(0L, (widget.getX() + widget.getWidth() / 2.0) * scale,
                (widget.getY() + widget.getHeight() / 2.0) * scale);
        // Left button pressed, then released.
        minecraft.mouseHandler.onPress(0L, 0, 1, 0);
        minecraft.mouseHandler.onPress(0L, 0, 0, 0);
    }

    /** The text of a rendered frame, its wrapped lines joined. */
    private String shown() {
        // Joined with spaces so that a sentence wrapped over several lines still matches as one.
        return String.join(" ", game.frame().drawnStrings());
    }

    @Test
    void itsKeyOpensItAndADeadbandAndStickChangeIsSavedToTheFile() {
        // The key is unbound by default; putBack unbinds it again.
        DroneKeys.RADIO_SETTINGS.setKey(InputConstants.Type.KEYSYM.getOrCreate(82));
        KeyMapping.click(DroneKeys.RADIO_SETTINGS.getKey());
        // One tick for the key click to open the screen.
        game.tick();
        assertInstanceOf(RadioSettingsScreen.class, minecraft.screen);
        String device = shown();
        assertTrue(device.contains("Device: nothing connected"), device);

        // One click takes the deadband from 2% to 3%, the 0.03 read back below.
        click("Deadband: 2%");
        click("Calibrate");
        String sweep = shown();
        assertTrue(sweep.contains("Move both sticks through their full travel, then press Next."), sweep);
        click("Next");
        click("Done");
        click("Sticks");
        click("Axis 1");
        click("Detect");
        String detecting = shown();
        assertTrue(detecting.contains("Move the roll stick left and right.") && detecting.contains("No controller found"),
                detecting);
        // Cancel leaves detection, which found no controller, and Done closes the screen.
        click("Cancel");
        click("Done");
        assertNull(minecraft.screen);

        // Read from the file, so this passes only if the changes were written out.
        RadioProfile saved = RadioStore.load();
        assertEquals(0.03F, saved.deadband, 1e-6);
        assertEquals(1, saved.roll.axis);
        assertEquals(List.of(), saved.calibration, "nothing to calibrate without a controller");
    }

    @Test
    void theModsListConfigButtonOpensItAndDoneGoesBack() {
        // Any screen serves as the parent, and assertSame below checks that Done goes back to this
        // very one.
        Screen modList = new Screen(Component.literal("Mods")) {};
        minecraft.setScreen(modList);
        ModContainer skyfront = ModList.get().getModContainerById("skyfront").orElseThrow();
        // Builds the screen through the mod's registered IConfigScreenFactory, as the mods list's
        // config button does.
        minecraft.setScreen(skyfront.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(skyfront, modList));
        assertTrue(shown().contains("Radio Settings"));
        click("Done");
        assertSame(modList, minecraft.screen);
    }
}

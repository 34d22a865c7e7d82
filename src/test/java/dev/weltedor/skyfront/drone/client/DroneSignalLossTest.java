/*
 * Tests DroneSignalLoss, the client state that takes over the screen when a flown drone's link
 * drops. The first test flies a drone past its range edge and checks each stage on rendered
 * frames: a frozen picture, then "No signal", then blanked readouts. A use click then clears the
 * state, and the action bar reports the cause. The second test drives the state directly through
 * begin, tick and clear, and the first cause sets the timing.
 */
package dev.weltedor.skyfront.drone.client;

import static dev.weltedor.skyfront.drone.client.Pilot.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DroneSignalLossTest {
    @AfterEach
    void land() {
        // Cleared first, so no loss left over by a test outlives it into the next one.
        DroneSignalLoss.clear();
        Pilot.land();
    }

    @Test
    void flyingPastTheRangeEdgeFreezesThenBlanksTheFeedUntilTheUseClick() {
        // Two blocks inside the Mavic's 500-block range, out of the pilot's sight: the link carries it.
        DroneEntity mavic = Pilot.fly(DroneEntities.DRONE, 498, 2);
        // The drone faces +Z, so strafing left carries it east, further from the pilot and across
        // the range edge.
        Pilot.hold(GAME.minecraft.options.keyLeft, true);
        // The loop stops as soon as the loss begins and gives up after 40 ticks.
        for (int i = 0; i < 40 && !DroneSignalLoss.isActive(); i++) {
            Pilot.run(1);
        }
        Pilot.hold(GAME.minecraft.options.keyLeft, false);
        assertTrue(DroneSignalLoss.isActive(), "the link dropped at " + mavic.distanceTo(GAME.player));
        assertFalse(mavic.isControlled());

        // Just after the drop the picture is frozen: neither the "No signal" text nor blanked
        // readouts are shown yet.
        List<String> frozen = GAME.frame().drawnStrings();
        assertFalse(frozen.contains("No signal"), frozen::toString);
        assertFalse(frozen.contains("--"), frozen::toString);
        // Ten more ticks bring "No signal" while readouts still show; thirty after that, the
        // readouts turn to "--".
        Pilot.run(10);
        List<String> lost = GAME.frame().drawnStrings();
        assertTrue(lost.contains("No signal"), lost::toString);
        assertFalse(lost.contains("--"), lost::toString);
        Pilot.run(30);
        assertTrue(GAME.frame().drawnStrings().contains("--"), "readouts withheld once blanked");

        Pilot.useClick();
        GAME.tick(1);
        assertFalse(DroneSignalLoss.isActive());
        assertFalse(DroneControl.holdsTheScreen());
        List<String> hud = GAME.frame().drawnStrings();
        assertTrue(hud.contains("Signal lost: out of range"), "the action bar, once the HUD is back: " + hud);
    }

    @Test
    void theFirstCauseKeepsItsTiming() {
        assertTrue(DroneSignalLoss.begin(DroneSignalLoss.Cause.DESTROYED));
        // A second cause while one is active is refused, so DESTROYED keeps its timing.
        assertFalse(DroneSignalLoss.begin(DroneSignalLoss.Cause.OUT_OF_RANGE));
        for (int i = 0; i < 6; i++) {
            assertFalse(DroneSignalLoss.isBlanked());
            DroneSignalLoss.tick();
        }
        // Not blanked after five ticks, blanked after the sixth.
        assertTrue(DroneSignalLoss.isBlanked(), "shot down: blanked after 6 ticks");
        assertFalse(DroneSignalLoss.showNoSignal());
        DroneSignalLoss.clear();
        assertEquals(0, DroneSignalLoss.elapsed());

        // A fresh start after clear, this time with CRASH as the cause.
        DroneSignalLoss.begin(DroneSignalLoss.Cause.CRASH);
        for (int i = 0; i < 21; i++) {
            DroneSignalLoss.tick();
        }
        assertFalse(DroneSignalLoss.isBlanked(), "a crash not yet confirmed by the server never blanks");
    }
}

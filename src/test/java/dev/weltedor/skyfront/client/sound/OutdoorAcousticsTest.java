/*
 * Checks that the night factor eases in on the client tick after the day time jumps to midnight,
 * and that night raises the direct level of a sound 4500 blocks away.
 */
package dev.weltedor.skyfront.client.sound;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.TestGame;

import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

import standin.Main;

class OutdoorAcousticsTest {
    @Test
    void nightEasesInWithTheDayCycleAndCarriesSoundFurther() {
        Main game = TestGame.get();
        ServerLevel level = game.server.overworld();
        long day = level.getDayTime();
        float heard = OutdoorAcoustics.directLevel(4500);
        try {
            // Midnight: the client tick eases night in by 2% of the gap a tick.
            level.setDayTime(18000);
            // From no night at all, 80 ticks at 2% of the gap give 1 - 0.98^80, about 0.80.
            game.tick(80);
            assertTrue(OutdoorAcoustics.night() > 0.5f, "night " + OutdoorAcoustics.night());
            assertTrue(OutdoorAcoustics.directLevel(4500) > heard);
        } finally {
            level.setDayTime(day);
            // 300 ticks ease the factor back toward the restored time, leaving 0.98^300, about
            // 0.002, of the gap.
            game.tick(300);
        }
    }
}

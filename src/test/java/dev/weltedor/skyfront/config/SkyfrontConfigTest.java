/*
 * Tests forbidden-zone parsing and packing and the isBlocked rules as pure functions, then tests
 * reloadFromFile against a hand-written config file in the shared test game.
 */
package dev.weltedor.skyfront.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.config.SkyfrontConfig.ForbiddenZone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class SkyfrontConfigTest {

    @Test
    void zoneRules() {
        // Spaces are trimmed and corners sorted, so x1, z1 is the minimum corner: " 100, 0 ,0,50"
        // gives 0, 0, 100, 50.
        ForbiddenZone zone = ForbiddenZone.parse(" 100, 0 ,0,50");
        assertArrayEquals(new int[] {0, 0, 100, 50}, new int[] {zone.x1, zone.z1, zone.x2, zone.z2});
        // Anything other than four integers parses to null.
        assertNull(ForbiddenZone.parse("1,2,3"));
        assertNull(ForbiddenZone.parse("1,2,3,4,5"));
        assertNull(ForbiddenZone.parse("1,2,3,x"));

        // Bad entries are skipped, and each good zone adds four sorted ints, so two zones give
        // eight.
        int[] zones = SkyfrontConfig.packZones(List.of("100,0,0,50", "not a zone", "-10,-10,-20,-20"));
        assertArrayEquals(new int[] {0, 0, 100, 50, -20, -20, -10, -10}, zones);

        // isBlocked takes x and z, whether the whitelist is on, its zones, whether the blacklist
        // is on, and its zones.
        assertFalse(SkyfrontConfig.isBlocked(50, 25, false, zones, false, zones), "both lists off");
        assertTrue(SkyfrontConfig.isBlocked(100, 50, false, new int[0], true, zones), "edges belong to the zone");
        assertFalse(SkyfrontConfig.isBlocked(101, 50, false, new int[0], true, zones));
        assertTrue(SkyfrontConfig.isBlocked(0, 0, true, new int[0], false, zones), "an empty whitelist allows nothing");
        // The point is inside a whitelisted zone and outside the only blacklisted one, so it is
        // allowed.
        assertFalse(SkyfrontConfig.isBlocked(-15, -15, true, zones, true, new int[] {0, 0, 1, 1}));
        // The point lies outside every whitelisted zone, so it is blocked.
        assertTrue(SkyfrontConfig.isBlocked(200, 0, true, zones, false, new int[0]));
        assertTrue(SkyfrontConfig.isBlocked(-15, -15, true, zones, true, zones), "a forbidden zone wins over an allowed one");
    }

    /** A file holding two values: one taken, one out of its range kept out; values the file lacks stay as they are. */
    @Test
    void reloadFromFileTakesTheFileAndRefusesAnOutOfRangeValue() throws IOException {
        TestGame.get();
        Path file = FMLPaths.CONFIGDIR.get().resolve(SkyfrontConfig.FILE_NAME);
        String saved = Files.readString(file);
        int range = SkyfrontConfig.RADAR_DETECT_RANGE.get();
        int siren = SkyfrontConfig.SIREN_RANGE.get();
        double health = SkyfrontConfig.SHAHED_HEALTH.get();
        try {
            // The file holds only two values, and a siren range of 4 lies outside its allowed
            // range.
            Files.writeString(file, "[radar]\ndetectRange = 640\n\n[siren]\nrange = 4\n");
            // The result counts one value taken and names siren.range as refused.
            assertEquals(new SkyfrontConfig.ReloadResult(1, List.of("siren.range"), true), SkyfrontConfig.reloadFromFile());
            assertEquals(640, SkyfrontConfig.RADAR_DETECT_RANGE.get());
            assertEquals(siren, SkyfrontConfig.SIREN_RANGE.get());
            // Health is absent from the file, so it keeps its value.
            assertEquals(health, SkyfrontConfig.SHAHED_HEALTH.get());
        } finally {
            Files.writeString(file, saved);
            // Restoring the saved text and reloading brings the range back, which is checked after
            // the finally block.
            SkyfrontConfig.reloadFromFile();
        }
        assertEquals(range, SkyfrontConfig.RADAR_DETECT_RANGE.get());
    }
}

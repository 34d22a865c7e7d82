/*
 * Drives the drone route screen through a simulated game. open seats a drone at a ShahedSite,
 * opens its terminal's route screen and zooms the map, so that the helpers can turn world
 * coordinates into screen pixels. The tests then place points by clicking the map or by typing
 * them into the waypoint editor. They check the terminal entry's route array, the drawn text and
 * the HUD messages the server sends back. open must run first in each test, because it sets the
 * site, entry, screen and origin that every helper reads.
 */
package dev.weltedor.skyfront.client.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.block.entity.ShahedTerminalBlockEntity;
import dev.weltedor.skyfront.client.ClientWorldMapData;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.entity.ShahedEntity;
import dev.weltedor.skyfront.entity.ShahedSite;

import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ShahedRouteScreenTest {
    /**
     * These fields are set by open and read by every helper; the origin is the drone's rounded
     * block position, which map clicks are measured from.
     */
    private ShahedSite site;
    private ShahedTerminalBlockEntity.Entry entry;
    private ShahedRouteScreen route;
    private int originX, originZ;
    private int mapVersion;

    private static String text(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /** A drone seated and bound at the site; its route screen opened from the terminal's manage button. */
    private ShahedEntity open(ShahedSite site) {
        this.site = site;
        ShahedTerminalBlockEntity terminal = site.terminal();
        ShahedEntity drone = site.seatedShahed(terminal, false, ShahedSite.X + 0.5, ShahedSite.Z + 0.5);
        entry = terminal.getEntries().get(0);
        originX = (int) Math.round(drone.getX());
        originZ = (int) Math.round(drone.getZ());
        site.game.tick(20); // the world map answers a player once a second
        // The map version is recorded before the screen opens, so the first test can tell that
        // opening the screen asked the server for a fresh map.
        mapVersion = ClientWorldMapData.getInstance().getVersion();
        site.openTerminal();
        site.click(site.buttons("gui.skyfront.terminal.manage").get(0));
        route = assertInstanceOf(ShahedRouteScreen.class, site.game.minecraft.screen);
        // Each scroll is made over the map centre; mapX and mapY divide by that same 200, so
        // changing the step count would misplace every later click.
        for (int i = 0; i < 13; i++) route.mouseScrolled(mapX(0), mapY(0), 0, 1); // zoom in to 10x: 200 blocks each way
        return drone;
    }

    private int mapSize() {
        // The map is a square that fits beside a 190-pixel allowance and above a 50-pixel one; on
        // a 427 by 240 screen that is min(237, 190) = 190.
        return Math.min(route.width - 190, route.height - 50);
    }

    private double mapX(int dx) {
        // The map and a 162-pixel panel are centred together, so the map's left edge is half the
        // leftover width, plus half the map for its centre, then dx blocks at mapSize/2/200 pixels
        // each. With mapSize 190 on a 427-wide screen, the left edge is (427 - 352) / 2 = 37, the
        // centre is 132, and one block is 0.475 pixels, so dx 100 lands at 179.5.
        return (route.width - (mapSize() + 162)) / 2 + mapSize() / 2 + dx * (mapSize() / 2 / 200F);
    }

    private double mapY(int dz) {
        // The map is centred vertically, so z offsets scale from the screen's middle row at the
        // same pixels per block.
        return route.height / 2 + dz * (mapSize() / 2 / 200F);
    }

    /** A left click on the map at world x, z. */
    private void clickMap(int x, int z) {
        // Offsets are taken from the drone's rounded position, which the helpers treat as the map
        // centre.
        site.click(mapX(x - originX), mapY(z - originZ));
    }

    /** Opens the waypoint screen with the manual button, types x and z (and the number) and confirms. */
    private Screen manual(int x, int z, String number) {
        site.buttons("gui.skyfront.route.manual").get(0).onPress();
        Screen edit = assertInstanceOf(ShahedWaypointEditScreen.class, site.game.minecraft.screen);
        // The editor's boxes are found in child order: x, then z, then the point's number; a null
        // number leaves the third box as the screen filled it.
        List<EditBox> boxes = edit.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
        boxes.get(0).setValue(String.valueOf(x));
        boxes.get(1).setValue(String.valueOf(z));
        if (number != null) boxes.get(2).setValue(number);
        site.buttons("gui.skyfront.waypoint.ok").get(0).onPress();
        // One tick lets the server answer; the screen returned is the route screen if the point
        // was taken, or still the editor if it was refused.
        site.game.tick(1);
        return site.game.minecraft.screen;
    }

    @Test
    void routeIsPlannedOnTheMapAndLaunched() {
        try (ShahedSite site = new ShahedSite()) {
            ShahedEntity drone = open(site);
            ClientWorldMapData map = ClientWorldMapData.getInstance();
            assertNotEquals(mapVersion, map.getVersion(), "the screen asked for the map and got it");
            // The centre chunk is the origin shifted right by four, a floor division by 16 that
            // also holds for negative coordinates.
            assertEquals(originX >> 4, map.getCenterChunkX());
            assertEquals(originZ >> 4, map.getCenterChunkZ());
            // 2000 / 16 = 125 chunks on each side, plus the centre chunk, gives 251 a row.
            assertEquals(251 * 251, map.getColors().length, "2000 blocks round the launcher, a colour per chunk");

            clickMap(originX, originZ + 120);
            clickMap(originX, originZ + 140); // too close to the last point: the screen places nothing, sends nothing
            // The refusal happens on the screen: had the point reached the server, the too-close
            // message with its 50-block minimum would be on the HUD.
            assertFalse(site.hud().contains(text("msg.skyfront.route.too_close", 50)));
            clickMap(originX + 150, originZ + 190);
            // The route is a flat array of x, z pairs in order, and the refused middle click left
            // no gap in it.
            assertArrayEquals(new int[] {originX, originZ + 120, originX + 150, originZ + 190}, entry.route);
            assertTrue(site.draw().contains("2. " + (originX + 150) + ", " + (originZ + 190)));

            // Select point 1 in the list, then move it behind point 2 with new coordinates.
            int listTop = route.height / 2 - mapSize() / 2 + 54;
            // Twenty pixels right of the map's right edge and two pixels below the list's top
            // lands on the list's first row.
            site.click(mapX(0) + mapSize() / 2 + 20, listTop + 2);
            assertTrue(site.draw().contains(text("gui.skyfront.route.point", 1)));
            // Typing number 2 moves the selected point to second place with its new coordinates,
            // so the former point 2 becomes first.
            assertSame(route, manual(originX + 60, originZ + 200, "2"));
            assertArrayEquals(new int[] {originX + 150, originZ + 190, originX + 60, originZ + 200}, entry.route);

            // Delete removes the point that was just moved, so the selection followed it to its
            // new place.
            site.click(site.buttons("gui.skyfront.route.delete").get(0));
            assertArrayEquals(new int[] {originX + 150, originZ + 190}, entry.route);
            site.click(site.buttons("gui.skyfront.route.clear").get(0));
            assertEquals(0, entry.route.length);
            assertFalse(site.buttons("gui.skyfront.control.launch").get(0).active, "nothing to launch at");

            clickMap(originX + 50, originZ + 120);
            clickMap(originX + 150, originZ + 190);
            // Pressing the dive button while it reads far leaves the entry with farDive false once
            // the drone is launched.
            site.click(site.buttons(Component.translatable("gui.skyfront.control.dive",
                    Component.translatable("gui.skyfront.control.dive.far"))).get(0));
            // The first edit box on the route screen holds the altitude, which is read at launch.
            route.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow().setValue("90");
            site.click(site.buttons("gui.skyfront.control.launch").get(0));
            // Launching returns to the terminal and puts the drone on its rail; the success
            // message names entry 1 and the last point as the target.
            assertInstanceOf(ShahedTerminalScreen.class, site.game.minecraft.screen);
            assertFalse(entry.farDive);
            assertEquals(90, entry.altitude);
            assertEquals(ShahedEntity.STATE_RAIL, drone.getLaunchState());
            assertTrue(site.hud().stream().anyMatch(line -> line.endsWith(
                    text("msg.skyfront.launch.success", 1, originX + 150, originZ + 190))));
            // One tick lets the terminal show the flight status before the route screen is
            // reopened for viewing only.
            site.game.tick(1);
            assertTrue(site.draw().contains(text("gui.skyfront.terminal.status.flight")));
            site.click(site.buttons("gui.skyfront.terminal.manage").get(0));
            assertFalse(site.buttons("gui.skyfront.route.clear").get(0).active, "a drone in flight is shown, not edited");
        }
    }

    @Test
    void refusedPointsAreNotKept() {
        try (ShahedSite site = new ShahedSite()) {
            // A limit of two points and a blacklist with one forbidden rectangle let both kinds of
            // refusal be met on the screen.
            site.config(SkyfrontConfig.MAX_ROUTE_WAYPOINTS, 2);
            site.config(SkyfrontConfig.BLACKLIST_ENABLED, true);
            site.config(SkyfrontConfig.FORBIDDEN_ZONES, List.of((ShahedSite.X + 100) + ",100," + (ShahedSite.X + 300) + ",300"));
            open(site);
            assertTrue(site.draw().contains(text("gui.skyfront.route.points", 0, 2)), "the server's limits reach the screen");

            clickMap(originX + 150, originZ + 150); // in the forbidden zone
            assertEquals(0, entry.route.length);
            // When the same point is typed in, the editor stays open and shows why, instead of
            // sending the point.
            Screen edit = manual(originX + 150, originZ + 150, null);
            assertInstanceOf(ShahedWaypointEditScreen.class, edit);
            assertTrue(site.draw().contains(text("gui.skyfront.waypoint.forbidden")));
            edit.onClose();

            // The screen lets a point 20 blocks from the launcher through; the server refuses it and the screen follows.
            assertSame(route, manual(originX + 20, originZ, null));
            // The server's too-close message carries its 100-block minimum distance from the
            // launcher.
            assertTrue(site.hud().contains(text("msg.skyfront.route.too_close_launch", 100)));
            assertEquals(0, entry.route.length);
            // The screen drops the point as well, back to 0 of 2.
            assertTrue(site.draw().contains(text("gui.skyfront.route.points", 0, 2)));

            clickMap(originX, originZ + 120);
            clickMap(originX, originZ + 190);
            clickMap(originX - 100, originZ + 60); // one more than the limit
            // The third click is dropped: four ints are the two points the limit allows.
            assertEquals(4, entry.route.length);
        }
    }
}

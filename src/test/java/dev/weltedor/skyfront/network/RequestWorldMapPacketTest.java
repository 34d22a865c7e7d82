/*
 * Checks that the server answers a client's world-map request only when a terminal or radar is in
 * reach, and then at most once per 20 ticks. The client map's version number shows whether an
 * answer came, since an unchanged version means none did. ask sends the request and lets one tick
 * pass, so the answer is handled before the version is read.
 */
package dev.weltedor.skyfront.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.weltedor.skyfront.client.ClientWorldMapData;
import dev.weltedor.skyfront.entity.ShahedSite;

import org.junit.jupiter.api.Test;

class RequestWorldMapPacketTest {
    /** The client asks for the map 500 blocks round the site; returns the client map's version after the answer. */
    private static int ask(ShahedSite site) {
        NetworkHandler.sendToServer(new RequestWorldMapPacket(ShahedSite.X, ShahedSite.Z, 500));
        site.game.tick(1);
        return ClientWorldMapData.getInstance().getVersion();
    }

    @Test
    void mapIsSentOnlyAtAStationAndOncePerSecond() {
        try (ShahedSite site = new ShahedSite()) {
            // Twenty ticks pass first, so that no earlier request's one-second wait is still
            // running when this test asks.
            site.game.tick(20);
            ClientWorldMapData map = ClientWorldMapData.getInstance();
            int version = map.getVersion();
            assertEquals(version, ask(site), "no terminal or radar in reach");

            site.terminal();
            int answered = ask(site);
            assertNotEquals(version, answered);
            assertEquals(ShahedSite.X >> 4, map.getCenterChunkX());
            assertEquals(500 >> 4, map.getRadiusChunks());
            // The radius is 500 >> 4 = 31 chunks on each side of the centre chunk, so a side spans
            // 31 + 1 + 31 = 63 and the array holds 63 × 63 entries.
            assertEquals(63 * 63, map.getColors().length);
            assertEquals(answered, ask(site), "a second request within 20 ticks is not answered");
            site.game.tick(20);
            assertNotEquals(answered, ask(site));
        }
    }
}

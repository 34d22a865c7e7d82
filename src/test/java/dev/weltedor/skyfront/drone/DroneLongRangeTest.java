/*
 * Checks long-range piloting. A pilot 300 blocks from a linked Mavic takes control, and the server
 * streams the chunks and entities around the flying drone to the client and moves the stream along
 * as it flies. When control ends, everything goes back to vanilla tracking. It uses DroneRig's
 * helpers and cleans up after each test.
 */
package dev.weltedor.skyfront.drone;

import static dev.weltedor.skyfront.drone.DroneRig.*;
import static org.junit.jupiter.api.Assertions.*;

import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DroneLongRangeTest {
    @AfterEach
    void tearDown() {
        cleanUp();
    }

    private static boolean clientHas(ChunkPos chunk) {
        // With load set to false the client cache returns null for a chunk it does not hold,
        // instead of creating one.
        return GAME.minecraft.level.getChunkSource().getChunk(chunk.x, chunk.z, false) != null;
    }

    @Test
    void aFarPilotIsStreamedTheChunksAndEntitiesAroundTheDrone() {
        standAt(X + 0.5, 0.5);
        DroneEntity mavic = place(DroneItems.DRONE.get(), X + 3, 0, DroneEntity.class);
        DroneEntity parked = place(DroneItems.THERMAL_DRONE.get(), X + 6, 0, DroneEntity.class);
        // The monitor is linked while standing beside the drone. The parked thermal drone is only
        // there to be shown through the stream later.
        ItemStack monitor = link(mavic);
        // The pilot walks 300 blocks south, and twenty ticks let the client drop the chunks around
        // the drone.
        standAt(X + 0.5, -300.5);
        GAME.tick(20);
        ChunkPos home = mavic.chunkPosition();
        assertFalse(clientHas(home), "the drone's chunks are far out of the pilot's view");
        assertNull(GAME.minecraft.level.getEntity(parked.getId()));

        player().setItemInHand(InteractionHand.MAIN_HAND, monitor);
        useMonitor();
        assertEquals(mavic.getId(), DroneControl.drone().getId());
        // Holding jump for 15 real-time ticks must lift the far drone more than 2 blocks. This
        // shows the pilot's inputs reach it across the distance.
        hold(GAME.minecraft.options.keyJump, 15);
        assertTrue(mavic.getY() > ground() + 2, "the far drone flies: " + mavic.getY());
        // The streamed area reaches at least three chunks east and north of the drone's start.
        assertTrue(clientHas(home) && clientHas(new ChunkPos(home.x + 3, home.z - 3)), "chunks streamed around the drone");
        hold(GAME.minecraft.options.keyUp, 40);
        ChunkPos ahead = mavic.chunkPosition();
        assertTrue(ahead.z > home.z, "flew on: " + mavic.position());
        // Four chunks beyond the drone's new position must be held, so the streamed area moves
        // with the drone.
        assertTrue(clientHas(new ChunkPos(ahead.x, ahead.z + 4)), "the stream follows the drone");
        assertNotNull(GAME.minecraft.level.getEntity(parked.getId()), "entities near the drone are shown");
        // The client's copy of the drone must keep within one block of the server's height.
        assertEquals(mavic.getY(), DroneControl.drone().getY(), 1.0);

        DroneControl.requestStop();
        // Sixty ticks for the stop to take effect. The parked drone leaves the client, the pilot's
        // own chunks are resent, and the drone's are dropped.
        GAME.tick(60);
        assertFalse(mavic.isControlled());
        assertNull(GAME.minecraft.level.getEntity(parked.getId()), "back to the vanilla tracker");
        assertTrue(clientHas(player().chunkPosition()), "the pilot's own surroundings were sent again");
        assertFalse(clientHas(home));
    }
}

/*
 * Tests the drone detector end to end in the shared test game, reading back what the client ends
 * up holding. Each test starts with the player holding the detector at x 9000 among spawned
 * drones. It works the detector through the client's own right click and checks client-side state:
 * contacts, the lock, the received OSD, feed terrain, far-ground tiles, renderer textures and the
 * arm pose. Private static fields of client classes are read reflectively through Readback.
 * Teardown empties the hand, discards every spawned entity and returns the player home, so later
 * tests in the same world start clean.
 */
package dev.weltedor.skyfront.detector.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.Readback;
import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.detector.DetectorTracker;
import dev.weltedor.skyfront.detector.FeedLod;
import dev.weltedor.skyfront.detector.network.DetectorContactsPayload;
import dev.weltedor.skyfront.detector.network.DetectorContactsPayload.Contact;
import dev.weltedor.skyfront.drone.client.ReceivedOsd;
import dev.weltedor.skyfront.drone.client.render.AnalogFeedPass;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.KvnDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import com.mojang.blaze3d.pipeline.TextureTarget;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Main;

/**
 * The detector held at x 9000: a Molniya 20 blocks east, an FPV 150 blocks east with a fibre KVN
 * beside it (both beyond the holder's own tracking), and a Mavic 600 blocks east, out of range.
 */
class DetectorFeedTest {
    /**
     * One game is shared by every test class. What one test leaves behind is seen by the next, so
     * teardown has to undo all of it.
     */
    private Main game;
    private ServerLevel level;
    private Vec3 home;
    /**
     * The top of the flat ground: min build height plus 4. The grass block sits at ground - 1,
     * which the terrain test checks.
     */
    private double ground;
    /**
     * Every entity created through spawn. Teardown discards all of them.
     */
    private final List<Entity> spawned = new ArrayList<>();
    private DroneEntity molniya;
    private DroneEntity fpv;
    private Entity kvn;

    @BeforeEach
    void holdDetectorAmongDrones() {
        game = TestGame.get();
        level = game.server.overworld();
        home = game.player.position();
        ground = level.getMinBuildHeight() + 4;
        // The player stands at the centre of block (9000, 0). All drone distances and bearings are
        // measured from this point.
        game.player.teleportTo(9000.5, ground, 0.5);
        // Lets the server settle the move before anything is spawned around the new position.
        game.tick(5);
        fpv = spawn(DroneEntities.FPV_DRONE.get(), 9150.5, 0.5);
        // The KVN is placed a few blocks from the FPV. This puts it near the locked FPV in the
        // pairing and feed-stop tests, but it never appears in the contact list.
        kvn = spawn(DroneEntities.KVN_DRONE_500.get(), 9155.5, 4.5);
        molniya = spawn(DroneEntities.MOLNIYA_DRONE.get(), 9020.5, 0.5);
        // The Mavic at 600 blocks is never kept: every contact assertion expects exactly two
        // entries, so it stays out of the detector's range.
        spawn(DroneEntities.DRONE.get(), 9600.5, 0.5);
        // The detector is handed over last. The two ticks that follow let the first contacts
        // payload reach the client before any test reads DetectorClient.contacts().
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(DroneItems.DRONE_DETECTOR.get()));
        game.tick(2);
    }

    @AfterEach
    void putEverythingAway() {
        // Shift is cleared first. A sneak left over from a sneak-use test would make the next
        // test's first use release instead of lock.
        game.player.setShiftKeyDown(false);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The entities are discarded before ticking, so the removals reach the client before the
        // player moves home.
        spawned.forEach(Entity::discard);
        game.tick(2);
        game.player.teleportTo(home.x, home.y, home.z);
        game.tick(5);
    }

    /**
     * Creates the entity, sets it on the ground at (x, z) with zero yaw and pitch, and adds it to
     * the level. It is recorded in spawned so teardown removes it even if the test fails.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(level);
        entity.moveTo(x, ground, z, 0.0F, 0.0F);
        level.addFreshEntity(entity);
        spawned.add(entity);
        return entity;
    }

    /** A right click with the detector, as the client's game mode does it, and one game tick. */
    private void use() {
        game.minecraft.gameMode.useItem(game.minecraft.player, InteractionHand.MAIN_HAND);
        game.tick();
    }

    @SuppressWarnings("unchecked")
    private static <T> Long2ObjectMap<T> held(Class<?> owner, String field) {
        return (Long2ObjectMap<T>) Readback.field(owner, null, field);
    }

    @Test
    void contactsListTheDronesInRangeNearestFirstWithoutTheKvn() {
        List<Contact> contacts = DetectorClient.contacts();
        assertEquals(List.of(molniya.getId(), fpv.getId()), contacts.stream().map(Contact::entityId).toList());
        assertEquals(DetectorContactsPayload.MOLNIYA, contacts.get(0).kind());
        assertEquals(DetectorContactsPayload.FPV, contacts.get(1).kind());
        assertEquals(20.0F, contacts.get(0).distance(), 0.5F);
        // Due east of the holder.
        assertEquals(90.0F, contacts.get(0).bearing(), 0.5F);
        assertEquals(-1, DetectorClient.lockedId());
    }

    @Test
    void usingLocksTheNearestAndReceivesItsPose() throws InterruptedException {
        // The use is sent without a tick, and the 10 ms sleep lets the client start the press
        // animation. pressDepth is therefore checked before the server has answered.
        game.minecraft.gameMode.useItem(game.minecraft.player, InteractionHand.MAIN_HAND);
        Thread.sleep(10);
        assertTrue(DetectorClient.pressDepth() > 0.0F, "the press plays on the client");
        // Only after this tick does the lock reply arrive, naming the nearest contact, the
        // Molniya.
        game.tick();
        assertEquals(molniya.getId(), DetectorClient.lockedId());
        assertEquals(DetectorContactsPayload.MOLNIYA, DetectorClient.lockedKind());
        // The OSD comes from the locked drone's pose as the server sends it. Its charge must equal
        // the server entity's own.
        ReceivedOsd osd = DetectorClient.receivedOsd(1.0F);
        assertNotNull(osd);
        assertEquals(molniya.getId(), osd.droneId());
        assertTrue(osd.grounded());
        assertEquals(molniya.getCharge(), osd.charge());
        // A grounded drone's home is where it stands.
        assertEquals(molniya.getX(), osd.homeX(), 1.0E-6);
        assertEquals(molniya.getZ(), osd.homeZ(), 1.0E-6);
    }

    @Test
    void steppingMovesTheLockToTheNextAndWrapsRound() {
        // The first use locks the nearest contact (Molniya) and the second steps on to the FPV.
        // With only two contacts, the third wraps back to the Molniya.
        use();
        use();
        assertEquals(fpv.getId(), DetectorClient.lockedId());
        assertEquals(DetectorContactsPayload.FPV, DetectorClient.lockedKind());
        assertFalse(DetectorClient.signalLost());
        use();
        assertEquals(molniya.getId(), DetectorClient.lockedId());
    }

    @Test
    void sneakUseReleasesTheLock() {
        // Locks the Molniya, so the sneak-use that follows has a lock to release.
        use();
        // The sneak as the server has it from the client's shift key.
        game.player.setShiftKeyDown(true);
        // Releasing clears the lock and the OSD and raises signalLost at once. Forty ticks later
        // signalLost has cleared, and the contact list is still sent with both drones.
        use();
        assertEquals(-1, DetectorClient.lockedId());
        assertNull(DetectorClient.receivedOsd(1.0F));
        assertTrue(DetectorClient.signalLost());
        game.tick(40);
        assertFalse(DetectorClient.signalLost());
        assertEquals(2, DetectorClient.contacts().size());
    }

    @Test
    void puttingTheDetectorAwayStopsTheFeed() {
        // Two uses lock the FPV. The five ticks let the feed pair the KVN beside it to the client.
        use();
        use();
        game.tick(5);
        assertNotNull(game.minecraft.level.getEntity(kvn.getId()));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        game.tick(2);
        // With the detector out of hand, the tracker goes inactive and the client drops both the
        // feed's terrain and its far ground.
        assertFalse(DetectorTracker.active());
        assertTrue(FeedTerrain.isEmpty());
        assertTrue(FeedFar.isEmpty());
        // The entities shown through the feed go back to the vanilla tracker, which is too far.
        assertNull(game.minecraft.level.getEntity(kvn.getId()));
        // The Molniya is removed after the detector is put away. The client's list still holds two
        // contacts, so it keeps the last payload and no update arrives.
        molniya.discard();
        game.tick(2);
        assertEquals(2, DetectorClient.contacts().size(), "no contacts arrive any more");
    }

    @Test
    void chunksAroundTheLockedDroneThatTheHolderLacksArrive() {
        use();
        use();
        ChunkPos at = fpv.chunkPosition();
        int radius = DetectorTracker.feedRadius();
        Set<Long> expected = new HashSet<>();
        for (int x = at.x - radius; x <= at.x + radius; x++) {
            for (int z = at.z - radius; z <= at.z + radius; z++) {
                if (level.getChunkSource().getChunkNow(x, z) != null
                        && !game.player.getChunkTrackingView().contains(x, z)) {
                    expected.add(ChunkPos.asLong(x, z));
                }
            }
        }
        // Guards against a trivially passing test: there must be at least one chunk the feed has
        // to send.
        assertFalse(expected.isEmpty());
        // Allows for at least five chunks a tick plus two spare ticks. For example, 40 expected
        // chunks give 10 ticks.
        game.tick(expected.size() / 5 + 2);
        Long2ObjectMap<FeedChunk> received = held(FeedTerrain.class, "RECEIVED");
        assertEquals(expected, new HashSet<>(received.keySet()));
        FeedChunk chunk = received.values().iterator().next();
        // Any received chunk must read the grass block one below ground at its corner block
        // (chunk.x * 16, chunk.z * 16).
        assertSame(Blocks.GRASS_BLOCK, chunk.state(chunk.x * 16, (int) ground - 1, chunk.z * 16).getBlock());
    }

    @Test
    void farGroundArrivesAtMost256TilesATickFromLoadedChunksOnly() {
        ChunkPos at = fpv.chunkPosition();
        // getChunk loads each chunk within 8 of the FPV's chunk. This puts loaded chunks all
        // around the drone, and the set taken below depends on them.
        for (int x = at.x - 8; x <= at.x + 8; x++) {
            for (int z = at.z - 8; z <= at.z + 8; z++) {
                level.getChunk(x, z);
            }
        }
        // The loaded set within lodRadius is recorded before locking. Later it must match the
        // tiles exactly, showing that unloaded chunks are neither sent nor loaded.
        int radius = DetectorTracker.lodRadius();
        Set<Long> loaded = new HashSet<>();
        for (int x = at.x - radius; x <= at.x + radius; x++) {
            for (int z = at.z - radius; z <= at.z + radius; z++) {
                if (level.getChunkSource().getChunkNow(x, z) != null) {
                    loaded.add(ChunkPos.asLong(x, z));
                }
            }
        }
        use();
        use();
        Long2ObjectMap<Object> tiles = held(FeedFar.class, "TILES");
        // Right after the lock the client holds exactly 256 tiles, the batch of one tick. The
        // other loaded chunks come over the following 20 ticks.
        assertEquals(256, tiles.size());
        game.tick(20);
        // Chunks not loaded are neither sent nor loaded for the ground.
        assertEquals(loaded, new HashSet<>(tiles.keySet()));
        // The flat world's ground: the grass top, at the height just above it.
        FeedLod.Tile tile = FeedLod.get(level, at.x, at.z);
        for (int c = 0; c < FeedLod.CELL_COUNT; c++) {
            assertEquals((short) ground, tile.heights()[c]);
            assertEquals(MapColor.GRASS.col, tile.colours()[c]);
        }
    }

    @Test
    void theFeedShowsTheGroundUnderTheLockedDrone() throws InterruptedException {
        // A P1-SUN: video over a digital link.
        DroneEntity p1sun = spawn(DroneEntities.INTERCEPTOR_DRONE.get(), 9140.5, -4.5);
        // One tick so the next contacts payload already includes the new drone before the uses
        // step through the list.
        game.tick();
        use();
        use();
        assertEquals(p1sun.getId(), DetectorClient.lockedId());
        game.tick(20);
        // Its chunk reached the client only through the feed; the section holding its grass is
        // meshed on the feed's worker thread (block models have no quads here, so it comes back
        // empty), and the far ground around it is built from its tiles.
        ChunkPos at = p1sun.chunkPosition();
        // The section key of the block layer ground - 1, where the grass lies, in the drone's own
        // chunk.
        long section = SectionPos.asLong(at.x, SectionPos.blockToSectionCoord(ground - 1), at.z);
        // The far ground counts as built once any region has a GPU buffer.
        BooleanSupplier farGround = () -> FeedFar.REGIONS.values().stream().anyMatch(region -> region.buffer != null);
        // Meshing and far-ground building finish off the game thread, so the test renders frames
        // and sleeps. It stops as soon as both are present, or after 200 rounds of at least 10 ms
        // each.
        for (int i = 0; i < 200 && !(FeedTerrain.SECTIONS.containsKey(section) && farGround.getAsBoolean()); i++) {
            game.frame();
            Thread.sleep(10);
        }
        assertTrue(FeedTerrain.SECTIONS.containsKey(section), "the terrain");
        assertTrue(farGround.getAsBoolean(), "the far ground");
        assertTrue(FeedRenderer.hasPicture(), "the picture");
    }

    @Test
    void theAnalogPassTakesTheFeedsPictureWithNothingLockedAndWithTheMolniyaLocked() throws InterruptedException {
        game.frame();
        assertTheAnalogPassCopiedTheFeed();
        use();
        assertEquals(molniya.getId(), DetectorClient.lockedId());
        game.tick(5);
        Thread.sleep(100);
        game.frame();
        assertTheAnalogPassCopiedTheFeed();
    }

    private static void assertTheAnalogPassCopiedTheFeed() {
        // Samples the centre pixel of FeedRenderer's own render target. An alpha of 1 shows the
        // picture is opaque.
        float[] feed = Readback.centre(((TextureTarget) Readback.field(FeedRenderer.class, null, "target")).getColorTextureId());
        assertEquals(1f, feed[3], "an opaque picture");
        Object link = Readback.field(FeedRenderer.class, null, "LINK");
        // The analog pass's link texture must show the same centre pixel, within 0.01 per channel.
        assertArrayEquals(feed, Readback.centre((int) Readback.field(AnalogFeedPass.Link.class, link, "texture")), 0.01f);
    }

    @Test
    void entitiesNearTheLockedDroneArePairedToTheHolder() {
        // Before any lock, the KVN and the FPV are beyond the holder's vanilla tracking, so the
        // client has neither.
        assertNull(game.minecraft.level.getEntity(kvn.getId()));
        assertNull(game.minecraft.level.getEntity(fpv.getId()));
        use();
        use();
        game.tick(5);
        // Once the FPV is locked, entities near it reach the client with their own classes, here
        // the KVN as a KvnDroneEntity.
        assertInstanceOf(KvnDroneEntity.class, game.minecraft.level.getEntity(kvn.getId()));
        assertNotNull(game.minecraft.level.getEntity(fpv.getId()));
        // A sneak-use releases the lock, and both entities leave the client on that same use's
        // tick.
        game.player.setShiftKeyDown(true);
        use();
        assertNull(game.minecraft.level.getEntity(kvn.getId()));
        assertNull(game.minecraft.level.getEntity(fpv.getId()));
    }

    @Test
    void theDetectorIsHeldUpInItsOwnArmPose() {
        ItemStack stack = game.minecraft.player.getMainHandItem();
        // The arm pose comes through the item's client extensions. It must be the registered
        // DetectorArmPose value, whose enum name is SKYFRONT_DETECTOR.
        HumanoidModel.ArmPose pose = IClientItemExtensions.of(stack).getArmPose(game.minecraft.player, InteractionHand.MAIN_HAND, stack);
        assertSame(DetectorArmPose.POSE.getValue(), pose);
        assertEquals("SKYFRONT_DETECTOR", pose.name());
        PlayerModel<AbstractClientPlayer> model = new PlayerModel<>(game.minecraft.getEntityModels().bakeLayer(ModelLayers.PLAYER), false);
        // Applied directly, the pose sets the given (left) arm's xRot.
        pose.applyTransform(model, game.minecraft.player, HumanoidArm.LEFT);
        assertEquals(-1.3089969F, model.leftArm.xRot, 1.0E-6F);
        // PlayerModelDetectorMixin raises the holding arm, and its sleeve, after the model's own pose.
        model.setupAnim(game.minecraft.player, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        assertEquals(-1.3089969F, model.rightArm.xRot, 1.0E-6F);
        // The sleeve must follow the raised arm exactly.
        assertEquals(model.rightArm.xRot, model.rightSleeve.xRot);
    }

    @Test
    void contactsAreTheNearest64WithTheKindOfEachDrone() {
        // Six drone types with the kind code each must be reported as. Both interceptor types
        // share the P1SUN code, and the plain and thermal drones map to the two Mavic codes.
        List<EntityType<? extends DroneEntity>> types = List.of(DroneEntities.FPV_DRONE.get(),
                DroneEntities.MOLNIYA_DRONE.get(), DroneEntities.INTERCEPTOR_DRONE.get(),
                DroneEntities.THERMAL_INTERCEPTOR_DRONE.get(), DroneEntities.THERMAL_DRONE.get(),
                DroneEntities.DRONE.get());
        byte[] kinds = {DetectorContactsPayload.FPV, DetectorContactsPayload.MOLNIYA, DetectorContactsPayload.P1SUN,
                DetectorContactsPayload.P1SUN, DetectorContactsPayload.MAVIC_T, DetectorContactsPayload.MAVIC_PRO};
        // Counting the Molniya and the FPV, 68 drones are heard in all, so four more than the
        // list's 64.
        Map<Entity, Byte> heard = new HashMap<>(Map.of(molniya, DetectorContactsPayload.MOLNIYA, fpv, DetectorContactsPayload.FPV));
        for (int i = 0; i < 66; i++) {
            // Drones are spaced 3 blocks apart along z = -20.5, starting at x 9040.5 and cycling
            // through the types. For example, i = 2 is an interceptor at x 9046.5, expected as
            // P1SUN, and i = 65 ends at x 9235.5.
            heard.put(spawn(types.get(i % 6), 9040.5 + 3 * i, -20.5), kinds[i % 6]);
        }
        game.tick(2);
        List<Contact> contacts = DetectorClient.contacts();
        // The expected order is the 64 nearest by squared distance to the player. The client's
        // list must match it in both membership and order.
        List<Integer> nearest = heard.keySet().stream().sorted(Comparator.comparingDouble(d -> d.distanceToSqr(game.player)))
                .limit(64).map(Entity::getId).toList();
        assertEquals(nearest, contacts.stream().map(Contact::entityId).toList());
        for (Contact contact : contacts) {
            // Each contact's id is looked up on the server to find which drone it was, and so the
            // kind it must carry.
            assertEquals(heard.get(level.getEntity(contact.entityId())), contact.kind(), "kind of " + level.getEntity(contact.entityId()));
        }
    }
}

/*
 * Static helpers for the drone tests, all acting on one shared TestGame with the player working
 * around x 7000. A test usually calls standAt, then place, then link or control, then flies with
 * hold, and calls cleanUp after each test. Most actions go straight through the server player's
 * game mode; only hold presses client keys. actionBar renders the client GUI to read its messages,
 * and editConfig rewrites the config file before a reload.
 */
package dev.weltedor.skyfront.drone;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.client.DroneControl;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import standin.Main;

/** The drones' corner of the shared world (x around 7000): the player places, links and flies drones there. */
public final class DroneRig {
    /**
     * cleanUp discards every entity except the player whose x lies within 2000 of this value.
     */
    public static final int X = 7000;

    public static final Main GAME = TestGame.get();

    private DroneRig() {}

    public static ServerPlayer player() {
        return GAME.player;
    }

    public static ServerLevel level() {
        return GAME.player.serverLevel();
    }

    /** Top of the flat ground. */
    public static int ground() {
        // Plain flat ground: the block at ground - 1 is the one the helpers click on.
        return level().getMinBuildHeight() + 4;
    }

    /** Puts the player on the ground at (x, z), facing +z, empty-handed. */
    public static void standAt(double x, double z) {
        // Shift, rotation and the held item are all reset. This way a sneak, a facing or a monitor
        // left by one step cannot change the next use.
        player().setShiftKeyDown(false);
        player().setYRot(0);
        player().setXRot(0);
        player().teleportTo(x, ground(), z);
        player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        GAME.tick(2);
    }

    /** Right-clicks the ground block under (x, z) with one of the item, as the game mode does. */
    public static InteractionResult useOnGround(Item item, int x, int z) {
        ServerPlayer player = player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // The block under (x, z). The hit lands on the centre of its top face: atCenterOf gives y
        // + 0.5, and the added 0.5 reaches the top.
        BlockPos below = new BlockPos(x, ground() - 1, z);
        return player.gameMode.useItemOn(player, level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(below).add(0, 0.5, 0), Direction.UP, below, false));
    }

    /** Places a drone of this item at (x, z) and returns it. */
    public static <T extends Entity> T place(Item item, int x, int z, Class<T> kind) {
        useOnGround(item, x, z);
        GAME.tick();
        // Finds the placed entity within one block of the clicked block's centre. get(0) throws if
        // the placement made nothing.
        return near(kind, new Vec3(x + 0.5, ground(), z + 0.5), 1.0).get(0);
    }

    public static <T extends Entity> List<? extends T> near(Class<T> kind, Vec3 at, double reach) {
        // The search box is a cube of side 2 × reach around the point.
        return level().getEntities(EntityTypeTest.forClass(kind), e -> e.getBoundingBox().intersects(new AABB(at, at).inflate(reach)));
    }

    /** Uses a fresh monitor on the drone (linking it) and keeps the monitor in hand. */
    public static ItemStack link(DroneEntity drone) {
        player().setItemInHand(InteractionHand.MAIN_HAND, SbwMonitor.newMonitor());
        player().interactOn(drone, InteractionHand.MAIN_HAND);
        GAME.tick();
        // Returns the stack in hand after the tick, which is what the tests keep as the linked
        // monitor.
        return player().getMainHandItem();
    }

    /** Right-clicks the monitor in hand on the air, then lets the client take the reply. */
    public static void useMonitor() {
        ServerPlayer player = player();
        // Unlike a client click, this goes straight into the server game mode. The tick that
        // follows lets the reply payload reach the client.
        player.gameMode.useItem(player, level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        GAME.tick();
    }

    /** Links a monitor to the drone and takes control through it. */
    public static void control(DroneEntity drone) {
        link(drone);
        useMonitor();
    }

    /** Game ticks at the real 20 a second: the server flies a pilot's inputs only as fast as real time allows. */
    public static void fly(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Each tick gets a 50 ms deadline and the loop sleeps only the remainder. For example,
            // a tick that took 30 ms leaves 20,000,000 ns, which is sleep(20, 0). An overrun tick
            // is not slept at all.
            long next = System.nanoTime() + 50_000_000L;
            GAME.tick();
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop carries on ticking.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Holds a key on the client for these ticks of real-time flight. */
    public static void hold(KeyMapping key, int ticks) {
        key.setDown(true);
        try {
            fly(ticks);
        } finally {
            key.setDown(false);
        }
    }

    /** Changes a setting in the server's config file and reloads it, as a server owner does. */
    public static void editConfig(String from, String to) {
        Path file = FMLPaths.CONFIGDIR.get().resolve(SkyfrontConfig.FILE_NAME);
        try {
            // Replaces every occurrence of from as plain text. If from does not occur, the file is
            // rewritten unchanged and the reload changes nothing.
            Files.writeString(file, Files.readString(file).replace(from, to));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        GAME.console("skyfront config reload");
    }

    /** What the client's action bar shows now. */
    public static String actionBar() {
        // Renders the whole client GUI into a new GuiGraphics and returns the strings it drew, one
        // per line. Callers look for a message with contains.
        GuiGraphics graphics = new GuiGraphics(GAME.minecraft, GAME.minecraft.renderBuffers().bufferSource());
        GAME.minecraft.gui.render(graphics, GAME.minecraft.getTimer());
        return String.join("\n", graphics.drawnStrings());
    }

    /** Ends any flight, removes every entity near the drones' corner but the player, and puts the player back at spawn. */
    public static void cleanUp() {
        // Flight is stopped before entities are discarded. Inventory is cleared and health
        // restored, and the player ends at (0.5, 0.5) with an empty hand.
        DroneControl.stop();
        for (Entity entity : level().getEntities(EntityTypeTest.forClass(Entity.class),
                e -> e != player() && Math.abs(e.getX() - X) < 2000)) {
            entity.discard();
        }
        player().getInventory().clearContent();
        player().setHealth(player().getMaxHealth());
        standAt(0.5, 0.5);
    }
}

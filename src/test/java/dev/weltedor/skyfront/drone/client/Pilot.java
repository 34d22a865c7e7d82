/*
 * Test helper shared by the client drone tests. It keeps the pilot's home position, the drones it
 * placed and the keys it bound in static state, and land() undoes all of it. The expected order is
 * place or fly, then input through hold, press, bind, useClick and run, then land after each test.
 * place must come first, since it moves the player into the test area and records where they
 * stood.
 */
package dev.weltedor.skyfront.drone.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.compat.sbw.SbwMonitor;
import dev.weltedor.skyfront.drone.DroneRig;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import standin.Main;

/**
 * The pilot of the drone tests, in the pilot tests' area (x = 8000, z = 0): stands there, takes control
 * the way a player does (monitor on the drone, then the monitor's use, both on the server), and
 * gives input through the client's key mappings and mouse. {@link #land()} puts everything back.
 */
public final class Pilot {
    public static final Main GAME = TestGame.get();
    public static final ServerLevel LEVEL = GAME.server.overworld();
    /** The top of the flat world's grass. */
    public static final double GROUND = LEVEL.getMinBuildHeight() + 4;
    /**
     * Every drone place spawns goes here so land can discard it; land also clears the list.
     */
    private static final List<Entity> PLACED = new ArrayList<>();
    /**
     * Keys given a binding by bind, unbound again in land.
     */
    private static final List<KeyMapping> BOUND = new ArrayList<>();
    /**
     * The pilot's position before the first place; null means the pilot is still at home.
     */
    private static Vec3 home;

    private Pilot() {
    }

    /** Puts a drone {@code dx} blocks east of the pilot's spot, {@code dy} above the ground. */
    public static <T extends Entity> T place(DeferredHolder<EntityType<?>, EntityType<T>> type, double dx, double dy) {
        // Only the first place of a test moves the pilot, so several drones share one home; x and
        // z end in .5 to stand on a block's centre, and three ticks pass before any drone spawns.
        if (home == null) {
            home = GAME.player.position();
            GAME.player.teleportTo(8000.5, GROUND, 0.5);
            GAME.tick(3);
        }
        T drone = type.get().create(LEVEL);
        // Same z as the pilot and yaw 0, so dx is the distance east and the drone faces +Z.
        drone.moveTo(8000.5 + dx, GROUND + dy, 0.5, 0.0F, 0.0F);
        LEVEL.addFreshEntity(drone);
        PLACED.add(drone);
        // Two ticks pass so the drone has been ticked before a test links, flies or reads it.
        GAME.tick(2);
        return drone;
    }

    /** Links a monitor to the drone and uses it: the server starts the flight. */
    public static <T extends DroneEntity> T takeControl(T drone) {
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, SbwMonitor.newMonitor());
        // The monitor is linked by using it on the entity, then used in the air to ask the server
        // for control; this order is required.
        GAME.player.interactOn(drone, InteractionHand.MAIN_HAND);
        GAME.player.gameMode.useItem(GAME.player, LEVEL, GAME.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        GAME.tick(2);
        // Fails the calling test at once unless both the server and the client took the flight.
        assertTrue(drone.isControlledBy(GAME.player) && DroneControl.isActive(), "control taken");
        return drone;
    }

    public static <T extends DroneEntity> T fly(DeferredHolder<EntityType<?>, EntityType<T>> type, double dx, double dy) {
        return takeControl(place(type, dx, dy));
    }

    /**
     * Game ticks at the real 20 a second: the server flies a pilot's inputs only as fast as real
     * time passes.
     */
    public static void run(int ticks) {
        DroneRig.fly(ticks);
    }

    public static void hold(KeyMapping key, boolean down) {
        // Sets the state by the key's code, so every mapping on that key follows; the key stays
        // down until set to false or until land releases all keys.
        KeyMapping.set(key.getKey(), down);
    }

    public static void press(KeyMapping key) {
        // Registers one click, which the mapping hands out once to whatever consumes its clicks.
        KeyMapping.click(key.getKey());
    }

    /** Binds a key that is unbound by default, as the controls screen does. */
    public static void bind(KeyMapping key, int keyCode) {
        // keyCode is a GLFW key code, the same form the controls screen stores.
        key.setKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode));
        BOUND.add(key);
    }

    /** A right click, as the mouse reports it (a press and a release). */
    public static void useClick() {
        GAME.minecraft.mouseHandler.onPress(0L, 1, 1, 0);
        GAME.minecraft.mouseHandler.onPress(0L, 1, 0, 0);
    }

    /** Lets go of the flight and the keys, removes the drones and walks the pilot back home. */
    public static void land() {
        // Keys are released first, so no held key drives anything during the cleanup ticks.
        KeyMapping.releaseAll();
        BOUND.forEach(key -> key.setKey(InputConstants.UNKNOWN));
        BOUND.clear();
        GAME.minecraft.setScreen(null);
        if (DroneControl.holdsTheScreen()) {
            // A stop is requested only while a flight still holds the screen.
            DroneControl.requestStop();
        }
        PLACED.forEach(Entity::discard);
        PLACED.clear();
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (home != null) {
            GAME.player.teleportTo(home.x, home.y, home.z);
            // Reset so that the next test's first place records home again.
            home = null;
        }
        // Three ticks let the stop, the removals and the teleport take effect before the next
        // test.
        GAME.tick(3);
    }
}

/*
 * Drives the drones through the client's own input paths (key mappings, mouse moves, scrolls and
 * clicks) via Pilot. It then checks what the server and the client make of that input: movement,
 * camera, zoom, arming, self-destruct, dropping an attachment and the screen a flight holds. Each
 * test starts from Pilot.fly, or from Pilot.place plus takeControl, and advances time with
 * Pilot.run so the server sees inputs at real speed. Pilot.land after each test releases keys,
 * ends the flight and removes the drones. Several checks compare the server entity Pilot returns
 * with the client copy from DroneControl.drone().
 */
package dev.weltedor.skyfront.drone.client;

import static dev.weltedor.skyfront.drone.client.Pilot.GAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;
import dev.weltedor.skyfront.drone.registry.DroneEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Options;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DronePilotingTest {
    private final Options keys = GAME.minecraft.options;

    @AfterEach
    void land() {
        Pilot.land();
    }

    @Test
    void mavicFliesOnKeysMouseAndWheelUntilTheUseClickLetsGo() {
        DroneEntity mavic = Pilot.fly(DroneEntities.DRONE, 3, 0);
        // While flying, the client renders from the drone's client copy rather than from the
        // player.
        assertSame(DroneControl.drone(), GAME.minecraft.getCameraEntity());
        Pilot.hold(keys.keyJump, true);
        Pilot.run(15);
        Pilot.hold(keys.keyJump, false);
        // GROUND is where the drone started (dy = 0), so this is the height gained.
        double climbed = mavic.getY() - Pilot.GROUND;
        assertTrue(climbed > 2, "climbed " + climbed);
        Pilot.hold(keys.keyUp, true);
        Pilot.run(15);
        Pilot.hold(keys.keyUp, false);
        // Placed with yaw 0, which in Minecraft faces +Z, so forward flight raises z from its
        // start of 0.5.
        assertTrue(mavic.getZ() > 2, "flew forward to z " + mavic.getZ());

        // The mouse turns the gimbal and the body with it; the wheel zooms the lens.
        GAME.minecraft.mouseHandler.onMove(0L, 427, 240);
        // The first move sets the cursor baseline, so this one is a 100-pixel move to the right;
        // three scroll steps follow.
        GAME.minecraft.mouseHandler.onMove(0L, 527, 240);
        GAME.minecraft.mouseHandler.onScroll(0L, 0, 3);
        // Ten rounds of a rendered frame plus a tick give the accumulated mouse and wheel input
        // time to reach the body's yaw and the zoom.
        for (int i = 0; i < 10; i++) {
            GAME.frame();
            Pilot.run(1);
        }
        assertTrue(mavic.getYRot() > 2, "turned to " + mavic.getYRot());
        assertTrue(DroneControl.zoom() > 1.3F, "zoom " + DroneControl.zoom());

        // A right click while flying ends the flight; two ticks let the stop reach the server and
        // come back to the client.
        Pilot.useClick();
        GAME.tick(2);
        assertFalse(DroneControl.isActive());
        assertFalse(mavic.isControlled());
        assertSame(GAME.minecraft.player, GAME.minecraft.getCameraEntity());
    }

    @Test
    void aPredictionThatStraysIsPulledBackByTheServersLink() {
        DroneEntity mavic = Pilot.fly(DroneEntities.DRONE, 3, 0);
        Pilot.hold(keys.keyJump, true);
        Pilot.run(20);
        // Counted before the push, so only the corrections the push causes are measured.
        int corrections = DroneControl.predictionCorrections();
        // Pushed on the server, where the pilot's prediction cannot see it.
        mavic.setPos(mavic.getX() + 4, mavic.getY(), mavic.getZ());
        // Twenty ticks for the server's link updates to reach the client and pull its prediction
        // back.
        Pilot.run(20);
        assertTrue(DroneControl.predictionCorrections() > corrections);
        // mavic is the server entity, so the client copy must come within 0.1 of its 4-block jump.
        assertEquals(mavic.getX(), DroneControl.drone().getX(), 0.1);
    }

    @Test
    void interceptorArmsClimbsTiltsItsCameraAndSelfDestructs() {
        // Far enough that its warhead spares the pilot.
        InterceptorDroneEntity quad = Pilot.fly(DroneEntities.INTERCEPTOR_DRONE, 30, 0);
        assertFalse(quad.isArmed());
        Pilot.press(DroneKeys.ARM);
        // Arming is sent on a key click and shows on the server entity two ticks later.
        Pilot.run(2);
        assertTrue(quad.isArmed());
        Pilot.hold(keys.keyJump, true);
        Pilot.run(15);
        Pilot.hold(keys.keyJump, false);
        assertTrue(quad.getY() > Pilot.GROUND + 2, "climbed to " + quad.getY());

        float tilt = quad.cameraTilt();
        // Two scroll steps tilt the camera by 16, which is 8 per step.
        GAME.minecraft.mouseHandler.onScroll(0L, 0, 2);
        Pilot.run(2);
        assertEquals(tilt + 16, quad.cameraTilt(), 0.01);

        // Self-destruct has no default key; bind gives it one, and Pilot.land unbinds it again.
        Pilot.bind(DroneKeys.SELF_DESTRUCT, 75);
        Pilot.press(DroneKeys.SELF_DESTRUCT);
        Pilot.run(3);
        assertTrue(quad.isRemoved(), "blown up on the server");
        // A blast 30 blocks away must leave the pilot at full health.
        assertEquals(GAME.player.getMaxHealth(), GAME.player.getHealth());
        // The picture of the last moment is held; a use click gives it back.
        assertTrue(DroneControl.isFpvStatic());
        Pilot.useClick();
        GAME.tick(1);
        assertFalse(DroneControl.holdsTheScreen());
    }

    @Test
    void mavicDropsItsGrenadeOnTheLeftButton() {
        // Placed but not yet flown, so the grenade can first be attached by using it on the drone;
        // takeControl then puts a monitor in the hand.
        DroneEntity mavic = Pilot.place(DroneEntities.DRONE, 3, 0);
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(GrenadeAttachments.RGO_GRENADE)));
        GAME.player.interactOn(mavic, InteractionHand.MAIN_HAND);
        Pilot.takeControl(mavic);
        Pilot.hold(keys.keyJump, true);
        Pilot.run(10);
        assertTrue(mavic.hasAttachment());
        // Left button (0) is pressed (action 1), held over two ticks, then released (action 0).
        GAME.minecraft.mouseHandler.onPress(0L, 0, 1, 0);
        Pilot.run(2);
        GAME.minecraft.mouseHandler.onPress(0L, 0, 0, 0);
        assertFalse(mavic.hasAttachment(), "dropped");
        assertTrue(DroneControl.isActive(), "the click went to the drone, not to the game");
    }

    @Test
    void theHeldScreenHidesHandAndHudAndKeepsChatAndInventoryShut() {
        // The option's value before the flight, which must come back when the flight ends.
        boolean hideGui = keys.hideGui;
        Pilot.fly(DroneEntities.DRONE, 3, 0);
        GAME.tick(1);
        assertTrue(keys.hideGui);
        // Even with the GUI shown again (F1), the hand and the HUD layers stay hidden.
        keys.hideGui = false;
        List<String> hidden = new ArrayList<>();
        Consumer<RenderHandEvent> hand = event -> hidden.add(event.isCanceled() ? event.getHand().name() : "");
        Consumer<RenderGuiLayerEvent.Pre> layer = event -> hidden.add(event.isCanceled() ? event.getName().getPath() : "");
        // LOWEST priority with cancelled events received means these listeners run after the mod's
        // own and see what it cancelled; each one records the hand or layer name when an event is
        // cancelled and an empty string otherwise.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderHandEvent.class, hand);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, RenderGuiLayerEvent.Pre.class, layer);
        GAME.frame();
        // Unregistered right after the single frame, so the listeners collect nothing in later
        // tests.
        NeoForge.EVENT_BUS.unregister(hand);
        NeoForge.EVENT_BUS.unregister(layer);
        assertTrue(hidden.containsAll(List.of("MAIN_HAND", "OFF_HAND", "hotbar", "crosshair")), hidden::toString);

        // While the flight holds the screen, neither key may open a screen.
        Pilot.press(keys.keyChat);
        Pilot.press(keys.keyInventory);
        GAME.tick(1);
        assertNull(GAME.minecraft.screen);

        // The server lets go when the monitor is used again: StopControlPayload ends the flight.
        GAME.player.gameMode.useItem(GAME.player, Pilot.LEVEL, GAME.player.getMainHandItem(), InteractionHand.MAIN_HAND);
        GAME.tick(2);
        assertFalse(DroneControl.isActive());
        // The saved value must return even though the test set hideGui to false in mid-flight.
        assertEquals(hideGui, keys.hideGui);
    }
}

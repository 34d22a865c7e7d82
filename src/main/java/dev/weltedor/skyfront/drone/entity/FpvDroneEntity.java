/*
 * A strike drone that tunes its parent's flight, camera and video settings and limits its stores
 * to rockets and mortar shells. mountFor swaps in frame-specific mounts for two rocket displays
 * and for mortar shells. goOff, ramSpeed and impactSpeed each branch on whether a store is
 * attached. An empty frame calls breakUpHarmlessly and rams at crash speed, while a loaded frame
 * detonates through goOffWithStore.
 */
package dev.weltedor.skyfront.drone.entity;

import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.radio.CameraMount;
import dev.weltedor.skyfront.drone.registry.DroneItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An FPV strike drone that carries a rocket or a mortar shell.
 */
public class FpvDroneEntity extends InterceptorDroneEntity {

    public FpvDroneEntity(EntityType<? extends FpvDroneEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public Osd osdStyle() {
        return Osd.BETAFLIGHT_GPS;
    }

    @Override
    public boolean analogVideo() {
        return true;
    }

    @Override
    public double topSpeedKmh() {
        return 111.0;
    }

    @Override
    protected double thrustToWeight() {
        // Scales the parent's ratio by 1.30: a parent value of 2.0 gives 2.6.
        return super.thrustToWeight() * 1.30;
    }

    @Override
    protected double agility() {
        return 1.3;
    }

    @Override
    public ItemStack packedItem() {
        return new ItemStack(DroneItems.FPV_DRONE.get());
    }

    @Override
    public CameraMount cameraMount() {
        return CameraMount.FPV;
    }

    @Override
    public boolean tiltableCamera() {
        return false;
    }

    @Override
    protected boolean carriesStores() {
        return true;
    }

    @Override
    protected boolean canCarry(ItemStack store) {
        // Only rockets and mortar shells are accepted, as GrenadeAttachments classifies them.
        return GrenadeAttachments.isRocket(store) || GrenadeAttachments.isMortarShell(store);
    }

    @Override
    public boolean storesFollowAttitude() {
        return true;
    }

    /** Mounts for the stores this frame carries. */
    private static final GrenadeAttachments.Mount PG7VM = new GrenadeAttachments.Mount(
            -0.11F, 1.37F, 0.0F, 0.0F, 0.0F, 0.85F,
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "rpg_rocket_standard"));

    private static final GrenadeAttachments.Mount MORTAR = new GrenadeAttachments.Mount(
            -0.065F, 0.0F, 0.0F, 0.0F, 0.0F, 0.90F,
            GrenadeAttachments.MORTAR_SHELL);

    private static final GrenadeAttachments.Mount YASIN = new GrenadeAttachments.Mount(
            -0.11F, 1.50F, 0.0F, 0.0F, 0.0F, 0.85F,
            ResourceLocation.fromNamespaceAndPath("superbwarfare", "rpg_rocket_tbg"));

    public static final double STAND_HEIGHT = 0.225;

    @Override
    public GrenadeAttachments.Mount mountFor(ItemStack store) {
        // Rockets are told apart by the path of their display location alone, so the namespace is
        // ignored. rpg_rocket_standard maps to PG7VM, rpg_rocket_tbg to YASIN, and any mortar
        // shell to MORTAR. Anything else keeps the store's own mount.
        GrenadeAttachments.Mount own = GrenadeAttachments.mountOf(store);
        if (own.display() != null && own.display().getPath().equals("rpg_rocket_standard")) return PG7VM;
        if (own.display() != null && own.display().getPath().equals("rpg_rocket_tbg")) return YASIN;
        if (GrenadeAttachments.isMortarShell(store)) return MORTAR;
        return own;
    }

    @Override
    protected boolean againstAirframes() {
        return false;
    }

    /**
     * Only a loaded frame detonates; without a store it breaks up harmlessly.
     */
    @Override
    protected void goOff(ServerLevel level, @Nullable Entity source) {
        // Without a store, the frame is broken up at its position and goOffWithStore is never
        // reached.
        if (!hasAttachment()) {
            GrenadeAttachments.breakUpHarmlessly(level, position());
            return;
        }
        goOffWithStore(level, source);
    }

    @Override
    protected double ramSpeed() {
        // An empty frame needs full crash speed to ram, while a loaded one uses the parent's ram
        // speed.
        return hasAttachment() ? super.ramSpeed() : crashSpeed();
    }

    /**
     * A loaded frame that collides with a block at 0.15 or faster counts as
     * hitting at no less than crash speed.
     */
    @Override
    protected float impactSpeed(Vec3 velocity, @Nullable Ram ram) {
        // Applies only to a loaded frame that is not ramming and has hit a block sideways or
        // vertically at 0.15 or more.
        if (hasAttachment() && ram == null && (horizontalCollision || verticalCollision)
                && velocity.length() >= 0.15) {
            // Math.nextUp lifts the float one step above the larger value, so the result strictly
            // exceeds crashSpeed as a float. At speed 0.2 with a crashSpeed of 0.5, it returns
            // just over 0.5.
            return Math.nextUp((float) Math.max(velocity.length(), crashSpeed()));
        }
        return super.impactSpeed(velocity, ram);
    }
}

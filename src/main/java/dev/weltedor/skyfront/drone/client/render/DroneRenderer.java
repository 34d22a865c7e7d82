package dev.weltedor.skyfront.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.GrenadeAttachments;
import dev.weltedor.skyfront.drone.entity.DroneEntity;
import dev.weltedor.skyfront.drone.entity.InterceptorDroneEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public class DroneRenderer<T extends DroneEntity> extends EntityRenderer<T> {

    public static final ResourceLocation RECON_MODEL = DroneMod.id("models/entity/drone.glb");
    public static final float RECON_SCALE = 0.025f;

    public static final ResourceLocation FPV_MODEL = DroneMod.id("models/entity/p1sun.glb");
    public static final float FPV_SCALE = 1f;

    /** Body pitch at which tailSitter has tipped the "p1 sun" model fully (see bodyTip). */
    public static final float FPV_LEVEL_AT_PITCH = -40.7f;

    /** Level-at pitch for the "molniya" model (see tailSitter and fastCruise). */
    public static final float MOLNIYA_LEVEL_AT_PITCH = -21.1f;

    public static final ResourceLocation MOLNIYA_MODEL = DroneMod.id("models/entity/molniya.glb");

    public static final ResourceLocation FPV_QUAD_MODEL = DroneMod.id("models/entity/fpv.glb");

    public static final ResourceLocation KVN_MODEL = DroneMod.id("models/entity/kvn.glb");
    public static final float KVN_SCALE = 1f;

    public static final float FPV_QUAD_SCALE = 1.2f;

    public static final float MOLNIYA_SCALE = 1.4f;

    private static final List<ResourceLocation> MODELS = List.of(RECON_MODEL, FPV_MODEL, MOLNIYA_MODEL, FPV_QUAD_MODEL, KVN_MODEL);

    /**
     * Models absent from this map, as KVN_MODEL is, spin too, since load falls back to TRUE.
     */
    private static final Map<ResourceLocation, Boolean> SPIN_PROPELLERS = Map.of(
            RECON_MODEL, Boolean.TRUE,
            FPV_MODEL, Boolean.TRUE,
            MOLNIYA_MODEL, Boolean.TRUE,
            FPV_QUAD_MODEL, Boolean.TRUE);

    private static final Map<ResourceLocation, GlbModel> LOADED = new HashMap<>();

    private static final Map<ResourceLocation, Boolean> FAILED = new HashMap<>();

    private final ResourceLocation model;
    private final float scale;

    /** Centre the model horizontally on its bounding box. */
    private final boolean centreOnBounds;

    private final ModelTrim trim;

    /** No extra tip: the model is drawn at the body attitude as it is. */
    public static final ModelTrim AS_HELD = (drone, partialTick) -> 0f;

    /** Takes back the given share of the body pitch, fading the correction out
     *  smoothly as the pitch goes from 50 to 85 degrees. */
    public static ModelTrim gentlerLean(float retained) {
        return (drone, partialTick) -> {
            float pitch = drone.bodyPitch(partialTick);
            float t = Mth.clamp((Math.abs(pitch) - 50f) / 35f, 0f, 1f);
            float smooth = t * t * (3f - 2f * t);
            // With retained 0.5, pitch 30 returns -15; pitch 67.5 is halfway through the fade and
            // returns about -16.9; from 85 on it returns 0.
            return -pitch * retained * (1f - smooth);
        };
    }

    /** Tips the model further toward vertical as the body pitch approaches
     *  levelAtPitch, see bodyTip. */
    public static ModelTrim tailSitter(float levelAtPitch) {
        return (drone, partialTick) -> bodyTip(drone.bodyPitch(partialTick), levelAtPitch);
    }

    /** For interceptors: tips the model by -levelAt, eased in as the cruise speed
     *  rises from trim speed to top speed. Other drones get no tip. */
    public static ModelTrim fastCruise(float levelAt) {
        return (drone, partialTick) -> {
            if (!(drone instanceof InterceptorDroneEntity interceptor)) return 0f;
            double speed = interceptor.cruiseSpeed(partialTick), trim = interceptor.trimSpeed(),
                    top = interceptor.topSpeedPerTick();
            // Eased on squared speeds: with trim 0.5 and top 1.0, speed 0.75 gives t 0.42 and a
            // tip of about 0.38 * -levelAt.
            double span = top * top - trim * trim;
            // A top speed not above trim speed has no range to ease across, so no tip.
            if (span <= 1e-6) return 0f;
            float t = (float) Mth.clamp((speed * speed - trim * trim) / span, 0.0, 1.0);
            float smooth = t * t * (3f - 2f * t);
            return -levelAt * smooth;
        };
    }

    public DroneRenderer(EntityRendererProvider.Context ctx) {
        this(ctx, RECON_MODEL, RECON_SCALE, false);
    }

    public DroneRenderer(EntityRendererProvider.Context ctx, ResourceLocation model, float scale, boolean centreOnBounds) {
        this(ctx, model, scale, centreOnBounds, AS_HELD);
    }

    public DroneRenderer(EntityRendererProvider.Context ctx, ResourceLocation model, float scale,
                         boolean centreOnBounds, ModelTrim trim) {
        super(ctx);
        this.model = model;
        this.scale = scale;
        this.centreOnBounds = centreOnBounds;
        this.trim = trim;
        this.shadowRadius = 0.5f;
        this.shadowStrength = 0.4f;
    }

    /** Reloads all models. */
    public static void reload(ResourceManager manager) {
        LOADED.clear();
        FAILED.clear();
        // Loads every known model up front; model() can still load one lazily later.
        for (ResourceLocation location : MODELS) load(manager, location);
    }

    private static @Nullable GlbModel load(ResourceManager manager, ResourceLocation location) {
        try {
            GlbModel loaded = GlbModel.load(manager, location, SPIN_PROPELLERS.getOrDefault(location, Boolean.TRUE));
            LOADED.put(location, loaded);
            DroneMod.LOGGER.info("Loaded drone model {} ({} triangles, {} animated groups, resting {} model units above the entity origin)",
                    location, loaded.triangleCount(), loaded.animatedGroupCount(), -loaded.minY());
            return loaded;
        } catch (Exception e) {
            FAILED.put(location, Boolean.TRUE);
            DroneMod.LOGGER.error("Could not load drone model {}", location, e);
            return null;
        }
    }

    /** The model by id or {@code null}: a model that failed to load is not
     *  retried until the next reload. */
    public static @Nullable GlbModel model(ResourceLocation location) {
        GlbModel loaded = LOADED.get(location);
        // The FAILED entry keeps a broken model from being reloaded, and its error logged, on
        // every frame.
        if (loaded == null && !FAILED.containsKey(location)) {
            loaded = load(Minecraft.getInstance().getResourceManager(), location);
        }
        return loaded;
    }

    private @Nullable GlbModel model() {
        return model(this.model);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack stack,
                       MultiBufferSource buffer, int packedLight) {
        GlbModel glbModel = this.model();
        if (glbModel != null) {
            stack.pushPose();
            // lift the model so its lowest point rests on the entity origin
            stack.translate(0f, -glbModel.minY() * scale, 0f);
            Quaternionf attitude = entity.isWrecked() ? entity.wreckRotation(partialTicks)
                    : entity.renderRotation(partialTicks);
            if (attitude != null) {
                stack.mulPose(attitude);
            } else {
                // no full attitude available: build it from yaw, pitch and roll
                stack.mulPose(Axis.YP.rotationDegrees(180.0f - entityYaw));
                // A wreck takes its pitch from the view rotation, negated; a live drone uses its
                // body pitch.
                float pitch = entity.isWrecked() ? -entity.getViewXRot(partialTicks)
                        : entity.bodyPitch(partialTicks);
                float roll = entity.isWrecked() ? entity.getRoll(partialTicks)
                        : entity.bodyRoll(partialTicks);
                if (pitch != 0f) stack.mulPose(Axis.XP.rotationDegrees(pitch));
                if (roll != 0f) stack.mulPose(Axis.ZP.rotationDegrees(roll));
            }
            // Scaling after the rotation keeps the rotation centred on the lifted origin;
            // everything after this point is in model units.
            stack.scale(scale, scale, scale);
            if (this.centreOnBounds) stack.translate(-glbModel.centreX(), 0f, -glbModel.centreZ());

            // the model trim pitches the model about the middle of its bounds
            float tip = entity.isWrecked() ? 0f : trim.degrees(entity, partialTicks);
            if (tip != 0f) {
                // Translate, rotate and translate back pitch the model about the middle of its
                // bounds rather than its origin.
                float midY = glbModel.minY() + glbModel.height() / 2f;
                stack.translate(glbModel.centreX(), midY, glbModel.centreZ());
                stack.mulPose(Axis.XP.rotationDegrees(tip));
                stack.translate(-glbModel.centreX(), -midY, -glbModel.centreZ());
            }

            glbModel.render(stack, buffer, packedLight, OverlayTexture.NO_OVERLAY, entity.getPropPhase(partialTicks));
            stack.popPose();
        }
        // Outside the model's push/pop, so the attachment still draws when the model failed to
        // load.
        renderAttachment(entity, entityYaw, partialTicks, stack, buffer, packedLight);
        super.render(entity, entityYaw, partialTicks, stack, buffer, packedLight);
    }

    /** Extra tip in degrees that rises smoothly from 0 to (90 - |levelAtPitch|),
     *  in the direction of the pitch, as |pitch| goes from 0 to |levelAtPitch|.
     *  No tip when |levelAtPitch| is near zero or at least 90. */
    static float bodyTip(float pitch, float levelAtPitch) {
        float level = Math.abs(levelAtPitch);
        if (!(level < 0.001F) && !(level >= 90.0F)) {
            float t = Mth.clamp(Math.abs(pitch) / level, 0.0F, 1.0F);
            float eased = t * t * (3.0F - 2.0F * t);
            // At |pitch| = |levelAtPitch| the tip reaches 90 - |levelAtPitch|, so pitch plus tip
            // is ±90: with -40.7, pitch -20.35 tips -24.65 and pitch -40.7 tips -49.3.
            return Math.signum(pitch) * (90.0F - level) * eased;
        }
        return 0.0F;
    }

    /** Draws the carried attachment at its mount. Drones that store a follow
     *  attitude carry it along with the body attitude and model trim; otherwise
     *  it only follows the yaw. */
    private void renderAttachment(DroneEntity drone, float entityYaw, float partialTicks, PoseStack stack,
                                  MultiBufferSource buffers, int packedLight) {
        if (!drone.hasAttachment()) return;
        Minecraft mc = Minecraft.getInstance();
        ItemStack attachment = drone.getAttachment();
        GrenadeAttachments.Mount mount = drone.mountFor(attachment);

        stack.pushPose();

        // Without a stored follow attitude the attachment turns with yaw only, ignoring pitch,
        // roll and trim.
        Quaternionf flight = !drone.storesFollowAttitude() ? null
                : drone.isWrecked() ? drone.wreckRotation(partialTicks)
                : drone.renderRotation(partialTicks);
        GlbModel glbModel = this.model();
        if (flight != null && glbModel != null) {
            // rotate about the same lifted origin as the model, then undo the lift
            // so the mount offset is measured from the entity origin
            float lift = -glbModel.minY() * scale;
            stack.translate(0f, lift, 0f);
            stack.mulPose(flight);
            float tip = drone.isWrecked() ? 0f : trim.degrees(drone, partialTicks);
            if (tip != 0f) {
                // the model trim tips the mount with the airframe, about its middle
                float midY = (glbModel.minY() + glbModel.height() / 2f) * scale;
                stack.translate(0f, midY, 0f);
                stack.mulPose(Axis.XP.rotationDegrees(tip));
                stack.translate(0f, -midY, 0f);
            }
            // Leaves the net height equal to mount.y() above the entity origin, measured along the
            // rotated axes.
            stack.translate(0f, mount.y() - lift, 0f);
        } else {
            stack.translate(0f, mount.y(), 0f);
            stack.mulPose(Axis.YP.rotationDegrees(180.0f - entityYaw));
        }
        // Offset first, then yaw, pitch, roll, then scale: the mount rotates about its own offset
        // point and the scale does not stretch the offset.
        stack.translate(0f, 0f, mount.z());
        if (mount.yaw() != 0f) stack.mulPose(Axis.YP.rotationDegrees(mount.yaw()));
        if (mount.pitch() != 0f) stack.mulPose(Axis.XP.rotationDegrees(mount.pitch()));
        if (mount.roll() != 0f) stack.mulPose(Axis.ZP.rotationDegrees(mount.roll()));
        stack.scale(mount.scale(), mount.scale(), mount.scale());
        // a dedicated projectile model if the mount names one, else the item itself
        BedrockStoreModel fixed = mount.display() != null ? BedrockStoreModel.forProjectile(mount.display()) : null;
        if (fixed != null) fixed.render(stack, buffers, packedLight, mount.cut());
        else mc.getItemRenderer().renderStatic(attachment, ItemDisplayContext.GROUND, packedLight,
                OverlayTexture.NO_OVERLAY, stack, buffers, drone.level(), 0);

        stack.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return this.model;
    }

    /**
     * Extra pitch in degrees applied to the model on top of the drone's body
     * attitude, given the drone and the partial tick.
     */
    @FunctionalInterface
    public interface ModelTrim {
        float degrees(DroneEntity entity, float partialTicks);
    }
}

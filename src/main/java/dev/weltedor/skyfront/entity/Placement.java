package dev.weltedor.skyfront.entity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Footprint-based placement checks: a placed body must not intersect blocks
 * or another live entity of this mod. {@link DebrisEntity} pieces are not obstacles.
 */
public final class Placement {

	/**
	 * Tolerance: the box is shrunk slightly so that bodies merely touching
	 * are not counted as overlapping.
	 */
	private static final double SLACK = 0.01;

	private Placement() {}

	/**
	 * Whether the bounding box of {@code probe} is free.
	 * {@code exempt} are entities that must not be considered.
	 */
	public static boolean fits(Level level, Entity probe, Entity... exempt) {
		return fits(level, probe, probe.getBoundingBox(), exempt);
	}

	public static boolean fits(Level level, Entity probe, AABB box, Entity... exempt) {
		// Shrinking by SLACK on every face makes a 1-block-wide box test as 0.98, so a body flush
		// against a wall or a neighbour still fits.
		AABB test = box.deflate(SLACK);
		if (!level.noCollision(probe, test)) return false;

		// With no exempt arguments this list is empty, and every live entity of this mod counts as
		// an obstacle.
		List<Entity> except = Arrays.asList(exempt);
		// The probe is passed as the excluded entity, so its own current box never blocks it.
		return level.getEntities(probe, test,
				entity -> isOurs(entity) && !except.contains(entity)).isEmpty();
	}

	/**
	 * An axis-aligned envelope of the footprint rectangle rotated by yaw
	 * (half length along yaw, half width across it).
	 */
	public static AABB footprint(Vec3 foot, float yawDegrees, double halfLength, double halfWidth, double height) {
		double yaw = Math.toRadians(yawDegrees);
		double ca = Math.abs(Math.cos(yaw));
		double sa = Math.abs(Math.sin(yaw));
		// Absolute values keep both extents positive in every quadrant. For halfLength 1 and
		// halfWidth 0.5, yaw 0 gives hx 0.5 and hz 1, and yaw 30 gives hx ≈ 0.933 and hz ≈ 1.116.
		double hx = sa * halfLength + ca * halfWidth;
		double hz = ca * halfLength + sa * halfWidth;
		return new AABB(foot.x - hx, foot.y, foot.z - hz, foot.x + hx, foot.y + height, foot.z + hz);
	}

	/** Shared "no room" warning text. */
	public static void noRoom(@Nullable Player player) {
		// With no player nothing is shown; the text goes to the action bar.
		if (player != null) {
			player.displayClientMessage(Component.translatable("msg.skyfront.place.no_room")
					.withStyle(ChatFormatting.RED), true);
		}
	}

	/**
	 * A live entity of this mod, other than a {@link DebrisEntity}.
	 * Players and foreign entities are not counted here.
	 */
	private static boolean isOurs(Entity entity) {
		// Removed entities are skipped, so one discarded this tick does not block placement.
		if (entity instanceof DebrisEntity || entity.isRemoved()) return false;
		ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		// Only this namespace counts, so players and vanilla mobs never block placement here.
		return "skyfront".equals(key.getNamespace());
	}
}

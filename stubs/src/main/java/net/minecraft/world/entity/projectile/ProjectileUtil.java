// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.projectile.ProjectileUtil: only what Skyfront uses.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private static final float DEFAULT_ENTITY_HIT_RESULT_MARGIN = 0.3F;

    private ProjectileUtil() {}

    /** The first block (collider shapes) or entity (matching {@code filter}) along this tick's motion. */
    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Level level = projectile.level();
        Vec3 from = projectile.position();
        Vec3 to = from.add(motion);
        HitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        HitResult entityHit = getEntityHitResult(level, projectile, from, to,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, DEFAULT_ENTITY_HIT_RESULT_MARGIN);
        return entityHit != null ? entityHit : hit;
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 startVec, Vec3 endVec, AABB boundingBox,
                                                     Predicate<Entity> filter, float inflationAmount) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity e : level.getEntities(projectile, boundingBox, filter)) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(inflationAmount).clip(startVec, endVec);
            if (clip.isPresent()) {
                double d = startVec.distanceToSqr(clip.get());
                if (d < best) {
                    found = e;
                    best = d;
                }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }
}

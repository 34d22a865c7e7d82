package dev.weltedor.skyfront.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TextureSheetParticle;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Base for trail particles that can stay hidden for the first part of their
 * first tick, so particles spawned along a trail appear staggered.
 */
@OnlyIn(Dist.CLIENT)
public abstract class TrailParticle extends TextureSheetParticle {

    /** Partial-tick share of the first tick before the particle is drawn; 0 draws it at once. */
    private float appearAt;

    protected TrailParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    /**
     * Keeps a fresh particle hidden until the given share of its first tick
     * has passed.
     */
    public TrailParticle appearAt(float share) {
        // The hiding only applies while the counter is 0. Once ticked, the particle draws at every
        // partial tick whatever the share.
        this.appearAt = share;
        return this;
    }

    @Override
    public void render(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
        // With the default share of 0 this never hides anything, since partialTicks does not go
        // below 0.
        if (this.age == 0 && partialTicks < this.appearAt) {
            return;
        }
        super.render(vertexConsumer, camera, partialTicks);
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.SingleQuadParticle: only what Skyfront uses.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A camera-facing quad: {@link #render} writes its four vertices as the game does. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // Always copies the camera's rotation. The game takes this rotation from
        // getFacingCameraMode(), whose default does the same but which subclasses may override.
        Quaternionf rotation = new Quaternionf(camera.rotation());
        if (roll != 0.0F) {
            rotation.rotateZ(Mth.lerp(partialTicks, oRoll, roll));
        }
        Vec3 cameraPos = camera.getPosition();
        float px = (float) (Mth.lerp(partialTicks, xo, x) - cameraPos.x());
        float py = (float) (Mth.lerp(partialTicks, yo, y) - cameraPos.y());
        float pz = (float) (Mth.lerp(partialTicks, zo, z) - cameraPos.z());
        float size = getQuadSize(partialTicks);
        float u0 = getU0();
        float u1 = getU1();
        float v0 = getV0();
        float v1 = getV1();
        int light = getLightColor(partialTicks);
        renderVertex(buffer, rotation, px, py, pz, 1.0F, -1.0F, size, u1, v1, light);
        renderVertex(buffer, rotation, px, py, pz, 1.0F, 1.0F, size, u1, v0, light);
        renderVertex(buffer, rotation, px, py, pz, -1.0F, 1.0F, size, u0, v0, light);
        renderVertex(buffer, rotation, px, py, pz, -1.0F, -1.0F, size, u0, v1, light);
    }

    private void renderVertex(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float xOffset,
                              float yOffset, float quadSize, float u, float v, int packedLight) {
        Vector3f corner = new Vector3f(xOffset, yOffset, 0.0F).rotate(rotation).mul(quadSize).add(x, y, z);
        buffer.addVertex(corner.x(), corner.y(), corner.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha).setLight(packedLight);
    }

    public float getQuadSize(float partialTicks) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();
}

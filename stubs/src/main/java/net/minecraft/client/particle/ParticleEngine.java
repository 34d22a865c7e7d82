// Stand-in for Minecraft 1.21.1's net.minecraft.client.particle.ParticleEngine: only what Skyfront uses.
package net.minecraft.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;

/**
 * Providers by particle type (a few vanilla ones, the rest through
 * {@code RegisterParticleProvidersEvent}); keeps the live particles, ticks them and renders them.
 * No particle textures are stitched here, so every sprite set gives the atlas's missing sprite.
 */
public class ParticleEngine {
    private static final int MAX_PARTICLES_PER_LAYER = 16384;
    private static final List<ParticleRenderType> RENDER_ORDER = List.of(ParticleRenderType.TERRAIN_SHEET,
            ParticleRenderType.PARTICLE_SHEET_OPAQUE, ParticleRenderType.PARTICLE_SHEET_LIT,
            ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT, ParticleRenderType.CUSTOM);
    protected ClientLevel level;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new LinkedHashMap<>();
    private final TextureManager textureManager;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new IdentityHashMap<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new HashMap<>();
    private final TextureAtlas textureAtlas;

    public ParticleEngine(ClientLevel level, TextureManager textureManager) {
        this.textureAtlas = new TextureAtlas(TextureAtlas.LOCATION_PARTICLES);
        textureManager.register(textureAtlas.location(), textureAtlas);
        this.level = level;
        this.textureManager = textureManager;
        for (ParticleRenderType type : RENDER_ORDER) {
            particles.put(type, new ArrayDeque<>());
        }
        registerProviders();
    }

    private void registerProviders() {
        register(ParticleTypes.SMOKE, SmokeParticle.Provider::new);
        register(ParticleTypes.LARGE_SMOKE, sprites -> (type, level, x, y, z, xSpeed, ySpeed, zSpeed) ->
                new SmokeParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, 2.5F, sprites));
        register(ParticleTypes.CAMPFIRE_COSY_SMOKE, CampfireSmokeParticle.CosyProvider::new);
        register(ParticleTypes.FLAME, FlameParticle.Provider::new);
        register(ParticleTypes.SMALL_FLAME, FlameParticle.SmallFlameProvider::new);
        register(ParticleTypes.LAVA, LavaParticle.Provider::new);
        register(ParticleTypes.EXPLOSION, HugeExplosionParticle.Provider::new);
        register(ParticleTypes.BLOCK, new TerrainParticle.Provider());
    }

    public <T extends ParticleOptions> void register(ParticleType<T> particleType, ParticleProvider<T> particleFactory) {
        providers.put(particleType, particleFactory);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> particleType, SpriteParticleRegistration<T> particleMetaFactory) {
        MutableSpriteSet sprites = new MutableSpriteSet(textureAtlas.getSprite(MissingTextureAtlasSprite.getLocation()));
        spriteSets.put(particleType, sprites);
        providers.put(particleType, particleMetaFactory.create(sprites));
    }

    @Nullable
    public Particle createParticle(ParticleOptions particleData, double x, double y, double z, double xSpeed,
                                   double ySpeed, double zSpeed) {
        Particle particle = makeParticle(particleData, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            add(particle);
        }
        return particle;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle makeParticle(T particleData, double x, double y, double z,
                                                              double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(particleData.getType());
        return provider == null ? null : provider.createParticle(particleData, level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void add(Particle effect) {
        particlesToAdd.add(effect);
    }

    public void tick() {
        particles.forEach((type, queue) -> tickParticleList(queue));
        Particle particle;
        while ((particle = particlesToAdd.poll()) != null) {
            Queue<Particle> queue = particles.computeIfAbsent(particle.getRenderType(), type -> new ArrayDeque<>());
            if (queue.size() >= MAX_PARTICLES_PER_LAYER) {
                queue.poll();
            }
            queue.add(particle);
        }
    }

    private void tickParticleList(Queue<Particle> particles) {
        Iterator<Particle> iterator = particles.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            particle.tick();
            if (!particle.isAlive()) {
                iterator.remove();
            }
        }
    }

    public void render(LightTexture lightTexture, Camera camera, float partialTick, @Nullable Frustum frustum,
                       Predicate<ParticleRenderType> renderTypePredicate) {
        // The lightTexture argument is ignored in this stub; the game's engine turns its light
        // layer on before drawing and off afterwards.
        RenderSystem.enableDepthTest();
        for (Map.Entry<ParticleRenderType, Queue<Particle>> layer : particles.entrySet()) {
            ParticleRenderType type = layer.getKey();
            if (type == ParticleRenderType.NO_RENDER || !renderTypePredicate.test(type) || layer.getValue().isEmpty()) {
                continue;
            }
            RenderSystem.setShader(GameRenderer::getParticleShader);
            BufferBuilder buffer = type.begin(Tesselator.getInstance(), textureManager);
            if (buffer == null) {
                continue;
            }
            for (Particle particle : layer.getValue()) {
                if (frustum == null || !particle.shouldCull() || frustum.isVisible(particle.getRenderBoundingBox(partialTick))) {
                    particle.render(buffer, camera, partialTick);
                }
            }
            MeshData mesh = buffer.build();
            if (mesh != null) {
                BufferUploader.drawWithShader(mesh);
            }
        }
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        clearParticles();
    }

    public void clearParticles() {
        particles.values().forEach(Queue::clear);
        particlesToAdd.clear();
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();
        private final TextureAtlasSprite missing;

        MutableSpriteSet(TextureAtlasSprite missing) {
            this.missing = missing;
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            // With no sprites this stub returns the missing sprite, whereas the game's set indexes
            // its list directly and throws when the list is empty.
            return sprites.isEmpty() ? missing : sprites.get(age * (sprites.size() - 1) / lifetime);
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            // This stub uses the same fallback, whereas the game's set calls nextInt with the list
            // size, which throws when that size is zero.
            return sprites.isEmpty() ? missing : sprites.get(random.nextInt(sprites.size()));
        }
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.texture.TextureManager: only what Skyfront uses.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Textures by id, loaded on register (a failed load gives the missing texture, as in the game). */
public class TextureManager implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(TextureManager.class);
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void register(ResourceLocation path, AbstractTexture texture) {
        texture = loadTexture(path, texture);
        // Tickable textures are not tracked here; the game also keeps them so they can be ticked.
        AbstractTexture previous = byPath.put(path, texture);
        if (previous != null && previous != texture && previous != MissingTextureAtlasSprite.getTexture()) {
            safeClose(path, previous);
        }
    }

    public ResourceLocation register(String name, DynamicTexture texture) {
        Integer count = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(String.format(Locale.ROOT, "dynamic/%s_%d", name, count));
        register(location, texture);
        return location;
    }

    private AbstractTexture loadTexture(ResourceLocation path, AbstractTexture texture) {
        try {
            texture.load(resourceManager);
            return texture;
        } catch (IOException e) {
            LOGGER.warn("Failed to load texture: {}", path, e);
            return MissingTextureAtlasSprite.getTexture();
        }
    }

    public AbstractTexture getTexture(ResourceLocation path) {
        AbstractTexture texture = byPath.get(path);
        if (texture == null) {
            texture = new SimpleTexture(path);
            register(path, texture);
            texture = byPath.get(path);
        }
        return texture;
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) {
            safeClose(path, texture);
        }
    }

    private void safeClose(ResourceLocation path, AbstractTexture texture) {
        if (texture != MissingTextureAtlasSprite.getTexture()) {
            try {
                texture.close();
            } catch (Exception e) {
                LOGGER.warn("Failed to close texture {}", path, e);
            }
        }
        texture.releaseId();
    }

    @Override
    public void close() {
        byPath.forEach(this::safeClose);
        byPath.clear();
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.model.geom.EntityModelSet: only what Skyfront uses.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Model layers baked on demand (a fresh part tree per call, as in the game). Only the player layers
 * are known here: their part trees have the player model's part names and no cubes.
 */
public class EntityModelSet implements ResourceManagerReloadListener {
    private Map<ModelLayerLocation, Supplier<ModelPart>> roots = createRoots();

    public ModelPart bakeLayer(ModelLayerLocation modelLayerLocation) {
        Supplier<ModelPart> root = roots.get(modelLayerLocation);
        if (root == null) {
            throw new IllegalArgumentException("No model for layer " + modelLayerLocation);
        }
        return root.get();
    }

    @Override
    public void onResourceManagerReload(ResourceManager resourceManager) {
        roots = createRoots();
    }

    private static Map<ModelLayerLocation, Supplier<ModelPart>> createRoots() {
        Supplier<ModelPart> player = () -> parts("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg",
                "ear", "cloak", "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket");
        return Map.of(ModelLayers.PLAYER, player, ModelLayers.PLAYER_SLIM, player);
    }

    private static ModelPart parts(String... names) {
        Map<String, ModelPart> children = new HashMap<>();
        for (String name : names) {
            children.put(name, new ModelPart(List.of(), Map.of()));
        }
        return new ModelPart(List.of(), children);
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.ResourceProvider: only what Skyfront uses.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);

    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    default BufferedReader openAsReader(ResourceLocation location) throws IOException {
        return getResourceOrThrow(location).openAsReader();
    }
}

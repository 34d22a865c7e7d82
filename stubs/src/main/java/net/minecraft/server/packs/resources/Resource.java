// Stand-in for Minecraft 1.21.1's net.minecraft.server.packs.resources.Resource: only what Skyfront uses.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String packId;
    private final IoSupplier<InputStream> streamSupplier;

    /** Stand-in constructor: the pack's id and how to open the file. */
    public Resource(String packId, IoSupplier<InputStream> streamSupplier) {
        this.packId = packId;
        this.streamSupplier = streamSupplier;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }
}

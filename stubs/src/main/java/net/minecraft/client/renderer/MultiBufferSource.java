// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource: only what Skyfront uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return immediateWithBuffers(new LinkedHashMap<>(), sharedBuffer);
    }

    static BufferSource immediateWithBuffers(Map<RenderType, ByteBufferBuilder> fixedBuffers, ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    VertexConsumer getBuffer(RenderType renderType);

    /** Collects vertices per render type and draws (through {@link RenderType#draw}) on endBatch. */
    public static class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final Map<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        @Nullable
        protected RenderType lastSharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, Map<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            BufferBuilder builder = startedBuilders.get(renderType);
            if (builder != null && !renderType.canConsolidateConsecutiveGeometry()) {
                endBatch(renderType, builder);
                builder = null;
            }
            if (builder != null) {
                return builder;
            }
            ByteBufferBuilder buffer = fixedBuffers.get(renderType);
            if (buffer == null) {
                if (lastSharedType != null) {
                    endBatch(lastSharedType);
                }
                buffer = sharedBuffer;
                lastSharedType = renderType;
            }
            builder = new BufferBuilder(buffer, renderType.mode(), renderType.format());
            startedBuilders.put(renderType, builder);
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : new ArrayList<>(fixedBuffers.keySet())) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = startedBuilders.remove(renderType);
            if (builder != null) {
                endBatch(renderType, builder);
            }
        }

        private void endBatch(RenderType renderType, BufferBuilder builder) {
            startedBuilders.remove(renderType, builder);
            MeshData mesh = builder.build();
            // Quads are never sorted before drawing here, even for render types built with
            // sortOnUpload. The real BufferSource sorts those by the current vertex sorting before
            // it draws.
            if (mesh != null) {
                renderType.draw(mesh);
            }
            if (renderType.equals(lastSharedType)) {
                lastSharedType = null;
            }
        }
    }
}

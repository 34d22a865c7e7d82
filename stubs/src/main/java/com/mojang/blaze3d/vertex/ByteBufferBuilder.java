// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.vertex.ByteBufferBuilder: only what Skyfront uses.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.annotation.Nullable;

/** Growable little-endian memory (a heap buffer here instead of native memory). */
public class ByteBufferBuilder implements AutoCloseable {
    @Nullable
    private ByteBuffer memory;
    private int writeOffset;
    private int lastResultOffset;
    private int openResults;
    private int generation;

    public ByteBufferBuilder(int capacity) {
        this.memory = ByteBuffer.allocate(Math.max(capacity, 16)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Reserves {@code bytes} and returns the offset where they start. */
    public long reserve(int bytes) {
        ByteBuffer buffer = memory();
        // An offset into the heap buffer; the real one returns an absolute native address.
        int start = writeOffset;
        int end = start + bytes;
        if (end > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(end, buffer.capacity() * 2)).order(ByteOrder.LITTLE_ENDIAN);
            grown.put(0, buffer, 0, writeOffset);
            memory = grown;
        }
        writeOffset = end;
        return start;
    }

    ByteBuffer memory() {
        if (memory == null) {
            throw new IllegalStateException("Buffer has been freed");
        }
        return memory;
    }

    @Nullable
    public Result build() {
        memory();
        int start = lastResultOffset;
        int size = writeOffset - start;
        if (size == 0) {
            return null;
        }
        lastResultOffset = writeOffset;
        openResults++;
        return new Result(start, size, generation);
    }

    public void discard() {
        if (openResults > 0) {
            writeOffset = lastResultOffset;
        } else {
            resetOffsets();
        }
    }

    private void resetOffsets() {
        writeOffset = 0;
        lastResultOffset = 0;
        generation++;
    }

    private void freeResult(int resultGeneration) {
        if (resultGeneration == generation && --openResults <= 0) {
            openResults = 0;
            resetOffsets();
        }
    }

    @Override
    public void close() {
        memory = null;
        writeOffset = 0;
        lastResultOffset = 0;
        openResults = 0;
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;
        private final int generation;
        private boolean closed;

        Result(int offset, int capacity, int generation) {
            this.offset = offset;
            this.capacity = capacity;
            this.generation = generation;
        }

        public ByteBuffer byteBuffer() {
            // Only a closed result fails here; the real one also throws once the builder's
            // generation has moved on since this result was built.
            if (closed) {
                throw new IllegalStateException("Result has been closed");
            }
            return memory().slice(offset, capacity).order(ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                freeResult(generation);
            }
        }
    }
}

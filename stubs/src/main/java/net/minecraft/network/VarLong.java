// Stand-in for Minecraft 1.21.1's net.minecraft.network.VarLong: only what Skyfront uses.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class VarLong {
    public static long read(ByteBuf buf) {
        long value = 0L;
        int size = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 127) << size++ * 7;
            // This stub throws IllegalStateException here, where Minecraft throws a plain
            // RuntimeException.
            if (size > 10) throw new IllegalStateException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) {
            buf.writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }
}

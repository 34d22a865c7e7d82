// Stand-in for Minecraft 1.21.1's net.minecraft.util.FormattedCharSequence: only what Skyfront uses.
package net.minecraft.util;

@FunctionalInterface public interface FormattedCharSequence {
}

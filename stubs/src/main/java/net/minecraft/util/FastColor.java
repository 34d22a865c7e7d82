// Stand-in for Minecraft 1.21.1's net.minecraft.util.FastColor: only what Skyfront uses.
package net.minecraft.util;

public class FastColor {
    public static class ABGR32 {
        public static int alpha(int color) {
            return color >>> 24;
        }

        public static int red(int color) {
            return color & 0xFF;
        }

        public static int green(int color) {
            return color >> 8 & 0xFF;
        }

        public static int blue(int color) {
            return color >> 16 & 0xFF;
        }

        public static int color(int alpha, int blue, int green, int red) {
            return alpha << 24 | blue << 16 | green << 8 | red;
        }
    }
}

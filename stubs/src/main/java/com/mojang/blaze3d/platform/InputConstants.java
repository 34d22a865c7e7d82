// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants: only what Skyfront uses.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static enum Type { KEYSYM, SCANCODE, MOUSE }
    public static final class Key {}
}

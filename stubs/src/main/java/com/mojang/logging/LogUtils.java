// Stand-in for Minecraft 1.21.1's com.mojang.logging.LogUtils: only what Skyfront uses.
package com.mojang.logging;

public class LogUtils {
}

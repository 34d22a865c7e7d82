// Stand-in for Minecraft 1.21.1's com.mojang.math.Axis: only what Skyfront uses.
package com.mojang.math;

@FunctionalInterface public interface Axis {
}

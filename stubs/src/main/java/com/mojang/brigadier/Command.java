// Stand-in for Brigadier's com.mojang.brigadier.Command: only what Skyfront uses.
package com.mojang.brigadier;

@FunctionalInterface public interface Command<S> {
}

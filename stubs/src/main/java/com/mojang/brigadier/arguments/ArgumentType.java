// Stand-in for Brigadier's com.mojang.brigadier.arguments.ArgumentType: only what Skyfront uses.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}

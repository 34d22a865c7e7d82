// Stand-in for Brigadier's com.mojang.brigadier.arguments.IntegerArgumentType: only what Skyfront uses.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType implements ArgumentType<Integer> {
}

// Stand-in for Brigadier's com.mojang.brigadier.context.CommandContext: only what Skyfront uses.
package com.mojang.brigadier.context;

public class CommandContext<S> {
}

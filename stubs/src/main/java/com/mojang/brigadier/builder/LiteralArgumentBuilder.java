// Stand-in for Brigadier's com.mojang.brigadier.builder.LiteralArgumentBuilder: only what Skyfront uses.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
}

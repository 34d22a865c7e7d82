// Stand-in for Brigadier's com.mojang.brigadier.builder.RequiredArgumentBuilder: only what Skyfront uses.
package com.mojang.brigadier.builder;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
}

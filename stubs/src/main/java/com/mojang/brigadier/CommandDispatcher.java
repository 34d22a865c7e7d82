// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: only what Skyfront uses.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}

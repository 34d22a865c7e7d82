// Stand-in for Brigadier's com.mojang.brigadier.Message: only what Skyfront uses.
package com.mojang.brigadier;

public interface Message {
    String getString();
}

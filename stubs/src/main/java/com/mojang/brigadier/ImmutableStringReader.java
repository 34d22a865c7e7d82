// Stand-in for Brigadier's com.mojang.brigadier.ImmutableStringReader: only what Skyfront uses.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    boolean canRead();

    char peek();
}

// Stand-in for DataFixerUpper's com.mojang.serialization.Lifecycle: only what Skyfront uses.
package com.mojang.serialization;

public class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle();

    private Lifecycle() {}

    public static Lifecycle stable() {
        return STABLE;
    }
}

// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: only what Skyfront uses.
package com.mojang.serialization;

public interface Codec<A> {
}

// Stand-in for NeoForge 21.1's net.neoforged.fml.common.asm.enumextension.EnumProxy: only what Skyfront uses.
package net.neoforged.fml.common.asm.enumextension;

public final class EnumProxy<T extends Enum<T>> {
}

// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec: only what Skyfront uses.
package net.neoforged.neoforge.common;

public class ModConfigSpec implements net.neoforged.fml.config.IConfigSpec {
    public static class Builder {}
    public static class ValueSpec {}
    public static class ConfigValue<T> implements java.util.function.Supplier<T> {}
    public static class BooleanValue extends ConfigValue<Boolean> {}
    public static class IntValue extends ConfigValue<Integer> {}
    public static class DoubleValue extends ConfigValue<Double> {}
}

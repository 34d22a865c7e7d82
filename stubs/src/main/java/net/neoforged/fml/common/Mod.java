// Stand-in for NeoForge 21.1's net.neoforged.fml.common.Mod: only what Skyfront uses.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) @java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE) public @interface Mod {
    String value();
    net.neoforged.api.distmarker.Dist[] dist() default { net.neoforged.api.distmarker.Dist.CLIENT, net.neoforged.api.distmarker.Dist.DEDICATED_SERVER };
}

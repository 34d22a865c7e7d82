// Stand-in for NeoForge 21.1's net.neoforged.fml.common.EventBusSubscriber: only what Skyfront uses.
package net.neoforged.fml.common;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) @java.lang.annotation.Target(java.lang.annotation.ElementType.TYPE) public @interface EventBusSubscriber {
    net.neoforged.api.distmarker.Dist[] value() default { net.neoforged.api.distmarker.Dist.CLIENT, net.neoforged.api.distmarker.Dist.DEDICATED_SERVER };
    String modid() default "";
    Bus bus() default Bus.GAME;
    enum Bus { GAME, MOD }
}

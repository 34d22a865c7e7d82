// Stand-in for NeoForge 21.1's net.neoforged.api.distmarker.OnlyIn: only what Skyfront uses.
package net.neoforged.api.distmarker;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.CLASS) @java.lang.annotation.Target({java.lang.annotation.ElementType.TYPE, java.lang.annotation.ElementType.FIELD, java.lang.annotation.ElementType.METHOD, java.lang.annotation.ElementType.CONSTRUCTOR, java.lang.annotation.ElementType.PACKAGE}) public @interface OnlyIn {
    Dist value();
}

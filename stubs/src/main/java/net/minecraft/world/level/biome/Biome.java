// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Biome: only what Skyfront uses.
package net.minecraft.world.level.biome;

public final class Biome {
    private final float baseTemperature;
    private final int skyColor;
    private final int fogColor;
    private final int waterColor;
    private final int grassColor;
    private final int foliageColor;

    /** The real one is built by a BiomeBuilder from data; the stand-in takes the plain values. */
    public Biome(float baseTemperature, int skyColor, int fogColor, int waterColor, int grassColor, int foliageColor) {
        this.baseTemperature = baseTemperature;
        this.skyColor = skyColor;
        this.fogColor = fogColor;
        this.waterColor = waterColor;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public int getSkyColor() {
        return skyColor;
    }
}

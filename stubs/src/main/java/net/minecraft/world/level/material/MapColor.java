// Stand-in for Minecraft 1.21.1's net.minecraft.world.level.material.MapColor: only what Skyfront uses.
package net.minecraft.world.level.material;

/**
 * Unlike Minecraft, this constructor neither checks that the id lies in 0 to 63 nor records the
 * color in a table indexed by id.
 */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public final int col;
    public final int id;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}

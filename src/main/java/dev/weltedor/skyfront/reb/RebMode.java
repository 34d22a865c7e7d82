package dev.weltedor.skyfront.reb;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The REB's three protection-zone sizes, selected from the control screen. A larger zone
 * empties the battery faster.
 */
public enum RebMode {
    /**
     * Declaration order sets the ordinals. These are saved and synced as mode indices, and also
     * offset by one as button ids.
     */
    WEAK("weak", 23, 15, 180, 0xFF6FCF6F),
    NORMAL("normal", 38, 22, 120, 0xFFF2C94C),
    STRONG("strong", 75, 38, 60, 0xFFEB5757);

    /** FE in a small battery pack. */
    private static final int SMALL_PACK_ENERGY = 500_000;

    public final String id;
    /** Zone radius in blocks. */
    public final int radius;

    /** Radius of the partial zone. */
    public final int partialZone;
    public final int durationSeconds;
    public final int color;

    RebMode(String id, int radius, int partialZone, int durationSeconds, int color) {
        this.id = id;
        this.radius = radius;
        this.partialZone = partialZone;
        this.durationSeconds = durationSeconds;
        this.color = color;
    }

    /**
     * FE burned per second so one small battery pack lasts {@link #durationSeconds}:
     * weak for 3 minutes, normal 2, strong 1.
     */
    public int drainPerSecond() {
        // The value is rounded up, so a small pack never lasts longer than durationSeconds. For
        // example, 500000 / 180 = 2777.8, giving 2778 FE/s; normal gives 4167 and strong 8334.
        return Mth.ceil(SMALL_PACK_ENERGY / (float) durationSeconds);
    }

    public Component displayName() {
        return Component.translatable("reb.skyfront.mode." + id);
    }

    public static RebMode byIndex(int index) {
        RebMode[] values = values();
        // Out-of-range indices clamp to the nearest end: -1 gives WEAK, and 5 gives STRONG.
        return values[Mth.clamp(index, 0, values.length - 1)];
    }
}

package dev.weltedor.skyfront.drone;

import net.minecraft.util.Mth;

/**
 * The FPV pack's charge curve, stated once.
 *
 * The battery charge (0..1) maps onto a per-cell voltage curve running
 * from 4.20 V at full down to 2.60 V at empty, and the cell voltage in
 * turn maps onto a thrust multiplier: full power above the landing
 * voltage, fading towards the protection cutoff and to nothing at empty.
 */
public final class FpvPack {

    /** Full charge. */
    public static final double CELL_FULL = 4.20;
    /** Low charge. */
    public static final double CELL_LOW = 3.50;
    /** Voltage below which thrust starts to fade. */
    public static final double CELL_LAND = 3.00;
    /** Protection cutoff. */
    public static final double CELL_CUTOFF = 2.75;
    /** Absolute empty. */
    public static final double CELL_EMPTY = 2.60;

    /** Charge fraction -> cell volts. Linear inside a segment; the knees
     *  give a flat shoulder then a late-discharge cliff onto the floor. */
    private static final double[][] CELL_CURVE = {
        {0.0, CELL_EMPTY},
        {0.03, 2.75},
        {0.06, 2.88},
        {0.10, CELL_LAND},
        {0.25, 3.20},
        {0.475, CELL_LOW},
        {0.70, 3.80},
        {0.85, 4.00},
        {1.00, CELL_FULL}
    };

    /** Thrust multiplier at the cutoff. */
    private static final double FADE_AT_CUTOFF = 0.45;
    /** Thrust multiplier at empty. */
    private static final double FADE_AT_EMPTY = 0.0;

    /** Open-circuit cell volts for a charge fraction. */
    public static double openCircuitCellVolts(float charge) {
        // Out-of-range charge is pinned to 0..1, so the result always stays within 2.60..4.20 V.
        double soc = Mth.clamp(charge, 0f, 1f);
        // Knees must be sorted by charge; the first knee at or above soc bounds its segment.
        // Example: 0.5 falls between 0.475 (3.50 V) and 0.70 (3.80 V), so t = 0.025/0.225 ≈ 0.111
        // and the result is ≈ 3.533 V.
        for (int i = 1; i < CELL_CURVE.length; i++) {
            if (soc <= CELL_CURVE[i][0]) {
                double span = CELL_CURVE[i][0] - CELL_CURVE[i - 1][0];
                // Guards the division should two knees share a charge value.
                double t = span > 0 ? (soc - CELL_CURVE[i - 1][0]) / span : 0.0;
                return Mth.lerp(t, CELL_CURVE[i - 1][1], CELL_CURVE[i][1]);
            }
        }
        // Fallback at full voltage when no knee is reached.
        return CELL_CURVE[CELL_CURVE.length - 1][1];
    }

    /** Cell volts -> thrust fade: full above the landing voltage, down to
     *  FADE_AT_CUTOFF at the cutoff, then down to FADE_AT_EMPTY at empty. */
    public static float powerFade(double cellVolts) {
        if (cellVolts >= CELL_LAND) {
            return 1f;
        }
        // Example: 2.875 V gives t = 0.125/0.25 = 0.5, so thrust is lerp(1.0, 0.45) = 0.725.
        if (cellVolts >= CELL_CUTOFF) {
            double t = (CELL_LAND - cellVolts) / (CELL_LAND - CELL_CUTOFF);
            return (float) Mth.lerp(Mth.clamp(t, 0.0, 1.0), 1.0, FADE_AT_CUTOFF);
        }
        // Example: 2.675 V gives t = 0.075/0.15 = 0.5, so thrust is 0.225. Below 2.60 V the clamp
        // holds thrust at 0.
        double t = (CELL_CUTOFF - cellVolts) / (CELL_CUTOFF - CELL_EMPTY);
        return (float) Mth.lerp(Mth.clamp(t, 0.0, 1.0), FADE_AT_CUTOFF, FADE_AT_EMPTY);
    }

    private FpvPack() {
    }
}

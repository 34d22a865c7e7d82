// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.NumericTag: only what Skyfront uses.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    protected NumericTag() {}

    public abstract int getAsInt();

    public abstract short getAsShort();

    public abstract byte getAsByte();

    public abstract double getAsDouble();

    public abstract float getAsFloat();

    public abstract Number getAsNumber();

    @Override
    public boolean equals(Object other) {
        // Number.equals makes NaN equal itself and 0.0 differ from -0.0, unlike Minecraft's
        // floating-point tags, which compare with ==.
        return this == other || other != null && other.getClass() == getClass() && getAsNumber().equals(((NumericTag) other).getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }
}

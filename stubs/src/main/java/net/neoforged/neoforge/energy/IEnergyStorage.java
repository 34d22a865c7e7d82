// Stand-in for NeoForge 21.1's net.neoforged.neoforge.energy.IEnergyStorage: only what Skyfront uses.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    int receiveEnergy(int toReceive, boolean simulate);
    int extractEnergy(int toExtract, boolean simulate);
    int getEnergyStored();
    int getMaxEnergyStored();
}

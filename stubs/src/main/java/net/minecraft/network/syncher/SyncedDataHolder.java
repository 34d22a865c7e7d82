// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.SyncedDataHolder: only what Skyfront uses.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> dataAccessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> newData);
}

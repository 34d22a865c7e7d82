/*
 * Spawns a batch of debris entities into the client level through DebrisEntity.spawnLocally. It
 * first checks that a level exists, that the batch is not empty, and that the first piece's chunk
 * is loaded.
 */
package dev.weltedor.skyfront.client;

import dev.weltedor.skyfront.entity.DebrisEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Client-side debris spawner, guarded against unloaded chunks. */
@OnlyIn(Dist.CLIENT)
public final class DebrisClient {

    public static void spawn(List<DebrisEntity.Spawn> pieces) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || pieces.isEmpty()) {
            return;
        }
        // The whole batch is skipped when the first piece's chunk isn't loaded.
        Vec3 first = pieces.get(0).position();
        // blockToSectionCoord turns a block coordinate into a chunk coordinate; for example, x =
        // 37.5 floors to 37, and 37 >> 4 gives chunk 2. Later pieces' chunks are not checked.
        if (!level.hasChunk(SectionPos.blockToSectionCoord(first.x), SectionPos.blockToSectionCoord(first.z))) {
            return;
        }
        // level::addEntity is passed as the sink that receives each piece spawnLocally creates.
        DebrisEntity.spawnLocally(level, pieces, level::addEntity);
    }

    private DebrisClient() {
    }
}

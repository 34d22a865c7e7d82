// Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.EntityDataSerializers: only what Skyfront uses.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * These serializers only copy values; unlike the game's, none has a stream codec for writing to
 * the network.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = v -> v;
    public static final EntityDataSerializer<Integer> INT = v -> v;
    public static final EntityDataSerializer<Float> FLOAT = v -> v;
    public static final EntityDataSerializer<String> STRING = v -> v;
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = ItemStack::copy;
    public static final EntityDataSerializer<Boolean> BOOLEAN = v -> v;
    public static final EntityDataSerializer<BlockPos> BLOCK_POS = v -> v;
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = v -> v;
    public static final EntityDataSerializer<Vector3f> VECTOR3 = Vector3f::new;
    public static final EntityDataSerializer<Quaternionf> QUATERNION = Quaternionf::new;
    public static final EntityDataSerializer<Pose> POSE = v -> v;

    private EntityDataSerializers() {}
}

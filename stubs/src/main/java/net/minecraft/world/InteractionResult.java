// Stand-in for Minecraft 1.21.1's net.minecraft.world.InteractionResult: only what Skyfront uses.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL;
}

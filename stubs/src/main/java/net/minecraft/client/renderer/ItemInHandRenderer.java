// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.ItemInHandRenderer: only what Skyfront uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Both hands in first person: RenderHandEvent for each (cancelling skips that hand), then the held item. */
public class ItemInHandRenderer {
    private final Minecraft minecraft;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(Minecraft minecraft, EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer) {
        this.minecraft = minecraft;
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.itemRenderer = itemRenderer;
    }

    public void renderHandsWithItems(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource buffer,
                                     LocalPlayer playerEntity, int combinedLight) {
        float pitch = Mth.lerp(partialTicks, playerEntity.xRotO, playerEntity.getXRot());
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = playerEntity.getItemInHand(hand);
            // Swing and equip progress are always 0 in the event, and no arm, bob, sway or equip
            // offset is applied. The real renderer animates these and draws the bare arm for an
            // empty main hand.
            if (!NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, poseStack, buffer, combinedLight, partialTicks, pitch,
                    0.0F, 0.0F, stack)).isCanceled() && !stack.isEmpty()) {
                boolean rightArm = (hand == InteractionHand.MAIN_HAND) == (playerEntity.getMainArm() == HumanoidArm.RIGHT);
                itemRenderer.renderStatic(playerEntity, stack, rightArm ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                        : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, !rightArm, poseStack, buffer, playerEntity.level(),
                        combinedLight, OverlayTexture.NO_OVERLAY, playerEntity.getId() + hand.ordinal());
            }
        }
        buffer.endBatch();
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.MultiPlayerGameMode: only what Skyfront uses.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The client's side of the player's actions: clicks in menus, predicted here and sent to the server. */
public class MultiPlayerGameMode {
    private static final Logger LOGGER = LoggerFactory.getLogger(MultiPlayerGameMode.class);
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || containerId != menu.containerId) {
            LOGGER.warn("Ignoring click in mismatching container. Click in {}, player has {}.", containerId,
                    menu == null ? "none" : menu.containerId);
            return;
        }
        menu.clicked(slotId, mouseButton, clickType, player);
        // Unlike the game, whose click packet also carries the slots this click changed and the
        // stack on the cursor, this stub sends only the container, state id, slot, button and
        // click type.
        connection.send(new ServerboundContainerClickPacket(containerId, menu.getStateId(), slotId, mouseButton, clickType));
    }

    /** A right click on the air: RightClickItem, then Item.use here, and the same on the server. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        if (player.isSpectator()) return InteractionResult.PASS;
        InteractionResult result;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) {
            result = event.getCancellationResult();
        } else {
            ItemStack stack = player.getItemInHand(hand);
            InteractionResultHolder<ItemStack> holder = stack.use(minecraft.level, player, hand);
            if (holder.getObject() != stack) player.setItemInHand(hand, holder.getObject());
            result = holder.getResult();
        }
        // The sequence is fixed at 0 in this stub; the game numbers each use through its block
        // prediction and first sends the player's position and rotation.
        connection.send(new ServerboundUseItemPacket(hand, 0, player.getYRot(), player.getXRot()));
        return result;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        connection.send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }
}

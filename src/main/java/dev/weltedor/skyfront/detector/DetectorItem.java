/*
 * Routes a right-click with the detector. The client side only reports the press to
 * DetectorClient. The server side, for a ServerPlayer, releases the lock when sneaking and
 * otherwise steps it, both through DetectorTracker. Either way the hand keeps the same stack.
 */
package dev.weltedor.skyfront.detector;

import dev.weltedor.skyfront.detector.client.DetectorClient;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The drone detector. Held, it hears the drones around it ({@link DetectorTracker}); its button
 * steps the lock to the next drone heard, and sneak-pressing it releases the lock.
 */
public class DetectorItem extends Item {

    public DetectorItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) {
            // The client only plays the press; the lock is the server's.
            DetectorClient.buttonPressed();
        } else if (player instanceof ServerPlayer holder) {
            // Sneaking is read from the server's copy of the player, so the choice between release
            // and step is made where the lock is kept.
            if (holder.isShiftKeyDown()) {
                DetectorTracker.release(holder);
            } else {
                DetectorTracker.step(holder);
            }
        }
        // Consumed rather than a success, so the press animation plays without an arm swing.
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }
}

/*
 * Turns an item stack into a placed RebEntity and shows the stack's stored settings in its
 * tooltip. useOn does its work only on the server: it picks a spawn point from the clicked face,
 * creates the entity, checks that it fits, moves the stack's data onto it with takeFrom, spawns it
 * and uses up one item unless the player is in instant-build mode. The tooltip reads the mode,
 * battery and enabled components from the stack, showing NORMAL mode, no battery and disabled when
 * they are missing.
 */
package dev.weltedor.skyfront.item;

import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.Placement;
import dev.weltedor.skyfront.entity.RebEntity;
import dev.weltedor.skyfront.reb.RebBatteries;
import dev.weltedor.skyfront.reb.RebMode;
import dev.weltedor.skyfront.reb.RebRegistries;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Item form of the REB jammer. Using it on a surface places a {@link RebEntity} that takes over
 * the stack's stored data.
 */
public class RebItem extends Item implements GeoItem {

    /**
     * Animation cache required by GeoItem; registerControllers adds no controllers.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public RebItem(Item.Properties properties) {
        // Stack size forced to 1, so each stack carries the data for exactly one entity.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client only reports success; creating and spawning the entity happens on the server.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // On a top face the entity stands at the exact click point; on any other face it goes to
        // the bottom centre of the neighbouring block, e.g. clicking the north side of the block
        // at (0,64,0) gives (0.5,64,-0.5).
        Vec3 hit = context.getClickedFace() == Direction.UP
                ? context.getClickLocation()
                : Vec3.atBottomCenterOf(context.getClickedPos().relative(context.getClickedFace()));
        RebEntity reb = ModEntities.REB.get().create(level);
        if (reb == null) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        // Faces the player's yaw, or 0 when there is no player.
        reb.moveTo(hit.x, hit.y, hit.z, player != null ? player.getYRot() : 0, 0);
        // Fails before the stack is touched, so no data is moved and no item is used up when there
        // is no room.
        if (!Placement.fits(level, reb)) {
            Placement.noRoom(player);
            return InteractionResult.FAIL;
        }
        // Reads the stack before it is shrunk, since shrinking a single item empties it; the data
        // is on the entity before it is spawned.
        reb.takeFrom(context.getItemInHand());
        level.addFreshEntity(reb);
        // With no player the item is always consumed; only instant-build players keep it.
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.CONSUME;
    }

    // Shows the stored mode, radius, battery charge and on/off state.
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // The mode is stored as an ordinal index; without the component NORMAL's ordinal is used.
        // The radius line then shows radius and radius plus partialZone, e.g. 10 and 5 print as 10
        // and 15.
        RebMode mode = RebMode.byIndex(stack.getOrDefault(RebRegistries.REB_MODE.get(), RebMode.NORMAL.ordinal()));
        tooltip.add(Component.translatable("tooltip.skyfront.reb.mode", mode.displayName())
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.skyfront.reb.radius",
                mode.radius, mode.radius + mode.partialZone).withStyle(ChatFormatting.GRAY));
        ItemContainerContents contents = stack.get(RebRegistries.REB_BATTERY.get());
        // A missing component and an empty container both end up as an empty stack and give the
        // no-battery line.
        ItemStack battery = contents == null ? ItemStack.EMPTY : contents.copyOne();
        if (battery.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.skyfront.reb.no_battery")
                    .withStyle(ChatFormatting.DARK_RED));
        } else {
            tooltip.add(Component.translatable("tooltip.skyfront.reb.energy",
                    RebBatteries.energy(battery), RebBatteries.capacity(battery))
                    .withStyle(ChatFormatting.GRAY));
        }
        // A stack that was never switched on shows as disabled.
        boolean enabled = stack.getOrDefault(RebRegistries.REB_ENABLED.get(), false);
        tooltip.add(enabled
                ? Component.translatable("tooltip.skyfront.reb.enabled").withStyle(ChatFormatting.GREEN)
                : Component.translatable("tooltip.skyfront.reb.disabled").withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}

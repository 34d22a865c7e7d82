/*
 * Represents a Shahed drone as a single-item stack that carries the drone's identity between the
 * world and inventories. Right-clicking never places it: useOn always fails and tells the player
 * to use a launcher. writeData stores uuid, health and terminal binding in the custom-data
 * component, applyStackData copies them back onto a freshly created ShahedEntity, and getData
 * gives both a detached copy of that tag. The Airframe enum maps the propeller and jet variants to
 * their entity types and items, and a client hook gives both items a custom renderer.
 */
package dev.weltedor.skyfront.item;

import dev.weltedor.skyfront.client.renderer.ShahedItemRenderer;
import dev.weltedor.skyfront.drone.DroneTuning;
import dev.weltedor.skyfront.entity.ModEntities;
import dev.weltedor.skyfront.entity.ShahedEntity;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Shahed drone as an item. It can't be placed directly (only via a launcher); the drone's uuid,
 * health and terminal binding travel on the stack's {@linkplain DataComponents#CUSTOM_DATA custom data}.
 */
@EventBusSubscriber(modid = "skyfront", bus = EventBusSubscriber.Bus.MOD)
public class ShahedItem extends Item implements GeoItem {

    /**
     * Keys in the custom-data tag; TAG_TERMINAL holds an int array of x, y, z, and
     * TAG_TERMINAL_DIM the string passed as terminalDim, written only together with a terminal.
     */
    public static final String TAG_UUID = "ShahedUuid";
    public static final String TAG_HEALTH = "ShahedHealth";
    public static final String TAG_TERMINAL = "ShahedTerminal";
    public static final String TAG_TERMINAL_DIM = "ShahedTerminalDim";

    /** Which drone lifts off: the propeller or the jet variant. */
    public enum Airframe {
        PROPELLER("shahed"),
        JET("jet_shahed");

        /** Model name for this airframe. */
        public final String model;

        Airframe(String model) { this.model = model; }

        /**
         * JET maps to the jet entity type; PROPELLER maps to the standard Shahed type.
         */
        public EntityType<ShahedEntity> entityType() {
            return this == JET ? ModEntities.JET_SHAHED.get() : ModEntities.SHAHED.get();
        }

        /**
         * Any type other than the jet Shahed, unrelated types included, maps to PROPELLER.
         */
        public static Airframe of(EntityType<?> type) {
            return type == ModEntities.JET_SHAHED.get() ? JET : PROPELLER;
        }

        public Item item() {
            return this == JET ? ModItems.JET_SHAHED.get() : ModItems.SHAHED_136.get();
        }
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final Airframe airframe;

    public ShahedItem(Properties properties) {
        // Defaults to the propeller airframe, as the SHAHED_136 registration relies on.
        this(properties, Airframe.PROPELLER);
    }

    public ShahedItem(Properties properties, Airframe airframe) {
        // Stack size forced to 1 so each stack holds one drone's data.
        super(properties.stacksTo(1));
        this.airframe = airframe;
    }

    public Airframe airframe() { return airframe; }

    /**
     * Found through the class-level EventBusSubscriber on the mod bus.
     */
    @SubscribeEvent
    private static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Each Shahed item gets its own lazily created renderer.
        for (Item item : new Item[]{ModItems.SHAHED_136.get(), ModItems.JET_SHAHED.get()}) {
            event.registerItem(new IClientItemExtensions() {
                private BlockEntityWithoutLevelRenderer renderer;

                @Override
                public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                    if (renderer == null) renderer = new ShahedItemRenderer();
                    return renderer;
                }
            }, item);
        }
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        // Only the server sends the message, and only when there is a player; both sides return
        // FAIL, so nothing is placed.
        if (!context.getLevel().isClientSide && player != null) {
            player.displayClientMessage(Component.translatable("msg.skyfront.place.launcher_only")
                    .withStyle(ChatFormatting.RED), true);
        }
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = getData(stack);
        // Maximum health comes from tuning, clamped to at least 1 so the percentage threshold
        // never works against zero or a negative maximum.
        float max = (float) Math.max(1.0, DroneTuning.get(DroneTuning.Value.SHAHED_HEALTH));
        // Missing or negative stored health counts as full. With max 100: 100 is green, 60 yellow,
        // and 25 red, since 25 is not above 25.
        float hp = (tag.contains(TAG_HEALTH) && tag.getFloat(TAG_HEALTH) >= 0) ? tag.getFloat(TAG_HEALTH) : max;
        ChatFormatting color = hp >= max ? ChatFormatting.GREEN
                : hp > max * 0.25f ? ChatFormatting.YELLOW : ChatFormatting.RED;
        tooltip.add(Component.translatable("tooltip.skyfront.shahed.health",
                String.format("%.0f", hp), String.format("%.0f", max)).withStyle(color));
        if (tag.contains(TAG_TERMINAL)) {
            int[] p = tag.getIntArray(TAG_TERMINAL);
            // Arrays of any other length are ignored, and the stored dimension string is not
            // shown.
            if (p.length == 3) {
                tooltip.add(Component.translatable("tooltip.skyfront.shahed.bound",
                        p[0], p[1], p[2]).withStyle(ChatFormatting.AQUA));
            }
        }
        super.appendHoverText(stack, context, tooltip, flag);
    }

    // --- data that travels with the item / drone ---

    /** Copies a stack's identity (uuid, health, terminal) onto a freshly spawned drone. */
    public static void applyStackData(ShahedEntity drone, Level level, ItemStack stack) {
        CompoundTag tag = getData(stack);

        // Keeps the stored uuid, or makes a random one when the stack has none.
        java.util.UUID uuid = tag.hasUUID(TAG_UUID) ? tag.getUUID(TAG_UUID) : java.util.UUID.randomUUID();
        // If the server level already holds an entity with that uuid, a new random uuid is used so
        // the two don't share an identity.
        if (level instanceof ServerLevel serverLevel && serverLevel.getEntity(uuid) != null) {
            uuid = java.util.UUID.randomUUID(); // don't collide with a drone still in the world
        }
        drone.setUUID(uuid);
        // -1 marks "no stored health"; writeData drops the key for negative values, so a stack
        // without health stays that way after a round trip.
        drone.setDroneHealthDirect(tag.contains(TAG_HEALTH) ? tag.getFloat(TAG_HEALTH) : -1f);
        // Only the position is applied; TAG_TERMINAL_DIM is not read here.
        if (tag.contains(TAG_TERMINAL)) {
            int[] p = tag.getIntArray(TAG_TERMINAL);
            if (p.length == 3) drone.setBoundTerminal(new BlockPos(p[0], p[1], p[2]));
        }
    }

    /**
     * Returns a copy, so edits to it reach the stack only when written back with set, as writeData
     * does.
     */
    public static CompoundTag getData(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /**
     * Edits the existing tag, so other custom-data keys are kept. Negative health removes the
     * health key; a null terminal removes both terminal keys; a terminal with a null dimension
     * keeps any dimension string stored earlier.
     */
    public static void writeData(ItemStack stack, java.util.UUID uuid, float health,
                                 @Nullable BlockPos terminal, @Nullable String terminalDim) {
        CompoundTag tag = getData(stack);

        tag.putUUID(TAG_UUID, uuid);
        if (health >= 0) tag.putFloat(TAG_HEALTH, health);
        else tag.remove(TAG_HEALTH);

        if (terminal != null) {
            tag.putIntArray(TAG_TERMINAL, new int[]{terminal.getX(), terminal.getY(), terminal.getZ()});
            if (terminalDim != null) tag.putString(TAG_TERMINAL_DIM, terminalDim);
        } else {
            tag.remove(TAG_TERMINAL);
            tag.remove(TAG_TERMINAL_DIM);
        }
        // Writes the edited copy back; without this the changes stay on the detached tag.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}

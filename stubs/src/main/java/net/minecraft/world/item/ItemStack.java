// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemStack: only what Skyfront uses.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.ItemCapability;

/** A count of an item with its data components (kept as one map: the item's own defaults are only its stack size). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /** NBT form {id, count, components: {type id: value}} (each component through its own codec); empty is an empty tag. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            // Only NbtOps works here, with a null provider and so no registry-aware ops;
            // Minecraft's codec encodes to any format, JSON included.
            return ops instanceof NbtOps ? DataResult.success((T) input.saveOptional(null)) : DataResult.error(() -> "Item stacks encode to NBT only");
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return input instanceof CompoundTag tag ? DataResult.success(parseOptional(null, tag)) : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.byId(buf.readVarInt()), count);
            for (int n = buf.readVarInt(); n > 0; n--) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(buf.readVarInt());
                stack.components.put(type, type.streamCodec().decode(buf));
            }
            return stack;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
                return;
            }
            buf.writeVarInt(stack.count);
            buf.writeVarInt(BuiltInRegistries.ITEM.getId(stack.item));
            Map<DataComponentType<?>, Object> sent = new LinkedHashMap<>();
            stack.components.forEach((type, value) -> { if (type.streamCodec() != null) sent.put(type, value); });
            // The layout differs from Minecraft's, whose component patch writes a count of added
            // and a count of removed components before the entries.
            buf.writeVarInt(sent.size());
            sent.forEach((type, value) -> {
                buf.writeVarInt(BuiltInRegistries.DATA_COMPONENT_TYPE.getId(type));
                ((StreamCodec<RegistryFriendlyByteBuf, Object>) type.streamCodec()).encode(buf, value);
            });
        }
    };

    @Nullable private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    private ItemStack(@Nullable Void unused) { this.item = null; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void limitSize(int maxSize) { if (!isEmpty() && count > maxSize) setCount(maxSize); }
    public void grow(int increment) { setCount(count + increment); }
    public void shrink(int decrement) { grow(-decrement); }

    /** Shrinks by {@code amount} unless {@code entity} is a player with infinite materials. */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.hasInfiniteMaterials()) shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack taken = copyWithCount(n);
        shrink(n);
        return taken;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item item) { return getItem() == item; }

    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    public boolean isStackable() { return getMaxStackSize() > 1; }

    public static boolean isSameItem(ItemStack stack, ItemStack other) { return stack.is(other.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack stack, ItemStack other) {
        if (!stack.is(other.getItem())) return false;
        return stack.isEmpty() && other.isEmpty() || stack.components.equals(other.components);
    }

    public static boolean matches(ItemStack stack, ItemStack other) {
        if (stack == other) return true;
        return stack.getCount() == other.getCount() && isSameItemSameComponents(stack, other);
    }

    // ---- data components ----
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> component) { return (T) components.get(component); }

    public <T> T getOrDefault(DataComponentType<? extends T> component, T defaultValue) {
        T value = get(component);
        return value != null ? value : defaultValue;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> component, @Nullable T value) {
        if (isEmpty()) return null;
        return value == null ? (T) components.remove(component) : (T) components.put(component, value);
    }

    // ---- use ----
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        return getItem().use(level, player, usedHand);
    }

    /**
     * A custom name component is ignored; Minecraft returns the stack's custom name, when one is
     * set, before the item's name.
     */
    public Component getHoverName() { return getItem().getName(this); }

    /** The lines a screen shows for the stack: its name, then what its item adds. */
    public List<Component> getTooltipLines(Item.TooltipContext tooltipContext, @Nullable Player player, TooltipFlag tooltipFlag) {
        // Minecraft also styles the name by rarity and adds enchantment, attribute, lore and
        // advanced-id lines, and NeoForge fires ItemTooltipEvent; this stub gives only the name
        // and the item's own lines.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, tooltipContext, lines, tooltipFlag);
        return lines;
    }

    /** NeoForge: the capability the stack's item was given in RegisterCapabilitiesEvent, if any. */
    @Nullable
    public <T> T getCapability(ItemCapability<T, Void> capability) { return capability.getCapability(this, null); }

    // ---- NBT ----
    @SuppressWarnings("unchecked")
    public Tag save(HolderLookup.Provider levelRegistryAccess) {
        // levelRegistryAccess is ignored: components are encoded with plain NbtOps, where
        // Minecraft builds registry-aware ops from this provider.
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag comps = new CompoundTag();
        components.forEach((type, value) -> {
            Codec<Object> codec = (Codec<Object>) type.codec();
            if (codec != null) comps.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
        });
        if (!comps.isEmpty()) tag.put("components", comps);
        return tag;
    }

    public CompoundTag saveOptional(HolderLookup.Provider levelRegistryAccess) {
        return isEmpty() ? new CompoundTag() : (CompoundTag) save(levelRegistryAccess);
    }

    /**
     * As in save, the provider is ignored; Minecraft parses with registry-aware ops built from it.
     */
    public static Optional<ItemStack> parse(HolderLookup.Provider lookupProvider, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item == null || item == Items.AIR) return Optional.empty();
        ItemStack stack = new ItemStack(item, compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag comps = compound.getCompound("components");
        for (String key : comps.getAllKeys()) {
            ResourceLocation typeId = ResourceLocation.tryParse(key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type != null && type.codec() != null) stack.components.put(type, type.codec().parse(NbtOps.INSTANCE, comps.get(key)).getOrThrow());
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider lookupProvider, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(lookupProvider, tag).orElse(EMPTY);
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}

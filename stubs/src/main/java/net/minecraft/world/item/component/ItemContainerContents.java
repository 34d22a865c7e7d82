// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.component.ItemContainerContents: only what Skyfront uses.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/** The stacks of a container kept on an item (copies in, copies out). */
public final class ItemContainerContents {
    private static final int MAX_SIZE = 256;
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    /**
     * Saves a plain list with empty stacks as empty tags, whereas Minecraft saves each non-empty
     * stack with its slot index and leaves empty slots out.
     */
    public static final Codec<ItemContainerContents> CODEC = ItemStack.OPTIONAL_CODEC.listOf().xmap(ItemContainerContents::fromItems, c -> c.items);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemContainerContents> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemContainerContents decode(RegistryFriendlyByteBuf buf) {
            List<ItemStack> items = new ArrayList<>();
            for (int n = buf.readVarInt(); n > 0; n--) items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
            return new ItemContainerContents(items);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemContainerContents contents) {
            buf.writeVarInt(contents.items.size());
            for (ItemStack stack : contents.items) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, stack);
        }
    };
    private final List<ItemStack> items;

    private ItemContainerContents(List<ItemStack> items) {
        if (items.size() > MAX_SIZE) throw new IllegalArgumentException("Got " + items.size() + " items, but maximum is 256");
        this.items = items;
    }

    public static ItemContainerContents fromItems(List<ItemStack> items) {
        int last = items.size();
        while (last > 0 && items.get(last - 1).isEmpty()) last--;
        if (last == 0) return EMPTY;
        List<ItemStack> copies = new ArrayList<>(last);
        for (int i = 0; i < last; i++) copies.add(items.get(i).copy());
        return new ItemContainerContents(copies);
    }

    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ItemContainerContents c) || c.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), c.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (ItemStack s : items) h = 31 * h + s.getCount() + 17 * s.getItem().hashCode();
        return h;
    }
}

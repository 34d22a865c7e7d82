// Stand-in for the Superb Warfare mod (absent here): registers just the ids and data that Skyfront's
// compat code reads: the monitor, the battery packs with their energy store, the stores a drone
// carries and the rounds spawned by id. It is not in the mod list, so Skyfront's compat code still
// sees Superb Warfare as absent.
package standin.sbw;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SuperbWarfare {
    public static final String MODID = "superbwarfare";
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, MODID);

    public static final DeferredHolder<Item, Item> MONITOR = ITEMS.register("monitor", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> SMALL_BATTERY_PACK = ITEMS.register("small_battery_pack", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> MEDIUM_BATTERY_PACK = ITEMS.register("medium_battery_pack", () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> LARGE_BATTERY_PACK = ITEMS.register("large_battery_pack", () -> new Item(new Item.Properties().stacksTo(1)));

    static {
        for (String store : new String[] {"rgo_grenade", "m18_smoke_grenade", "rpg_rocket_standard", "rpg_rocket_tbg", "mortar_shell", "c4_bomb"}) {
            ITEMS.register(store, () -> new Item(new Item.Properties()));
        }
    }

    /** The rounds Skyfront spawns by id: the grenades a drone drops, and the bullet that can cut a fibre. */
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MODID);

    static {
        for (String round : new String[] {"rgo_grenade", "m18_smoke_grenade", "projectile"}) {
            ENTITIES.register(round, () -> EntityType.Builder.<Round>of(Round::new, MobCategory.MISC).sized(0.25F, 0.25F).build(round));
        }
    }

    private SuperbWarfare() {}

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        modBus.addListener(SuperbWarfare::capabilities);
    }

    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerItem(Capabilities.EnergyStorage.ITEM, (stack, context) -> new PackEnergy(stack, 500_000), SMALL_BATTERY_PACK.get());
        event.registerItem(Capabilities.EnergyStorage.ITEM, (stack, context) -> new PackEnergy(stack, 5_000_000), MEDIUM_BATTERY_PACK.get());
        event.registerItem(Capabilities.EnergyStorage.ITEM, (stack, context) -> new PackEnergy(stack, 20_000_000), LARGE_BATTERY_PACK.get());
    }

    /**
     * A round in flight on its motion (a grenade falls): the RGO bursts and the bullet ends on the first block it meets;
     * the smoke canister lies until its "Fuse" burns down.
     */
    public static final class Round extends Projectile {
        private int fuse = 100;

        public Round(EntityType<? extends Round> type, Level level) {
            super(type, level);
        }

        private boolean is(String path) {
            return BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath().equals(path);
        }

        @Override
        public void tick() {
            super.tick();
            if (!is("projectile")) setDeltaMovement(getDeltaMovement().add(0.0, -0.05, 0.0).scale(0.99));
            move(MoverType.SELF, getDeltaMovement());
            if (level().isClientSide) return;
            if (is("m18_smoke_grenade")) {
                if (--fuse <= 0) discard();
            } else if (horizontalCollision || verticalCollision || tickCount > 200) {
                if (is("rgo_grenade")) level().explode(this, getX(), getY(), getZ(), 2.0F, Level.ExplosionInteraction.NONE);
                discard();
            }
        }

        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {}

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            super.readAdditionalSaveData(tag);
            if (tag.contains("Fuse")) fuse = tag.getInt("Fuse");
        }
    }

    /** A battery pack's charge, kept in the stack's custom data under "Energy". */
    private record PackEnergy(ItemStack stack, int capacity) implements IEnergyStorage {
        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            int received = Math.min(capacity - getEnergyStored(), Math.max(0, toReceive));
            if (!simulate) set(getEnergyStored() + received);
            return received;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            int extracted = Math.min(getEnergyStored(), Math.max(0, toExtract));
            if (!simulate) set(getEnergyStored() - extracted);
            return extracted;
        }

        @Override
        public int getEnergyStored() {
            return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt("Energy");
        }

        @Override
        public int getMaxEnergyStored() {
            return capacity;
        }

        private void set(int energy) {
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            tag.putInt("Energy", energy);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }
}

// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Player: only what Skyfront uses.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    public abstract boolean isSpectator();
    public abstract boolean isCreative();

    public boolean hasInfiniteMaterials() { return abilities.instabuild; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public GameProfile getGameProfile() { return gameProfile; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
            case BODY -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Stores the stack without calling onEquipItem, so there is no equip sound or game event,
        // unlike the real Player.
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
            case BODY -> { }
        }
    }

    @Override
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    @Nullable
    public ItemEntity drop(ItemStack droppedItem, boolean includeThrowerName) { return drop(droppedItem, false, includeThrowerName); }

    /** Throws the stack from the eyes along the look direction (or scatters it when {@code dropAround}). */
    @Nullable
    public ItemEntity drop(ItemStack droppedItem, boolean dropAround, boolean includeThrowerName) {
        if (droppedItem.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), droppedItem);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (dropAround) {
            float f = random.nextFloat() * 0.5F, a = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            // The throw goes straight along the look vector here; the real Player adds a small
            // random spread to it.
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    public void displayClientMessage(Component chatComponent, boolean actionBar) {}

    /** A right click on an entity (ServerboundInteractPacket on the server): Entity.interact; creative keeps the count. */
    public InteractionResult interactOn(Entity entityToInteractOn, InteractionHand hand) {
        if (isSpectator()) return InteractionResult.PASS;
        ItemStack stack = getItemInHand(hand);
        int count = stack.getCount();
        InteractionResult result = entityToInteractOn.interact(this, hand);
        // When the entity does not consume the click, the real Player next tries the held item on
        // a living target; this stub just passes.
        if (!result.consumesAction()) return InteractionResult.PASS;
        if (abilities.instabuild && stack == getItemInHand(hand) && stack.getCount() < count) stack.setCount(count);
        return result;
    }

    /** NeoForge: the menu opens on the client through the menu type's factory with the extra data written here. */
    public OptionalInt openMenu(@Nullable MenuProvider menu, Consumer<RegistryFriendlyByteBuf> extraDataWriter) { return OptionalInt.empty(); }

    public void closeContainer() { containerMenu = inventoryMenu; }

    /**
     * The range is fixed by game mode here; the real Player reads its block interaction range
     * attribute.
     */
    public double blockInteractionRange() { return isCreative() ? 5.0 : 4.5; }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Abilities.invulnerable blocks every source here; the real Player checks it in hurt,
        // where damage that bypasses invulnerability still gets through.
        return super.isInvulnerableTo(source) || abilities.invulnerable;
    }

    /** Crouching while shift is held (the real game also swims, sleeps and fits the pose to the space). */
    @Override
    public void tick() {
        super.tick();
        setPose(isShiftKeyDown() && !getAbilities().flying ? Pose.CROUCHING : Pose.STANDING);
    }

    @Override
    protected void tickDeath() { deathTime = Math.min(deathTime + 1, 20); }

    @Override
    protected void readAdditionalSaveData(CompoundTag compound) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag compound) {}
}

package dev.weltedor.skyfront.entity;

import dev.weltedor.skyfront.drone.RebJamming;
import dev.weltedor.skyfront.item.ModItems;
import dev.weltedor.skyfront.reb.RebBatteries;
import dev.weltedor.skyfront.reb.RebMenu;
import dev.weltedor.skyfront.reb.RebMode;
import dev.weltedor.skyfront.reb.RebRegistries;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Placed jammer entity.
 *
 * Damage accumulates in {@link #damage}: each hit of at least 1 gives sparks and a sound,
 * and at {@link #BREAK_DAMAGE} the jammer is wrecked and discarded.
 * Sneak + right-click picks it up via {@link #toItem()}; a plain right-click opens its menu.
 *
 * <p>{@link #makeBoundingBox()} is rebuilt on yaw changes as an axis-aligned envelope
 * of the rotated footprint.
 */
public class RebEntity extends Entity implements GeoEntity {
	/**
	 * Damage accumulates across hits and is saved under "Damage", so a jammer at 45 is still one
	 * hit of 5 from breaking after a reload.
	 */
	private static final float BREAK_DAMAGE = 50f;

	/**
	 * Only the enabled flag is synced to clients; mode, battery and damage are server-side fields
	 * here.
	 */
	private static final EntityDataAccessor<Boolean> DATA_ENABLED = SynchedEntityData.defineId(
			RebEntity.class, EntityDataSerializers.BOOLEAN);

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	private float damage;
	/** Power cell from {@code REB_BATTERY}: it drains only while jamming is on. */
	private ItemStack battery = ItemStack.EMPTY;

	/** Footprint half extents and height. */
	private static final double HALF_LENGTH = 0.6875;
	private static final double HALF_WIDTH = 0.375;
	private static final double HEIGHT = 0.71875;

	/** Jamming mode: the drain speed depends on it. Saved along with the jammer. */
	private RebMode mode = RebMode.NORMAL;

	public RebEntity(EntityType<? extends RebEntity> type, Level level) {
		super(type, level);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		builder.define(DATA_ENABLED, false);
	}

	public boolean isEnabled() {
		return entityData.get(DATA_ENABLED);
	}

	private void setEnabled(boolean value) {
		entityData.set(DATA_ENABLED, value);
	}

	public RebMode mode() {
		return mode;
	}

	public void setMode(RebMode newMode) {
		this.mode = newMode;
	}

	public ItemStack battery() {
		return battery;
	}

	/** Installing a power cell (or removing it — an empty stack): a cell without energy while jamming is on turns it off immediately. */
	public void setBattery(ItemStack stack) {
		this.battery = stack;
		// An empty stack is passed when the cell is removed, which also switches a running jammer
		// off.
		if (isEnabled() && RebBatteries.energy(stack) <= 0) switchOff();
	}

	/** Turn the jammer on or off, reporting the result to the player. */
	public void toggle(ServerPlayer player) {
		if (isEnabled()) {
			switchOff();
			player.displayClientMessage(Component.translatable(
					"message.skyfront.reb.off").withStyle(ChatFormatting.GRAY), true);
			return;
		}

		// Reached only when the jammer is off; it cannot be switched on without a charged cell.
		if (RebBatteries.energy(battery) <= 0) {
			player.displayClientMessage(Component.translatable(
					"message.skyfront.reb.no_energy").withStyle(ChatFormatting.RED), true);
			return;
		}

		setEnabled(true);
		click(true);
		player.displayClientMessage(Component.translatable(
				"message.skyfront.reb.on", mode.displayName()).withStyle(ChatFormatting.GREEN), true);
	}

	/** Jammer off, with a click sound. */
	private void switchOff() {
		setEnabled(false);
		click(false);
	}

	private void click(boolean on) {
		// A null player means everyone nearby hears it, including the one toggling. The pitch is
		// high for on and low for off.
		level().playSound(null, getX(), getY(), getZ(), SoundEvents.NOTE_BLOCK_BIT.value(),
				SoundSource.BLOCKS, 0.4F, on ? 1.8F : 0.6F);
	}

	/** About once a second with the jammer on: drain the cell, switching off when it runs out. */
	private void runDown() {
		// It switches off both when the drain fails and when it leaves the cell at zero.
		if (!RebBatteries.drain(battery, mode.drainPerSecond())
				|| RebBatteries.energy(battery) <= 0) {
			switchOff();
		}
	}

	@Override
	public void tick() {
		super.tick();
		if (!level().isClientSide) {
			// Re-registered on every server tick while the entity exists.
			RebJamming.register(this);
			// Offset by ID so that jammers don't all drain on the same tick.
			if (isEnabled() && (tickCount + getId()) % 20 == 0) runDown();
		}

		// Simple gravity: 0.04 per tick, with 0.98 drag; no horizontal movement
		double vy = Math.min(getDeltaMovement().y, 0);
		// vy was clamped to zero or below, so nothing lifts the jammer. Falling from rest gives
		// -0.04 on the first tick and -0.0792 on the second.
		if (!isNoGravity()) vy -= 0.04;
		// Horizontal motion is zeroed every tick, so the jammer never slides.
		setDeltaMovement(0, vy, 0);
		move(MoverType.SELF, getDeltaMovement());
		// Drag is applied after the move, so the stored value carries into the next tick.
		setDeltaMovement(0, getDeltaMovement().y * 0.98, 0);
	}

	@Override
	public boolean isPickable() {
		return !isRemoved();
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean isPushedByFluid() {
		return false;
	}

	@Override
	public boolean canBeCollidedWith() {
		return !isRemoved();
	}

	/** Axis-aligned envelope of the footprint rotated by yaw. */
	protected AABB makeBoundingBox() {
		double yaw = Math.toRadians(getYRot());
		double ca = Math.abs(Math.cos(yaw));
		double sa = Math.abs(Math.sin(yaw));
		// At yaw 0 this gives hx 0.6875 and hz 0.375, and at yaw 90 the reverse. At yaw 45 both
		// are about 0.751.
		double hx = ca * HALF_LENGTH + sa * HALF_WIDTH;
		double hz = sa * HALF_LENGTH + ca * HALF_WIDTH;
		return new AABB(getX() - hx, getY(), getZ() - hz,
				getX() + hx, getY() + HEIGHT, getZ() + hz);
	}

	@Override
	public void setYRot(float yRot) {
		super.setYRot(yRot);
		// Rebuilt here so the envelope follows every rotation change, not only moves.
		setBoundingBox(makeBoundingBox());
	}

	@Override
	public net.minecraft.world.item.ItemStack getPickResult() {
		return new net.minecraft.world.item.ItemStack(ModItems.REB.get());
	}

	@Override
	public InteractionResult interact(Player player, InteractionHand hand) {
		// The client does nothing and only reports success; all state changes happen on the
		// server.
		if (!(level() instanceof ServerLevel) || isRemoved()) return InteractionResult.sidedSuccess(level().isClientSide);
		if (player.isShiftKeyDown()) {
			pickUp(player);
		} else if (player instanceof ServerPlayer serverPlayer) {
			final RebEntity self = this;
			// The entity id travels with the menu-open data.
			serverPlayer.openMenu(new SimpleMenuProvider(
					(id, inv, p) -> new RebMenu(id, inv, self),
					Component.translatable("container.skyfront.reb")),
					b -> b.writeVarInt(self.getId()));
		}
		return InteractionResult.sidedSuccess(level().isClientSide);
	}

	/** Pickup: packing the jamming state, mode and cell into the item. */
	private ItemStack toItem() {
		ItemStack item = new ItemStack(ModItems.REB.get());
		item.set(RebRegistries.REB_ENABLED.get(), isEnabled());
		// The mode is stored by ordinal, here and in the save data, so reordering RebMode changes
		// what existing items and worlds load as.
		item.set(RebRegistries.REB_MODE.get(), mode.ordinal());
		if (!battery.isEmpty()) item.set(RebRegistries.REB_BATTERY.get(),
				ItemContainerContents.fromItems(List.of(battery)));
		return item;
	}

	/** Placement: restoring the state from the item (mirror of {@link #toItem()}). */
	public void takeFrom(ItemStack item) {
		mode = RebMode.byIndex(item.getOrDefault(RebRegistries.REB_MODE.get(), RebMode.NORMAL.ordinal()));
		ItemContainerContents cell = item.get(RebRegistries.REB_BATTERY.get());
		battery = cell == null ? ItemStack.EMPTY : cell.copyOne();
		// A saved "on" state is honoured only if the restored cell still has energy.
		setEnabled(item.getOrDefault(RebRegistries.REB_ENABLED.get(), false)
				&& RebBatteries.energy(battery) > 0);
	}

	private void pickUp(Player player) {
		ItemStack item = toItem();
		// It goes to an empty main hand first, then the inventory, and is dropped only if both are
		// full.
		if (player.getMainHandItem().isEmpty()) {
			player.setItemInHand(InteractionHand.MAIN_HAND, item);
		} else if (!player.getInventory().add(item)) {
			player.drop(item, false);
		}
		level().playSound(null, getX(), getY(), getZ(), SoundEvents.ARMOR_EQUIP_GENERIC.value(),
				SoundSource.PLAYERS, 0.8F, 0.8F);
		// Discarded only after the item has been handed over or dropped.
		discard();
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) return false;

		// Damage accumulates until it reaches BREAK_DAMAGE.
		damage += amount;
		markHurt();

		// The fatal hit gets the wreck effects instead of the spark effects.
		if (damage >= BREAK_DAMAGE) {
			wreck();
			discard();
		} else if (amount >= 1.0f) {
			struck();
		}
		return true;
	}

	/** A non-fatal hit: sparks and a metal sound. */
	private void struck() {
		if (level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK,
					getX(), getY() + getBbHeight() * 0.6, getZ(),
					4, 0.2, 0.15, 0.2, 0.1);
			serverLevel.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND,
					SoundSource.BLOCKS, 0.25f, 1.6f + random.nextFloat() * 0.3f);
		}
	}

	/** Final destruction: an explosion, plus sparks, lava drops and smoke. */
	private void wreck() {
		if (level() instanceof ServerLevel serverLevel) {
			double cx = getX();
			double cy = getY() + getBbHeight() * 0.5;
			double cz = getZ();
			serverLevel.sendParticles(ParticleTypes.EXPLOSION, cx, cy, cz,
					1, 0, 0, 0, 0);
			serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, cx, cy, cz,
					24, 0.35, 0.3, 0.35, 0.4);
			serverLevel.sendParticles(ParticleTypes.LAVA, cx, cy, cz,
					5, 0.2, 0.2, 0.2, 0);
			serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, cx, cy, cz,
					8, 0.25, 0.2, 0.25, 0.03);
			serverLevel.playSound(null, cx, cy, cz, SoundEvents.GENERIC_EXPLODE.value(),
					SoundSource.BLOCKS, 0.7f, 1.5f);
			serverLevel.playSound(null, cx, cy, cz, SoundEvents.FIRE_EXTINGUISH,
					SoundSource.BLOCKS, 0.6f, 1.2f);
		}
	}

	@Override
	protected void readAdditionalSaveData(CompoundTag tag) {
		damage = tag.getFloat("Damage");
		mode = tag.contains("Mode") ? RebMode.byIndex(tag.getInt("Mode")) : RebMode.NORMAL;
		battery = tag.contains("Battery") ? ItemStack.parseOptional(registryAccess(), tag.getCompound("Battery"))
				: ItemStack.EMPTY;
		setEnabled(tag.getBoolean("Enabled"));
	}

	@Override
	protected void addAdditionalSaveData(CompoundTag tag) {
		tag.putFloat("Damage", damage);
		tag.putInt("Mode", mode.ordinal());
		tag.putBoolean("Enabled", isEnabled());
		// The key is omitted for an empty cell; reading maps its absence back to an empty stack.
		if (!battery.isEmpty()) tag.put("Battery", battery.save(registryAccess()));
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}

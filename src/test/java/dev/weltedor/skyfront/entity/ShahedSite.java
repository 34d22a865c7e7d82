/*
 * Gives each Shahed test a known starting state and undoes its effects. The constructor snapshots
 * the player's inventory, game mode and position, then clears and moves the player; guard and
 * config record blocks and values as they are first touched; close removes the area's entities and
 * plays every record back. Between the two, helpers drive the server player through placing items
 * and using entities, find the single expected entity, and read the client's screen and HUD as
 * drawn strings, ticking so results show before the caller checks.
 */
package dev.weltedor.skyfront.entity;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.block.ModBlocks;
import dev.weltedor.skyfront.block.entity.ShahedTerminalBlockEntity;
import dev.weltedor.skyfront.item.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ModConfigSpec;

import standin.Main;

/**
 * The Shahed tests' corner of the shared world (x = 4000, z = 0, flat ground at y = -60). The player
 * stands at the terminal spot facing south (+z); flights stay within x 4000..4999 and z -200..1500. On close
 * everything is put back: screen, config, blocks, entities, inventory, health, game mode, place.
 */
public final class ShahedSite implements AutoCloseable {
    public static final int X = 4000;
    public static final int Y = -60;
    public static final int Z = 0;
    /** Where the terminal stands, three blocks from the player. */
    public static final BlockPos TERMINAL = new BlockPos(X + 3, Y, Z - 3);
    /**
     * The box that close clears: x X - 100..X + 999, y Y - 10..Y + 450, z -200..1500, wider than
     * any flight.
     */
    private static final AABB AREA = new AABB(X - 100, Y - 10, Z - 200, X + 999, Y + 450, Z + 1500);

    public final Main game = TestGame.get();
    public final ServerPlayer player = game.player;
    public final ServerLevel level = player.serverLevel();
    /**
     * Read when the site is created, before the constructor moves the player, so close can return
     * to it.
     */
    private final Vec3 home = player.position();
    private final GameType gameType = player.gameMode.getGameModeForPlayer();
    /**
     * Per-slot copies of the inventory as it was, put back slot by slot on close.
     */
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /**
     * Undo actions for config changes, kept newest first.
     */
    private final List<Runnable> config = new ArrayList<>();

    public ShahedSite() {
        // Copies, since the live stacks are cleared straight after.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) inventory.add(player.getInventory().getItem(i).copy());
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
        // Yaw 0 faces south; the player then stands half a block east of X and 3.5 north of Z.
        player.setYRot(0);
        player.teleportTo(X + 0.5, Y, Z - 3.5);
        game.tick(2);
    }

    /** Sets a config value until the site closes. */
    public <T> void config(ModConfigSpec.ConfigValue<T> value, T newValue) {
        T old = value.get();
        // The undo goes in at the front, so close runs the newest first and the value from before
        // the first change wins: set 2 and then 3 over an original 1, and close sets 2, then 1.
        config.add(0, () -> value.set(old));
        value.set(newValue);
    }

    /** Keeps the ground within {@code radius} of {@code centre} (down to bedrock) to put back on close. */
    public void guard(BlockPos centre, int radius) {
        // Each column runs from Y - 4 to Y + 2, so radius 1 covers 3 × 3 × 7 = 63 positions.
        for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-radius, 0, -radius).atY(Y - 4), centre.offset(radius, 0, radius).atY(Y + 2))) {
            // betweenClosed reuses one mutable position, hence the copy; putIfAbsent keeps the
            // earliest state when areas overlap or are guarded twice.
            blocks.putIfAbsent(pos.immutable(), level.getBlockState(pos));
        }
    }

    /** The player holds {@code item} and uses it on {@code face} of the block at {@code pos}; a tick passes. */
    public InteractionResult use(ItemStack item, BlockPos pos, Direction face) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // The hit is the centre of the chosen face, the block centre plus half a step along its
        // normal: UP on (x, y, z) hits (x + 0.5, y + 1, z + 0.5).
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        InteractionResult result = player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, pos, false));
        game.tick(1);
        return result;
    }

    /** The player uses {@code entity} with the main hand, sneaking or not; a tick passes. */
    public InteractionResult interact(Entity entity, boolean sneak) {
        // Sneaking is set before interactOn and cleared straight after, so only this one use
        // sneaks.
        player.setShiftKeyDown(sneak);
        InteractionResult result = player.interactOn(entity, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        game.tick(1);
        return result;
    }

    /** A launcher placed from the item on the ground at x, z, facing south (+z). */
    public LauncherEntity launcher(double x, double z) {
        // The 7 × 7 ground around the spot is guarded before placing.
        guard(BlockPos.containing(x, Y, z), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LAUNCHER.get()));
        // The hit is at the exact x, z on top of the ground block at Y - 1, so the launcher lands
        // where asked.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(x, Y, z), Direction.UP, BlockPos.containing(x, Y - 1, z), false));
        game.tick(1);
        return only(LauncherEntity.class, x, z);
    }

    /** The terminal placed from its item at {@link #TERMINAL}. */
    public ShahedTerminalBlockEntity terminal() {
        guard(TERMINAL, 1);
        use(new ItemStack(ModBlocks.SHAHED_TERMINAL.get()), TERMINAL.below(), Direction.UP);
        return (ShahedTerminalBlockEntity) level.getBlockEntity(TERMINAL);
    }

    /** A Shahed item ({@code jet} or not) bound to the terminal, seated on a new launcher at x, z. */
    public ShahedEntity seatedShahed(ShahedTerminalBlockEntity terminal, boolean jet, double x, double z) {
        LauncherEntity launcher = launcher(x, z);
        // Using the item on the terminal's west face binds it; using the launcher then seats it.
        use(new ItemStack(jet ? ModItems.JET_SHAHED.get() : ModItems.SHAHED_136.get()), terminal.getBlockPos(), Direction.WEST);
        interact(launcher, false);
        return only(ShahedEntity.class, x, z);
    }

    /** The one entity of this class within 4 blocks of x, z. */
    public <T extends Entity> T only(Class<T> type, double x, double z) {
        // An 8 × 8 area, from Y - 4 up to Y + 400, so a drone at cruise height is still found.
        List<T> found = level.getEntitiesOfClass(type, new AABB(x - 4, Y - 4, z - 4, x + 4, Y + 400, z + 4));
        // Finding none or several fails the test, with the list found in the message.
        if (found.size() != 1) throw new AssertionError("expected one " + type.getSimpleName() + " at " + x + ", " + z + ": " + found);
        return found.get(0);
    }

    /** The player uses the terminal with an empty hand; returns the screen its client opened. */
    public Screen openTerminal() {
        use(ItemStack.EMPTY, TERMINAL, Direction.WEST);
        // A second tick on top of the one in use, for the screen to reach the client.
        game.tick(1);
        return game.minecraft.screen;
    }

    /** The strings one frame of the HUD draws (action bar and chat lines). */
    public List<String> hud() {
        GuiGraphics graphics = new GuiGraphics(game.minecraft, game.minecraft.renderBuffers().bufferSource());
        game.minecraft.gui.render(graphics, game.minecraft.getTimer());
        return graphics.drawnStrings();
    }

    /** The strings one frame of the open screen draws. */
    public List<String> draw() {
        GuiGraphics graphics = new GuiGraphics(game.minecraft, game.minecraft.renderBuffers().bufferSource());
        game.minecraft.screen.render(graphics, 0, 0, 0);
        return graphics.drawnStrings();
    }

    /** The open screen's buttons labelled with the translation {@code key}. */
    public List<Button> buttons(String key) {
        return buttons(Component.translatable(key));
    }

    public List<Button> buttons(Component label) {
        List<Button> found = new ArrayList<>();
        for (Object child : game.minecraft.screen.children()) {
            // Buttons are matched by rendered text, so the label must render to the same string.
            if (child instanceof Button button && button.getMessage().getString().equals(label.getString())) found.add(button);
        }
        return found;
    }

    /** A left click (press and release) at (x, y) on the open screen; a tick passes for the server's answer. */
    public void click(double x, double y) {
        Screen screen = game.minecraft.screen;
        // Button 0 is the left mouse button.
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        game.tick(1);
    }

    public void click(AbstractWidget widget) {
        // One pixel in from the widget's top-left corner, so the click falls inside it.
        click(widget.getX() + 1, widget.getY() + 1);
    }

    @Override
    public void close() {
        // The screen is closed first, so no client screen outlives the site.
        game.minecraft.setScreen(null);
        // Twice: a launcher taken away drops what sat on it.
        for (int pass = 0; pass < 2; pass++) {
            // The player is left out; a Shahed leaves as an item and every other entity is
            // discarded.
            for (Entity entity : level.getEntities((Entity) null, AREA, entity -> !(entity instanceof ServerPlayer))) {
                if (entity instanceof ShahedEntity shahed) shahed.discardAsItem();
                else entity.discard();
            }
        }
        // Blocks, config, inventory and player state are then put back from the snapshots.
        blocks.forEach((pos, state) -> level.setBlockAndUpdate(pos, state));
        config.forEach(Runnable::run);
        for (int i = 0; i < inventory.size(); i++) player.getInventory().setItem(i, inventory.get(i));
        player.setShiftKeyDown(false);
        player.setHealth(player.getMaxHealth());
        player.setGameMode(gameType);
        player.teleportTo(home.x, home.y, home.z);
        // Two ticks let the restored state take effect before the next test.
        game.tick(2);
    }
}

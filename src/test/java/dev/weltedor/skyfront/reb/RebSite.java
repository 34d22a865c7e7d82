/*
 * Lets a test act through the same server and client paths a player uses. It places a REB by using
 * its item on the ground, opens it by interacting, and clicks or draws the screen at points given
 * relative to the centred panel. The constructor copies the whole inventory and remembers where
 * the player stood before moving them to the site. close undoes this in order: the menu first,
 * then entities, inventory and position. Tests must therefore hold it in try-with-resources and
 * make one site at a time.
 */
package dev.weltedor.skyfront.reb;

import dev.weltedor.skyfront.TestGame;
import dev.weltedor.skyfront.client.gui.RebScreen;
import dev.weltedor.skyfront.entity.RebEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;

import standin.Main;

/**
 * The REB tests' corner of the shared world (x = 6000, z = 0, on the flat ground at y = -60).
 * The player is brought there and, on close, everything is put back: menu, inventory, entities, place.
 */
public final class RebSite implements AutoCloseable {
    public static final double X = 6000.5;
    public static final double Y = -60;
    public static final double Z = 0.5;
    /**
     * Reaches 150 blocks each way horizontally, from 20 below the ground to 100 above it. place
     * searches this box for the REB, and close discards everything in it except players.
     */
    private static final AABB AREA = new AABB(X - 150, Y - 20, Z - 150, X + 150, Y + 100, Z + 150);

    public final Main game = TestGame.get();
    public final ServerPlayer player = game.player;
    public final ServerLevel level = player.serverLevel();
    /**
     * Read when the site is built, before the constructor's teleport, so close can return the
     * player there.
     */
    private final Vec3 home = player.position();
    private final List<ItemStack> inventory = new ArrayList<>();

    public RebSite() {
        // Each stack is copied, so changes made to the live stacks during a test do not reach the
        // snapshot.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) inventory.add(player.getInventory().getItem(i).copy());
        player.teleportTo(X, Y, Z + 3);
        game.tick(2);
    }

    /** A Superb Warfare battery pack ("small", "medium", "large") charged with {@code energy} FE. */
    public static ItemStack pack(String size, int energy) {
        ItemStack pack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("superbwarfare", size + "_battery_pack")));
        // With simulate false the energy is actually stored, up to what the pack accepts.
        pack.getCapability(Capabilities.EnergyStorage.ITEM).receiveEnergy(energy, false);
        return pack;
    }

    /** The player holds {@code item} and uses it on the top of the ground at x, z; returns the REB placed there. */
    public RebEntity place(ItemStack item, double x, double z) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // The hit is on the top face of the ground block below (x, Y, z), as a click on the floor
        // would be.
        player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(x, Y, z), Direction.UP, BlockPos.containing(x, Y - 1, z), false));
        game.tick(1);
        // When several REBs are in the area, the one nearest the use point is taken. orElseThrow
        // fails the test if none was placed.
        return level.getEntitiesOfClass(RebEntity.class, AREA).stream()
                .min(Comparator.comparingDouble(reb -> reb.distanceToSqr(x, Y, z))).orElseThrow();
    }

    /** The player uses the REB with the main hand; returns the screen its client opened. */
    public RebScreen open(RebEntity reb) {
        player.interactOn(reb, InteractionHand.MAIN_HAND);
        game.tick(1);
        return (RebScreen) game.minecraft.screen;
    }

    /** A left click on the screen at (x, y) inside its 176 x 206 panel, then a tick for the server's answer. */
    public void click(RebScreen screen, int x, int y) {
        // The 176 × 206 panel is centred on the screen. On a screen 480 wide its left edge is (480
        // − 176) / 2 = 152, so panel x 100 becomes screen x 252.
        screen.mouseClicked((screen.width - 176) / 2 + x, (screen.height - 206) / 2 + y, 0);
        game.tick(1);
    }

    /** The strings one frame of the screen draws with the mouse at (x, y) inside its panel. */
    public List<String> draw(RebScreen screen, int x, int y) {
        GuiGraphics graphics = new GuiGraphics(game.minecraft, game.minecraft.renderBuffers.bufferSource());
        screen.render(graphics, (screen.width - 176) / 2 + x, (screen.height - 206) / 2 + y, 0);
        return graphics.drawnStrings();
    }

    @Override
    public void close() {
        // The menu is closed first, so that anything it hands back to the inventory is overwritten
        // by the snapshot restored below.
        player.closeContainer();
        for (Entity entity : level.getEntities((Entity) null, AREA, entity -> !(entity instanceof ServerPlayer))) entity.discard();
        // Slots are written back by index, so items picked up during the test vanish and items
        // used up come back.
        for (int i = 0; i < inventory.size(); i++) player.getInventory().setItem(i, inventory.get(i));
        player.teleportTo(home.x, home.y, home.z);
        game.tick(2);
    }
}

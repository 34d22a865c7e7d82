/*
 * Draws a radar console for one radar block and keeps it current by polling the server. tick sends
 * a RequestRadarUpdatePacket for the block every REQUEST_INTERVAL ticks. The answer arrives
 * through updateDronePositions, which stores the detection range and the contacts on the open
 * screen, if it is the one for that block. render then lays out the panel around the centre of the
 * window, plots each contact on the scope and lists them with values from bearing and
 * horizontalDistance.
 */
package dev.weltedor.skyfront.client.gui;

import dev.weltedor.skyfront.network.NetworkHandler;
import dev.weltedor.skyfront.network.RequestRadarUpdatePacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Radar screen: a scope with the radar block in the middle and north up, and a list of the
 * Shaheds the server reports around the block, each with bearing, distance and altitude.
 */
@OnlyIn(Dist.CLIENT)
public class ShahedRadarScreen extends Screen {

    private static final int PANEL_W = 340;
    private static final int SCOPE = 140;
    private static final int LINE_HEIGHT = 11;
    /** Contact lines that fit beside the scope; further contacts are counted in one last line. */
    private static final int MAX_LINES = 11;
    /**
     * The server answers a player at most once per 20 ticks (StationAccess.due), so asking more
     * often would only be refused.
     */
    private static final int REQUEST_INTERVAL = 20;

    private final BlockPos radarPos;
    /**
     * Centre of the radar block: the point that bearings, distances and scope positions are
     * measured from.
     */
    private final Vec3 centre;
    /** Contacts nearest first, as last reported. */
    private List<Vec3> contacts = new ArrayList<>();
    /** Detection radius from the last answer; 0 until the first answer arrives. */
    private int detectRange;
    private int ticks;

    public ShahedRadarScreen(BlockPos radarPos) {
        super(Component.translatable("gui.skyfront.radar.title"));
        this.radarPos = radarPos;
        this.centre = Vec3.atCenterOf(radarPos);
    }

    public static void open(BlockPos pos) {
        Minecraft.getInstance().setScreen(new ShahedRadarScreen(pos));
    }

    /** Applies a server answer if the radar screen for that block is the one open. */
    public static void updateDronePositions(BlockPos radarPos, int range, List<Vec3> positions) {
        if (Minecraft.getInstance().screen instanceof ShahedRadarScreen radar && radar.radarPos.equals(radarPos)) {
            radar.detectRange = range;
            // The positions are copied before sorting, so the list passed in is left unchanged and
            // the screen keeps a list of its own.
            List<Vec3> sorted = new ArrayList<>(positions);
            sorted.sort(Comparator.comparingDouble(radar::horizontalDistance));
            radar.contacts = sorted;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The first request goes out on the first tick, then one every REQUEST_INTERVAL ticks.
        if (ticks++ % REQUEST_INTERVAL == 0) {
            NetworkHandler.sendToServer(new RequestRadarUpdatePacket(radarPos));
        }
    }

    /** Distance in the horizontal plane, as the server measures the detection range. */
    private double horizontalDistance(Vec3 at) {
        double dx = at.x - centre.x;
        double dz = at.z - centre.z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** Compass bearing from the radar, 0 = north (-Z), 90 = east (+X). */
    private int bearing(Vec3 at) {
        // atan2 takes the east offset first and the north offset (centre.z minus at.z) second, so
        // north gives 0 and east gives 90; for example, a contact 10 blocks east and 10 blocks
        // north gives 45.
        double deg = Math.toDegrees(Math.atan2(at.x - centre.x, centre.z - at.z));
        // Adding 360 turns -90 (west) into 270. The final % 360 catches a value such as 359.6,
        // which rounds up to 360, and shows it as 0.
        return (int) Math.round((deg + 360.0) % 360.0) % 360;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Empty: the background is drawn in render().
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBlurredBackground(partialTick);
        // The panel is centred in the window. The scope square sets its height, with 24 pixels
        // above it for the title plate and 21 below it for the lamps.
        int left = width / 2 - PANEL_W / 2;
        int screenTop = height / 2 - SCOPE / 2;
        int screenBottom = screenTop + SCOPE;
        int top = screenTop - 24;
        int bottom = screenBottom + 21;
        ConsoleStyle.panel(graphics, left - 10, top, left + PANEL_W + 10, bottom);
        ConsoleStyle.plate(graphics, font, width / 2, top + 6, title);

        // Scope: a square CRT with the radar at its centre.
        int scopeLeft = left - 2;
        int scopeRight = scopeLeft + SCOPE;
        int cx = (scopeLeft + scopeRight) / 2;
        int cy = (screenTop + screenBottom) / 2;
        ConsoleStyle.crt(graphics, scopeLeft, screenTop, scopeRight, screenBottom);
        graphics.fill(scopeLeft, cy, scopeRight, cy + 1, ConsoleStyle.PHOSPHOR_DIM);
        graphics.fill(cx, screenTop, cx + 1, screenBottom, ConsoleStyle.PHOSPHOR_DIM);
        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, ConsoleStyle.PHOSPHOR);
        if (detectRange > 0) {
            // The detection radius spans half the scope; contacts are never farther than that.
            float scale = (SCOPE / 2.0F - 3) / detectRange;
            for (Vec3 at : contacts) {
                int px = cx + Math.round((float) (at.x - centre.x) * scale);
                // Screen y grows downward and world z grows to the south, so north (-Z) ends up at
                // the top of the scope.
                int py = cy + Math.round((float) (at.z - centre.z) * scale);
                graphics.fill(px - 1, py - 1, px + 2, py + 2, ConsoleStyle.AMBER_RED);
            }
        }

        // Contact list beside the scope.
        int listLeft = scopeRight + 8;
        int listRight = left + PANEL_W + 2;
        ConsoleStyle.crt(graphics, listLeft, screenTop, listRight, screenBottom);
        int x = listLeft + 4;
        int y = screenTop + 4;
        if (detectRange > 0) {
            graphics.drawString(font, Component.translatable("gui.skyfront.radar.range", detectRange).getString(),
                    x, y, ConsoleStyle.PHOSPHOR);
        }
        // The range line's slot is skipped even before the first answer, so the contact lines
        // always start at the same height.
        y += LINE_HEIGHT + 2;
        if (contacts.isEmpty()) {
            graphics.drawString(font, Component.translatable("gui.skyfront.radar.none").getString(),
                    x, y, ConsoleStyle.PHOSPHOR);
        }
        // With more contacts than lines, the last line counts the rest.
        int shown = contacts.size() > MAX_LINES ? MAX_LINES - 1 : contacts.size();
        for (int i = 0; i < shown; i++) {
            Vec3 at = contacts.get(i);
            graphics.drawString(font, Component.translatable("gui.skyfront.radar.contact", i + 1,
                            String.format("%03d", bearing(at)), Math.round(horizontalDistance(at)),
                            (int) Math.floor(at.y)).getString(),
                    x, y, ConsoleStyle.PHOSPHOR_BRIGHT);
            y += LINE_HEIGHT;
        }
        if (shown < contacts.size()) {
            graphics.drawString(font, Component.translatable("gui.skyfront.radar.more", contacts.size() - shown).getString(),
                    x, y, ConsoleStyle.PHOSPHOR);
        }

        // The second lamp shows red only while there is at least one contact.
        ConsoleStyle.lamps(graphics, left - 2, bottom - 13,
                ConsoleStyle.LAMP_GREEN, contacts.isEmpty() ? ConsoleStyle.LAMP_RED_OFF : ConsoleStyle.AMBER_RED);
        // The super call reaches renderBackground, which is empty above, so it draws the screen's
        // widgets over the panel without covering it.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open, so contacts keep moving between
        // answers.
        return false;
    }
}

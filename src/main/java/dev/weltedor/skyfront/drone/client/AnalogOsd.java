package dev.weltedor.skyfront.drone.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.RateModeFlight;
import dev.weltedor.skyfront.drone.entity.DroneEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Base for the FPV on-screen display: draws text and symbols on a 30x16 character grid from a custom glyph sheet, over a 4:3 feed.
 */
public abstract class AnalogOsd {

        protected static final ResourceLocation DEFAULT_FONT = DroneMod.id("textures/gui/osd_font.png");

        // The sheet is 12x18 glyphs on a 13x19 stride within 207x303.
        private static final int SHEET_W = 207;
        /**
         * 16 glyphs per row: 15 * 13 + 12 = 207 wide and 15 * 19 + 18 = 303 tall, giving 256 glyph
         * slots.
         */
        private static final int SHEET_H = 303;
        protected static final int GLYPH_W = 12;
        protected static final int GLYPH_H = 18;
        private static final int PITCH_X = 13;
        private static final int PITCH_Y = 19;

        /** 4:3, the OSD grid's own shape. */
        private static final float FEED_ASPECT = 4f / 3f;

        /** The OSD character grid. */
        protected static final int COLS = 30;
        protected static final int ROWS = 16;

        protected static final int EDGE_COL = 1;
        /**
         * Centring uses the middle of this column, 15.5 cells from the grid origin.
         */
        protected static final int CENTRE_COL = 15;

        // Per-frame state -- the client thread renders one screen at a time, so plain fields suffice.
        protected GuiGraphics g;
        /**
         * These are only valid after setUpFrame or setUpFeed; before that g is null.
         */
        protected float originX;
        protected float originY;
        /** Glyph pixel size AFTER the 12x18 source is scaled to the grid cell. */
        protected float glyphW;
        protected float glyphH;
        protected int feedX;
        protected int feedY;
        protected int feedW;
        protected int feedH;

        /**
         * Home is cached per entity id and re-taken on every call while the drone is grounded, so
         * it ends up at the lift-off point.
         */
        public static void setHome(DroneEntity drone) {
                Vec3 home = HOMES.get(drone.getId());
                if (home == null || drone.isGrounded()) {
                        home = drone.position();
                        HOMES.put(drone.getId(), home);
                }
                homeX = home.x;
                homeY = home.y;
                homeZ = home.z;
                homeKnown = true;
        }

        public static void clearHome() {
                // Only the flag is reset. HOMES keeps its entries, so an airborne drone gets its
                // old home back.
                homeKnown = false;
        }

        /** ALT: metres above home, or the plain height when no home is known. */
        protected static double altitude(DroneEntity drone) {
                // Without a home this is the raw world Y.
                return homeKnown ? drone.getY() - homeY : drone.getY();
        }

        /** DIS: horizontal metres from home. */
        protected static double homeDistance(DroneEntity drone) {
                if (!homeKnown) {
                        return 0;
                }
                final double dx = drone.getX() - homeX;
                final double dz = drone.getZ() - homeZ;
                return Math.sqrt(dx * dx + dz * dz);
        }

        /** DIR: compass bearing of home, 0-360 clockwise from north. */
        protected static double homeBearing(DroneEntity drone) {
                // North is -Z, so home due north gives 0 and due east (+X) gives 90. Adding 360
                // before the modulo maps negative atan2 results into 0..360.
                final double dx = homeX - drone.getX();
                final double dz = homeZ - drone.getZ();
                return (Math.toDegrees(Math.atan2(dx, -dz)) + 360) % 360;
        }

        /** The font to draw with. */
        protected ResourceLocation font() {
                return DEFAULT_FONT;
        }

        /** Letterboxes the screen to the 4:3 feed and lays the character grid over it. */
        protected void setUpFrame(GuiGraphics graphics) {
                final int guiW = graphics.guiWidth();
                final int guiH = graphics.guiHeight();
                // Example: a 480x270 GUI is wider than 4:3, giving a 360x270 feed with 60-pixel
                // bars left and right.
                if ((float) guiW / guiH > FEED_ASPECT) {
                        feedH = guiH;
                        feedW = Math.round(guiH * FEED_ASPECT);
                } else {
                        feedW = guiW;
                        feedH = Math.round(guiW / FEED_ASPECT);
                }
                feedX = (guiW - feedW) / 2;
                feedY = (guiH - feedH) / 2;

                // Blending lets the translucent pixels of the glyph sheet show the feed beneath.
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();

                // Opaque black bars outside the feed.
                final int bar = 0xFF000000;
                // Bars are drawn only on the axis that actually has a gap.
                if (feedX > 0) {
                        graphics.fill(0, 0, feedX, guiH, bar);
                        graphics.fill(feedX + feedW, 0, guiW, guiH, bar);
                }
                if (feedY > 0) {
                        graphics.fill(0, 0, guiW, feedY, bar);
                        graphics.fill(0, feedY + feedH, guiW, guiH, bar);
                }

                g = graphics;
                // Cells follow the feed height. For 270 that is 16.875 high by 11.25 wide, and the
                // 30 columns take 337.5 of the 360 width, centred.
                glyphH = feedH / (float) ROWS;
                glyphW = glyphH * GLYPH_W / GLYPH_H;
                originX = feedX + (feedW - COLS * glyphW) / 2f;
                originY = feedY;
        }

        /**
         * Character grid for a video feed that fills the given area exactly, starting at the origin.
         */
        protected void setUpFeed(GuiGraphics graphics, int feedWidth, int feedHeight) {
                // Unlike setUpFrame, this draws no bars and leaves the blend state alone.
                feedX = 0;
                feedY = 0;
                feedW = feedWidth;
                feedH = feedHeight;
                g = graphics;
                glyphH = feedHeight / (float) ROWS;
                glyphW = glyphH * GLYPH_W / GLYPH_H;
                originX = (feedWidth - COLS * glyphW) / 2f;
                originY = 0;
        }

        /** A string starting at a grid cell. */
        protected void text(int col, int row, String s) {
                drawString(originX + col * glyphW, originY + row * glyphH, s);
        }

        /** A string ENDING at a grid cell, whatever the text's length. */
        protected void rightText(int endCol, int row, String s) {
                // endCol is exclusive: "123" ending at 29 fills columns 26 to 28.
                final float x = originX + endCol * glyphW - s.length() * glyphW;
                drawString(x, originY + row * glyphH, s);
        }

        /** A string centred on the screen. */
        protected void centre(int row, String s) {
                offsetFromCentre(row, s, 0);
        }

        /**
         * A string centred a fractional amount of columns off the screen centre -- positive is right.
         */
        protected void offsetFromCentre(int row, String s, float columns) {
                // Example: a 4-character string starts at column 13.5, so even-length strings sit
                // on half cells.
                final float x = originX + (CENTRE_COL + 0.5f + columns) * glyphW - s.length() * glyphW / 2f;
                drawString(x, originY + row * glyphH, s);
        }

        /** Draws one custom glyph at a grid cell. */
        protected void blitCell(int col, int row, int cp) {
                blit(originX + col * glyphW, originY + row * glyphH, cp);
        }

        protected void drawString(float x, float y, String s) {
                for (int i = 0; i < s.length(); i++) {
                        blit(x + i * glyphW, y, s.charAt(i));
                }
        }

        protected static String glyph(int codepoint) {
                // The cast keeps only the low 16 bits of the codepoint.
                return String.valueOf((char) codepoint);
        }

        /** One glyph, scaled into the grid cell it lands in. */
        protected void blit(float x, float y, int cp) {
                // Nothing to draw for glyph 0 and spaces.
                if (cp <= 0 || cp == ' ') {
                        return;
                }
                // Example: 65 sits in sheet column 1 and row 4, giving u 13 and v 76.
                final int u = cp % 16 * PITCH_X;
                final int v = cp / 16 * PITCH_Y;

                g.pose().pushPose();
                g.pose().translate(x, y, 0);
                g.pose().scale(glyphW / GLYPH_W, glyphH / GLYPH_H, 1f);
                g.blit(font(), 0, 0, GLYPH_W, GLYPH_H, u, v, GLYPH_W, GLYPH_H, SHEET_W, SHEET_H);
                g.pose().popPose();
        }

        /**
         * Outlined line segments in glyph-pixel units around a centre point: each drawn black and a pixel wider on every side, then white on top.
         */
        protected void strokes(float centreCol, float centreRow, int[][] segments) {
                // The centre values are used directly as screen coordinates, not grid cells; colX
                // and rowY convert cells into that space.
                g.pose().pushPose();
                g.pose().translate(centreCol, centreRow, 0);
                g.pose().scale(glyphW / GLYPH_W, glyphH / GLYPH_H, 1f);
                for (final int[] s : segments) {
                        // Fill ends are exclusive, so +1 covers the end pixel and the extra pixel
                        // widens it. A segment from 0,0 to 3,0 is white over x 0..4 and black over
                        // -1..5.
                        g.fill(Math.min(s[0], s[2]) - 1, Math.min(s[1], s[3]) - 1, Math.max(s[0], s[2]) + 2, Math.max(s[1], s[3]) + 2, 0xFF000000);
                }
                // All outlines go down first, so no black edge covers a neighbouring segment's
                // white.
                for (final int[] s : segments) {
                        g.fill(Math.min(s[0], s[2]), Math.min(s[1], s[3]), Math.max(s[0], s[2]) + 1, Math.max(s[1], s[3]) + 1, 0xFFFFFFFF);
                }
                g.pose().popPose();
        }

        protected float colX(float col) {
                return originX + col * glyphW;
        }

        protected float rowY(float row) {
                return originY + row * glyphH;
        }

        /**
         * Homes are keyed by entity id and kept across clearHome.
         */
        private static final Map<Integer, Vec3> HOMES = new HashMap<>();

        private static boolean homeKnown;
        private static double homeX;
        private static double homeY;
        private static double homeZ;

        // First of the nine artificial-horizon bar glyphs, one per vertical offset within a cell.
        private static final int SYM_AH_BAR_TOP = 0x80;
        /**
         * The horizon is 9 cells wide, centred on CENTRE_COL.
         */
        private static final int AH_HALF_COLS = 4;

        /**
         * Artificial horizon: a row of bar glyphs across the centre columns, tilted by the camera roll and shifted by the pitch, both in tenths of a
         * degree and capped by the config limits.
         */
        protected void drawHorizon(int row, float bodyPitch, float bodyRoll) {
                // Limits are in tenths of a degree to match the rounded angles.
                final int maxPitchDeci = SkyfrontConfig.INTERCEPTOR_OSD_MAX_PITCH.get() * 10;
                final int maxRollDeci = SkyfrontConfig.INTERCEPTOR_OSD_MAX_ROLL.get() * 10;
                int pitchDeci = Mth.clamp(Math.round(bodyPitch * 10.0F), -maxPitchDeci, maxPitchDeci);
                final int rollDeci = Mth.clamp(Math.round(RateModeFlight.cameraRoll(bodyRoll) * 10.0F), -maxRollDeci, maxRollDeci);
                // This skips the rescale when the limit is 0, avoiding a divide by zero. Example:
                // limit 20 and pitch 10 give 100 * 25 / 200 = 12 sub-steps, with integer division.
                if (maxPitchDeci > 0) {
                        pitchDeci = pitchDeci * 25 / maxPitchDeci;
                }
                // The bar spans 9 rows of 9 sub-steps each, centred on the given row.
                final int baseRow = row - 4;
                for (int x = -AH_HALF_COLS; x <= AH_HALF_COLS; x++) {
                        // The tilt is rollDeci / 64 sub-steps per column: a 10 degree roll shifts
                        // the outer cells by 6, truncated toward zero.
                        final int y = -rollDeci * x / 64 + pitchDeci + 41;
                        // Cells past 0..81 are skipped rather than clamped, so steep attitudes
                        // drop the end glyphs.
                        if (y >= 0 && y <= 81) {
                                blitCell(CENTRE_COL + x, baseRow + y / 9, SYM_AH_BAR_TOP + y % 9);
                        }
                }
        }

}

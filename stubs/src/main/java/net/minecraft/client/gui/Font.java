// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font: only what Skyfront uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** No glyphs here: every character advances a fixed {@link #ADVANCE} pixels; lines are {@link #lineHeight} high. */
public class Font {
    /** Stand-in advance of one character in pixels (5 px glyph and 1 px spacing, as most default glyphs). */
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every code point counts, including formatting codes after a section sign, while the real
        // font gives those codes no width.
        return text == null ? 0 : ADVANCE * text.codePointCount(0, text.length());
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] count = {0};
        text.accept((index, style, codePoint) -> {
            count[0]++;
            return true;
        });
        return ADVANCE * count[0];
    }

    /** Word-wraps at spaces (breaking words longer than a line) and at line feeds, keeping each character's style. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Integer> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, part) -> {
            part.codePoints().forEach(cp -> {
                chars.add(cp);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        // Lines hold a fixed number of characters, not pixel widths of real glyphs; below 6 px a
        // line still takes one character.
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int n = chars.size();
        int start = 0;
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            while (end < n && chars.get(end) != '\n' && end - start < perLine) {
                if (chars.get(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next;
            if (end == n || chars.get(end) == '\n' || chars.get(end) == ' ') {
                next = end + 1;
            } else if (lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else {
                next = end;
            }
            lines.add(line(chars.subList(start, end), styles.subList(start, end)));
            start = next;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Integer> chars, List<Style> styles) {
        List<Integer> cps = new ArrayList<>(chars);
        List<Style> st = new ArrayList<>(styles);
        return sink -> {
            for (int i = 0; i < cps.size(); i++) {
                if (!sink.accept(i, st.get(i), cps.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }
}

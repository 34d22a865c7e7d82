// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.contents.TranslatableContents: only what Skyfront uses.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** The key is looked up in {@link Language} each time the text is built; %s and %n$s take the arguments. */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /**
     * Rebuilt from Language on every visit; Minecraft's TranslatableContents caches the parts and
     * rebuilds them only when the Language instance changes.
     */
    private List<FormattedText> decompose() {
        Language language = Language.getInstance();
        String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher matcher = FORMAT_PATTERN.matcher(format);
            int next = 0;
            int sequential = 0;
            while (matcher.find()) {
                // A stray '%' in literal text is kept here, as in "50%5", which the pattern never
                // matches; Minecraft rejects such text, here and in the tail, and shows the whole
                // format as plain text.
                if (matcher.start() > next) parts.add(FormattedText.of(format.substring(next, matcher.start())));
                String index = matcher.group(1);
                if ("%%".equals(matcher.group())) {
                    parts.add(FormattedText.of("%"));
                } else if ("s".equals(matcher.group(2))) {
                    parts.add(argument(index != null ? Integer.parseInt(index) - 1 : sequential++));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + matcher.group() + "'");
                }
                next = matcher.end();
            }
            if (next < format.length()) parts.add(FormattedText.of(format.substring(next)));
        } catch (IllegalArgumentException e) {
            parts.clear();
            parts.add(FormattedText.of(format));
        }
        return parts;
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Invalid index " + index + " for " + key);
        Object arg = args[index];
        return arg instanceof Component component ? component : FormattedText.of(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> acceptor, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(acceptor, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> acceptor) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(acceptor);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TranslatableContents t && key.equals(t.key)
                && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * key.hashCode() + Objects.hashCode(fallback)) + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        // Leaves out the fallback, which Minecraft's toString prints when one is set.
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}

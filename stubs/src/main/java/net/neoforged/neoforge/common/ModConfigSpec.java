// Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec: only what Skyfront uses.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.neoforged.fml.config.IConfigSpec;

/**
 * A config layout built by {@link Builder}: the spec (a night-config tree of {@link ValueSpec}s), the
 * values (the same tree of {@link ConfigValue}s) and, once loaded, the file's config they read from.
 */
public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, String> levelComments;
    private final UnmodifiableConfig spec;
    private final UnmodifiableConfig values;
    @Nullable
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(UnmodifiableConfig spec, UnmodifiableConfig values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    public void save() {
        if (loadedConfig == null) throw new NullPointerException("Cannot save config value without assigned Config object present");
        loadedConfig.save();
    }

    @Override
    public void acceptConfig(@Nullable ILoadedConfig config) {
        loadedConfig = config;
        if (config != null && !isCorrect(config.config())) {
            correct(config.config());
            config.save();
        }
        clearCaches(values);
    }

    private static void clearCaches(UnmodifiableConfig level) {
        for (Object node : level.valueMap().values()) {
            if (node instanceof UnmodifiableConfig sub) clearCaches(sub);
            else if (node instanceof ConfigValue<?> value) value.clearCache();
        }
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        return !correct(spec, (CommentedConfig) config, new ArrayList<>(), true);
    }

    @Override
    public void correct(CommentedConfig config) {
        correct(spec, config, new ArrayList<>(), false);
    }

    /** Brings one level of the file in line with the spec; true when something was (or, dry, would be) changed. */
    private boolean correct(UnmodifiableConfig specLevel, CommentedConfig configLevel, List<String> parent, boolean dryRun) {
        boolean changed = false;
        for (Map.Entry<String, Object> entry : specLevel.valueMap().entrySet()) {
            String key = entry.getKey();
            List<String> keyPath = List.of(key);
            List<String> fullPath = new ArrayList<>(parent);
            fullPath.add(key);
            Object configValue = configLevel.valueMap().get(key);
            String comment;
            if (entry.getValue() instanceof UnmodifiableConfig subSpec) {
                CommentedConfig sub;
                if (configValue instanceof CommentedConfig existing) {
                    sub = existing;
                } else {
                    if (dryRun) return true;
                    sub = configLevel.createSubConfig();
                    configLevel.set(keyPath, sub);
                    changed = true;
                }
                if (correct(subSpec, sub, fullPath, dryRun)) {
                    if (dryRun) return true;
                    changed = true;
                }
                comment = levelComments.get(fullPath);
            } else {
                ValueSpec valueSpec = (ValueSpec) entry.getValue();
                if (!valueSpec.test(configValue)) {
                    if (dryRun) return true;
                    configLevel.set(keyPath, valueSpec.correct(configValue));
                    changed = true;
                }
                comment = valueSpec.getComment();
            }
            if (comment != null && !Objects.equals(configLevel.getComment(keyPath), comment)) {
                if (dryRun) return true;
                configLevel.setComment(keyPath, comment);
                changed = true;
            }
        }
        for (String key : new ArrayList<>(configLevel.valueMap().keySet())) {
            if (!specLevel.contains(List.of(key))) {
                if (dryRun) return true;
                configLevel.remove(List.of(key));
                changed = true;
            }
        }
        return changed;
    }

    public static class Builder {
        private final Config storage = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = new ArrayList<>();

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> clazz = defaultValue.getClass();
            return define(split(path), () -> defaultValue, o -> o != null && clazz.isAssignableFrom(o.getClass()), null, clazz, (ValueFactory<T, ConfigValue<T>>) ConfigValue::new);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return define(split(path), () -> defaultValue, o -> o instanceof Boolean, null, Boolean.class, BooleanValue::new);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return define(split(path), () -> defaultValue, range::test, range, Integer.class, IntValue::new);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return define(split(path), () -> defaultValue, range::test, range, Double.class, DoubleValue::new);
        }

        /**
         * This stub ignores newElementSupplier, unlike NeoForge, which keeps it in the list's spec
         * as the source of new entries (as used by the config screen).
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                      Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            Supplier<List<? extends T>> defaultSupplier = () -> defaultValue;
            Predicate<Object> validator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            List<String> fullPath = fullPath(split(path));
            ValueSpec valueSpec = new ValueSpec(defaultSupplier, validator, buildComment(), null, List.class) {
                @Override
                public Object correct(@Nullable Object value) {
                    if (!(value instanceof List<?> list)) return getDefault();
                    List<Object> copy = new ArrayList<>(list);
                    copy.removeIf(e -> !elementValidator.test(e));
                    return copy;
                }
            };
            return add(fullPath, valueSpec, new ConfigValue<>(fullPath, defaultSupplier));
        }

        private interface ValueFactory<T, V extends ConfigValue<T>> {
            V create(List<String> path, Supplier<T> defaultSupplier);
        }

        private <T, V extends ConfigValue<T>> V define(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator,
                                                      @Nullable Range<?> range, Class<?> clazz, ValueFactory<T, V> factory) {
            List<String> fullPath = fullPath(path);
            if (range != null) comment.add(range.toString());
            ValueSpec valueSpec = new ValueSpec(defaultSupplier, validator, buildComment(), range, clazz);
            return add(fullPath, valueSpec, factory.create(fullPath, defaultSupplier));
        }

        private <V extends ConfigValue<?>> V add(List<String> fullPath, ValueSpec valueSpec, V value) {
            storage.set(fullPath, valueSpec);
            values.add(value);
            comment = new ArrayList<>();
            return value;
        }

        private List<String> fullPath(List<String> path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(path);
            return full;
        }

        @Nullable
        private String buildComment() {
            return comment.isEmpty() ? null : String.join("\n", comment);
        }

        public Builder comment(String comment) {
            this.comment.add(comment);
            return this;
        }

        public Builder comment(String... comment) {
            this.comment.addAll(Arrays.asList(comment));
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (!comment.isEmpty()) {
                levelComments.put(new ArrayList<>(currentPath), buildComment());
                comment = new ArrayList<>();
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " time(s) when only " + currentPath.size() + " time(s) remain");
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public ModConfigSpec build() {
            if (!comment.isEmpty()) throw new IllegalStateException("Non-empty comment when building a config");
            Config valueConfig = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
            for (ConfigValue<?> value : values) valueConfig.set(value.path, value);
            ModConfigSpec spec = new ModConfigSpec(storage.unmodifiable(), valueConfig.unmodifiable(), levelComments);
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        @Override
        public boolean test(Object t) {
            if (!clazz.isInstance(t)) return false;
            V c = clazz.cast(t);
            return c.compareTo(min) >= 0 && c.compareTo(max) <= 0;
        }

        public Object correct(@Nullable Object value, Object def) {
            if (value instanceof Number n && !clazz.isInstance(value)) {
                if (clazz == Integer.class) value = n.intValue();
                else if (clazz == Long.class) value = n.longValue();
                else if (clazz == Double.class) value = n.doubleValue();
            }
            if (!clazz.isInstance(value)) return def;
            V c = clazz.cast(value);
            return c.compareTo(min) < 0 ? min : c.compareTo(max) > 0 ? max : c;
        }

        @Override
        public String toString() {
            if (clazz == Integer.class) {
                if (max.equals(Integer.MAX_VALUE)) return "Range: > " + min;
                if (min.equals(Integer.MIN_VALUE)) return "Range: < " + max;
            }
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class ValueSpec {
        @Nullable
        private final String comment;
        @Nullable
        private final Range<?> range;
        private final Class<?> clazz;
        private final Supplier<?> supplier;
        private final Predicate<Object> validator;

        private ValueSpec(Supplier<?> supplier, Predicate<Object> validator, @Nullable String comment, @Nullable Range<?> range, Class<?> clazz) {
            this.supplier = supplier;
            this.validator = validator;
            this.comment = comment;
            this.range = range;
            this.clazz = clazz;
        }

        @Nullable
        public String getComment() {
            return comment;
        }

        public boolean test(@Nullable Object value) {
            return validator.test(value);
        }

        public Object correct(@Nullable Object value) {
            return range == null ? getDefault() : range.correct(value, getDefault());
        }

        public Object getDefault() {
            return supplier.get();
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        @Nullable
        private T cachedValue;
        @Nullable
        private ModConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        @Override
        public T get() {
            if (spec == null) throw new NullPointerException("Cannot get config value before spec is built");
            if (spec.loadedConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            if (cachedValue == null) cachedValue = getRaw(spec.loadedConfig.config(), path, defaultSupplier);
            return cachedValue;
        }

        protected T getRaw(Config config, List<String> path, Supplier<T> defaultSupplier) {
            return config.getOrElse(path, defaultSupplier);
        }

        public void set(T value) {
            if (spec == null) throw new NullPointerException("Cannot set config value before spec is built");
            if (spec.loadedConfig == null) throw new IllegalStateException("Cannot set config value without assigned Config object present");
            spec.loadedConfig.config().set(path, value);
            cachedValue = value;
        }

        public void clearCache() {
            cachedValue = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Integer getRaw(Config config, List<String> path, Supplier<Integer> defaultSupplier) {
            Number n = config.get(path);
            return n == null ? defaultSupplier.get() : n.intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Double getRaw(Config config, List<String> path, Supplier<Double> defaultSupplier) {
            Number n = config.get(path);
            return n == null ? defaultSupplier.get() : n.doubleValue();
        }
    }
}

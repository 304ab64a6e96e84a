// Stand-in for Forge's ForgeConfigSpec (net.minecraftforge.common), backed by a NightConfig TOML file; written from the mod's callers.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike Forge's ForgeConfigSpec, this one defines only boolean and enum entries, with no push/pop
 * sections, ranges or custom validators, and it loads its own TOML file through load rather than
 * through Forge's config tracker.
 */
public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> value : values) value.spec = this;
    }

    public void save() {
        requireLoaded().save();
    }

    /**
     * Host: loads the TOML file, creating it with the defaults when absent. Missing or invalid entries are
     * reset to their default and the file is rewritten, as Forge corrects a config on load.
     */
    public void load(Path file) {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean existed = Files.exists(file);
        CommentedFileConfig loaded = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        if (existed) loaded.load();
        boolean corrected = !existed;
        for (ConfigValue<?> value : values) {
            if (!value.isValid(loaded.get(value.path))) {
                if (existed) LOGGER.warn("Config {} entry {} is missing or invalid; correcting to {}", file.getFileName(), value.path, value.defaultValue);
                loaded.set(value.path, value.storedDefault());
                corrected = true;
            }
            if (value.comment != null) loaded.setComment(value.path, value.comment);
        }
        if (corrected) loaded.save();
        config = loaded;
    }

    private CommentedFileConfig requireLoaded() {
        if (config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return config;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, defaultValue, takeComment()));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path, defaultValue, takeComment()));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private String takeComment() {
            String taken = comment;
            comment = null;
            return taken;
        }

        private <C extends ConfigValue<?>> C add(C value) {
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        final String path;
        final T defaultValue;
        final String comment;
        ForgeConfigSpec spec;

        ConfigValue(String path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        @Override
        public T get() {
            // Reads the loaded config on every call, whereas Forge caches the value until the
            // config is reloaded.
            return fromStored(spec.requireLoaded().get(path));
        }

        public void set(T value) {
            spec.requireLoaded().set(path, toStored(value));
        }

        Object storedDefault() {
            return toStored(defaultValue);
        }

        abstract boolean isValid(Object stored);

        abstract T fromStored(Object stored);

        Object toStored(T value) {
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        @Override
        boolean isValid(Object stored) {
            return stored instanceof Boolean;
        }

        @Override
        Boolean fromStored(Object stored) {
            return (Boolean) stored;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        @Override
        boolean isValid(Object stored) {
            return fromStoredOrNull(stored) != null;
        }

        @Override
        T fromStored(Object stored) {
            return fromStoredOrNull(stored);
        }

        @Override
        Object toStored(T value) {
            return value.name();
        }

        private T fromStoredOrNull(Object stored) {
            for (T constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                if (constant == stored || (stored instanceof String name && constant.name().equalsIgnoreCase(name))) return constant;
            }
            return null;
        }
    }
}

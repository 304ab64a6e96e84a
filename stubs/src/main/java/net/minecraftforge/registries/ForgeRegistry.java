// Stand-in for Forge's ForgeRegistry (net.minecraftforge.registries): a map-backed registry.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class ForgeRegistry<V> implements IForgeRegistry<V>, Registry<V> {
    private final ResourceLocation name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new IdentityHashMap<>();

    /** defaultKey may be null: then unknown ids give null. */
    public ForgeRegistry(ResourceLocation name, ResourceLocation defaultKey) {
        this.name = name;
        this.defaultKey = defaultKey;
    }

    /**
     * An unregistered value gives null here even when defaultKey is set, unlike Forge's registry,
     * which returns its default key then.
     */
    @Override public ResourceLocation getKey(V value) { return keys.get(value); }
    @Override public ResourceLocation m_7981_(V value) { return keys.get(value); }

    @Override public V getValue(ResourceLocation key) {
        V value = key == null ? null : byKey.get(key);
        return value != null || defaultKey == null ? value : byKey.get(defaultKey);
    }

    @Override public boolean containsKey(ResourceLocation key) { return byKey.containsKey(key); }

    /** A second registration under the same id replaces the first (the host may register again after a restart). */
    @Override public <T extends V> T register(ResourceLocation id, T value) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(value, "value");
        V old = byKey.put(id, value);
        if (old != null) keys.remove(old);
        // A value already held under another id moves to the new one, unlike Forge, which throws
        // when an object is registered under two names.
        ResourceLocation previousId = keys.put(value, id);
        if (previousId != null && !previousId.equals(id)) byKey.remove(previousId);
        return value;
    }

    @Override public Collection<V> getValues() { return Collections.unmodifiableCollection(byKey.values()); }

    @Override public String toString() { return "Registry[" + name + "]"; }
}

// Stand-in for Forge's IForgeRegistry (net.minecraftforge.registries); written from the mod's callers.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

import java.util.Collection;

public interface IForgeRegistry<V> {
    /** Null when the value is not registered. */
    ResourceLocation getKey(V value);

    /** The registry's default value (AIR for items, null otherwise) when the id is unknown. */
    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    /** Host-level: puts an entry in (used by DeferredRegister when the host fires registration). */
    <T extends V> T register(ResourceLocation id, T value);

    /** Host-level: every registered value, in registration order. */
    Collection<V> getValues();
}

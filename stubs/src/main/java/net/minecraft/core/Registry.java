// Stand-in for Minecraft's Registry (net.minecraft.core); written from the mod's callers.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** getKey: null when the value is not registered. */
    ResourceLocation m_7981_(T value);
}

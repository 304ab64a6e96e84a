// Stand-in for MineColonies' LocalResearchTree (com.minecolonies.core.research); written from the mod's callers.
package com.minecolonies.core.research;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** The colony's completed research ids. */
public class LocalResearchTree {
    private final Set<ResourceLocation> completed = new HashSet<>();

    /** Host: marks a research completed (or not). */
    public void setCompleted(ResourceLocation research, boolean done) {
        if (done) completed.add(research); else completed.remove(research);
    }

    public boolean hasCompletedResearch(ResourceLocation research) { return completed.contains(research); }
}

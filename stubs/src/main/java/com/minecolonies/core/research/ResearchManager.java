// Stand-in for MineColonies' ResearchManager (com.minecolonies.core.research); written from the mod's callers.
package com.minecolonies.core.research;

public class ResearchManager {
    private final LocalResearchTree tree = new LocalResearchTree();

    public LocalResearchTree getResearchTree() { return tree; }
}

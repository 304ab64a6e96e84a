// Stand-in for MineColonies' BuildingEntry (com.minecolonies.api.colony.buildings.registry); written from the mod's callers.
package com.minecolonies.api.colony.buildings.registry;

import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.modules.IBuildingModuleView;

public class BuildingEntry {
    /** Names a kind of module (key) and carries its id for this run (runtime id). */
    public static class ModuleProducer<M extends IBuildingModule, V extends IBuildingModuleView> {
        public final String key;
        private final int runtimeID;

        public ModuleProducer(String key, int runtimeID) {
            this.key = key;
            this.runtimeID = runtimeID;
        }

        public int getRuntimeID() { return runtimeID; }

        @Override public String toString() { return key + "#" + runtimeID; }
    }
}

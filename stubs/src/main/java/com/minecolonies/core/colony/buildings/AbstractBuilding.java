// Stand-in for MineColonies' AbstractBuilding (com.minecolonies.core.colony.buildings); written from the mod's callers.
package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.inventory.StandInItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraftforge.items.IItemHandler;

/** A colony building: hut position, own inventory plus extra handlers (racks), workers and modules. */
public abstract class AbstractBuilding implements IBuilding {
    private final IColony colony;
    private final BlockPos position;
    private final StandInItemHandler inventory = new StandInItemHandler(27);
    private final List<IItemHandler> handlers = new ArrayList<>(List.of(inventory));
    private final Set<ICitizenData> citizens = new LinkedHashSet<>();
    private final List<IBuildingModule> modules = new ArrayList<>();

    protected AbstractBuilding(IColony colony, BlockPos position) {
        this.colony = colony;
        this.position = position;
    }

    @Override public BlockPos getID() { return position; }
    @Override public BlockPos getPosition() { return position; }
    @Override public IColony getColony() { return colony; }
    @Override public List<IItemHandler> getHandlers() { return Collections.unmodifiableList(handlers); }
    @Override public Set<ICitizenData> getAllAssignedCitizen() { return Collections.unmodifiableSet(citizens); }

    /** Host: the hut's own inventory. */
    public StandInItemHandler getInventory() { return inventory; }

    public void assignCitizen(ICitizenData citizen) { citizens.add(citizen); }

    public <M extends IBuildingModule> M registerModule(M module) {
        modules.add(module);
        return module;
    }

    @Override
    public <T extends IBuildingModule> List<T> getModulesByType(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (IBuildingModule module : modules) if (type.isInstance(module)) found.add(type.cast(module));
        return found;
    }

    /** The crafting module holding this recipe token, or null. */
    public ICraftingBuildingModule getCraftingModuleForRecipe(IToken<?> token) {
        for (ICraftingBuildingModule module : getModulesByType(ICraftingBuildingModule.class)) {
            if (module.holdsRecipe(token)) return module;
        }
        return null;
    }

    /**
     * An empty body in this stub: MineColonies' AbstractBuilding marks the building as changed
     * here, so that it is saved and synced to clients.
     */
    @Override public void markDirty() { }

    @Override public String toString() { return getClass().getSimpleName() + "@" + position; }
}

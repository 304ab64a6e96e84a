/*
 * Mixin invoker that calls hasSpaceForMoreRecipes on a MineColonies crafting module, letting
 * outside code check whether the module can take another recipe.
 */
package com.velvalix.learnbyanalogy.mixin;

import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AbstractCraftingBuildingModule.class)
public interface AbstractCraftingBuildingModuleCapacityInvoker
{
    @Invoker("hasSpaceForMoreRecipes")
    boolean learnbyanalogy$hasSpaceForMoreRecipes();
}

// Stand-in for JEI's IRecipeTransferRegistration (mezz.jei.api.registration); written from the mod's callers.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Unlike JEI's interface, this stub has no getJeiHelpers and no addRecipeTransferHandler overloads
 * that take a container class.
 */
public interface IRecipeTransferRegistration {
    IRecipeTransferHandlerHelper getTransferHelper();

    <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler, RecipeType<R> recipeType);
}

// Stand-in for JEI's IRecipeTransferHandlerHelper (mezz.jei.api.recipe.transfer); written from the mod's callers.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createInternalError();

    IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage);
}

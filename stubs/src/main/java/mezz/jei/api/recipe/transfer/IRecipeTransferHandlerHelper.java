package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferHandlerHelper {
}

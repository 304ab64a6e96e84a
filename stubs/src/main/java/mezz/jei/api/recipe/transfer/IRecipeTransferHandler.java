package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferHandler<C, R> {
}

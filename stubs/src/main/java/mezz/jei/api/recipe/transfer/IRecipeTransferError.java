// Stand-in for JEI's IRecipeTransferError (mezz.jei.api.recipe.transfer); written from the mod's callers.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    enum Type { INTERNAL, USER_FACING }

    Type getType();
}

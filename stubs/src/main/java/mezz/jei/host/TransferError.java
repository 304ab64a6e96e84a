// Host part of the JEI stand-in: a transfer error as JEI's helper makes it; a user-facing one keeps its tooltip.
package mezz.jei.host;

import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import net.minecraft.network.chat.Component;

public record TransferError(Type type, Component tooltip) implements IRecipeTransferError {
    @Override
    public Type getType() {
        return type;
    }
}

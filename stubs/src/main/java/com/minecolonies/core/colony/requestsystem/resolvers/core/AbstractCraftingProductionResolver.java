// Stand-in for MineColonies' AbstractCraftingProductionResolver (com.minecolonies.core.colony.requestsystem.resolvers.core); written from the mod's callers.
package com.minecolonies.core.colony.requestsystem.resolvers.core;

import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Resolves a crafting request by asking for the recipe's materials. */
public abstract class AbstractCraftingProductionResolver implements IRequester {
    /** One Stack request per cleaned input: tools and handed-back items once, other inputs per craft. */
    public List<IToken<?>> createRequestsForRecipe(IRequestManager manager, AbstractBuilding building, int count, int minCount, IRecipeStorage storage) {
        List<IToken<?>> requests = new ArrayList<>();
        for (ItemStorage input : storage.getCleanedInput()) {
            ItemStack stack = input.getItemStack().m_41777_();
            if (ItemStackUtils.isEmpty(stack)) continue;
            boolean once = ItemStackUtils.compareItemStackListIgnoreStackSize(storage.getCraftingTools(), stack, false, true)
                || ItemStackUtils.compareItemStackListIgnoreStackSize(storage.getSecondaryOutputs(), stack, false, true);
            int amount = once ? input.getAmount() : input.getAmount() * count;
            int min = once ? input.getAmount() : input.getAmount() * minCount;
            requests.add(manager.createRequest(this, new Stack(stack, !once, true, ItemStack.f_41583_, amount, min, false)));
        }
        return requests;
    }
}

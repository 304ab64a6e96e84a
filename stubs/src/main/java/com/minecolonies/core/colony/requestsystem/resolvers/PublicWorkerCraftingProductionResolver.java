// Stand-in for MineColonies' PublicWorkerCraftingProductionResolver (com.minecolonies.core.colony.requestsystem.resolvers); written from the mod's callers.
package com.minecolonies.core.colony.requestsystem.resolvers;

import com.minecolonies.core.colony.requestsystem.resolvers.core.AbstractCraftingProductionResolver;

public class PublicWorkerCraftingProductionResolver extends AbstractCraftingProductionResolver {
}

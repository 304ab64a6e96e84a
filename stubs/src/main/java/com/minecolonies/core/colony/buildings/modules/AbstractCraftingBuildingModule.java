// Stand-in for MineColonies' AbstractCraftingBuildingModule (com.minecolonies.core.colony.buildings.modules); written from the mod's callers.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.buildings.modules.IHasRequiredItemsModule;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.MultiOutputRecipe;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.api.crafting.registry.CraftingType;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** A building module whose worker crafts the recipes (tokens) it was taught. */
public abstract class AbstractCraftingBuildingModule implements ICraftingBuildingModule, IBuildingModule, IHasRequiredItemsModule {
    protected List<IToken<?>> recipes = new ArrayList<>();
    protected List<IToken<?>> disabledRecipes = new ArrayList<>();
    protected AbstractBuilding building;

    private final BuildingEntry.ModuleProducer<?, ?> producer;
    private final Set<CraftingType> craftingTypes;
    private final Map<ItemStorage, Integer> reserved = new LinkedHashMap<>();
    private boolean visible = true;
    private boolean recipeAlterationAllowed = true;
    private int maxRecipes = 10;
    private Predicate<IGenericRecipe> compatibility = recipe -> true;

    protected AbstractCraftingBuildingModule(AbstractBuilding building, BuildingEntry.ModuleProducer<?, ?> producer, Set<CraftingType> craftingTypes) {
        this.building = building;
        this.producer = producer;
        this.craftingTypes = craftingTypes;
    }

    @Override public BuildingEntry.ModuleProducer<?, ?> getProducer() { return producer; }
    @Override public AbstractBuilding getBuilding() { return building; }
    @Override public boolean isVisible() { return visible; }
    @Override public Set<CraftingType> getSupportedCraftingTypes() { return craftingTypes; }
    public boolean isRecipeAlterationAllowed() { return recipeAlterationAllowed; }

    // Host settings.
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setRecipeAlterationAllowed(boolean allowed) { this.recipeAlterationAllowed = allowed; }
    public void setMaxRecipes(int maxRecipes) { this.maxRecipes = maxRecipes; }
    /** Host: an extra rule a recipe must pass, besides fitting a supported crafting type. */
    public void setCompatibility(Predicate<IGenericRecipe> compatibility) { this.compatibility = compatibility; }
    /** Host: keeps back an amount of an item for work in progress. */
    public void reserve(ItemStorage item, int amount) { reserved.put(item, amount); }
    /** Host: enables or disables a held recipe. */
    public void setRecipeEnabled(IToken<?> token, boolean enabled) {
        if (enabled) disabledRecipes.remove(token); else if (!disabledRecipes.contains(token)) disabledRecipes.add(token);
    }
    public List<IToken<?>> getDisabledRecipes() { return Collections.unmodifiableList(disabledRecipes); }

    @Override
    public boolean isRecipeCompatible(IGenericRecipe recipe) {
        if (recipe == null || !compatibility.test(recipe)) return false;
        for (CraftingType type : craftingTypes) if (type.isRecipeCompatible(recipe)) return true;
        return false;
    }

    @Override public List<IToken<?>> getRecipes() { return Collections.unmodifiableList(recipes); }

    private boolean hasSpaceForMoreRecipes() { return recipes.size() < maxRecipes; }

    @Override
    public boolean canRecipeBeAdded(IToken<?> token) {
        return token != null && !recipes.contains(token) && hasSpaceForMoreRecipes();
    }

    @Override
    public boolean addRecipe(IToken<?> token) {
        if (!canRecipeBeAdded(token)) return false;
        recipes.add(token);
        building.markDirty();
        return true;
    }

    @Override public boolean holdsRecipe(IToken<?> token) { return recipes.contains(token); }

    /** The first enabled recipe making a matching output that the building and its workers have the items for. */
    @Override
    public IRecipeStorage getFirstFulfillableRecipe(Predicate<ItemStack> stackPredicate, int count, boolean considerReservation) {
        Set<IItemHandler> inventories = new LinkedHashSet<>();
        for (ICitizenData citizen : building.getAllAssignedCitizen()) inventories.add(citizen.getInventory());
        Map<ItemStorage, Integer> reservedStacks = considerReservation ? reservedStacks() : Map.of();
        for (IToken<?> token : recipes) {
            if (disabledRecipes.contains(token)) continue;
            IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
            if (storage == null) continue;
            if (!stackPredicate.test(storage.getPrimaryOutput()) && storage.getAlternateOutputs().stream().noneMatch(stackPredicate)) continue;
            IRecipeStorage toUse = storage.getRecipeType() instanceof MultiOutputRecipe ? storage.getClassicForMultiOutput(stackPredicate) : storage;
            if (toUse.canFullFillRecipe(count, reservedStacks, new ArrayList<>(inventories), building)) return toUse;
        }
        return null;
    }

    /**
     * After a craft the worker may improve a recipe: the largest input used more than once needs one less.
     * The improved storage is registered and takes the old token's place in this module.
     */
    @Override
    public void improveRecipe(IRecipeStorage recipe, int craftCounter, ICitizenData citizen) {
        // craftCounter and citizen are ignored in this stub, so every call on a held recipe that
        // has an input above one improves it, unlike MineColonies, which only improves on a chance
        // roll that grows with the craft count and the worker's skill.
        if (recipe == null || !recipes.contains(recipe.getToken())) return;
        ItemStorage target = null;
        for (ItemStorage input : recipe.getCleanedInput()) {
            if (input.getAmount() > 1 && (target == null || input.getAmount() > target.getAmount())) target = input;
        }
        if (target == null) return;
        List<ItemStorage> inputs = new ArrayList<>();
        for (ItemStorage input : recipe.getCleanedInput()) {
            inputs.add(new ItemStorage(input.getItemStack(), input == target ? input.getAmount() - 1 : input.getAmount(), input.ignoreNBT()));
        }
        RecipeStorage improved = RecipeStorage.builder(recipe).withInputs(inputs).withToken(null).build();
        IToken<?> newToken = IColonyManager.getInstance().getRecipeManager().checkOrAddRecipe(improved);
        IToken<?> oldToken = recipe.getToken();
        if (recipes.contains(newToken)) recipes.remove(oldToken); else recipes.set(recipes.indexOf(oldToken), newToken);
        if (disabledRecipes.remove(oldToken) && !disabledRecipes.contains(newToken)) disabledRecipes.add(newToken);
        building.markDirty();
    }

    @Override
    public Map<ItemStorage, Integer> reservedStacks() { return Collections.unmodifiableMap(reserved); }

    /** A crafting-table module (2x2 and 3x3 recipes by default). */
    public static class Crafting extends AbstractCraftingBuildingModule {
        public Crafting(AbstractBuilding building, BuildingEntry.ModuleProducer<?, ?> producer) {
            this(building, producer, Set.of(CraftingType.SMALL_CRAFTING, CraftingType.LARGE_CRAFTING));
        }

        public Crafting(AbstractBuilding building, BuildingEntry.ModuleProducer<?, ?> producer, Set<CraftingType> craftingTypes) {
            super(building, producer, craftingTypes);
        }
    }
}

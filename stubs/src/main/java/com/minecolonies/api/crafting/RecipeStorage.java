// Stand-in for MineColonies' RecipeStorage (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.colony.requestsystem.token.StandardToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** A crafting recipe as colonists use it. Equal by content (inputs, outputs, grid), never by token. */
public class RecipeStorage implements IRecipeStorage {
    private final List<ItemStorage> input;
    private final List<ItemStorage> cleanedInput;
    private final ItemStack primaryOutput;
    private final List<ItemStack> secondaryOutputs, alternateOutputs, tools;
    private final int gridSize;
    private final ResourceLocation recipeSource;
    private final IToken<?> token;

    private RecipeStorage(Builder b) {
        input = List.copyOf(b.inputs);
        primaryOutput = b.primaryOutput.m_41777_();
        alternateOutputs = copyStacks(b.alternateOutputs);
        gridSize = b.gridSize;
        recipeSource = b.recipeSource;
        token = b.token == null ? new StandardToken() : b.token;
        // An input handed back when crafting is a tool (a damageable item returning itself) or a secondary output.
        List<ItemStack> secondaries = new ArrayList<>(), toolList = new ArrayList<>();
        for (ItemStorage in : input) {
            ItemStack remainder = in.getItemStack().getCraftingRemainingItem();
            if (remainder == null || remainder.m_41619_()) continue;
            if (remainder.m_41720_() == in.getItem() && in.getItemStack().m_41763_()) toolList.add(remainder.m_41777_());
            else secondaries.add(remainder.m_41777_());
        }
        secondaryOutputs = b.secondaryOutputs != null ? copyStacks(b.secondaryOutputs) : List.copyOf(secondaries);
        tools = List.copyOf(toolList);
        Map<ItemStorage, Integer> merged = new LinkedHashMap<>();
        for (ItemStorage in : input) merged.merge(in, in.getAmount(), Integer::sum);
        List<ItemStorage> cleaned = new ArrayList<>();
        merged.forEach((key, amount) -> cleaned.add(new ItemStorage(key.getItemStack(), amount, key.ignoreNBT())));
        cleanedInput = Collections.unmodifiableList(cleaned);
    }

    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack stack : stacks) copy.add(stack.m_41777_());
        return Collections.unmodifiableList(copy);
    }

    public static Builder builder() { return new Builder(); }

    /** A builder preset with every field of the given storage, token included. */
    public static Builder builder(IRecipeStorage source) {
        Builder b = new Builder()
            .withInputs(source.getInput())
            .withPrimaryOutput(source.getPrimaryOutput())
            .withSecondaryOutputs(source.getSecondaryOutputs())
            .withAlternateOutputs(source.getAlternateOutputs())
            .withGridSize(source.getGridSize())
            .withRecipeSource(source.getRecipeSource());
        return b.withToken(source.getToken());
    }

    @Override public List<ItemStorage> getInput() { return input; }
    @Override public List<ItemStorage> getCleanedInput() { return cleanedInput; }
    @Override public ItemStack getPrimaryOutput() { return primaryOutput; }
    @Override public List<ItemStack> getSecondaryOutputs() { return secondaryOutputs; }
    @Override public List<ItemStack> getAlternateOutputs() { return alternateOutputs; }
    @Override public List<ItemStack> getCraftingTools() { return tools; }
    @Override public int getGridSize() { return gridSize; }
    @Override public ResourceLocation getRecipeSource() { return recipeSource; }
    @Override public IToken<?> getToken() { return token; }

    @Override
    public AbstractRecipeType<IRecipeStorage> getRecipeType() {
        return alternateOutputs.isEmpty() ? new ClassicRecipe(this) : new MultiOutputRecipe(this);
    }

    /** The single-output storage for the first of the primary and alternate outputs that matches. */
    @Override
    public IRecipeStorage getClassicForMultiOutput(Predicate<ItemStack> requiredOutput) {
        if (alternateOutputs.isEmpty() || requiredOutput.test(primaryOutput)) {
            return alternateOutputs.isEmpty() ? this : builder(this).withAlternateOutputs(List.of()).build();
        }
        for (ItemStack alternate : alternateOutputs) {
            if (requiredOutput.test(alternate)) {
                return builder(this).withPrimaryOutput(alternate).withAlternateOutputs(List.of()).build();
            }
        }
        return this;
    }

    @Override
    public boolean canFullFillRecipe(int qty, Map<ItemStorage, Integer> existingRequirements, List<IItemHandler> citizen, IBuilding building) {
        Set<IItemHandler> handlers = new LinkedHashSet<>(citizen);
        if (building != null) handlers.addAll(building.getHandlers());
        for (ItemStorage in : cleanedInput) {
            boolean fixed = containsItem(tools, in) || containsItem(secondaryOutputs, in);
            int needed = (fixed ? in.getAmount() : in.getAmount() * qty) + existingRequirements.getOrDefault(in, 0);
            int available = 0;
            for (IItemHandler handler : handlers) {
                for (int slot = 0; slot < handler.getSlots() && available < needed; slot++) {
                    ItemStack stack = handler.getStackInSlot(slot);
                    if (in.matches(stack)) available += stack.m_41613_();
                }
            }
            if (available < needed) return false;
        }
        return true;
    }

    private static boolean containsItem(List<ItemStack> stacks, ItemStorage in) {
        for (ItemStack stack : stacks) if (in.matches(stack)) return true;
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecipeStorage other)) return false;
        return gridSize == other.gridSize
            && sameStack(primaryOutput, other.primaryOutput)
            && sameStacks(secondaryOutputs, other.secondaryOutputs)
            && sameStacks(alternateOutputs, other.alternateOutputs)
            && sameInputs(cleanedInput, other.cleanedInput);
    }

    private static boolean sameStack(ItemStack a, ItemStack b) {
        return a.m_41613_() == b.m_41613_() && (a.m_41619_() ? b.m_41619_() : ItemStack.m_150942_(a, b));
    }

    private static boolean sameStacks(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) if (!sameStack(a.get(i), b.get(i))) return false;
        return true;
    }

    private static boolean sameInputs(List<ItemStorage> a, List<ItemStorage> b) {
        if (a.size() != b.size()) return false;
        outer:
        for (ItemStorage x : a) {
            for (ItemStorage y : b) if (x.equals(y) && x.getAmount() == y.getAmount()) continue outer;
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() { return Objects.hash(gridSize, primaryOutput.m_41720_(), primaryOutput.m_41613_(), cleanedInput.size()); }

    @Override
    public String toString() { return "RecipeStorage{token=" + token + ", output=" + primaryOutput + ", inputs=" + input + ", grid=" + gridSize + "}"; }

    public static class Builder {
        private List<ItemStorage> inputs = List.of();
        private ItemStack primaryOutput = ItemStack.f_41583_;
        private List<ItemStack> secondaryOutputs, alternateOutputs = List.of();
        private int gridSize = 3;
        private ResourceLocation recipeSource;
        private IToken<?> token;

        public Builder withInputs(List<ItemStorage> inputs) { this.inputs = inputs; return this; }
        public Builder withPrimaryOutput(ItemStack output) { this.primaryOutput = output; return this; }
        public Builder withSecondaryOutputs(List<ItemStack> outputs) { this.secondaryOutputs = outputs; return this; }
        public Builder withAlternateOutputs(List<ItemStack> outputs) { this.alternateOutputs = outputs; return this; }
        public Builder withGridSize(int gridSize) { this.gridSize = gridSize; return this; }
        public Builder withRecipeSource(ResourceLocation source) { this.recipeSource = source; return this; }
        public Builder withToken(IToken<?> token) { this.token = token; return this; }

        public RecipeStorage build() {
            if (inputs == null || inputs.isEmpty()) throw new IllegalStateException("a recipe storage needs inputs");
            if (primaryOutput == null || primaryOutput.m_41619_()) throw new IllegalStateException("a recipe storage needs an output");
            return new RecipeStorage(this);
        }
    }
}

// Host part of the JEI stand-in: loads plugins, keeps their transfer handlers and plays JEI's "+" button.
package mezz.jei.host;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.CraftingRecipe;

public final class JeiRuntime {
    public record Registered(IRecipeTransferHandler<?, ?> handler, RecipeType<?> recipeType) {
    }

    private final List<Registered> handlers = new ArrayList<>();
    private final IRecipeTransferHandlerHelper helper = new IRecipeTransferHandlerHelper() {
        @Override
        public IRecipeTransferError createInternalError() {
            return new TransferError(IRecipeTransferError.Type.INTERNAL, null);
        }

        @Override
        public IRecipeTransferError createUserErrorWithTooltip(Component tooltipMessage) {
            return new TransferError(IRecipeTransferError.Type.USER_FACING, tooltipMessage);
        }
    };

    /** Builds each class marked {@code @JeiPlugin} (no-arg constructor), as JEI finds plugins, and loads it. */
    public void loadAnnotated(Class<?>... pluginClasses) {
        for (Class<?> type : pluginClasses) {
            if (!type.isAnnotationPresent(JeiPlugin.class) || !IModPlugin.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(type.getName() + " is not a @JeiPlugin IModPlugin");
            }
            try {
                load((IModPlugin) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot construct JEI plugin " + type.getName(), e);
            }
        }
    }

    /** Gives each plugin a registration with the transfer helper and keeps what it registers. */
    public void load(IModPlugin... plugins) {
        for (IModPlugin plugin : plugins) {
            plugin.registerRecipeTransferHandlers(new IRecipeTransferRegistration() {
                @Override
                public IRecipeTransferHandlerHelper getTransferHelper() {
                    return helper;
                }

                @Override
                public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(
                        IRecipeTransferHandler<C, R> handler, RecipeType<R> recipeType) {
                    handlers.add(new Registered(handler, recipeType));
                }
            });
            System.out.println("[JEI] loaded plugin " + plugin.getPluginUid());
        }
    }

    public List<Registered> handlers() {
        return List.copyOf(handlers);
    }

    /** The registered crafting handler whose container class fits the open menu, or null (JEI then shows no "+"). */
    public IRecipeTransferHandler<?, ?> handlerFor(AbstractContainerMenu openMenu) {
        for (Registered entry : handlers) {
            if (openMenu != null && entry.recipeType().recipeClass() == CraftingRecipe.class
                    && entry.handler().getContainerClass().isInstance(openMenu)) {
                return entry.handler();
            }
        }
        return null;
    }

    /**
     * Plays JEI's "+" on a crafting recipe over the open menu (on the client: the current screen's menu): a simulation
     * first (doTransfer=false), whose error disables the button; then, if {@code doTransfer}, the real transfer.
     * Returns the error (null = success or button enabled). Throws when no handler fits the menu.
     */
    @SuppressWarnings("unchecked")
    public IRecipeTransferError pressPlus(AbstractContainerMenu openMenu, CraftingRecipe recipe, Player player, boolean doTransfer) {
        IRecipeTransferHandler<AbstractContainerMenu, CraftingRecipe> handler =
                (IRecipeTransferHandler<AbstractContainerMenu, CraftingRecipe>) handlerFor(openMenu);
        if (handler == null) {
            throw new IllegalStateException("no JEI transfer handler for menu " + openMenu);
        }
        IRecipeSlotsView slots = new IRecipeSlotsView() {
        };
        IRecipeTransferError error = handler.transferRecipe(openMenu, recipe, slots, player, false, false);
        if (error != null || !doTransfer) {
            return error;
        }
        return handler.transferRecipe(openMenu, recipe, slots, player, false, true);
    }
}

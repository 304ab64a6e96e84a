// Stand-in for MineColonies' WindowListRecipes (com.minecolonies.core.client.gui.modules.building); written from the mod's callers.
package com.minecolonies.core.client.gui.modules.building;

import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.controls.ItemIcon;
import com.ldtteam.blockui.views.ScrollingList;
import com.ldtteam.blockui.views.View;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.core.client.gui.AbstractModuleWindow;
import com.minecolonies.core.colony.buildings.moduleviews.CraftingModuleView;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The crafting module's recipe list: one row per recipe, output icon plus input icons res1..res9. */
public class WindowListRecipes extends AbstractModuleWindow {
    private static final int ROW_HEIGHT = 20;
    private final CraftingModuleView craftingView;
    private final ScrollingList recipeList = new ScrollingList();

    /**
     * The rows and their icons are built in code here, while the real window loads its layout from
     * a BlockUI layout file.
     */
    public WindowListRecipes(CraftingModuleView moduleView) {
        super(moduleView);
        this.craftingView = moduleView;
        recipeList.setID("recipes");
        recipeList.setPosition(10, 30);
        recipeList.setSize(170, 180);
        recipeList.setRowTemplate(WindowListRecipes::createRow, ROW_HEIGHT);
        addChild(recipeList);
        recipeList.setDataProvider(new ScrollingList.DataProvider() {
            @Override public int getElementCount() { return craftingView.getRecipes().size(); }
            @Override public void updateElement(int index, Pane rowPane) { fillRow(craftingView.getRecipes().get(index), rowPane); }
        });
    }

    private static Pane createRow() {
        View row = new View();
        row.setSize(170, ROW_HEIGHT);
        ItemIcon output = new ItemIcon();
        output.setID("output");
        output.setPosition(0, 2);
        row.addChild(output);
        for (int i = 1; i <= 9; i++) {
            ItemIcon icon = new ItemIcon();
            icon.setID("res" + i);
            icon.setPosition(8 + i * 17, 2);
            row.addChild(icon);
        }
        return row;
    }

    private static void fillRow(IRecipeStorage recipe, Pane row) {
        row.findPaneOfTypeByID("output", ItemIcon.class).setItem(recipe.getPrimaryOutput().m_41777_());
        List<ItemStorage> inputs = recipe.getInput();
        for (int i = 0; i < 9; i++) {
            ItemIcon icon = row.findPaneOfTypeByID("res" + (i + 1), ItemIcon.class);
            if (i < inputs.size()) {
                ItemStack stack = inputs.get(i).getItemStack().m_41777_();
                stack.m_41764_(inputs.get(i).getAmount());
                icon.setItem(stack);
            } else {
                icon.setItem(ItemStack.f_41583_);
            }
        }
    }

    /** Each client tick: rows are refreshed from the module view. */
    @Override
    public void onUpdate() {
        super.onUpdate();
        recipeList.refreshElementPanes();
    }
}

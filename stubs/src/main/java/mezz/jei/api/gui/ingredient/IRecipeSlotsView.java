// Stand-in for JEI's IRecipeSlotsView (mezz.jei.api.gui.ingredient); the mod only passes it through.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}

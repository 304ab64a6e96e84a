package mezz.jei.api.constants;

public class RecipeTypes {
}

package mezz.jei.api.registration;

public interface IRecipeTransferRegistration {
}

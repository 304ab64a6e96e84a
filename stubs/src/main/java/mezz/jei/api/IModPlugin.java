package mezz.jei.api;

public interface IModPlugin {
}

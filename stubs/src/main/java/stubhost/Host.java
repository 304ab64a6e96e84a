// Host (not a library stand-in): plays Forge and an integrated server with one client in one JVM, for the start, tests and tries.
package stubhost;

import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.buildings.registry.BuildingEntry;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.colony.Colony;
import com.minecolonies.core.colony.ColonyManager;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingSawmill;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import mezz.jei.api.JeiPlugin;
import mezz.jei.host.JeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/** One started world: the server, its overworld, colony 1 with a crafting building and a warehouse, an operator and the client. */
public final class Host {
    public static final String MOD_CLASS = "com.velvalix.learnbyanalogy.LearnByAnalogyMod";
    public static final BlockPos BUILDING_POS = new BlockPos(10, 64, 10);
    public static final BlockPos WAREHOUSE_POS = new BlockPos(20, 64, 10);
    public static final ResourceLocation PLANKS_TAG = new ResourceLocation("minecraft", "planks");
    public static final String[] WOODS = {"oak", "spruce", "birch"};
    /** What each creative tab holds after the contents event, and JEI with the mod's plugins. */
    public static final Map<ResourceKey<CreativeModeTab>, List<Item>> TAB_CONTENTS = new LinkedHashMap<>();
    public static final JeiRuntime JEI = new JeiRuntime();
    private static Path loadedConfigDir;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final Colony colony;
    public final BuildingSawmill building;
    public final AbstractCraftingBuildingModule.Crafting module;
    public final BuildingWareHouse warehouse;
    public final CitizenData citizen;
    public final ServerPlayer player;
    public final Minecraft client;

    private Host(Path runDir) {
        server = new MinecraftServer(runDir.resolve("world"));
        server.recipeManager = recipes();
        level = server.addLevel(Level.f_46428_);
        colony = ColonyManager.getInstance().addColony(new Colony(1, level));
        colony.getResearchManager().getResearchTree().setCompleted(new ResourceLocation("minecolonies", "technology/learnbyanalogy"), true);
        building = colony.getServerBuildingManager().addBuilding(new BuildingSawmill(colony, BUILDING_POS));
        module = building.registerModule(new AbstractCraftingBuildingModule.Crafting(building, new BuildingEntry.ModuleProducer<>("crafting", 1)));
        citizen = new CitizenData(1, "Crafter");
        building.assignCitizen(citizen);
        warehouse = colony.getServerBuildingManager().addBuilding(new BuildingWareHouse(colony, WAREHOUSE_POS));
        player = newPlayer("Operator", 4);
        colony.getPermissions().setPermission(player.m_20148_(), Action.MANAGE_HUTS, true);
        client = Minecraft.m_91087_();
        client.f_91073_ = new ClientLevel();
        client.hostPlayer = player;
        client.containerCloseHook = player::closeContainer;
        server.registerCommands();
    }

    /** Loads the mod once per JVM (configs under runDir/config), then starts a fresh world in runDir/world. */
    public static Host start(Path runDir) {
        Minecraft.reset();
        ColonyManager.reset();
        loadMod(runDir.resolve("config"));
        return new Host(runDir);
    }

    /** The config folder the mod was loaded with. */
    public static Path configDir() {
        return loadedConfigDir;
    }

    private static void loadMod(Path configDir) {
        // Later starts reuse the mod, registries and configs from the first one, so the config
        // folder under a different runDir is not read.
        if (loadedConfigDir != null) {
            return;
        }
        loadedConfigDir = configDir;
        registerVanillaItems();
        try {
            // As Forge does: construct the @Mod class, then register every @EventBusSubscriber class on its bus.
            Class.forName(MOD_CLASS).getConstructor().newInstance();
            List<Class<?>> jeiPlugins = new ArrayList<>();
            for (Class<?> type : modClasses()) {
                if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) FMLJavaModLoadingContext.registerEventBusSubscriber(type);
                if (type.isAnnotationPresent(JeiPlugin.class)) jeiPlugins.add(type);
            }
            IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
            // Only registration, config loading, client setup and tab contents run here; Forge
            // also posts common setup before client setup, so listeners for that event never fire.
            modBus.post(new RegisterEvent());
            for (ModConfig config : ModLoadingContext.get().getConfigs()) config.load(configDir);
            FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
            modBus.post(clientSetup);
            clientSetup.runEnqueuedWork();
            for (ResourceKey<CreativeModeTab> tab : CreativeModeTabs.allTabs()) {
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab);
                modBus.post(event);
                TAB_CONTENTS.put(tab, event.entries);
            }
            JEI.loadAnnotated(jeiPlugins.toArray(Class<?>[]::new));
        } catch (ReflectiveOperationException | IOException | URISyntaxException e) {
            throw new IllegalStateException("mod loading failed", e);
        }
    }

    /** The mod's classes, found beside the @Mod class; the mixin package is left out, as Mixin forbids loading it. */
    private static List<Class<?>> modClasses() throws IOException, URISyntaxException, ClassNotFoundException {
        Path root = Path.of(Class.forName(MOD_CLASS).getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        // A mod packed as a jar yields no classes here, so no event subscribers or JEI plugins get
        // registered, unlike Forge, which scans jars as well.
        if (!Files.isDirectory(root)) {
            return classes;
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                if (!name.contains(".mixin.")) classes.add(Class.forName(name));
            }
        }
        return classes;
    }

    private static void registerVanillaItems() {
        for (String wood : WOODS) {
            registerItem(wood + "_planks");
            registerItem(wood + "_log");
        }
        Stream.of("stick", "chest", "crafting_table", "book", "map").forEach(Host::registerItem);
    }

    /** Registers minecraft:path, named by its words ("crafting_table" reads "Crafting Table"). */
    private static void registerItem(String path) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), new Item(new Item.Properties()));
        String name = Stream.of(path.split("_")).map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
                .collect(java.util.stream.Collectors.joining(" "));
        Component.addTranslation("item.minecraft." + path, name);
    }

    public static Item item(String path) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", path));
    }

    public static ItemStack stack(String path, int count) {
        return new ItemStack(item(path), count);
    }

    /** A little vanilla: chest, sticks and crafting table from any planks (a tag ingredient), planks from logs, one special recipe. */
    private static RecipeManager recipes() {
        RecipeManager recipes = new RecipeManager();
        List<Item> planks = Stream.of(WOODS).map(wood -> item(wood + "_planks")).toList();
        Ingredient plank = Ingredient.ofTag(PLANKS_TAG, planks);
        NonNullList<Ingredient> chest = NonNullList.withSize(9, plank);
        chest.set(4, Ingredient.EMPTY);
        recipes.add(new ShapedRecipe(id("chest"), 3, 3, chest, stack("chest", 1)));
        recipes.add(new ShapedRecipe(id("stick"), 1, 2, NonNullList.withSize(2, plank), stack("stick", 4)));
        recipes.add(new ShapedRecipe(id("crafting_table"), 2, 2, NonNullList.withSize(4, plank), stack("crafting_table", 1)));
        for (String wood : WOODS) {
            recipes.add(new ShapelessRecipe(id(wood + "_planks"), stack(wood + "_planks", 4), NonNullList.of(Ingredient.EMPTY, Ingredient.of(item(wood + "_log")))));
        }
        recipes.add(new CustomRecipe(id("map_cloning")));
        return recipes;
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("minecraft", path);
    }

    /** Logs a new player into the server at the given permission level (0 = no rights, 4 = operator). */
    public ServerPlayer newPlayer(String name, int permissionLevel) {
        // The UUID comes from the bare name, while an offline-mode server derives it from the name
        // with an "OfflinePlayer:" prefix, so ids here differ from vanilla offline ids.
        ServerPlayer newPlayer = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        newPlayer.setPermissionLevel(permissionLevel);
        server.m_6846_().add(newPlayer);
        return newPlayer;
    }

    /** The client's player right-clicks the block at pos with the manual in hand. */
    public InteractionResult useManual(BlockPos pos) {
        Item manual = ForgeRegistries.ITEMS.getValue(new ResourceLocation("learnbyanalogy", "analogy_manual"));
        // The item is used directly, so the block at pos gets no chance to take the click first as
        // it does in the game.
        InteractionResult result = manual.m_6225_(new UseOnContext(level, player, pos));
        tick();
        return result;
    }

    /** One server tick, then one client tick (the client sees the server's game time). */
    public void tick() {
        // Server and client tick in turn on the calling thread, where an integrated server runs on
        // its own thread, and the client's time is copied straight from the server level rather
        // than sent to it.
        server.tickServer();
        client.f_91073_.gameTime = level.m_46467_();
        client.tick();
        if (com.ldtteam.blockui.views.BOWindow.current != null) com.ldtteam.blockui.views.BOWindow.current.onUpdate();
        server.runQueuedTasks();
        client.runQueuedTasks();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Runs a server-console line; returns the feedback lines. */
    public List<String> console(String line, int permissionLevel) {
        CommandSourceStack source = new CommandSourceStack(level, permissionLevel);
        try {
            server.runCommand(line, source);
        } catch (Exception e) {
            System.out.println("[COMMAND] " + e.getMessage());
            return List.of(String.valueOf(e.getMessage()));
        }
        return source.feedback.stream().map(Component::getString).toList();
    }

    /** The client leaves, the server stops and saves. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.hostPlayer = null;
        client.m_91152_(null);
        com.ldtteam.blockui.views.BOWindow.current = null;
        server.stop();
    }

    /** The start: one world in ./run, server-console lines from standard input until its end. */
    public static void main(String[] args) throws IOException {
        Host host = start(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) host.console(line.trim().replaceFirst("^/", ""), 4);
            host.tick();
        }
        host.stop();
    }
}

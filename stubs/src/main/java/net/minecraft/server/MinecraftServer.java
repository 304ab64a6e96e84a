// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): integrated server run by the host on its one thread; written from the mod's callers.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    /** Host: the recipes and registries of this world. */
    public RecipeManager recipeManager;
    public RegistryAccess registryAccess;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** Host: the world folder (saved data goes under it). */
    public Path getWorldDir() {
        return worldDir;
    }

    /** Host: creates and adds the level for this dimension. */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension.m_135782_().toString(), level);
        return level;
    }

    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension.m_135782_().toString());
    }

    public ServerLevel m_129783_() {
        return m_129880_(Level.f_46428_);
    }

    public RecipeManager m_129894_() {
        return recipeManager;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    /** Queues a task on the server thread; the host drains the queue with runQueuedTasks. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Host: posts RegisterCommandsEvent on the Forge bus with this server's dispatcher (done once at start). */
    public void registerCommands() {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
    }

    /** Host: runs a command line (without the slash) as the source; returns the command's result. */
    public int runCommand(String command, CommandSourceStack source) throws CommandSyntaxException {
        return commands.execute(command, source);
    }

    /** Host: one server tick: ServerTickEvent START, every level's game time +1, END, then the queued tasks. */
    public void tickServer() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        for (ServerLevel level : levels.values()) level.setGameTime(level.m_46467_() + 1);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        runQueuedTasks();
    }

    /** Host: writes every level's dirty saved data. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.m_8895_().save();
    }

    /** Host: ServerStoppingEvent, then every player logs out, then saveAll. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (var player : playerList.getPlayers()) playerList.remove(player);
        saveAll();
    }
}

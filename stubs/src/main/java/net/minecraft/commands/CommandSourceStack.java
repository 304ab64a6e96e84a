// Stand-in for Minecraft's CommandSourceStack (net.minecraft.commands); written from the mod's callers.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class CommandSourceStack {
    private final ServerLevel level;
    private final int permissionLevel;
    /** Host: every feedback line sent to this source, in order. */
    public final List<Component> feedback = new ArrayList<>();

    public CommandSourceStack(ServerLevel level, int permissionLevel) {
        this.level = level;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public ServerLevel m_81372_() {
        return level;
    }

    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        Component line = message.get();
        feedback.add(line);
        System.out.println("[COMMAND] " + line.getString());
    }
}

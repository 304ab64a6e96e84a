// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level); written from the mod's callers.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

public class ServerPlayer extends Player {
    private static final Logger LOGGER = LogUtils.getLogger();
    public final MinecraftServer f_8924_;
    private int containerCounter;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** Shown by the client logged in as this player (action bar or chat); always logged. */
    public void m_5661_(Component message, boolean actionBar) {
        LOGGER.info("[to {}] {}{}", m_36316_().getName(), actionBar ? "[action bar] " : "", message.getString());
        Minecraft client = Minecraft.m_91087_();
        if (client.hostPlayer == this) client.showMessage(message, actionBar);
    }

    /** Host: the next container id, cycling 1..100 as the game does. */
    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }
}

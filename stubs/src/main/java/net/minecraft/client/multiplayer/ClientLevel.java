// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer); only the game time the mod reads.
package net.minecraft.client.multiplayer;

public class ClientLevel {
    // Host: advanced by the host as the synced game time.
    public long gameTime;

    public long m_46467_() {
        return gameTime;
    }
}

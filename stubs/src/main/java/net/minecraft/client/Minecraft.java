// Stand-in for Minecraft's client singleton (net.minecraft.client); screen, font, level, main-thread task queue and chat lines.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance = new Minecraft();

    public final Font f_91062_ = new Font();
    public Screen f_91080_;
    public ClientLevel f_91073_;
    // Host: the server-side player this client is logged in as (null when logged out).
    public ServerPlayer hostPlayer;
    // Host: run when a container screen closes (the game tells the server here); null does nothing.
    public Runnable containerCloseHook;
    public int width = 640;
    public int height = 360;
    public final List<ClientMessage> messages = new ArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public record ClientMessage(Component message, boolean actionBar) {
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public static void reset() {
        instance = new Minecraft();
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runQueuedTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void m_91152_(Screen screen) {
        this.f_91080_ = screen;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    public void showMessage(Component message, boolean actionBar) {
        messages.add(new ClientMessage(message, actionBar));
        System.out.println((actionBar ? "[ACTION BAR] " : "[CHAT] ") + message.getString());
    }

    // Host: one client tick: queued tasks, then the open screen's tick.
    public void tick() {
        runQueuedTasks();
        if (f_91080_ != null) {
            f_91080_.tick();
        }
    }

    // Host: a new window size; the open screen is initialised again.
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (f_91080_ != null) {
            f_91080_.init(this, width, height);
        }
    }

    // Host input, routed like the game's: key events then char events, each to whatever screen is open at that moment.
    public boolean pressKey(int keyCode) {
        return f_91080_ != null && f_91080_.m_7933_(keyCode, 0, 0);
    }

    public void typeText(String text) {
        for (char c : text.toCharArray()) {
            pressKey(keyCodeOf(c));
            if (f_91080_ != null) {
                f_91080_.charTyped(c, 0);
            }
        }
    }

    public boolean click(double mouseX, double mouseY) {
        return f_91080_ != null && f_91080_.mouseClicked(mouseX, mouseY, 0);
    }

    // GLFW key code of the key that types c on a US layout (-1 when unknown).
    private static int keyCodeOf(char c) {
        if (c >= 'a' && c <= 'z') {
            return Character.toUpperCase(c);
        }
        if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || " ',-./;=[\\]`".indexOf(c) >= 0) {
            return c;
        }
        String shifted = ")!@#$%^&*(";
        if (shifted.indexOf(c) >= 0) {
            return '0' + shifted.indexOf(c);
        }
        String shiftedPunct = "\"<_>?:+{|}~";
        String base = "',-./;=[\\]`";
        return shiftedPunct.indexOf(c) >= 0 ? base.charAt(shiftedPunct.indexOf(c)) : -1;
    }
}

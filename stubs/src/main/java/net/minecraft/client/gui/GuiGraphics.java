// Stand-in for Minecraft's GuiGraphics (net.minecraft.client.gui); draws into a java.awt BufferedImage.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.imageio.ImageIO;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class GuiGraphics {
    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);
    private final BufferedImage image;
    private final Graphics2D g;
    private final int scale;
    private final PoseStack pose = new PoseStack();
    // Host: every string drawn (labels, buttons, tooltip lines), in order, so a run can read what the screen shows.
    public final List<String> drawnText = new java.util.ArrayList<>();

    // Host: draws into a fresh 640x360 image at scale 1 (e.g. for BlockUI's BOGuiGraphics).
    public GuiGraphics() {
        this(new BufferedImage(640, 360, BufferedImage.TYPE_INT_ARGB), 1);
    }

    // Host: gui coordinates are multiplied by scale in the image.
    public GuiGraphics(BufferedImage image, int scale) {
        this.image = image;
        this.scale = scale;
        this.g = image.createGraphics();
        g.scale(scale, scale);
        g.setFont(AWT_FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return image.getWidth() / scale;
    }

    public int guiHeight() {
        return image.getHeight() / scale;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    private int tx(int x) {
        return x + Math.round(pose.translateX());
    }

    private int ty(int y) {
        return y + Math.round(pose.translateY());
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        int left = Math.min(x1, x2), right = Math.max(x1, x2), top = Math.min(y1, y2), bottom = Math.max(y1, y2);
        g.setColor(new Color(color, true));
        g.fillRect(tx(left), ty(top), right - left, bottom - top);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // As in the game, a colour without alpha bits is drawn opaque.
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        drawnText.add(text);
        if (shadow) {
            drawChars(text, x + 1, y + 1, (color & 0xFCFCFC) >> 2 | color & 0xFF000000);
        }
        drawChars(text, x, y, color);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    // A colour set on the component (withStyle) replaces the given one, as in the game.
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, styled(text.m_7532_().color(), color), shadow);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        m_280056_(font, s, centerX - font.m_92895_(s) / 2, y, styled(text.m_7532_().color(), color), true);
    }

    private static int styled(ChatFormatting style, int color) {
        return style == null ? color : (color & 0xFF000000) | style.getColor();
    }

    private void drawChars(String text, int x, int y, int color) {
        g.setColor(new Color(color, true));
        for (int i = 0; i < text.length(); i++) {
            g.drawString(String.valueOf(text.charAt(i)), tx(x + i * Font.CHAR_WIDTH), ty(y + 7));
        }
    }

    // Each item is a 16x16 square whose colour comes from the hash of its registry id, marked with the id's first letter.
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) {
            return;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        String id = key == null ? "?" : key.toString();
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xFFFF) / 65535f, 0.55f, 0.85f);
        m_280509_(x, y, x + 16, y + 16, 0xFF000000 | ((rgb & 0xFEFEFE) >> 1));
        m_280509_(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
        int colon = id.indexOf(':');
        String letter = id.substring(colon + 1, Math.min(id.length(), colon + 2)).toUpperCase();
        drawChars(letter, x + 5, y + 4, 0xFF000000);
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.m_92895_(line.text()));
        }
        int n = lines.size();
        int height = n == 1 ? 8 : 10 + (n - 1) * 10;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width > guiWidth()) {
            x -= 28 + width;
        }
        if (y + height + 6 > guiHeight()) {
            y = guiHeight() - height - 6;
        }
        m_280509_(x - 3, y - 4, x + width + 3, y + height + 4, 0xF0100010);
        m_280509_(x - 4, y - 3, x + width + 4, y + height + 3, 0xF0100010);
        m_280509_(x - 3, y - 3, x + width + 3, y + height + 3, 0xFF5000FF);
        m_280509_(x - 2, y - 2, x + width + 2, y + height + 2, 0xF0100010);
        for (int i = 0; i < n; i++) {
            m_280056_(font, lines.get(i).text(), x, y, styled(lines.get(i).color(), 0xFFFFFFFF), true);
            y += i == 0 ? 12 : 10;
        }
    }

    // Host: renders a screen (mouse at mouseX, mouseY) over a plain backdrop; each gui pixel becomes scale x scale pixels.
    public static BufferedImage renderScreen(Screen screen, int mouseX, int mouseY, int scale) {
        BufferedImage image = new BufferedImage(screen.f_96543_ * scale, screen.f_96544_ * scale, BufferedImage.TYPE_INT_ARGB);
        GuiGraphics graphics = new GuiGraphics(image, scale);
        graphics.m_280509_(0, 0, screen.f_96543_, screen.f_96544_, 0xFF6B8FB5);
        screen.m_88315_(graphics, mouseX, mouseY, 0f);
        graphics.g.dispose();
        if (!graphics.pose.isClear()) {
            throw new IllegalStateException("Pose stack not empty after rendering " + screen.getClass().getName());
        }
        return image;
    }

    // Host: renders a screen (mouse at mouseX, mouseY) at scale 1 and returns the strings it drew, in order.
    public static List<String> renderText(Screen screen, int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics(new BufferedImage(screen.f_96543_, screen.f_96544_, BufferedImage.TYPE_INT_ARGB), 1);
        screen.m_88315_(graphics, mouseX, mouseY, 0f);
        graphics.g.dispose();
        return graphics.drawnText;
    }

    // Host: renderScreen, then writes the PNG (parent folders created).
    public static BufferedImage saveScreen(Screen screen, int mouseX, int mouseY, int scale, Path file) {
        BufferedImage image = renderScreen(screen, mouseX, mouseY, scale);
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return image;
    }
}

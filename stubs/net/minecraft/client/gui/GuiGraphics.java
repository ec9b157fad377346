// Stand-in for Minecraft's GuiGraphics: takes the GUI's draw calls for one frame and records what they would show (see README).
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector4f;

public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Blit> blits = new ArrayList<>();
    private int fills;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public void setColor(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    /**
     * Only counts the call; the real GuiGraphics fills the rectangle.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fills++;
    }

    /** Records the text with where it lands on screen (the pose's translation applied) and its colour. */
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        Vector4f at = pose.last().pose().transform(new Vector4f(x, y, 0.0F, 1.0F));
        texts.add(new DrawnText(text.getString(), at.x(), at.y(), color));
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Component.literal(text), x, y, color, dropShadow);
    }

    /**
     * Only records the call; the real blit draws the texture region.
     */
    public void blit(ResourceLocation atlasLocation, int x, int y, float uOffset, float vOffset, int width, int height,
                     int textureWidth, int textureHeight) {
        float[] color = RenderSystem.getShaderColor();
        blits.add(new Blit(atlasLocation, x, y, width, height, color[3]));
    }

    /**
     * Empty here; the real flush draws the batched geometry.
     */
    public void flush() {
    }

    /** Host plumbing: the text drawn this frame, in draw order. */
    public List<DrawnText> drawnTexts() {
        return List.copyOf(texts);
    }

    /** Host plumbing: the textures blitted this frame, with the shader alpha they were drawn at. */
    public List<Blit> blits() {
        return List.copyOf(blits);
    }

    public int fillCount() {
        return fills;
    }

    public record DrawnText(String text, float x, float y, int color) {
    }

    public record Blit(ResourceLocation texture, int x, int y, int width, int height, float alpha) {
    }
}

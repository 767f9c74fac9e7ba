// Stand-in for Minecraft 1.20.1's DrawContext (class_332). It draws nothing: it records each
// text, fill, texture, sprite and item it is asked to draw, at its screen position after the pose
// stack, and leaves out what lies wholly outside the scissor area. Written for this project's
// build and start; not Mojang's code.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Unlike Minecraft, which rasterises and clips each pixel, every call here ends in record, which
 * maps both corners through the pose stack and drops only draws wholly outside the top scissor.
 */
public final class class_332 {
    /** One recorded draw: kind is text, fill, texture, sprite or item; what is its text or name. */
    public record Draw(String kind, String what, int x, int y, int x2, int y2, int color) {
    }

    private final List<Draw> draws = new ArrayList<>();
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private int shaderColor = 0xFFFFFFFF;

    public class_4587 method_51448() {
        return matrices;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] top = scissors.peek();
        scissors.push(top == null ? new int[] {x1, y1, x2, y2}
                : new int[] {Math.max(x1, top[0]), Math.max(y1, top[1]), Math.min(x2, top[2]), Math.min(y2, top[3])});
    }

    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    public void method_51422(float red, float green, float blue, float alpha) {
        shaderColor = argb(red, green, blue, alpha);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        record("fill", "", x1, y1, x2, y2, color);
    }

    /**
     * Only colorStart is kept, whereas Minecraft's fillGradient blends from colorStart at the top
     * to colorEnd at the bottom.
     */
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        record("fill", "", x1, y1, x2, y2, colorStart);
    }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        record("texture", texture + "@" + (int) u + "," + (int) v, x, y, x + width, y + height, shaderColor);
    }

    public void method_25291(class_2960 texture, int x, int y, int z, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        method_25290(texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    public void method_48465(int x, int y, int z, int width, int height, class_1058 sprite,
                             float red, float green, float blue, float alpha) {
        record("sprite", sprite.toString(), x, y, x + width, y + height, argb(red, green, blue, alpha));
    }

    public void method_51427(class_1799 stack, int x, int y) {
        record("item", stack.toString(), x, y, x + 16, y + 16, 0xFFFFFFFF);
    }

    /**
     * The shadow flag is ignored, whereas Minecraft draws a darker offset copy beneath the text
     * when it is set.
     */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        record("text", text, x, y, x + font.method_1727(text), y + 8, color);
        return x + font.method_1727(text);
    }

    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    public int method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.toString(), x, y, color, shadow);
    }

    /** A tooltip box 12 pixels right of and above the point, one line every 10 pixels. */
    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        // No background box is recorded, and lines are not moved to stay on screen as Minecraft's
        // tooltip positioning does.
        for (int i = 0; i < lines.size(); i++) {
            method_51433(font, lines.get(i).getString(), x + 12, y - 12 + i * 10, 0xFFFFFFFF, true);
        }
    }

    public List<Draw> draws() {
        return Collections.unmodifiableList(draws);
    }

    /** The recorded texts in draw order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Draw draw : draws) if (draw.kind().equals("text")) texts.add(draw.what());
        return texts;
    }

    private void record(String kind, String what, int x1, int y1, int x2, int y2, int color) {
        int sx1 = (int) Math.floor(matrices.screenX(Math.min(x1, x2)));
        int sy1 = (int) Math.floor(matrices.screenY(Math.min(y1, y2)));
        int sx2 = (int) Math.floor(matrices.screenX(Math.max(x1, x2)));
        int sy2 = (int) Math.floor(matrices.screenY(Math.max(y1, y2)));
        int[] clip = scissors.peek();
        if (clip != null && (sx2 <= clip[0] || sy2 <= clip[1] || sx1 >= clip[2] || sy1 >= clip[3])) return;
        draws.add(new Draw(kind, what, sx1, sy1, sx2, sy2, color));
    }

    private static int argb(float red, float green, float blue, float alpha) {
        return Math.round(alpha * 255) << 24 | Math.round(red * 255) << 16 | Math.round(green * 255) << 8
                | Math.round(blue * 255);
    }
}

// Stand-in for Minecraft 1.20.1's MinecraftClient (class_310). It plays the game's client for
// this mod: the current screen, the joined world's network handler, the keyboard and mouse that
// reach the screen, ticks, and frames (the in-game HUD through Fabric's HudRenderCallback, then
// the screen). Written for this project's build and start; not Mojang's code.
package net.minecraft;

import java.io.File;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_310 {
    private static class_310 instance;

    public final File field_1697;
    public final class_327 field_1772 = new class_327();
    public final class_315 field_1690 = new class_315();
    public class_437 field_1755;
    private final class_1041 window;
    private final class_776 blockRenderManager = new class_776();
    private final class_320 session;
    private class_634 networkHandler;

    public class_310(File gameDir, int scaledWidth, int scaledHeight, String username) {
        this.field_1697 = gameDir;
        this.window = new class_1041(scaledWidth, scaledHeight);
        this.session = new class_320(username);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public String method_1515() {
        return "1.20.1";
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_776 method_1541() {
        return blockRenderManager;
    }

    public class_320 method_1548() {
        return session;
    }

    /** Sets the screen: the old one is removed, the new one becomes current and is initialised. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** Host: joins a world whose server talks through this network handler. */
    public void joinWorld(class_634 handler) {
        this.networkHandler = handler;
    }

    /** Host: a key press goes to the screen; in game, the advancements key opens class_457. */
    public void keyPressed(int keyCode, int modifiers) {
        if (field_1755 != null) {
            field_1755.method_25404(keyCode, 0, modifiers);
        } else if (networkHandler != null && field_1690.field_1844.method_1417(keyCode, 0)) {
            method_1507(new class_457(networkHandler.method_2869()));
        }
    }

    /** Host: typed text reaches the screen one character at a time. */
    public void type(String text) {
        for (char chr : text.toCharArray()) {
            if (field_1755 != null) field_1755.method_25400(chr, 0);
        }
    }

    public void mouseClicked(double x, double y, int button) {
        if (field_1755 != null) field_1755.method_25402(x, y, button);
    }

    public void mouseReleased(double x, double y, int button) {
        if (field_1755 != null) field_1755.method_25406(x, y, button);
    }

    /** Host: the cursor moved from (x - deltaX, y - deltaY) to (x, y) with the button held. */
    public void mouseDragged(double x, double y, int button, double deltaX, double deltaY) {
        if (field_1755 != null) field_1755.method_25403(x, y, button, deltaX, deltaY);
    }

    public void mouseScrolled(double x, double y, double amount) {
        if (field_1755 != null) field_1755.method_25401(x, y, amount);
    }

    public void tick() {
        if (field_1755 != null) field_1755.method_25393();
    }

    /** Host: one frame with the cursor at (mouseX, mouseY); returns what it drew. */
    public class_332 render(int mouseX, int mouseY) {
        class_332 context = new class_332();
        if (networkHandler != null) HudRenderCallback.EVENT.invoker().onHudRender(context, 1.0F);
        if (field_1755 != null) field_1755.method_25394(context, mouseX, mouseY, 1.0F);
        return context;
    }
}

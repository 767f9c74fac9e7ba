package net.galveza.factum.classicachievement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.class_634;
import net.minecraft.client.main.Main;

/**
 * Starts the stand-in game once per test JVM, as the start does (Surefire forks one JVM per test
 * class), and drives it as a player: keys, clicks and frames.
 */
final class TestGame {
    /** y of the item icons in the tab bar. */
    static final int TAB_ICON_Y = 13;

    private static Path gameDir;
    private static class_310 client;

    private TestGame() {
    }

    static synchronized class_310 client() {
        if (client == null) {
            try {
                gameDir = Files.createTempDirectory("classic-achievement");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            client = Main.launch(gameDir.toFile());
        }
        return client;
    }

    static Path configDir() {
        client();
        return gameDir.resolve("config").resolve("classic_achievement");
    }

    /** Joins a world holding these advancements and presses L, closing any open screen first. */
    static class_310 open(class_632 world) {
        class_310 game = client();
        if (game.field_1755 != null) game.keyPressed(Main.KEY_ESCAPE, 0);
        game.joinWorld(new class_634(world));
        game.keyPressed(Main.KEY_L, 0);
        return game;
    }

    static class_332 frame(int mouseX, int mouseY) {
        return client().render(mouseX, mouseY);
    }

    /** The icons of the tab bar, left to right: each is the id of its root advancement. */
    static List<String> tabs(class_332 frame) {
        List<String> icons = new ArrayList<>();
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("item") && draw.y() == TAB_ICON_Y) icons.add(draw.what());
        }
        return icons;
    }

    /** Clicks the text drawn with exactly this label in a fresh frame, as a player clicks a button. */
    static void click(String label) {
        class_332.Draw draw = find(frame(0, 0), label);
        client().mouseClicked(draw.x() + 1, draw.y() + 1, 0);
    }

    static class_332.Draw find(class_332 frame, String text) {
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("text") && draw.what().equals(text)) return draw;
        }
        throw new AssertionError("No text '" + text + "' in " + frame.texts());
    }
}

package net.galveza.factum.classicachievement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /** Joins a world holding these advancements and presses L, closing any open screens first. */
    static class_310 open(class_632 world) {
        class_310 game = client();
        // ESC on a settings screen goes back to the classic screen, so it may take more than one.
        while (game.field_1755 != null) game.keyPressed(Main.KEY_ESCAPE, 0);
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

    /** The tab drawn as selected in this frame, as the id of its root. */
    static String selectedTab(class_332 frame) {
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("texture") && draw.what().endsWith("@0,202") && draw.y() == TAB_ICON_Y - 5) {
                for (class_332.Draw icon : frame.draws()) {
                    if (icon.kind().equals("item") && icon.x() == draw.x() + 5 && icon.y() == TAB_ICON_Y) return icon.what();
                }
            }
        }
        return null;
    }

    /** The node icons of this frame by advancement id: the items drawn before the title. */
    static Map<String, class_332.Draw> nodes(class_332 frame) {
        Map<String, class_332.Draw> nodes = new LinkedHashMap<>();
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("text") && draw.what().equals("Achievements")) break;
            if (draw.kind().equals("item")) nodes.put(draw.what(), draw);
        }
        return nodes;
    }

    static class_332.Draw node(String id) {
        class_332.Draw icon = nodes(frame(0, 0)).get(id);
        if (icon == null) throw new AssertionError("Node " + id + " is not drawn");
        return icon;
    }

    /** Renders a frame with the cursor on the centre of this node's icon, so the screen hovers it. */
    static class_332 hover(String id) {
        class_332.Draw icon = node(id);
        return frame(centreX(icon), centreY(icon));
    }

    static int centreX(class_332.Draw draw) {
        return (draw.x() + draw.x2()) / 2;
    }

    static int centreY(class_332.Draw draw) {
        return (draw.y() + draw.y2()) / 2;
    }

    /** Whether the frame fills a box of this colour that covers the point. */
    static boolean filled(class_332 frame, int color, int x, int y) {
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("fill") && draw.color() == color
                    && draw.x() <= x && x < draw.x2() && draw.y() <= y && y < draw.y2()) return true;
        }
        return false;
    }

    /**
     * Whether a fresh frame fills this colour over the point (dx, dy) from the top-left corner of
     * the node's 26 px frame, whose icon is drawn 5 px inside it.
     */
    static boolean marked(String id, int color, int dx, int dy) {
        class_332 frame = frame(0, 0);
        class_332.Draw icon = nodes(frame).get(id);
        if (icon == null) throw new AssertionError("Node " + id + " is not drawn");
        return filled(frame, color, icon.x() - 5 + dx, icon.y() - 5 + dy);
    }

    /** Lets about half a second of frames pass, so the camera and zoom animations settle. */
    static class_332 settle() {
        class_332 frame = frame(0, 0);
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            client().tick();
            frame = frame(0, 0);
        }
        return frame;
    }

    /** The file's text, or "" when it does not exist. */
    static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Clicks the text drawn with exactly this label in a fresh frame, as a player clicks a button. */
    static void click(String label) {
        class_332.Draw draw = find(frame(0, 0), label);
        client().mouseClicked(draw.x() + 1, draw.y() + 1, 0);
    }

    /** Clicks the text drawn on the same row as the label, such as the + beside a setting. */
    static void clickBeside(String label, String text) {
        class_332 frame = frame(0, 0);
        int row = find(frame, label).y();
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("text") && draw.what().equals(text) && draw.y() == row) {
                client().mouseClicked(draw.x() + 1, draw.y() + 1, 0);
                return;
            }
        }
        throw new AssertionError("No '" + text + "' beside '" + label + "'");
    }

    /** Clicks the classic screen's Settings button and, unless it is already shown, the page behind this switch. */
    static void openSettings(String pageSwitch) {
        click("Settings");
        if (shows(pageSwitch)) click(pageSwitch);
    }

    static boolean shows(String text) {
        return frame(0, 0).texts().contains(text);
    }

    static class_332.Draw find(class_332 frame, String text) {
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("text") && draw.what().equals(text)) return draw;
        }
        throw new AssertionError("No text '" + text + "' in " + frame.texts());
    }
}

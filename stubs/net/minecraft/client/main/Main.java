// Stand-in for Minecraft's client main class. It plays Minecraft and Fabric for this mod and no
// more: it loads the mods on the classpath and runs their entrypoints, joins a small world, presses
// L, prints the text of one frame of the screen then shown, closes it and prints one HUD frame.
// Written for this project's start; not Mojang's or Fabric's code.
package net.minecraft.client.main;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_161;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_185;
import net.minecraft.class_189;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_632;
import net.minecraft.class_634;
import net.minecraft.class_7923;

/**
 * Runs one scripted session in place of Minecraft's game loop: it reads no argument but --gameDir,
 * feeds the client a hand-built advancement tree, presses L and then ESC, and prints only the text
 * draws of each frame, with a count of the rest.
 */
public final class Main {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_L = 76;

    private Main() {
    }

    public static void main(String[] args) {
        List<String> options = Arrays.asList(args);
        int gameDirIndex = options.indexOf("--gameDir");
        // A missing --gameDir falls back to run, whereas Minecraft's own gameDir option defaults
        // to the current directory.
        File gameDir = new File(gameDirIndex >= 0 && gameDirIndex + 1 < args.length ? args[gameDirIndex + 1] : "run");

        class_310 client = launch(gameDir);
        client.joinWorld(new class_634(sampleWorld()));
        client.keyPressed(KEY_L, 0);
        System.out.println("Pressed L; the current screen is " + client.field_1755.getClass().getSimpleName());
        print("Screen frame", client.render(WIDTH / 2, HEIGHT / 2));
        client.keyPressed(KEY_ESCAPE, 0);
        System.out.println("Pressed ESC; the current screen is " + client.field_1755);
        print("HUD frame", client.render(WIDTH / 2, HEIGHT / 2));
    }

    /** Starts the game: loads the mods, opens the window and runs the main, then the client entrypoints. */
    public static class_310 launch(File gameDir) {
        FabricLoader loader = FabricLoader.getInstance();
        class_310 client = new class_310(gameDir, WIDTH, HEIGHT, "Player");
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
        return client;
    }

    /** The five vanilla tab roots with some children, some criteria obtained, and one modded root. */
    static class_632 sampleWorld() {
        class_632 world = new class_632();
        class_2248 marble = class_7923.field_41175.register(new class_2960("blockworks", "marble"),
                new class_2248(new class_2960("blockworks", "marble")));
        class_161 story = add(world, "minecraft:story/root", null, "Minecraft", "The heart and story of the game",
                class_2246.field_10219, "crafting_table");
        class_161 stone = add(world, "minecraft:story/mine_stone", story, "Stone Age", "Mine Stone with your new Pickaxe",
                class_2246.field_10340, "get_stone");
        add(world, "minecraft:story/upgrade_tools", stone, "Getting an Upgrade", "Construct a better Pickaxe",
                class_2246.field_10445, "stone_pickaxe", "stone_axe");
        class_161 nether = add(world, "minecraft:nether/root", null, "Nether", "Bring summer clothes",
                class_2246.field_10515, "entered_nether");
        add(world, "minecraft:nether/find_fortress", nether, "A Terrible Fortress", "Break your way into a Nether Fortress",
                class_2246.field_10266, "fortress");
        class_161 end = add(world, "minecraft:end/root", null, "The End", "Or the beginning?",
                class_2246.field_10471, "entered_end");
        add(world, "minecraft:end/kill_dragon", end, "Free the End", "Good luck", class_2246.field_10081, "killed_dragon");
        class_161 adventure = add(world, "minecraft:adventure/root", null, "Adventure", "Adventure, exploration and combat",
                class_2246.field_10255, "killed_something");
        add(world, "minecraft:adventure/kill_a_mob", adventure, "Monster Hunter", "Kill any hostile monster",
                class_2246.field_10540, "zombie", "skeleton");
        class_161 husbandry = add(world, "minecraft:husbandry/root", null, "Husbandry", "The world is full of friends and food",
                class_2246.field_10359, "consumed_item");
        add(world, "minecraft:husbandry/plant_seed", husbandry, "A Seedy Place", "Plant a seed and watch it grow",
                class_2246.field_10362, "wheat");
        class_161 blockworks = add(world, "blockworks:root", null, "Blockworks", "Cut your first block", marble, "cut");
        add(world, "blockworks:polish", blockworks, "Polished", "Polish a marble block", marble, "polish");
        world.grant(story.method_688(), "crafting_table");
        world.grant(stone.method_688(), "get_stone");
        world.grant(new class_2960("minecraft", "story/upgrade_tools"), "stone_pickaxe");
        return world;
    }

    /** Host: the server sends one advancement with a display whose icon is the item of a block. */
    public static class_161 add(class_632 world, String id, class_161 parent, String title, String description,
                                class_2248 icon, String... criteria) {
        class_2960 identifier = class_2960.method_12829(id);
        class_185 display = new class_185(new class_1799(new class_1792(identifier, icon)),
                class_2561.method_43470(title), class_2561.method_43470(description), class_189.field_1254);
        class_161 advancement = new class_161(identifier, parent, display, criteria);
        world.add(advancement);
        return advancement;
    }

    private static void print(String heading, class_332 frame) {
        System.out.println("--- " + heading + " ---");
        int others = 0;
        for (class_332.Draw draw : frame.draws()) {
            if (draw.kind().equals("text")) System.out.println("  [" + draw.x() + "," + draw.y() + "] " + draw.what());
            else others++;
        }
        System.out.println("  (" + others + " fills, textures, sprites and items)");
    }
}

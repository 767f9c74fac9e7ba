// Stand-in for Minecraft 1.20.1's AdvancementsScreen (class_457), the screen that key L opens.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public class class_457 extends class_437 {
    public class_457(class_632 advancementHandler) {
        super(class_2561.method_43471("gui.advancements"));
    }
}

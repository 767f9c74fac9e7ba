// Stand-in for Minecraft 1.20.1's BlockState (class_2680): a block's default state.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_2680 {
    private final class_2248 block;

    class_2680(class_2248 block) {
        this.block = block;
    }

    public class_2248 method_26204() {
        return block;
    }
}

// Stand-in for Minecraft 1.20.1's BlockRenderManager (class_776): the model of a block state.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_776 {
    public class_1087 method_3349(class_2680 state) {
        return new class_1087(state.method_26204().sprite());
    }
}

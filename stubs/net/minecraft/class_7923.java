// Stand-in for Minecraft 1.20.1's Registries (class_7923): the block registry, air by default.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>(() -> class_2246.field_10124);

    private class_7923() {
    }
}

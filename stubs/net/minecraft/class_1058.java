// Stand-in for Minecraft 1.20.1's Sprite (class_1058): a named texture the draw context records.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_1058 {
    private final class_2960 id;

    class_1058(class_2960 id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

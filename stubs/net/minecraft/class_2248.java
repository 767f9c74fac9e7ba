// Stand-in for Minecraft 1.20.1's Block (class_2248): an id, its default state and its sprite.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public class class_2248 {
    private final class_2960 id;
    private final class_2680 defaultState = new class_2680(this);
    private final class_1058 sprite;

    public class_2248(class_2960 id) {
        this.id = id;
        this.sprite = new class_1058(new class_2960(id.method_12836(), "block/" + id.method_12832()));
    }

    /** The block an item places, or air for an item that places none. */
    public static class_2248 method_9503(class_1792 item) {
        class_2248 block = item.block();
        return block != null ? block : class_2246.field_10124;
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    class_1058 sprite() {
        return sprite;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

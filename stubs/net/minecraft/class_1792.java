// Stand-in for Minecraft 1.20.1's Item (class_1792): an id and, for a block item, its block.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public class class_1792 {
    private final class_2960 id;
    private final class_2248 block;

    public class_1792(class_2960 id, class_2248 block) {
        this.id = id;
        this.block = block;
    }

    class_2248 block() {
        return block;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

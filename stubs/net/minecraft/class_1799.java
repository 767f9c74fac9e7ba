// Stand-in for Minecraft 1.20.1's ItemStack (class_1799): one item, or none for the empty stack.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_1799 {
    private final class_1792 item;

    public class_1799(class_1792 item) {
        this.item = item;
    }

    public boolean method_7960() {
        return item == null;
    }

    public class_1792 method_7909() {
        return item;
    }

    public class_1799 method_7972() {
        return new class_1799(item);
    }

    @Override
    public String toString() {
        return item == null ? "empty" : item.toString();
    }
}

// Stand-in for Minecraft 1.20.1's ClientPlayNetworkHandler (class_634): the joined world's
// advancement manager. Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_634 {
    private final class_632 advancements;

    public class_634(class_632 advancements) {
        this.advancements = advancements;
    }

    public class_632 method_2869() {
        return advancements;
    }
}

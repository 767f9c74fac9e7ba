// Stand-in for Minecraft 1.20.1's GameOptions (class_315): the advancements key, bound to L.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_315 {
    public final class_304 field_1844 = new class_304(76);
}

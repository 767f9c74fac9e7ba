// Stand-in for Minecraft 1.20.1's CriterionProgress (class_178): whether one criterion is obtained.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_178 {
    private final boolean obtained;

    class_178(boolean obtained) {
        this.obtained = obtained;
    }

    public boolean method_784() {
        return obtained;
    }
}

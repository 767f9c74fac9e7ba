// Stand-in for Minecraft 1.20.1's BakedModel (class_1087): only its particle sprite.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_1087 {
    private final class_1058 sprite;

    class_1087(class_1058 sprite) {
        this.sprite = sprite;
    }

    public class_1058 method_4711() {
        return sprite;
    }
}

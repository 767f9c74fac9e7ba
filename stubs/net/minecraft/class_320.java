// Stand-in for Minecraft 1.20.1's Session (class_320): the player's name.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_320 {
    private final String username;

    class_320(String username) {
        this.username = username;
    }

    public String method_1676() {
        return username;
    }
}

// Stand-in for Minecraft 1.20.1's KeyBinding (class_304): one bound key code.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_304 {
    private final int keyCode;

    class_304(int keyCode) {
        this.keyCode = keyCode;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return this.keyCode == keyCode;
    }
}

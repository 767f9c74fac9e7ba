// Stand-in for Minecraft 1.20.1's OrderedText (class_5481): one wrapped line of text.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_5481 {
    private final String text;

    class_5481(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}

package net.galveza.factum.classicachievement;

import java.util.function.ToIntFunction;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Cuts text to a pixel width measured by the caller's font. */
@Environment(EnvType.CLIENT)
final class TextFit {
    private TextFit() {
    }

    /**
     * Returns text unchanged when it fits maxWidth, otherwise its longest prefix that does. For
     * example, with 6 px per character, "Diamonds!" and 30 px give "Diamo".
     */
    static String fit(String text, int maxWidth, ToIntFunction<String> width) {
        int end = text.length();
        while (end > 0 && width.applyAsInt(text.substring(0, end)) > maxWidth) end--;
        return text.substring(0, end);
    }
}

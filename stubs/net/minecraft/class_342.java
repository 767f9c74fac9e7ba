// Stand-in for Minecraft 1.20.1's TextFieldWidget (class_342): when focused it takes typed
// characters and backspace, and reports every edit to its changed-listener. Written for this
// project's build and start; not Mojang's code.
package net.minecraft;

import java.util.function.Consumer;

/**
 * Unlike Minecraft's text field, which caps its text at 32 characters by default and edits at a
 * cursor or selection, this one only appends at the end or drops the last character, with no
 * length limit.
 */
public class class_342 extends class_339 {
    private static final int KEY_BACKSPACE = 259;

    private final class_327 font;
    private String text = "";
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void method_1852(String text) {
        this.text = text;
        changed();
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370()) return false;
        text += chr;
        changed();
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || keyCode != KEY_BACKSPACE) return false;
        if (!text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
            changed();
        }
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x, y, x + width, y + height, 0xFF000000);
        if (text.isEmpty() && !method_25370() && placeholder != null) {
            context.method_51439(font, placeholder, x + 4, y + (height - 8) / 2, 0xFF707070, true);
        } else {
            context.method_51433(font, text, x + 4, y + (height - 8) / 2, 0xFFE0E0E0, true);
        }
    }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }
}

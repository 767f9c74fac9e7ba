// Stand-in for Minecraft 1.20.1's ButtonWidget (class_4185) and its builder (class_7840): a
// labelled box that runs its action on a left click. Written for this project's build and start;
// not Mojang's code.
package net.minecraft;

/**
 * A left click runs onPress at once, without Minecraft's click sound, and the button is drawn as a
 * flat grey fill with a centred label instead of the game's textured button.
 */
public class class_4185 extends class_339 {
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        String label = method_25369().getString();
        context.method_25294(x, y, x + width, y + height, 0xFF6F6F6F);
        context.method_51433(font, label, x + (width - font.method_1727(label)) / 2, y + (height - 8) / 2,
                0xFFFFFFFF, true);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public static final class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}

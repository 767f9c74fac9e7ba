// Stand-in for Minecraft 1.20.1's AdvancementDisplay (class_185): icon, title, description, frame.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

public final class class_185 {
    private final class_1799 icon;
    private final class_2561 title;
    private final class_2561 description;
    private final class_189 frame;

    public class_185(class_1799 icon, class_2561 title, class_2561 description, class_189 frame) {
        this.icon = icon;
        this.title = title;
        this.description = description;
        this.frame = frame;
    }

    public class_1799 method_821() {
        return icon;
    }

    public class_2561 method_811() {
        return title;
    }

    public class_2561 method_817() {
        return description;
    }

    public class_189 method_815() {
        return frame;
    }
}

// Stand-in for Minecraft 1.20.1's ClientAdvancementManager (class_632): the advancements the
// server sent, their progress, and one listener told of every change. The host adds advancements
// and grants criteria. Written for this project's build and start; not Mojang's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public final class class_632 {
    private final class_163 manager = new class_163();
    private final Map<class_161, class_167> progress = new LinkedHashMap<>();
    private class_633 listener;

    public class_163 method_2863() {
        return manager;
    }

    /** Replays every root, every child and every stored progress to the new listener; null clears it. */
    public void method_2862(class_633 listener) {
        this.listener = listener;
        if (listener == null) return;
        for (class_161 advancement : manager.method_712()) announce(advancement);
        for (Map.Entry<class_161, class_167> entry : progress.entrySet()) {
            listener.method_2865(entry.getKey(), entry.getValue());
        }
    }

    /** Host: the server sends a new advancement, with no criterion obtained yet. */
    public void add(class_161 advancement) {
        manager.add(advancement);
        class_167 fresh = new class_167(new LinkedHashSet<>(advancement.method_682().keySet()));
        progress.put(advancement, fresh);
        if (listener != null) {
            announce(advancement);
            listener.method_2865(advancement, fresh);
        }
    }

    /** Host: the server reports one criterion of an advancement as obtained. */
    public void grant(class_2960 id, String criterion) {
        class_161 advancement = manager.method_716(id);
        if (advancement == null) throw new IllegalArgumentException("No advancement " + id);
        class_167 next = progress.get(advancement).with(criterion);
        progress.put(advancement, next);
        if (listener != null) listener.method_2865(advancement, next);
    }

    private void announce(class_161 advancement) {
        if (advancement.method_687() == null) listener.method_723(advancement);
        else listener.method_721(advancement);
    }

    /** Listener of the client advancement manager (class_632.class_633). */
    public interface class_633 {
        void method_2865(class_161 advancement, class_167 progress);

        void method_2866(class_161 advancement);

        void method_723(class_161 root);

        void method_720(class_161 root);

        void method_721(class_161 dependent);

        void method_719(class_161 dependent);

        void method_722();
    }
}

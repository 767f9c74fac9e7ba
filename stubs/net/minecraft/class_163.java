// Stand-in for Minecraft 1.20.1's AdvancementManager (class_163): the advancements by id.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_163 {
    private final Map<class_2960, class_161> advancements = new LinkedHashMap<>();

    void add(class_161 advancement) {
        advancements.put(advancement.method_688(), advancement);
    }

    public Collection<class_161> method_712() {
        return Collections.unmodifiableCollection(advancements.values());
    }

    public class_161 method_716(class_2960 id) {
        return advancements.get(id);
    }
}

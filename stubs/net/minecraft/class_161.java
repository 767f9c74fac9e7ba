// Stand-in for Minecraft 1.20.1's Advancement (class_161): id, parent, display and criteria names.
// Written for this project's build and start; not Mojang's code.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_161 {
    private final class_2960 id;
    private final class_161 parent;
    private final class_185 display;
    private final Map<String, Object> criteria = new LinkedHashMap<>();

    /** display may be null (a hidden advancement); every criterion must be obtained to finish it. */
    public class_161(class_2960 id, class_161 parent, class_185 display, String... criteria) {
        this.id = id;
        this.parent = parent;
        this.display = display;
        for (String name : criteria) this.criteria.put(name, name);
    }

    public class_2960 method_688() {
        return id;
    }

    public class_161 method_687() {
        return parent;
    }

    public class_185 method_686() {
        return display;
    }

    public Map<String, Object> method_682() {
        return Collections.unmodifiableMap(criteria);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_161 advancement && id.equals(advancement.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}

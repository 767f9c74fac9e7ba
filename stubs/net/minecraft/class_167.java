// Stand-in for Minecraft 1.20.1's AdvancementProgress (class_167): the obtained criteria of one
// advancement; done once every criterion is obtained. Written for this project's build and start;
// not Mojang's code.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public final class class_167 {
    private final Set<String> criteria;
    private final Set<String> obtained = new LinkedHashSet<>();

    class_167(Set<String> criteria) {
        this.criteria = criteria;
    }

    /** A new progress with one more criterion obtained, as the server sends it. */
    class_167 with(String criterion) {
        if (!criteria.contains(criterion)) throw new IllegalArgumentException("No criterion " + criterion);
        class_167 next = new class_167(criteria);
        next.obtained.addAll(obtained);
        next.obtained.add(criterion);
        return next;
    }

    public boolean method_740() {
        return !criteria.isEmpty() && obtained.containsAll(criteria);
    }

    public class_178 method_737(String criterion) {
        return criteria.contains(criterion) ? new class_178(obtained.contains(criterion)) : null;
    }
}

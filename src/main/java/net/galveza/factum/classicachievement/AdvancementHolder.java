/*
 * Wraps one non-null advancement and takes equality and hashing from its id alone, so holders of
 * two different advancement objects with the same id are equal.
 */
package net.galveza.factum.classicachievement;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_161;
import net.minecraft.class_2960;

/** Small immutable advancement holder, compared by advancement id. */
@Environment(EnvType.CLIENT)
public final class AdvancementHolder {
    private final class_161 value;

    AdvancementHolder(class_161 value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public class_2960 id() {
        return value.method_688();
    }

    public class_161 value() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // id() reads from the wrapped value on each call; equals and hashCode both use it, so they
        // stay consistent.
        return other instanceof AdvancementHolder holder && id().equals(holder.id());
    }

    @Override
    public int hashCode() {
        return id().hashCode();
    }
}

/*
 * Wraps one advancement object as a node in a client-side tree. Package code links nodes through
 * setParent and addChild, and outside callers get only a read-only view of the children. At
 * construction each node builds a holder and a narrow view from the same advancement. Equality and
 * hashing use the holder alone, so nodes whose holders are equal act as one key in maps and sets.
 */
package net.galveza.factum.classicachievement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_161;
import net.minecraft.class_185;

@Environment(EnvType.CLIENT)
public final class AdvancementNode {
    private final class_161 nativeAdvancement;
    private final AdvancementHolder holder;
    private final AdvancementView advancement;
    private AdvancementNode parent;

    /**
     * Read-only view over the advancement that exposes only its display, its criteria map and the
     * raw object.
     */
    @Environment(EnvType.CLIENT)
    public static final class AdvancementView {
        private final class_161 value;

        private AdvancementView(class_161 value) {
            this.value = value;
        }

        /**
         * Optional.ofNullable turns a null display into an empty Optional, which the tracker uses
         * to skip advancements that have nothing to show.
         */
        public Optional<class_185> display() {
            return Optional.ofNullable(value.method_686());
        }

        public Map<String, ?> criteria() {
            return value.method_682();
        }

        public class_161 value() {
            return value;
        }
    }

    private final List<AdvancementNode> children = new ArrayList<>();

    AdvancementNode(class_161 advancement) {
        this.nativeAdvancement = advancement;
        this.holder = new AdvancementHolder(advancement);
        this.advancement = new AdvancementView(advancement);
    }

    void setParent(AdvancementNode parent) {
        this.parent = parent;
    }

    void addChild(AdvancementNode child) {
        this.children.add(child);
    }

    public AdvancementHolder holder() {
        return holder;
    }

    public AdvancementView advancement() {
        return advancement;
    }

    public AdvancementNode parent() {
        return parent;
    }

    /**
     * The returned list is a live read-only view, so children added later through addChild still
     * show through it.
     */
    public List<AdvancementNode> children() {
        return Collections.unmodifiableList(children);
    }

    public class_161 nativeAdvancement() {
        return nativeAdvancement;
    }
    @Override
    public boolean equals(Object other) {
        // Only the holder is compared; the parent, the children and the wrapped object play no
        // part.
        return other instanceof AdvancementNode node && holder.equals(node.holder);
    }

    @Override
    public int hashCode() {
        return holder.hashCode();
    }
}

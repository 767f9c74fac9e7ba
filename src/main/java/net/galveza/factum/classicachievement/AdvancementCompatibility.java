/*
 * Builds a parent/child graph of AdvancementNode wrappers from the advancements in the client's
 * manager. nodes wraps every advancement in a first pass, so each parent wrapper exists before the
 * second pass links them. get finds the advancement for an id and then searches a freshly built
 * graph by reference, while wrap returns a single unlinked node.
 */
package net.galveza.factum.classicachievement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_161;
import net.minecraft.class_2960;
import net.minecraft.class_632;

/** Builds {@link AdvancementNode} graphs from the client advancement manager. */
@Environment(EnvType.CLIENT)
public final class AdvancementCompatibility {
    private AdvancementCompatibility() {
    }

    public static List<AdvancementNode> nodes(class_632 client) {
        Collection<class_161> advancements = client.method_2863().method_712();
        Map<class_161, AdvancementNode> byValue = new LinkedHashMap<>();
        for (class_161 advancement : advancements) {
            byValue.put(advancement, new AdvancementNode(advancement));
        }
        // A parent that is missing from the collection leaves the child with a null parent, so the
        // child acts as a root.
        for (class_161 advancement : advancements) {
            AdvancementNode child = byValue.get(advancement);
            class_161 nativeParent = advancement.method_687();
            AdvancementNode parent = nativeParent == null ? null : byValue.get(nativeParent);
            child.setParent(parent);
            if (parent != null) {
                parent.addChild(child);
            }
        }
        // A new list in the collection's iteration order, which the LinkedHashMap keeps.
        return new ArrayList<>(byValue.values());
    }

    public static AdvancementNode get(class_632 client, class_2960 id) {
        if (id == null) {
            return null;
        }
        class_161 advancement = client.method_2863().method_716(id);
        if (advancement == null) {
            return null;
        }
        // Rebuilds the whole graph for one lookup and matches by reference, so the returned node
        // carries its parent and child links.
        for (AdvancementNode node : nodes(client)) {
            if (node.nativeAdvancement() == advancement) {
                return node;
            }
        }
        return null;
    }

    public static AdvancementNode wrap(class_161 advancement, class_632 client) {
        // The returned node is not linked to a parent or children; use nodes(client)
        // or get(client, id) when graph information is needed.
        return advancement == null ? null : new AdvancementNode(advancement);
    }
}

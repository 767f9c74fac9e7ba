package net.galveza.factum.classicachievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Horizontal subtree packing for the achievement graph.
 *
 * <p>{@link #relativeOffsets} returns each node's X relative to its parent, so siblings never
 * collide. One bottom-up pass yields every subtree's width and anchor (leaf width 1), one top-down
 * pass yields the offsets — iterative, O(n).
 */
@Environment(EnvType.CLIENT)
final class TidyTreeLayout {
    private TidyTreeLayout() {
    }

    /**
     * @param root the root node, or {@code null} for an empty forest → an empty map.
     * @param childrenOf a node's direct children; a child already reached from another node is
     *        skipped, so every node is packed under the first parent that reaches it.
     * @return {@code child → X relative to the parent's anchor}; the root itself has no entry.
     */
    static <N> Map<N, Double> relativeOffsets(N root, Function<N, List<N>> childrenOf) {
        // Dedup while discovering the graph so a shared node or a cycle is packed only once,
        // under the first parent that reaches it.
        Map<N, List<N>> children = new HashMap<>();
        List<N> preOrder = new ArrayList<>();
        if (root == null)
            return new HashMap<>(); // empty forest
        // A node is claimed when it is first discovered, not when it is popped, so whichever
        // parent is expanded first keeps it.
        Set<N> seen = new HashSet<>();
        ArrayList<N> stack = new ArrayList<>();
        stack.add(root);
        seen.add(root);
        while (!stack.isEmpty()) {
            N node = stack.remove(stack.size() - 1);
            preOrder.add(node);
            List<N> raw = childrenOf.apply(node);
            List<N> kids = new ArrayList<>();
            if (raw != null)
                for (N child : raw)
                    if (child != null && seen.add(child))
                        kids.add(child);
            children.put(node, kids);
            // Pushing children in reverse pops them in list order, so both the pre-order and the
            // packing keep the given sibling order.
            for (int i = kids.size() - 1; i >= 0; i--)
                stack.add(kids.get(i));
        }
        // Bottom-up: a pre-order walked in reverse lists every child before its parent.
        Map<N, Double> width = new HashMap<>();
        Map<N, Double> anchor = new HashMap<>(); // X of the node's own centre within its subtree, leaf = 0.5
        for (int i = preOrder.size() - 1; i >= 0; i--) {
            N node = preOrder.get(i);
            List<N> kids = children.get(node);
            // A leaf takes one unit of width, with its centre at 0.5.
            if (kids.isEmpty()) {
                width.put(node, 1.0);
                anchor.put(node, 0.5);
            } else {
                double cursor = 0;
                double firstX = 0;
                double lastX = 0;
                for (int k = 0; k < kids.size(); k++) {
                    N child = kids.get(k);
                    double childX = cursor + anchor.get(child);
                    if (k == 0)
                        firstX = childX;
                    lastX = childX;
                    cursor += width.get(child);
                }
                width.put(node, Math.max(1.0, cursor));
                // The parent sits midway between its first and last child centres. Example:
                // children of width 2 and 1 with anchors 1.0 and 0.5 have centres at 1.0 and 2.5,
                // giving width 3 and anchor 1.75.
                anchor.put(node, (firstX + lastX) / 2);
            }
        }
        // Top-down: pre-order guarantees a parent is offset before its children.
        Map<N, Double> result = new HashMap<>();
        for (N node : preOrder) {
            List<N> kids = children.get(node);
            double cursor = 0;
            double parentAnchor = anchor.get(node);
            for (N child : kids) {
                // Subtracting the parent anchor makes the value relative to the parent's centre. A
                // root with two leaves gives -0.5 and +0.5.
                result.put(child, cursor + anchor.get(child) - parentAnchor);
                cursor += width.get(child);
            }
        }
        return result;
    }
}

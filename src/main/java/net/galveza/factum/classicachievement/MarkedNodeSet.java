/*
 * Keeps a cached identity set of nodes resolved from string ids and answers membership queries
 * against it. contains rebuilds the set whenever invalidate was called or the revision differs
 * from the last one seen. Callers must therefore change the revision or call invalidate when the
 * ids change.
 */
package net.galveza.factum.classicachievement;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Identity set of nodes resolved from string ids, rebuilt on a revision change or invalidation. */
@Environment(EnvType.CLIENT)
final class MarkedNodeSet<N> {

    /**
     * Identity-based, so a node that is equal to a resolved one but is not the same object is not
     * found.
     */
    private final Set<N> nodes = Collections.newSetFromMap(new IdentityHashMap<>());
    private int seenRevision = Integer.MIN_VALUE;
    private boolean valid;

    void invalidate() {
        valid = false;
    }

    int size() {
        return nodes.size();
    }

    boolean contains(N node, int revision,
            Supplier<? extends Collection<String>> ids,
            Function<String, N> resolver) {
        if (!valid || revision != seenRevision) rebuild(revision, ids, resolver);
        return nodes.contains(node);
    }

    private void rebuild(int revision, Supplier<? extends Collection<String>> ids,
            Function<String, N> resolver) {
        nodes.clear();
        Collection<String> source = ids.get();
        if (source != null) {
            for (String id : source) {
                N node;
                // A resolver that throws or returns null just drops that id. A null id collection
                // leaves the set empty.
                try { node = resolver.apply(id); } catch (RuntimeException ignored) { node = null; }
                if (node != null) nodes.add(node);
            }
        }
        seenRevision = revision;
        valid = true;
    }
}

package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.network.ResearchSyncPayload;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** Client mirror of the server research state, refreshed by {@link ResearchSyncPayload}. */
public final class ClientResearch {
    private static int points;
    private static Set<String> unlocked = new HashSet<>();
    /** Tree geometry + per-node UI data from the payload (empty until sync). */
    private static List<ResearchSyncPayload.NodeView> nodes = List.of();
    private static int nodeWidth = 120, nodeHeight = 28, spacingX = 172, spacingY = 80;

    public static void accept(final ResearchSyncPayload payload) {
        points = payload.points();
        // Points and unlocked ids are replaced on every sync.
        unlocked = new HashSet<>(payload.unlocked());
        // A payload without a tree keeps the previous nodes and geometry. Until the first tree
        // arrives, nodes is empty and the defaults 120, 28, 172 and 80 apply.
        if (!payload.hasTree()) return;
        nodes = List.copyOf(payload.nodes());
        nodeWidth = payload.nodeWidth();
        nodeHeight = payload.nodeHeight();
        spacingX = payload.spacingX();
        spacingY = payload.spacingY();
    }

    public static int points() { return points; }
    public static List<ResearchSyncPayload.NodeView> nodes() { return nodes; }
    public static int nodeWidth() { return nodeWidth; }
    public static int nodeHeight() { return nodeHeight; }
    public static int spacingX() { return spacingX; }
    public static int spacingY() { return spacingY; }
    public static boolean isUnlocked(final String id) { return unlocked.contains(id); }

    /** Prerequisites met: all parents (ALL) or any parent (ANY) unlocked; nodes without parents always pass. */
    public static boolean parentsSatisfied(final ResearchSyncPayload.NodeView node) {
        final List<String> parents = node.parents();
        if (parents.isEmpty()) return true;
        if (node.anyParent()) {
            for (final String parent : parents) if (unlocked.contains(parent)) return true;
            return false;
        }
        for (final String parent : parents) if (!unlocked.contains(parent)) return false;
        return true;
    }

    /** Id of an already-unlocked rival in the node's exclusive group (same tier), or null. */
    public static @Nullable String exclusiveConflict(final ResearchSyncPayload.NodeView node) {
        // An empty group name means the node has no rivals.
        if (node.exclusiveGroup().isEmpty()) return null;
        for (final ResearchSyncPayload.NodeView other : nodes) {
            // A rival is a different node with the same tier and the same group name that is
            // already unlocked.
            if (!other.id().equals(node.id())
                    && other.tier() == node.tier()
                    && node.exclusiveGroup().equals(other.exclusiveGroup())
                    && unlocked.contains(other.id())) {
                return other.id();
            }
        }
        return null;
    }

    /** Node can be bought right now (prereqs, exclusive group, and points all satisfied). */
    public static boolean canUnlock(final ResearchSyncPayload.NodeView node) {
        // All four conditions must hold; points exactly equal to the cost are enough.
        return !isUnlocked(node.id())
                && parentsSatisfied(node)
                && exclusiveConflict(node) == null
                && points >= node.cost();
    }

    private ClientResearch() {
    }
}

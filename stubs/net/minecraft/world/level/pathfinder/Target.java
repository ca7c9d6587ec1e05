// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.Target (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

/** A goal of a path search, remembering the node that came closest to it. */
public class Target extends Node {
    private float bestHeuristic = Float.MAX_VALUE;
    private Node bestNode;
    private boolean reached;

    public Target(Node node) {
        super(node.x, node.y, node.z);
    }

    public void updateBest(float heuristic, Node node) {
        if (heuristic < bestHeuristic) {
            bestHeuristic = heuristic;
            bestNode = node;
        }
    }

    public Node getBestNode() { return bestNode; }
    public void setReached() { reached = true; }
    public boolean isReached() { return reached; }
}

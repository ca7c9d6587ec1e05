// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.AmphibiousNodeEvaluator (plain host stand-in, not the real class).
package net.minecraft.world.level.pathfinder;

/** Nodes for a mob that walks and swims: water counts as ground to it. */
public class AmphibiousNodeEvaluator extends WalkNodeEvaluator {
    private final boolean prefersShallowSwimming;

    public AmphibiousNodeEvaluator(boolean prefersShallowSwimming) {
        this.prefersShallowSwimming = prefersShallowSwimming;
        setCanFloat(true);
    }
}

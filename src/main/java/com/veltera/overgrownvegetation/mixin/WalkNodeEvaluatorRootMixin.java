/*
 * Extends walking pathfinding for mobs that PlantSideRules.isPlantSide accepts. getStart is
 * replaced by the node at the mob's m_20183_ position when the mob fails m_20096_ and is touching
 * roots or on a rope path. After vanilla getNeighbors fills the array, RootPath.addNeighbors may
 * append more nodes. RootPath reaches back into this evaluator as a NodeSource to get nodes by
 * coordinates.
 */
package com.veltera.overgrownvegetation.mixin;

import com.veltera.overgrownvegetation.corruption.cliff.RootClimb;
import com.veltera.overgrownvegetation.corruption.cliff.RootClimbAssist;
import com.veltera.overgrownvegetation.corruption.cliff.RootPath;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WalkNodeEvaluator.class)
public abstract class WalkNodeEvaluatorRootMixin extends NodeEvaluator implements RootPath.NodeSource {
    @Shadow protected abstract Node m_230631_(BlockPos pos);

    @Override
    public Node overgrown$node(int x, int y, int z) {
        // Delegates to the inherited m_5676_, so RootPath gets its nodes from this evaluator
        // instead of building them itself.
        return m_5676_(x, y, z);
    }

    /**
     * The last mob whose plant-side result was computed. A different mob reference triggers a
     * fresh isPlantSide call, and the same mob reuses overgrown$plantSide.
     */
    @Unique private Mob overgrown$checkedMob;
    @Unique private boolean overgrown$plantSide;

    @Inject(method = "getStart", at = @At("HEAD"), cancellable = true)
    private void overgrown$startOnRope(CallbackInfoReturnable<Node> callback) {
        Mob mob = this.f_77313_;
        if (mob == null || mob.m_20096_() || !PlantSideRules.isPlantSide(mob)) {
            return;
        }
        // Plant-side mobs off the ground that are neither touching roots nor on a rope path keep
        // vanilla's start node.
        if (!RootClimb.touching(mob) && !RootClimbAssist.onRopePath(mob)) {
            return;
        }
        callback.setReturnValue(m_230631_(mob.m_20183_()));
    }

    @Inject(method = "getNeighbors", at = @At("RETURN"), cancellable = true)
    private void overgrown$addRootClimbNodes(Node[] out, Node current,
                                             CallbackInfoReturnable<Integer> callback) {
        Mob mob = this.f_77313_;
        // Without a mob or f_77312_ there is nothing to hand RootPath, so vanilla's neighbour
        // count stands.
        if (mob == null || f_77312_ == null) {
            return;
        }
        // The plant-side check is cached per mob.
        if (mob != overgrown$checkedMob) {
            overgrown$checkedMob = mob;
            overgrown$plantSide = PlantSideRules.isPlantSide(mob);
        }
        if (!overgrown$plantSide) {
            return;
        }
        int count = callback.getReturnValueI();
        // Given vanilla's count, addNeighbors returns how many nodes it added. For example, 5
        // vanilla neighbours plus 2 added gives a return of 7, and 0 added leaves the result
        // unchanged.
        int added = RootPath.addNeighbors(f_77312_, current, out, count, f_77316_, this);
        if (added > 0) {
            callback.setReturnValue(count + added);
        }
    }
}

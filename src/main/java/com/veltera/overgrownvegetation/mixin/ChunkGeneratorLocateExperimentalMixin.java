package com.veltera.overgrownvegetation.mixin;

import com.mojang.datafixers.util.Pair;
import com.veltera.overgrownvegetation.base.gen.AlliedBaseStructure;
import com.veltera.overgrownvegetation.difficulty.ExperimentalFeatures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes an allied base impossible to locate when experimental worldgen is off.
 *
 * <p>A search that names only allied bases fails (null); a search that also
 * names any other structure runs as vanilla.</p>
 */
@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorLocateExperimentalMixin {

    @Inject(method = "findNearestMapStructure", at = @At("HEAD"), cancellable = true)
    private void overgrown_vegetation$skipAlliedBasesWhenOff(ServerLevel level, HolderSet<Structure> structures,
                                                             BlockPos from, int searchRadius, boolean skipKnown,
                                                             CallbackInfoReturnable<Pair<BlockPos, Holder<Structure>>> cir) {
        // An empty set is left to vanilla, so this mixin never turns an empty search into a forced
        // null.
        if (ExperimentalFeatures.worldgenEnabled() || structures.size() == 0) {
            return; // vanilla search, vanilla empty-set behaviour
        }
        for (Holder<Structure> structure : structures) {
            if (!(structure.value() instanceof AlliedBaseStructure)) {
                return; // searching something else too — vanilla search
            }
        }
        // This is reached only when every named structure is an allied base. Setting the return
        // value cancels the vanilla search and reports nothing found.
        cir.setReturnValue(null);
    }
}

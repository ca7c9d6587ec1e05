/*
 * Puts the mod's six world-generation features into one deferred register under the
 * "overgrown_vegetation" namespace and keeps a holder for each. Each feature is built inside a
 * supplier from the codec of its own Config class, so no feature object exists yet when this class
 * loads. register(IEventBus) then attaches that register to a bus.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.port.registries.DeferredHolder;
import com.veltera.overgrownvegetation.port.registries.DeferredRegister;
import com.veltera.overgrownvegetation.worldgen.ForcedTreeFeature;
import com.veltera.overgrownvegetation.worldgen.GiantTreeFeature;
import com.veltera.overgrownvegetation.worldgen.SigillariaTreeFeature;
import com.veltera.overgrownvegetation.worldgen.StructureTreeFeature;
import com.veltera.overgrownvegetation.worldgen.TreeFernFeature;
import com.veltera.overgrownvegetation.worldgen.grammar.GrammarStructureFeature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.eventbus.api.IEventBus;

/** Registry d'Features (worldgen). */
public final class ModFeatures {
    private ModFeatures() {}

    /**
     * The string passed to each register call below becomes the path of that feature's id in this
     * namespace, so renaming one changes the id that world-generation data must use.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.f_256833_, "overgrown_vegetation");

    /**
     * Each constructor gets its Config codec, which the game uses to read that feature's
     * configuration.
     */
    public static final DeferredHolder<Feature<?>, StructureTreeFeature> STRUCTURE_TREE =
            FEATURES.register("structure_tree", () -> new StructureTreeFeature(StructureTreeFeature.Config.CODEC));

    public static final DeferredHolder<Feature<?>, ForcedTreeFeature> FORCED_TREE =
            FEATURES.register("forced_tree", () -> new ForcedTreeFeature(ForcedTreeFeature.Config.CODEC));

    public static final DeferredHolder<Feature<?>, SigillariaTreeFeature> SIGILLARIA_TREE =
            FEATURES.register("sigillaria_tree", () -> new SigillariaTreeFeature(SigillariaTreeFeature.Config.CODEC));

    public static final DeferredHolder<Feature<?>, TreeFernFeature> TREE_FERN =
            FEATURES.register("tree_fern", () -> new TreeFernFeature(TreeFernFeature.Config.CODEC));

    public static final DeferredHolder<Feature<?>, GiantTreeFeature> GIANT_TREE =
            FEATURES.register("giant_tree", () -> new GiantTreeFeature(GiantTreeFeature.Config.CODEC));

    public static final DeferredHolder<Feature<?>, GrammarStructureFeature> GRAMMAR_STRUCTURE =
            FEATURES.register("grammar_structure", () -> new GrammarStructureFeature(GrammarStructureFeature.Config.CODEC));

    /**
     * All six register calls above have already run when this executes, because they are static
     * initializers and calling this method first initializes the class.
     */
    public static void register(IEventBus bus) {
        FEATURES.register(bus);
    }
}

package com.veltera.overgrownvegetation.effect;

import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Maps each supported species to its own overgrown corpse block.
 * Baby zombies take the dedicated baby corpse. The type map lives in this effect
 * layer rather than in the {@code corpse} package, so the corpse blocks know
 * nothing about entities.
 */
public final class SpeciesCorpses {

    /**
     * Each value is a method reference, so the registry getter runs only when a corpse is
     * requested. Keys match the exact runtime class, and Map.ofEntries throws at class
     * initialisation if a key appears twice.
     */
    private static final Map<Class<? extends LivingEntity>, Supplier<Block>> MAP = Map.ofEntries(
            Map.entry(Cow.class, ModBlocks.OVERGROWN_COW_CORPSE::get),
            Map.entry(Pig.class, ModBlocks.OVERGROWN_PIG_CORPSE::get),
            Map.entry(Sheep.class, ModBlocks.OVERGROWN_SHEEP_CORPSE::get),
            Map.entry(Chicken.class, ModBlocks.OVERGROWN_CHICKEN_CORPSE::get),
            Map.entry(Creeper.class, ModBlocks.OVERGROWN_CREEPER_CORPSE::get),
            Map.entry(Spider.class, ModBlocks.OVERGROWN_SPIDER_CORPSE::get),
            Map.entry(Villager.class, ModBlocks.OVERGROWN_VILLAGER_CORPSE::get),
            Map.entry(Zombie.class, ModBlocks.OVERGROWN_ZOMBIE_CORPSE::get),
            Map.entry(Skeleton.class, ModBlocks.OVERGROWN_SKELETON_CORPSE::get),
            Map.entry(EnderMan.class, ModBlocks.OVERGROWN_ENDERMAN_CORPSE::get),
            Map.entry(Piglin.class, ModBlocks.OVERGROWN_PIGLIN_CORPSE::get),
            Map.entry(PiglinBrute.class, ModBlocks.OVERGROWN_PIGLIN_BRUTE_CORPSE::get),
            Map.entry(ZombifiedPiglin.class, ModBlocks.OVERGROWN_ZOMBIFIED_PIGLIN_CORPSE::get),
            Map.entry(WitherSkeleton.class, ModBlocks.OVERGROWN_WITHER_SKELETON_CORPSE::get),
            Map.entry(Hoglin.class, ModBlocks.OVERGROWN_HOGLIN_CORPSE::get),
            Map.entry(Zoglin.class, ModBlocks.OVERGROWN_ZOGLIN_CORPSE::get),
            Map.entry(Strider.class, ModBlocks.OVERGROWN_STRIDER_CORPSE::get),
            Map.entry(IronGolem.class, ModBlocks.OVERGROWN_IRON_GOLEM_CORPSE::get),
            Map.entry(Warden.class, ModBlocks.OVERGROWN_WARDEN_CORPSE::get));

    /**
     * The corpse block for this death, or {@code null} when no corpse should remain
     * (a baby of any species other than zombie, or an unmapped type). Exact type
     * match — subclasses don't inherit a species' corpse.
     */
    @Nullable
    public static BlockState corpseStateFor(LivingEntity entity) {
        // Babies are handled before the map lookup so that, for example, a baby cow never gets the
        // adult cow corpse.
        if (entity.isBaby()) {
            // This is an exact class comparison, so only plain Zombie babies leave a corpse.
            // Babies of Zombie subclasses get null.
            return entity.getClass() == Zombie.class
                    ? ModBlocks.OVERGROWN_BABY_ZOMBIE_CORPSE.get().defaultBlockState() : null;
        }
        // The lookup uses getClass(), so an instance of an unlisted subclass finds no entry and
        // yields null.
        Supplier<Block> supplier = MAP.get(entity.getClass());
        return supplier == null ? null : supplier.get().defaultBlockState();
    }

    private SpeciesCorpses() {}
}

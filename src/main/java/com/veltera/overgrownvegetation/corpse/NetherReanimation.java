package com.veltera.overgrownvegetation.corpse;

import com.veltera.overgrownvegetation.base.build.BaseRefuge;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedFlyer;
import com.veltera.overgrownvegetation.registry.ModEntities;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.ForgeEventFactory;
import com.veltera.overgrownvegetation.port.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces ghasts and blazes with their parasitized forms. {@link #begin} spawns the parasitized
 * body and hides the original mob, which is then discarded on its next entity tick.
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NetherReanimation {
    private NetherReanimation() {}

    /**
     * Lookups use the exact runtime class, so subclasses of Ghast or Blaze do not match.
     */
    private static final Map<Class<? extends LivingEntity>, Supplier<? extends EntityType<? extends AbstractParasitizedFlyer>>>
            MAP = Map.of(Ghast.class, ModEntities.PARASITIZED_GHAST,
                    Blaze.class, ModEntities.PARASITIZED_BLAZE);
    /** Hidden bodies waiting to be discarded. Weak keys so unloaded entities are not held. */
    private static final Set<LivingEntity> PENDING = Collections.newSetFromMap(new WeakHashMap<>());

    /** Which parasitized form this living type becomes, or null when it has none. Babies are excluded. */
    @Nullable
    public static EntityType<?> parasitizedTypeFor(LivingEntity entity) {
        Supplier<? extends EntityType<? extends AbstractParasitizedFlyer>> type = MAP.get(entity.getClass());
        // Babies get null even when their class matches.
        return type == null || entity.isBaby() ? null : type.get();
    }

    /** Whether this living entity has a parasitized replacement. */
    public static boolean handles(LivingEntity entity) {
        return MAP.containsKey(entity.getClass()) && !entity.isBaby();
    }

    /**
     * Creates the parasitized flyer in the mob's place, copies its pose, name and persistence,
     * finalizes it and starts it dormant, then hides this mob until its next tick. Returns false
     * when no replacement applies or the spawn is blocked.
     */
    public static boolean begin(LivingEntity living) {
        Supplier<? extends EntityType<? extends AbstractParasitizedFlyer>> supplier = MAP.get(living.getClass());
        // On the client, or for babies, nothing is created.
        if (supplier == null || living.isBaby() || !(living.level() instanceof ServerLevel level)) return false;
        EntityType<? extends AbstractParasitizedFlyer> type = supplier.get();
        // Both spawn blocks are checked before anything is created, so a blocked conversion leaves
        // the original mob visible and in place.
        if (Peaceful.blocksSpawn(level, type) || BaseRefuge.blocksSpawn(level, type, living.blockPosition())) {
            return false;
        }
        AbstractParasitizedFlyer flyer = type.create(level);
        // create may return null; in that case the original mob is left untouched.
        if (flyer == null) return false;
        flyer.moveTo(living.getX(), living.getY(), living.getZ(), living.getYRot(), living.getXRot());
        // Current and previous body and head rotations are both set, so the first frames do not
        // interpolate from a default rotation.
        flyer.f_20883_ = living.f_20883_;
        flyer.f_20884_ = living.f_20883_;
        flyer.f_20885_ = living.f_20885_;
        flyer.f_20886_ = living.f_20885_;
        // The flyer is finalized as a conversion with no spawn group data.
        ForgeEventFactory.onFinalizeSpawn(flyer, level, level.getCurrentDifficultyAt(living.blockPosition()),
                MobSpawnType.CONVERSION, null, null);
        flyer.startDormant();
        if (living.hasCustomName()) {
            flyer.setCustomName(living.getCustomName());
            flyer.setCustomNameVisible(living.isCustomNameVisible());
        }
        // Only a Mob carries a persistence flag to copy.
        if (living instanceof Mob source && source.isPersistenceRequired()) flyer.setPersistenceRequired();
        level.addFreshEntity(flyer);

        // The original is only hidden here; onEntityTick discards it on its next server tick.
        living.setInvisible(true);
        PENDING.add(living);
        return true;
    }

    /** Discards a hidden body on its next server-side entity tick. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // remove returns true only once, so each hidden body is discarded exactly once. Client
        // ticks are ignored.
        if (!(entity instanceof LivingEntity living) || entity.level().isClientSide()
                || !PENDING.remove(living)) return;
        living.discard();
    }
}

/*
 * Central predicates that decide whether a living entity is on the plant side, spreads infection,
 * or bursts after death, plus the tick at which a burst happens. The spread and burst checks both
 * consult the swappable TRANSFORMED predicate, so replacing it changes both answers at once. Burst
 * eligibility is split in two: burstsWith covers ordinary deaths and rejects entities whose class
 * declares its own tickDeath, while burstsAtRemoval accepts only those, so for the same
 * transformed flag at most one of them returns true.
 */
package com.veltera.overgrownvegetation.spore;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.BlightFernEntity;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.entity.HiveNodeEntity;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.ParasitizedMob;

import cpw.mods.modlauncher.api.INameMappingService;

import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

/**
 * 植物侧的判定规则 —— 注入 / 传播 / 死亡爆发三条线共用的唯一定义点。
 */
public final class PlantSideRules {

    /** 免于死后爆发的实体类型标签。 */
    public static final TagKey<EntityType<?>> DEATH_BURST_EXEMPT = TagKey.m_203882_(Registries.f_256939_,
            OvergrownVegetation.id("death_burst_exempt"));

    /**
     * Holds only static members and cannot be instantiated.
     */
    private PlantSideRules() {
    }

    /**
     * 被转化实体的判定;默认恒 false,可在外部替换。传播判定与爆发判定读同一份答案。
     */
    public static volatile Predicate<LivingEntity> TRANSFORMED = entity -> false;

    /**
     * The field is read on every call, and it is volatile, so a predicate swapped in from another
     * thread takes effect on the next check.
     */
    public static boolean isTransformed(LivingEntity mobEntity) {
        return TRANSFORMED.test(mobEntity);
    }

    /** 爆发组 = 除 CRITTER_PREY / CRITTER_HUNTER 之外的全部 MobGroup。 */
    public static boolean inBurstGroups(EntityType<?> type) {
        // Walks the MobGroup values and returns on the first group that contains the type; a type
        // found only in the two critter groups yields false.
        for (MobGroup group : MobGroup.values()) {
            if (group == MobGroup.CRITTER_PREY || group == MobGroup.CRITTER_HUNTER)
                continue;
            if (group.contains(type))
                return true;
        }
        return false;
    }

    /** 传播判定:在爆发组内,或已被转化。 */
    public static boolean isInfector(LivingEntity entity) {
        // The group check runs first, so the transformed predicate is consulted only for types
        // outside every burst group.
        return inBurstGroups(entity.m_6095_()) || isTransformed(entity);
    }

    /**
     * 植物侧实体判定:PLANT_SIDE 标签、寄生 / 植物实体、任一 MobGroup 成员,或已被转化。
     */
    public static boolean isPlantSide(LivingEntity entity) {
        // MobGroup.of is not filtered, unlike inBurstGroups, which skips the two critter groups.
        EntityType<?> type = entity.m_6095_();
        return type.m_204039_(ModTags.PLANT_SIDE)
                || entity instanceof ParasitizedMob
                || entity instanceof AbstractParasitizedMonster
                || entity instanceof BlightFernEntity
                || entity instanceof HiveNodeEntity
                || MobGroup.of(type) != null
                || isTransformed(entity);
    }

    /** 死后是否爆发(以实体自身的转化状态判定)。 */
    public static boolean bursts(LivingEntity entity) {
        // Callers that already hold the transformed state can pass it to burstsWith and skip a
        // second predicate call.
        return burstsWith(entity, isTransformed(entity));
    }

    /** {@link #bursts} 的内核,转化状态由调用方传入。 */
    public static boolean burstsWith(LivingEntity entity, boolean transformed) {
        // Cheapest gate first: an entity that is neither transformed nor in a burst group never
        // bursts, whatever the later checks would say.
        if (!transformed && !inBurstGroups(entity.m_6095_())) {
            return false;
        }
        // 标签豁免
        if (entity.m_6095_().m_204039_(DEATH_BURST_EXEMPT)) {
            return false;
        }
        // 已发育的寄生体不爆发
        if (entity instanceof DevelopedParasitized) {
            return false;
        }
        // 自带长死亡过程的实体在此不爆发,由移除时的判定接手
        if (ownsLongDeath(entity)) {
            return false;
        }
        // 末影龙不爆发
        return !(entity instanceof EnderDragon);
    }

    /**
     * 移除时的爆发判定:只对自带长死亡过程的实体成立(豁免标签与末影龙除外)。
     */
    public static boolean burstsAtRemoval(LivingEntity entity, boolean transformed) {
        // Same gate and exemptions as burstsWith, except that DevelopedParasitized is not checked;
        // the answer is ownsLongDeath, the mirror of its rejection in burstsWith.
        if (!transformed && !inBurstGroups(entity.m_6095_()))
            return false;
        if (entity.m_6095_().m_204039_(DEATH_BURST_EXEMPT)
                || entity instanceof EnderDragon)
            return false;
        return ownsLongDeath(entity);
    }

    /**
     * 自带长死亡过程:实体类型不属于本模组,且其类自声明覆写了 tickDeath。
     */
    public static boolean ownsLongDeath(LivingEntity entity) {
        // Entity types whose registry id carries the literal mod id string are never treated as
        // owning a long death, even if their class declares tickDeath.
        if ("overgrown_vegetation".equals(BuiltInRegistries.f_256780_
                .m_7981_(entity.m_6095_()).m_135827_()))
            return false;
        // ClassValue caches the answer per class, so the reflective climb runs once per entity
        // class.
        return OVERRIDES_TICK_DEATH.get(entity.getClass());
    }

    /** tickDeath 在当前运行环境下的方法名。 */
    private static final String TICK_DEATH = ObfuscationReflectionHelper.remapName(
            INameMappingService.Domain.METHOD, "m_6153_");
    /**
     * 沿父类爬到 LivingEntity 为止,途中任一类自声明了 tickDeath 即为 true。
     */
    private static final ClassValue<Boolean> OVERRIDES_TICK_DEATH = new ClassValue<>() {
        // Starts at the entity's own class and stops before LivingEntity, so LivingEntity's own
        // declaration never counts; only a subclass declaring the method yields true.
        @Override
        protected Boolean computeValue(Class<?> type) {
            Class<?> cursor = type;
            while (cursor != null && cursor != LivingEntity.class) {
                try {
                    // getDeclaredMethod only sees no-argument methods declared on that exact
                    // class, hence the manual climb through superclasses.
                    cursor.getDeclaredMethod(TICK_DEATH);
                    return true;
                } catch (NoSuchMethodException none) {
                    cursor = cursor.getSuperclass();
                } catch (SecurityException | LinkageError sealed) {
                    return false; // 判不准时按未覆写处理
                }
            }
            // Reached LivingEntity, or ran out of superclasses, without finding a declaration.
            return false;
        }
    };

    /** 死亡动画时长(tick);未登记为 0。 */
    public static int deathAnimTicks(LivingEntity entity) {
        // Looks up the entity type's registry id in the fixed table; any type not listed gets 0.
        Integer ticks = DEATH_ANIM_TICKS.get(BuiltInRegistries.f_256780_
                .m_7981_(entity.m_6095_()));
        return ticks == null ? 0 : ticks;
    }

    /**
     * Map.of builds an immutable map and rejects duplicate keys when the class initialises, so
     * each id maps to exactly one duration.
     */
    private static final Map<ResourceLocation, Integer> DEATH_ANIM_TICKS = Map.of(
            OvergrownVegetation.id("falcimnes"), 34,
            OvergrownVegetation.id("phyllosens"), 40,
            OvergrownVegetation.id("acumnes"), 32);

    /**
     * 爆发时刻 = 死亡动画时长 + 最短延迟 + 按实体 id 错开的偏移。
     */
    public static int burstTick(LivingEntity corpse) {
        // Worked example: a falcimnes corpse with id 7 gives 34 + 15 + floorMod(217, 4) = 34 + 15
        // + 1 = 50; floorMod keeps the offset in 0..3 even when id * 31 overflows to a negative
        // int.
        return deathAnimTicks(corpse) + BURST_TICK_MIN
                + Math.floorMod(corpse.m_19879_() * 31, BURST_TICK_SPREAD);
    }

    /** 爆发的最短延迟(tick)与错峰范围。 */
    public static final int BURST_TICK_MIN = 15;
    /**
     * The offset spans 0 to BURST_TICK_SPREAD - 1, so an unlisted entity gets 15 to 18; the spread
     * must stay positive, since floorMod throws on a zero divisor.
     */
    public static final int BURST_TICK_SPREAD = 4;
}

/*
 * Keeps hostile mobs from spawning inside bases that have not fallen, using two Forge spawn
 * events. The placement check denies spawns by entity type, testing the block column's centre. The
 * finalize stage judges the concrete mob at its exact x,z, which lets raiders already in a raid
 * through. Both handlers act only on spawn types in WORLD_SPAWNS, and only when they run on the
 * server main thread. Coverage comes from a scan of every site of the server's BaseSites in the
 * same dimension: a bounding-box test first, then the site's exact containment test.
 */
package com.veltera.overgrownvegetation.base.build;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.phase.MobGroup;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.living.MobSpawnEvent;

/**
 * 避难所:未陷落基地的范围内不生成敌对生物。范围由 {@link BaseSites} 中的基地决定。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BaseRefuge {

    /** 会被拦截的世界生成来源。 */
    static final Set<MobSpawnType> WORLD_SPAWNS = EnumSet.of(MobSpawnType.NATURAL,
            MobSpawnType.CHUNK_GENERATION, MobSpawnType.PATROL, MobSpawnType.REINFORCEMENT,
            MobSpawnType.EVENT, MobSpawnType.MOB_SUMMONED, MobSpawnType.JOCKEY);

    /** 该坐标是否落在某个未陷落基地的避难范围内。 */
    public static boolean covers(ServerLevel level, double worldX, double worldZ) {
        // Flooring maps fractional coordinates to their block column, negatives included: -0.5
        // becomes -1, not 0.
        return siteAt(level, Mth.floor(worldX), Mth.floor(worldZ)) != null;
    }

    @Nullable
    public static BaseSite siteAt(ServerLevel level, int worldX, int worldZ) {
        // Sites are checked in the order all() returns them, so where two open sites overlap the
        // first match is returned.
        for (BaseSite site : BaseSites.get(level.getServer()).all()) {
            if (site.fallen() || !site.dimension.equals(level.dimension())) {
                continue;
            }
            // 先用廉价的外接矩形筛,落在矩形内才做精确判定
            int[] box = site.refugeBox();
            // The comparisons treat the box as inclusive {minX, minZ, maxX, maxZ} in world
            // coordinates.
            if (worldX >= box[0] && worldX <= box[2] && worldZ >= box[1] && worldZ <= box[3]) {
                if (site.contains(worldX, worldZ, site.level())) {
                    return site;
                }
            }
        }
        return null;
    }

    /** 该类型在此位置的生成是否应被拦下。 */
    public static boolean blocksSpawn(ServerLevel level, EntityType<?> type, BlockPos pos) {
        // Adding 0.5 tests the column centre, which covers() floors back to the same block column.
        return isBlockedType(type) && covers(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }

    /** 按类型判断是否拦截。 */
    public static boolean isBlockedType(EntityType<?> type) {
        Boolean fixed = fixedVerdict(type);
        // A fixed verdict from the type alone wins; otherwise only types in the MONSTER category
        // are blocked.
        return fixed != null ? fixed : type.getCategory() == MobCategory.MONSTER;
    }

    /** 按具体实体判断是否拦截——参与袭击的袭击者放行,其余同 {@link #isBlockedType} 并兼顾 {@link Enemy}。 */
    public static boolean isBlocked(Mob mob) {
        Boolean fixed = fixedVerdict(mob.getType());
        if (fixed != null) {
            return fixed;
        }
        // This runs only after the fixed verdict, so a raider whose type is in MobGroup is still
        // blocked during a raid.
        if (mob instanceof Raider raider && raider.getCurrentRaid() != null) {
            return false;
        }
        // Enemy also catches mobs that are hostile although their type's category is not MONSTER.
        return mob.getType().getCategory() == MobCategory.MONSTER || mob instanceof Enemy;
    }

    /**
     * 按类型就能定的结论:豁免标签与 boss 放行、{@link MobGroup} 中的类型拦截、本模组其余实体放行。
     * null 表示还得看具体实体。
     */
    @Nullable
    private static Boolean fixedVerdict(EntityType<?> type) {
        // The exemption tag and the boss tag are checked first, so an exempt or boss type is let
        // through even if MobGroup lists it.
        if (type.is(ModTags.REFUGE_EXEMPT) || type.is(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        if (MobGroup.of(type) != null) {
            return true;
        }
        // Remaining entities of this mod's own namespace are allowed; entities of other namespaces
        // fall through to null.
        if ("overgrown_vegetation".equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace())) {
            return false;
        }
        return null;
    }

    /** 只在服务端主线程上返回 ServerLevel,否则 null。 */
    @Nullable
    private static ServerLevel mainLevel(ServerLevelAccessor accessor) {
        ServerLevel level = accessor.getLevel();
        // Off the main thread this yields null, and both handlers then leave the spawn alone.
        return level != null && level.getServer().isSameThread() ? level : null;
    }

    /** 放置检查阶段按类型拦截。 */
    @SubscribeEvent
    public static void onSpawnPlacementCheck(MobSpawnEvent.SpawnPlacementCheck event) {
        // Spawn types outside the set, such as SPAWN_EGG or COMMAND, are never intercepted.
        if (!WORLD_SPAWNS.contains(event.getSpawnType())) {
            return;
        }
        // The type check comes before the level lookup and the site scan, so most spawns exit here
        // cheaply.
        if (isBlockedType(event.getEntityType())) {
            ServerLevel level = mainLevel(event.getLevel());
            BlockPos pos = event.getPos();
            if (level != null && covers(level, pos.getX() + 0.5, pos.getZ() + 0.5)) {
                event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.DENY);
            }
        }
    }

    /** 落点已定,按具体实体和 (x,z) 判断是否取消生成。 */
    @SubscribeEvent
    public static void onFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!WORLD_SPAWNS.contains(event.getSpawnType())) {
            return;
        }
        if (isBlocked(event.getEntity())) {
            ServerLevel level = mainLevel(event.getLevel());
            if (level != null && covers(level, event.getX(), event.getZ())) {
                event.setSpawnCancelled(true);
                event.setCanceled(true);
            }
        }
    }

    private BaseRefuge() {}
}

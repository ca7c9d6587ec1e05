/*
 * Decides the small-voice flag through three overloads: by G1Species, by entity type plus a baby
 * flag, and by a live entity. The entity overload checks baby status and type first, then falls
 * back to its hitbox area.
 */
package com.veltera.overgrownvegetation.voice;

import com.veltera.overgrownvegetation.corpse.G1Species;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** 声を小型の帯域で鳴らすかを決める。 */
public final class VoiceBands {

    /** 小型として扱うエンティティ種別。 */
    private static final Set<EntityType<?>> SMALL_HOSTS = Set.<EntityType<?>>of(
            EntityType.f_20555_,
            EntityType.f_20549_,
            EntityType.f_20517_,
            EntityType.f_20508_,
            EntityType.f_20523_,
            EntityType.f_20567_,
            EntityType.f_217014_,
            EntityType.f_20491_,
            EntityType.f_20550_,
            EntityType.f_217012_,
            EntityType.f_217013_
    );

    /** 当たり判定の 幅 × 高さ がこれ未満なら小型。 */
    private static final float SMALL_AREA = 0.36f;

    private VoiceBands() {
    }

    /** 種ごとの小型判定。 */
    public static boolean small(G1Species species) {
        // A switch expression over an enum must cover every constant, so a new G1Species value
        // will not compile until it is added here.
        return switch (species) {
            case CHICKEN, BABY_ZOMBIE -> true;
            case ZOMBIE, VILLAGER, COW, PIG, SHEEP, CREEPER,
                 SKELETON, SPIDER, ENDERMAN, IRON_GOLEM, WARDEN -> false;
        };
    }

    /** 子供か、SMALL_HOSTS に含まれる種別なら小型。 */
    public static boolean small(EntityType<?> type, boolean baby) {
        return baby || SMALL_HOSTS.contains(type);
    }

    /** 子供、小型の種別、または当たり判定の面積が小さいエンティティなら小型。 */
    public static boolean small(Entity e) {
        boolean baby = e instanceof LivingEntity le && le.m_6162_();
        if (small(e.m_6095_(), baby)) {
            return true;
        }
        // The comparison is strict: 0.5 × 0.7 = 0.35 counts as small, and 0.5 × 0.8 = 0.4 does
        // not.
        return e.m_20205_() * e.m_20206_() < SMALL_AREA;
    }
}

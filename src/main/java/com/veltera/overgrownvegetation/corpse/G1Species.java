/*
 * Maps vanilla entity types to parasitized species and their corpse blocks, in both directions.
 * ofVictim picks a species from a dying entity and ofCorpse picks one from a block. Each key is
 * used to build the asset and entity id strings, and the entity type and corpse block for each
 * species are looked up through ModG1.
 */
package com.veltera.overgrownvegetation.corpse;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.registry.ModG1;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;

/** 13 个基础物种——实体类型、尸块方块、上升时长、是否会攻击。 */
public enum G1Species {
    /**
     * The arguments are key, vanilla type supplier, baby flag, riseTicks, walkRef and attacks.
     * ZOMBIE and BABY_ZOMBIE share a vanilla type and differ only in the baby flag, which ofVictim
     * compares.
     */
    ZOMBIE("zombie", () -> EntityType.f_20501_, false, 52, 0.112, true),
    BABY_ZOMBIE("baby_zombie", () -> EntityType.f_20501_, true, 52, 0.26, true),
    VILLAGER("villager", () -> EntityType.f_20492_, false, 68, 0.112, true),
    COW("cow", () -> EntityType.f_20557_, false, 52, 0.135, true),
    PIG("pig", () -> EntityType.f_20510_, false, 52, 0.194, true),
    SHEEP("sheep", () -> EntityType.f_20520_, false, 52, 0.169, true),
    CHICKEN("chicken", () -> EntityType.f_20555_, false, 52, 0.194, true),
    CREEPER("creeper", () -> EntityType.f_20558_, false, 57, 0.194, false),
    SKELETON("skeleton", () -> EntityType.f_20524_, false, 52, 0.137, true),
    SPIDER("spider", () -> EntityType.f_20479_, false, 52, 0.124, true),
    ENDERMAN("enderman", () -> EntityType.f_20566_, false, 52, 0.194, true),
    IRON_GOLEM("iron_golem", () -> EntityType.f_20460_, false, 52, 0.135, true),
    WARDEN("warden", () -> EntityType.f_217015_, false, 52, 0.194, true);

    private final String key;
    private final Supplier<EntityType<?>> vanilla;
    private final boolean baby;
    private final int riseTicks;
    private final double walkRef;
    private final boolean attacks;

    G1Species(String key, Supplier<EntityType<?>> vanilla, boolean baby,
              int riseTicks, double walkRef, boolean attacks) {
        this.key = key;
        this.vanilla = vanilla;
        this.baby = baby;
        this.riseTicks = riseTicks;
        this.walkRef = walkRef;
        this.attacks = attacks;
    }

    /**
     * With the key "zombie" these give "overgrown_zombie" and "parasitized_zombie".
     */
    public String assetName() { return "overgrown_" + key; }
    public String entityId() { return "parasitized_" + key; }
    public String key() { return key; }
    public int riseTicks() { return riseTicks; }
    public double walkRef() { return walkRef; }
    public boolean attacks() { return attacks; }
    /**
     * WARDEN is the one species that fails this, so ofVictim never returns it, although ofCorpse
     * still can.
     */
    public boolean infectable() { return this != WARDEN; }

    @SuppressWarnings("unchecked")
    public EntityType<? extends AbstractParasitizedMonster> entityType() {
        return (EntityType<? extends AbstractParasitizedMonster>) ModG1.entity(this).get();
    }

    public Block corpseBlock() { return ModG1.corpse(this).get(); }

    @Nullable
    public static G1Species ofCorpse(Block block) {
        for (G1Species species : values()) {
            if (species.corpseBlock() == block) return species;
        }
        return null;
    }

    @Nullable
    public static G1Species ofVictim(LivingEntity entity) {
        for (G1Species species : values()) {
            if (entity.m_6095_() == species.vanilla.get()
                    && entity.m_6162_() == species.baby
                    && species.infectable()) return species;
        }
        return null;
    }

    /** 幼体且其实体类型属于名单中可感染的物种时返回 true。 */
    public static boolean isChildOfListedSpecies(LivingEntity entity) {
        // Unlike ofVictim, this ignores each species' baby flag, so a baby cow matches COW here
        // even though ofVictim returns null for it.
        if (!entity.m_6162_()) return false;
        for (G1Species species : values()) {
            if (entity.m_6095_() == species.vanilla.get() && species.infectable()) return true;
        }
        return false;
    }
}

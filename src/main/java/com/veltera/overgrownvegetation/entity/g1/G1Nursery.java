/*
 * Lists the juvenile stage for each base species: health, hitbox width and height, and bud and pod
 * counts per constant, plus stage length constants shared by all kinds. id() and assetName()
 * derive the registry name and asset name from the key. of() maps an entity type back to its
 * constant by matching id() against a string read from the type's registry entry, and returns null
 * on no match.
 */
package com.veltera.overgrownvegetation.entity.g1;

import com.veltera.overgrownvegetation.corpse.G1Species;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

/**
 * G1 juvenile (nursery) parasitized monsters.
 */
public enum G1Nursery {
    /**
     * Arguments are key, base species, health, width, height, buds, pods. Each health is the
     * matching G1Developed health times 1.5, with COW and PIG's 22.5 written as 23, and G1Rooted
     * uses the same values.
     */
    ZOMBIE("zombie", G1Species.ZOMBIE, 45, 1.2F, 1.0F, 6, 2),
    BABY_ZOMBIE("baby_zombie", G1Species.BABY_ZOMBIE, 36, 0.9F, 0.7F, 4, 1),
    VILLAGER("villager", G1Species.VILLAGER, 45, 1.2F, 1.1F, 6, 2),
    SKELETON("skeleton", G1Species.SKELETON, 45, 1.2F, 1.0F, 6, 2),
    ENDERMAN("enderman", G1Species.ENDERMAN, 90, 1.2F, 1.0F, 6, 2),
    COW("cow", G1Species.COW, 23, 1.3F, 1.2F, 6, 2),
    PIG("pig", G1Species.PIG, 23, 1.1F, 1.0F, 6, 2),
    SHEEP("sheep", G1Species.SHEEP, 18, 1.2F, 1.1F, 6, 2),
    /**
     * CHICKEN and BABY_ZOMBIE are the two kinds with fewer buds and pods, 4 and 1, against 6 and 2
     * for every other kind.
     */
    CHICKEN("chicken", G1Species.CHICKEN, 9, 0.8F, 0.6F, 4, 1),
    SPIDER("spider", G1Species.SPIDER, 36, 1.2F, 1.0F, 6, 2),
    CREEPER("creeper", G1Species.CREEPER, 45, 1.2F, 1.0F, 6, 2);

    public static final int SPROUT = 32;
    public static final int SPROUT_AT = 12;
    public static final int HATCH = 60;
    public static final int HATCH_AT = 24;
    /**
     * EMERGE and WITHER hold the same values as G1Rooted's constants of the same names but are
     * declared separately, so changing one does not change the other.
     */
    public static final int EMERGE = 60;
    public static final int WITHER = 44;
    private final String key;
    private final G1Species base;
    public final double health;
    public final float width, height;
    /** Number of buds. */
    public final int buds;
    /** Number of pods. */
    public final int pods;

    G1Nursery(String key, G1Species base, double health, float width,
              float height, int buds, int pods) {
        this.key = key;
        this.base = base;
        this.health = health;
        this.width = width;
        this.height = height;
        this.buds = buds;
        this.pods = pods;
    }

    public String key() { return key; }
    public G1Species base() { return base; }

    public String id() { return "nursery_parasitized_" + key; }
    /**
     * For example SHEEP gives g1_sheep_nursery, while id() gives nursery_parasitized_sheep.
     */
    public String assetName() { return "g1_" + key + "_nursery"; }

    public static @Nullable G1Nursery of(EntityType<?> type) {
        String p = BuiltInRegistries.f_256780_.m_7981_(type).m_135815_();
        // The first constant whose id matches wins, so keys must stay distinct.
        for (G1Nursery n : values()) if (n.id().equals(p)) return n;
        return null;
    }
}

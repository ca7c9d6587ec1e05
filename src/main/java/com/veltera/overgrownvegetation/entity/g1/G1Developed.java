/*
 * Holds a fixed stat table for each fully developed parasitized kind, one constant per base
 * species, with each row's thirteen constructor arguments stored as fields. id() builds a registry
 * name from a key, and of() maps an entity type back to its constant by comparing that name
 * against a string read from the type's registry entry. A few boolean helpers pick out kinds by
 * identity or by lunge value to serve as behaviour flags.
 */
package com.veltera.overgrownvegetation.entity.g1;

import com.veltera.overgrownvegetation.corpse.G1Species;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

/**
 * G1 fully-developed parasitized monsters.
 */
public enum G1Developed {
    /**
     * Argument order is key, base species, health, attack, speed, width, height, walkRef, recover,
     * burst, reach, knock, lunge. Keys must stay distinct: of() returns the first constant whose
     * id matches, so a duplicate key would make the later constant unreachable by lookup.
     */
    ZOMBIE("zombie", G1Species.ZOMBIE, 30, 5, 0.25, 0.6F, 1.95F, 0.135, 16, 15, 0.5, 0.5, 0),
    BABY_ZOMBIE("baby_zombie", G1Species.BABY_ZOMBIE, 24, 3, 0.36, 0.6F, 0.8F, 0.280, 14, 10, 0, 0, 0),
    VILLAGER("villager", G1Species.VILLAGER, 30, 5, 0.28, 0.8F, 1.9F, 0.169, 16, 18, 0, 0.8, 0),
    /**
     * COW and SHEEP are the only rows with a positive lunge, which makes holdsDistance() true for
     * them.
     */
    COW("cow", G1Species.COW, 15, 5, 0.25, 1.0F, 1.5F, 0.135, 14, 13, 0, 0.9, 2),
    PIG("pig", G1Species.PIG, 15, 5, 0.30, 1.0F, 1.0F, 0.194, 14, 14, 0, 0, 0),
    SHEEP("sheep", G1Species.SHEEP, 12, 5, 0.28, 0.9F, 1.7F, 0.169, 14, 14, 0, 0.8, 3),
    CHICKEN("chicken", G1Species.CHICKEN, 6, 4, 0.30, 0.5F, 1.0F, 0.194, 14, 13, 1.42, 0, 0),
    CREEPER("creeper", G1Species.CREEPER, 30, 4, 0.30, 0.6F, 1.7F, 0.194, 14, 18, 1.37, 0, 0),
    SKELETON("skeleton", G1Species.SKELETON, 30, 5, 0.28, 0.6F, 1.99F, 0.166, 14, 18, 0.5, 0.6, 0),
    SPIDER("spider", G1Species.SPIDER, 24, 4, 0.30, 1.4F, 1.2F, 0.124, 14, 18, 0.5, -0.3, 0),
    ENDERMAN("enderman", G1Species.ENDERMAN, 60, 9, 0.30, 0.6F, 3.0F, 0.193, 14, 18, 1.0, 0.6, 0);

    private final String key;
    private final G1Species base;
    public final double health;
    public final double attack;
    /** Movement speed attribute. */
    public final double speed;
    public final float width;
    public final float height;
    public final double walkRef;
    public final int recover;
    public final int burst;
    public final double reach;
    public final double knock;
    /** Lunge scale; 0 means no lunge. */
    public final double lunge;

    G1Developed(String key, G1Species base, double health, double attack, double speed,
                float width, float height, double walkRef, int recover, int burst,
                double reach, double knock, double lunge) {
        this.key = key;
        this.base = base;
        this.health = health;
        this.attack = attack;
        this.speed = speed;
        this.width = width;
        this.height = height;
        this.walkRef = walkRef;
        this.recover = recover;
        this.burst = burst;
        this.reach = reach;
        this.knock = knock;
        this.lunge = lunge;
    }

    public String key() { return key; }
    public G1Species base() { return base; }

    /** Enderman's hit pushes sideways. */
    public boolean knockSideways() { return this == ENDERMAN; }
    /** Zombie and villager push through a raised shield. */
    public boolean pushesThroughShield() {
        // VILLAGER passes this check but fails shieldPushFull(), so it is the one kind whose
        // shield push is not full.
        return this == ZOMBIE || this == VILLAGER;
    }
    /** Only the zombie's shield push is full. */
    public boolean shieldPushFull() { return this == ZOMBIE; }
    /** Lunging kinds and the chicken keep their distance. */
    public boolean holdsDistance() {
        // True for COW, SHEEP and CHICKEN. The chicken's lunge is 0, so it needs the identity
        // test.
        return lunge > 0.0 || this == CHICKEN;
    }

    /**
     * For example ZOMBIE gives developed_parasitized_zombie, and of() relies on that exact string.
     */
    public String id() { return "developed_parasitized_" + key; }

    public static @Nullable G1Developed of(EntityType<?> type) {
        String p = BuiltInRegistries.f_256780_.m_7981_(type).m_135815_();
        // Linear scan over the eleven constants. It returns null when no id equals the string, for
        // example for a type whose string lacks the developed_parasitized_ prefix.
        for (G1Developed d : values()) if (d.id().equals(p)) return d;
        return null;
    }
}

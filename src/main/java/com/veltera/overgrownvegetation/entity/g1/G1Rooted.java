/*
 * Describes the mature rooted stage for each base species: health, hitbox, lash range, the height
 * of the ranged origin, three shot timings, and a signature Skill with three skill timings. Skill
 * attaches an optional animation clip and aim bone to each skill. predator() and bloom() group
 * kinds by their skill. id(), assetName() and of() follow the same key-based naming and registry
 * lookup as the other stage enums, with of() returning null when no id matches.
 */
package com.veltera.overgrownvegetation.entity.g1;

import com.veltera.overgrownvegetation.corpse.G1Species;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;

/**
 * G1 mature rooted parasitized monsters: ranged shots, a melee lash and a
 * signature skill per kind.
 */
public enum G1Rooted {
    /**
     * Argument order is key, base, health, width, height, lashRange, shootHeight, shootWindup,
     * shoot, shootRecover, skill, skillWindup, skillLength, skillRecover. Each row has a different
     * Skill, so the skill-based helpers pick fixed kinds.
     */
    ZOMBIE("zombie", G1Species.ZOMBIE, 45, 1.0F, 4.4F, 2.4, 3.7,
           16, 3, 16, Skill.GRAB, 12, 4, 16),
    /**
     * BABY_ZOMBIE and VILLAGER have a skill windup but zero skill length and recovery.
     */
    BABY_ZOMBIE("baby_zombie", G1Species.BABY_ZOMBIE, 36, 0.8F, 2.5F,
           1.5, 2.0, 16, 3, 16, Skill.SMOKE, 14, 0, 0),
    VILLAGER("villager", G1Species.VILLAGER, 45, 1.0F, 4.6F, 2.4,
           2.6, 16, 3, 16, Skill.BELL, 48, 0, 0),
    ENDERMAN("enderman", G1Species.ENDERMAN, 90, 1.0F, 4.6F, 2.4, 3.8,
           16, 3, 16, Skill.REACH, 12, 4, 16),
    /**
     * SKELETON's three skill timings are all zero, while its shootRecover of 36 is the largest in
     * the table.
     */
    SKELETON("skeleton", G1Species.SKELETON, 45, 1.0F, 5.2F, 2.4, 4.7,
           20, 3, 36, Skill.BALLISTA, 0, 0, 0),
    /**
     * The four animal kinds share lashRange 0.0 and shot timings of 20, 4 and 20.
     */
    COW("cow", G1Species.COW, 23, 1.4F, 1.6F, 0.0, 1.0,
           20, 4, 20, Skill.MILK, 12, 6, 14),
    PIG("pig", G1Species.PIG, 23, 1.2F, 1.2F, 0.0, 1.0,
           20, 4, 20, Skill.BIND, 8, 4, 20),
    SHEEP("sheep", G1Species.SHEEP, 18, 1.3F, 1.6F, 0.0, 1.0,
           20, 4, 20, Skill.LOOSE, 16, 6, 30),
    CHICKEN("chicken", G1Species.CHICKEN, 9, 0.7F, 0.9F, 0.0, 0.6,
           20, 4, 20, Skill.LAY, 12, 4, 12),
    /**
     * SPIDER and CREEPER have all shot timings at zero and are the two kinds predator() accepts.
     */
    SPIDER("spider", G1Species.SPIDER, 36, 1.0F, 1.8F, 2.4, 0.5,
           0, 0, 0, Skill.WEB, 10, 8, 14),
    CREEPER("creeper", G1Species.CREEPER, 45, 0.8F, 1.8F, 2.3, 0.5,
           0, 0, 0, Skill.BURST, 12, 3, 24);

    public static final int EMERGE = 60;
    public static final int WITHER = 44;
    /**
     * Lash timings are shared by every kind, unlike shot and skill timings, which vary per row.
     * Back to back they add up to 46.
     */
    public static final int LASH_WINDUP = 14;
    public static final int LASH = 8;
    public static final int LASH_RECOVER = 24;

    /** Signature skill of a rooted kind. */
    public enum Skill {
        /**
         * The first argument is the clip and the second the aim bone. BALLISTA is the only skill
         * without a clip, and GRAB, REACH and BALLISTA are the only ones with an aim bone.
         */
        GRAB("grab", "grab_swing"),
        SMOKE("smoke_puff", null),
        BELL("bell_ring", null),
        REACH("reach", "reach_shoulder"),
        BALLISTA(null, "ballista_aim"),
        MILK("milk", null),
        BIND("bind", null),
        LOOSE("loose", null),
        LAY("lay", null),
        WEB("web", null),
        BURST("burst", null);

        /** Animation clip name; null if none. */
        public final @Nullable String clip;
        /** Bone used for aiming; null if none. */
        public final @Nullable String aimBone;

        Skill(@Nullable String clip, @Nullable String aimBone) {
            this.clip = clip;
            this.aimBone = aimBone;
        }
    }

    private final String key;
    private final G1Species base;
    public final double health;
    public final float width, height;
    public final double lashRange;
    /** Height of the ranged origin above the entity's feet. */
    public final double shootHeight;
    public final int shootWindup, shoot, shootRecover;
    public final Skill skill;
    public final int skillWindup, skillLength, skillRecover;

    G1Rooted(String key, G1Species base, double health, float width,
             float height, double lashRange, double shootHeight,
             int shootWindup, int shoot, int shootRecover,
             Skill skill, int skillWindup, int skillLength, int skillRecover) {
        this.key = key;
        this.base = base;
        this.health = health;
        this.width = width;
        this.height = height;
        this.lashRange = lashRange;
        this.shootHeight = shootHeight;
        this.shootWindup = shootWindup;
        this.shoot = shoot;
        this.shootRecover = shootRecover;
        this.skill = skill;
        this.skillWindup = skillWindup;
        this.skillLength = skillLength;
        this.skillRecover = skillRecover;
    }

    public String key() { return key; }

    /** Web and burst kinds are predators. */
    public boolean predator() {
        return skill == Skill.WEB || skill == Skill.BURST;
    }

    /** Milk, bind, loose and lay kinds are bloom kinds. */
    public boolean bloom() {
        // Matches COW, PIG, SHEEP and CHICKEN. Since each kind has exactly one skill, no kind is
        // both a predator and a bloom kind.
        return skill == Skill.MILK || skill == Skill.BIND
                || skill == Skill.LOOSE || skill == Skill.LAY;
    }
    public G1Species base() { return base; }

    public String id() { return "rooted_parasitized_" + key; }
    public String assetName() { return "g1_" + key + "_rooted"; }

    public static @Nullable G1Rooted of(EntityType<?> type) {
        String p = BuiltInRegistries.f_256780_.m_7981_(type).m_135815_();
        // Same linear lookup as the other stage enums: the first matching id wins, and null is
        // returned when none matches.
        for (G1Rooted r : values()) if (r.id().equals(p)) return r;
        return null;
    }
}

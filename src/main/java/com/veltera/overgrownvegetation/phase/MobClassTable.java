/*
 * Holds a per-mob classification table keyed by entity id path within the overgrown_vegetation
 * namespace, plus the pricing settings. Each entry gives lineage, roles, danger level, phase and
 * whether the mob is natural. Lookups accept a string id, an entity type or an entity and return
 * null for anything unknown, while the derived helpers fall back to defaults or caller values.
 * Names stored as strings are matched to the enums ignoring case when read, so unknown names drop
 * out rather than fail.
 */
package com.veltera.overgrownvegetation.phase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class MobClassTable {

    public enum Lineage {
        PARASITE("寄生種"),
        KIN("眷属種"),
        PLANT("植物種"),
        CRITTER("環境生物");

        public final String ja;

        Lineage(String ja) { this.ja = ja; }

        @Nullable
        public static Lineage byName(@Nullable String s) {
            if (s == null) return null;
            for (Lineage l : values())
                if (l.name().equalsIgnoreCase(s)) return l;
            return null;
        }
    }

    public enum Role {
        MELEE("近接型"), RANGED("遠距離型"), SPREAD("拡散型"),
        HINDER("妨害型"), SUPPORT("支援型"), COMMAND("指揮型"), SCOUT("偵察型");

        public final String ja;

        Role(String ja) { this.ja = ja; }

        @Nullable
        public static Role byName(@Nullable String s) {
            if (s == null) return null;
            for (Role r : values())
                if (r.name().equalsIgnoreCase(s)) return r;
            return null;
        }
    }

    public static final class Price {
        public double base = 300.0;
        public double step = 1.6;
        public Map<String, Double> roles = new LinkedHashMap<>();

        /**
         * Looks up the lowercased role name, such as melee. A missing map, a missing key or a
         * factor of zero or below gives 1.0.
         */
        public double roleFactor(Role role) {
            Double f = roles == null ? null : roles.get(role.name().toLowerCase(Locale.ROOT));
            return f != null && f > 0 ? f : 1.0;
        }
    }

    public static final class Entry {
        @Nullable public String lineage;
        public List<String> roles = new ArrayList<>();
        public int danger;
        public int phase = 1;
        @Nullable public Boolean natural;

        @Nullable public Lineage lineage() {
            return Lineage.byName(lineage);
        }

        /**
         * Unknown role names are dropped; order and repeats are kept.
         */
        public List<Role> roleList() {
            List<Role> out = new ArrayList<>();
            if (roles != null)
                for (String s : roles) {
                    Role r = Role.byName(s);
                    if (r != null) out.add(r);
                }
            return out;
        }

        /**
         * An unset flag counts as natural.
         */
        public boolean natural() {
            return natural == null || natural;
        }

        /**
         * Joins role names with /, then danger and lineage with -, with no separator before the
         * first part. Roles MELEE and RANGED, danger 3 and lineage kin give 近接型/遠距離型-危険度 3-眷属種. A
         * danger of CALAMITY or more shows 災害級 instead.
         */
        public String label() {
            StringBuilder sb = new StringBuilder();
            List<Role> rl = roleList();
            for (int i = 0; i < rl.size(); i++) sb.append(i > 0 ? "/" : "").append(rl.get(i).ja);
            if (danger > 0)
                sb.append(sb.isEmpty() ? "" : "-")
                        .append(danger >= CALAMITY ? "災害級" : "危険度 " + danger);
            Lineage ln = lineage();
            if (ln != null) sb.append(sb.isEmpty() ? "" : "-").append(ln.ja);
            return sb.toString();
        }
    }

    public static final int CALAMITY = 12;

    public Price price = new Price();
    public Map<String, Entry> mobs = new LinkedHashMap<>();

    public static final MobClassTable DEFAULT = new MobClassTable();


    @Nullable
    public Entry get(@Nullable String typeId) {
        if (typeId == null || mobs == null) return null;
        int i = typeId.indexOf(':');
        if (i >= 0) {
            if (!typeId.substring(0, i).equals("overgrown_vegetation")) return null;
            typeId = typeId.substring(i + 1);
        }
        return mobs.get(typeId);
    }

    @Nullable
    public Entry get(@Nullable EntityType<?> type) {
        if (type == null) return null;
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(type);
        return key == null ? null : get(key.toString());
    }

    @Nullable
    public Entry get(@Nullable Entity entity) {
        return entity == null ? null : get(entity.m_6095_());
    }


    public int phaseOf(@Nullable String typeId, int fallback) {
        Entry e = get(typeId);
        // Phase is at least 1, so a stored 0 gives 1; a missing entry gives the fallback.
        return e != null ? Math.max(1, e.phase) : fallback;
    }

    public boolean natural(@Nullable String typeId) {
        Entry e = get(typeId);
        // Ids without an entry count as natural.
        return e == null || e.natural();
    }

    /**
     * Price is base * step^(danger - 1) * the largest role factor, with danger capped at CALAMITY.
     * With the defaults, danger 3 and no priced role gives 300 * 1.6^2 = 768. A null entry or a
     * danger of zero or below gives 0.
     */
    public double priceOf(Entry e) {
        if (e == null || e.danger <= 0) return 0;
        double f = 0;
        for (Role r : e.roleList()) f = Math.max(f, price.roleFactor(r));
        // f is still 0 only when the entry has no valid role, since roleFactor always returns a
        // positive factor.
        if (f <= 0) f = 1;
        return price.base * Math.pow(price.step, Math.min(e.danger, CALAMITY) - 1) * f;
    }

    public double price(@Nullable EntityType<?> type, double fallback) {
        double p = priceOf(get(type));
        // An unknown type, or one without danger, gives the fallback.
        return p > 0 ? p : fallback;
    }
}

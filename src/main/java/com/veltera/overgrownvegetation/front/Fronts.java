/*
 * Stores the world's fronts as a saved list, each tied either to the source or, by treeKey, to one
 * tree, with a position and bookkeeping for losses and production. Lookups by id, tree, kind and
 * nearest position all scan the list linearly. The same saved tag also carries FrontDirector's
 * state: save writes it after the front list, and FACTORY restores it right after load.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * 前線の一覧（ワールド保存データ）。前線は本山（SOURCE）か木（TREE）に帰属する。
 */
public final class Fronts extends OvSavedData {
    public static final String ID = "overgrown_vegetation_fronts";

    public enum Kind { SOURCE, TREE }

    public static final class Front {
        /**
         * Drawn from nextId, which remove and clear never lower, so a removed front's id is not
         * handed out again.
         */
        final int id;
        final Kind kind;
        /** 帰属する木（TREE のみ）。 */
        final long treeKey;
        final double x;
        final double z;
        /** 損失。 */
        double losses;
        double lossesAt;
        /** 生産の端数の持ち越し。 */
        double produceCarry;
        /**
         * Not saved, so after loading it is back to Long.MIN_VALUE.
         */
        long assignedAt = Long.MIN_VALUE;

        Front(int id, Kind kind, long treeKey, double x, double z) {
            this.id = id;
            this.kind = kind;
            this.treeKey = treeKey;
            this.x = x;
            this.z = z;
        }

        public int id() { return id; }
        public Kind kind() { return kind; }
        public long treeKey() { return treeKey; }
        public double x() { return x; }
        public double z() { return z; }
        public double losses() { return losses; }
    }

    /**
     * FrontDirector's state is restored only here, when this data is loaded, and written only by
     * save below.
     */
    public static final Factory<Fronts> FACTORY = new Factory<>(Fronts::new, (tag, regs) -> {
        Fronts f = Fronts.load(tag);
        // FrontDirector の状態も同じデータに保存されている
        FrontDirector.loadState(tag);
        return f;
    }, null);

    private final List<Front> fronts = new ArrayList<>();
    private int nextId = 1;

    public static Fronts get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    /**
     * Live list; callers who edit a Front in place need touch to flag the change.
     */
    public List<Front> fronts() { return fronts; }

    @Nullable
    public Front byId(int id) {
        // Returns null when no front has the id.
        for (Front f : fronts) if (f.id == id) return f;
        return null;
    }

    @Nullable
    public Front byTree(long treeKey) {
        // Only TREE fronts match, so a SOURCE with the same treeKey is skipped.
        for (Front f : fronts) if (f.kind == Kind.TREE && f.treeKey == treeKey) return f;
        return null;
    }

    @Nullable
    public Front source() {
        // If several SOURCE fronts exist, the first in list order is returned.
        for (Front f : fronts) if (f.kind == Kind.SOURCE) return f;
        return null;
    }

    /**
     * The new front goes to the end of the list.
     */
    Front add(Kind kind, long treeKey, double x, double z) {
        Front f = new Front(nextId++, kind, treeKey, x, z);
        fronts.add(f);
        m_77762_();
        return f;
    }

    public Front addSourceForTests(double x, double z) {
        // Sources carry Long.MIN_VALUE as treeKey; byTree skips them by kind anyway.
        return add(Kind.SOURCE, Long.MIN_VALUE, x, z);
    }

    void remove(Front f) {
        // The change is flagged only if f was in the list.
        if (fronts.remove(f)) m_77762_();
    }

    @Nullable
    public Front nearest(double x, double z, int excludeId) {
        // Ties keep the earlier front, because only a strictly smaller squared distance replaces
        // the best; with no other front the result is null, and an id no front has excludes
        // nothing.
        Front best = null;
        double bestD = Double.MAX_VALUE;
        for (Front f : fronts) {
            if (f.id == excludeId) continue;
            double d = (f.x - x) * (f.x - x) + (f.z - z) * (f.z - z);
            if (d < bestD) {
                bestD = d;
                best = f;
            }
        }
        return best;
    }

    /**
     * Flags a change after callers edit Front fields in place.
     */
    void touch() {
        m_77762_();
    }

    public void clear() {
        // nextId is kept, so ids are not reused after clearing.
        fronts.clear();
        m_77762_();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider regs) {
        ListTag list = new ListTag();
        for (Front f : fronts) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Id", f.id);
            // Kind is stored by its enum name.
            t.m_128359_("Kind", f.kind.name());
            t.m_128356_("Tree", f.treeKey);
            t.m_128347_("X", f.x);
            t.m_128347_("Z", f.z);
            t.m_128347_("Losses", f.losses);
            t.m_128347_("LossesAt", f.lossesAt);
            t.m_128347_("Carry", f.produceCarry);
            list.add(t);
        }
        tag.m_128365_("Fronts", list);
        tag.m_128405_("NextId", nextId);
        FrontDirector.saveState(tag);
        return tag;
    }

    public static Fronts load(CompoundTag tag) {
        Fronts fs = new Fronts();
        fs.nextId = Math.max(1, tag.m_128451_("NextId"));
        for (Tag raw : tag.m_128437_("Fronts", 10)) {
            CompoundTag t = (CompoundTag) raw;
            // Any Kind other than exactly TREE, including a missing one, loads as SOURCE.
            Kind kind = "TREE".equals(t.m_128461_("Kind")) ? Kind.TREE : Kind.SOURCE;
            Front f = new Front(t.m_128451_("Id"), kind, t.m_128454_("Tree"), t.m_128459_("X"), t.m_128459_("Z"));
            f.losses = t.m_128459_("Losses");
            f.lossesAt = t.m_128459_("LossesAt");
            f.produceCarry = t.m_128459_("Carry");
            fs.fronts.add(f);
            // nextId ends past the largest loaded id, so a saved NextId of 3 with a front of id 7
            // gives 8 and new ids do not collide.
            fs.nextId = Math.max(fs.nextId, f.id + 1);
        }
        return fs;
    }
}

/*
 * Holds the world-wide research state as saved data kept in the overworld's storage under one
 * fixed id. That state is an insertion-ordered set of opened node ids plus at most one active
 * research. load and save mirror each other over the keys done, active, node, dim, pos, progress
 * and paid. markDone and forget mark the data dirty only when the set really changes, while
 * setActive and clearAll always mark it, so the server writes it back.
 */
package com.veltera.overgrownvegetation.research;

import com.veltera.overgrownvegetation.port.saved.OvSavedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;

/**
 * 地脈研究のワールド保存データ(overworldのデータ保存先に置く)。ワールドに一度きりの
 * 「開いた」節と、走っている研究——節・研究台の位置・支払済み材料・進捗——を持つ。
 */
public final class ResearchData extends OvSavedData {

    private static final String ID = "overgrown_vegetation_research";

    /**
     * The factory pairs the no-argument constructor for new worlds with load for existing data.
     */
    public static final OvSavedData.Factory<ResearchData> FACTORY = new OvSavedData.Factory<>(ResearchData::new, ResearchData::load, null);

    /** 走っている研究(同時に1つ): 節・研究台の位置・支払済み材料・進捗。 */
    public static final class Active {
        public final String node;
        public final GlobalPos bench;
        public final List<ItemStack> paid;
        /**
         * The only mutable field. The bench raises it in place and marks this data dirty itself.
         */
        public int progress;

        Active(String node, GlobalPos bench, List<ItemStack> paid, int progress) {
            this.node = node;
            this.bench = bench;
            this.paid = paid;
            this.progress = progress;
        }
    }

    /** 開いた節(個人でなくワールドで共有)。 */
    private final Set<String> done = new LinkedHashSet<>();

    /** 走っている研究。 */
    @Nullable
    private Active active;

    public static ResearchData get(MinecraftServer server) {
        // The lookup always goes through the overworld's storage, so every dimension shares one
        // instance. It is loaded from disk when present and otherwise constructed empty.
        return server.m_129783_().m_8895_()
                .m_164861_(FACTORY.load(), FACTORY.constructor(), ID);
    }

    private static ResearchData load(CompoundTag tag, HolderLookup.Provider provider) {
        ResearchData data = new ResearchData();
        // Type 8 selects string elements; a list stored with another element type reads as empty.
        ListTag list = tag.m_128437_("done", 8);
        for (int i = 0; i < list.size(); i++) data.done.add(list.m_128778_(i));
        if (tag.m_128425_("active", 10)) {
            CompoundTag at = tag.m_128469_("active");
            ResourceLocation dim = ResourceLocation.m_135820_(at.m_128461_("dim"));
            // A dimension id that does not parse yields null, and the whole active entry is then
            // dropped, leaving no research running.
            if (dim != null) {
                GlobalPos bench = GlobalPos.m_122643_(
                        ResourceKey.m_135785_(Registries.f_256858_, dim),
                        BlockPos.m_122022_(at.m_128454_("pos")));
                List<ItemStack> paid = new ArrayList<>();
                ListTag p = at.m_128437_("paid", 10);
                for (int i = 0; i < p.size(); i++) {
                    // Empty stacks are filtered out on load, just as save skips them.
                    Optional.of(ItemStack.m_41712_(p.m_128728_(i)))
                            .filter(s -> !s.m_41619_()).ifPresent(paid::add);
                }
                data.active = new Active(at.m_128461_("node"), bench, paid, at.m_128451_("progress"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (String id : done) list.add(StringTag.m_129297_(id));
        tag.m_128365_("done", list);
        if (active != null) {
            CompoundTag at = new CompoundTag();
            at.m_128359_("node", active.node);
            at.m_128359_("dim", active.bench.m_122640_().m_135782_().toString());
            // The position is stored as one packed long, which BlockPos.of unpacks on load.
            at.m_128356_("pos", active.bench.m_122646_().m_121878_());
            at.m_128405_("progress", active.progress);
            ListTag paid = new ListTag();
            for (ItemStack s : active.paid) {
                if (!s.m_41619_()) paid.add(s.m_41739_(new CompoundTag()));
            }
            at.m_128365_("paid", paid);
            tag.m_128365_("active", at);
        }
        return tag;
    }

    /** 根の節は常に開いている扱い。 */
    public boolean isDone(ResearchTree tree, String node) {
        ResearchTree.Node n = tree.node(node);
        // && binds tighter than ||. A root node counts as done even if never opened, and an id
        // absent from the tree still counts if it is in done.
        return n != null && n.isRoot() || done.contains(node);
    }

    public Set<String> done() {
        // A read-only view over the live set, so later changes show through it.
        return Collections.unmodifiableSet(done);
    }

    @Nullable
    public Active active() {
        return active;
    }

    void markDone(String node) {
        // Set.add returns false for an id already present, so a duplicate neither changes anything
        // nor marks the data dirty.
        if (done.add(node)) m_77762_();
    }

    /** 開いた事実を消す。 */
    void forget(String node) {
        if (done.remove(node)) m_77762_();
    }

    /** 開いた節と走っている研究をまとめて消す。 */
    public void clearAll() {
        done.clear();
        active = null;
        m_77762_();
    }

    void setActive(@Nullable Active a) {
        this.active = a;
        m_77762_();
    }
}

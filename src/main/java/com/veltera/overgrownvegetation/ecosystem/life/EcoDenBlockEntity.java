/*
 * Holds mobs as saved entity tags, together with the game times of the last stock and the last
 * release. admit copies a live mob into a tag, and stock adds bare tags marked for spawn
 * initialisation. releaseAll empties the list and spawns each tag at the given mouth. Each change
 * they make ends in changed(), which marks the data dirty and, on the server, syncs the block's
 * OCCUPIED flag. The occupants and both times are saved and loaded under fixed keys.
 */
package com.veltera.overgrownvegetation.ecosystem.life;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 洞の中身。個体を保存タグの形で直に抱える。
 * 占拠数は OCCUPIED フラグの元になる。
 */
public class EcoDenBlockEntity extends BlockEntity {

    /** 穴 1 つに入る個体数 */
    public static final int CAPACITY = 3;

    /** 収容個体のタグ(位置・UUID・リード等は入場時に外してある) */
    private final List<CompoundTag> occupants = new ArrayList<>();
    /** 最後に stock した時刻。-1=未設定 */
    long stockedAt = -1L;
    /** 最後に全員を出した時刻。-1=未設定 */
    long emptySince = -1L;

    public EcoDenBlockEntity(BlockPos pos, BlockState state) {
        super(EcoBlocks.DEN_BE.get(), pos, state);
    }

    public int count() {
        return occupants.size();
    }

    public boolean full() {
        // admit and stock stop adding once this is true, so neither takes the count past 3.
        return occupants.size() >= CAPACITY;
    }

    @Nullable
    public String species() {
        if (occupants.isEmpty()) return null;
        // タグの id は "名前空間:種名" の形
        String id = occupants.get(0).m_128461_("id");
        int c = id.indexOf(':');
        // E.g. "ns:snail" gives "snail", and an id without a colon is returned whole; only the
        // first occupant is read, so a mixed den reports its earliest entrant.
        return c >= 0 ? id.substring(c + 1) : id;
    }

    // ── 収容・放出 ────────────────────────────────────────

    /**
     * 個体をタグにして抱え込む。満員か保存できない個体なら false。
     */
    public boolean admit(Mob mob) {
        // Checked before serialising, so a full den does no work; admit only copies the mob and
        // does not remove it from the world.
        if (full()) return false;
        CompoundTag tag = new CompoundTag();
        if (!mob.m_20086_(tag)) return false; // 保存できない個体は入れない
        // Without position and motion, the tag takes the placement that releaseAll gives it;
        // without a UUID, the released copy does not reuse the old one.
        tag.m_128473_("Pos");
        tag.m_128473_("Motion");
        tag.m_128473_("UUID");
        tag.m_128473_("Leash");
        tag.m_128473_("NoGravity");
        occupants.add(tag);
        changed();
        return true;
    }

    /**
     * 指定の種の新しい個体を、入る数だけ入れる。
     */
    public void stock(EntityType<?> type, int amount, long now) {
        // E.g. a den with 1 occupant asked for 3 gains 2; stockedAt is updated even when nothing
        // fits.
        for (int i = 0; i < amount && !full(); i++) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("id", BuiltInRegistries.f_256780_
                    .m_7981_(type).toString());
            tag.m_128379_("OvFresh", true); // 出すときに初期化する印
            occupants.add(tag);
        }
        this.stockedAt = now;
        changed();
    }

    /**
     * 全員を穴口へ出す。出せた個体ごとに onReleased を呼ぶ。
     *
     * @return 実際に出せた頭数
     */
    public int releaseAll(ServerLevel level, Vec3 mouth, float yaw, Consumer<Mob> onReleased) {
        int released = 0;
        // The list is cleared before spawning, so the den reads as empty during callbacks, and a
        // tag that yields no Mob is not put back.
        List<CompoundTag> copy = new ArrayList<>(occupants);
        occupants.clear();
        for (CompoundTag tag : copy) {
            // stock で入れた個体は初回の放出時だけ初期化する
            boolean fresh = tag.m_128471_("OvFresh");
            tag.m_128473_("OvFresh");
            // Loads the tag into an entity and places it within 0.15 of the mouth on x and z, at
            // the mouth's height, facing yaw.
            if (EntityType.m_20645_(tag, level, s -> {
                // 穴口の周りに少し散らして置く
                s.m_7678_(mouth.f_82479_ + (level.f_46441_.m_188500_() - 0.5) * 0.3,
                        mouth.f_82480_, mouth.f_82481_ + (level.f_46441_.m_188500_() - 0.5) * 0.3,
                        yaw, 0.0F);
                return s;
            }) instanceof Mob mob) {
                // Only fresh mobs get natural spawn initialisation, using the local difficulty at
                // their position; the rest keep their saved state.
                if (fresh) mob.m_6518_(level, level.m_6436_(mob.m_20183_()),
                        MobSpawnType.NATURAL, null, null);
                mob.m_20049_("ov_eco_life");
                if (mob instanceof EcoLife animal) {
                    // この洞を家にする
                    animal.ecoMind().home = f_58858_.m_7949_();
                }
                // Only mobs actually added to the world are counted and passed to onReleased.
                if (level.m_7967_(mob)) {
                    released++;
                    onReleased.accept(mob);
                }
            }
        }
        // Recorded on every call, even one that releases nobody.
        this.emptySince = level.m_46467_();
        changed();
        return released;
    }

    // ── 占拠フラグ ─────────────

    /** 保存を印し、OCCUPIED を中身の有無に合わせる(サーバー側のみ) */
    private void changed() {
        m_6596_();
        // With no level yet, as while loading, or on a client, only the dirty mark is set.
        if (this.f_58857_ == null || this.f_58857_.m_5776_()) {
            return;
        }
        BlockState state = this.f_58857_.m_8055_(this.f_58858_);
        boolean occupied = !occupants.isEmpty();
        // The state is rewritten only when it has the flag and the value differs; flag 3 updates
        // neighbours and clients.
        if (state.m_61138_(EcoDenBlock.OCCUPIED) && state.m_61143_(EcoDenBlock.OCCUPIED) != occupied) {
            this.f_58857_.m_7731_(this.f_58858_,
                    state.m_61124_(EcoDenBlock.OCCUPIED, occupied), 3);
        }
    }

    // ── 内訳 ─────────────

    /** 種ごとの頭数(挿入順=入場順) */
    public java.util.Map<String, Integer> census() {
        java.util.Map<String, Integer> m = new java.util.LinkedHashMap<>();
        for (CompoundTag tag : occupants) {
            m.merge(tag.m_128461_("id"), 1, Integer::sum);
        }
        return m;
    }

    // ── 永続化 ─────────────

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag list = new ListTag();
        list.addAll(occupants);
        tag.m_128365_("Occupants", list);
        tag.m_128356_("StockedAt", stockedAt);
        tag.m_128356_("EmptySince", emptySince);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        occupants.clear();
        ListTag list = tag.m_128437_("Occupants", 10); // 10=CompoundTag
        for (int i = 0; i < list.size(); i++) {
            occupants.add(list.m_128728_(i));
        }
        // Missing keys fall back to -1, the unset value.
        this.stockedAt = tag.m_128441_("StockedAt") ? tag.m_128454_("StockedAt") : -1L;
        this.emptySince = tag.m_128441_("EmptySince") ? tag.m_128454_("EmptySince") : -1L;
    }
}

/*
 * A hitbox part that belongs to a parent Mob: it keeps its own resizable size but passes damage,
 * the fire and tick counters, and the m_142340_ lookup on to the parent. A hit first goes through
 * m_6673_, then the optional onHurt callback gets the part and source, and then the parent's
 * m_6469_ gets the same source and amount. Every size change is followed by m_6210_.
 */
package com.veltera.overgrownvegetation.entity.parts;

import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * 植物ランナーの部位ヒット判定。
 *
 * <p>{@link #m_6087_()} が true なので殴れる。受けたダメージは親 Mob へ流す。
 * 部位の大きさはここで持つ。</p>
 */
public final class HitPart extends PartEntity<Mob> {

    /** 部位名。 */
    public final String name;

    /** 現在の大きさ（幅・高さ）。部位ごとに違うので変えられなければならない。 */
    private EntityDimensions size;

    /** 殴られた時に呼ばれ、殴られた部位とダメージ源を渡される先。 */
    @Nullable
    BiConsumer<HitPart, DamageSource> onHurt;

    /**
     * @param parent 親 Mob。ダメージを肩代わりして受ける側。
     * @param name   部位名
     * @param w      当たり幅
     * @param h      当たり高さ
     */
    HitPart(Mob parent, String name, float w, float h) {
        // The parent must be set before the part can forward anything to it.
        super(parent);
        this.name = name;
        this.size = EntityDimensions.m_20395_(w, h);
        m_6210_();
        this.f_19794_ = true;
    }

    /** 大きさを変える。個体の拡大率が変わった時に呼ぶ。 */
    void resize(float w, float h) {
        this.size = EntityDimensions.m_20395_(w, h);
        m_6210_();
    }

    // --- ダメージ導線 ---

    @Override public boolean m_6087_() { return true; }
    @Nullable @Override public ItemStack m_142340_() { return getParent().m_142340_(); }

    /**
     * If m_6673_ rejects the source, this returns false and the callback is not called. Otherwise
     * the callback sees the hit before the parent does, and the parent's return value is returned
     * as is.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) return false;
        // Stays null until HitPartSet.onHurt sets it.
        if (onHurt != null) onHurt.accept(this, source);
        return getParent().m_6469_(source, amount);
    }

    // --- 炎などの状態は親へ委譲する ---

    @Override public void m_20254_(int ticks) { Mob p = getParent(); if (p != null) p.m_20254_(ticks); }
    @Override public void m_7311_(int ticks) { Mob p = getParent(); if (p != null) p.m_7311_(ticks); }
    @Override public int m_20094_() { Mob p = getParent(); return p != null ? p.m_20094_() : 0; }

    /**
     * The part counts as equal both to itself and to its parent.
     */
    @Override public boolean m_7306_(Entity other) { return this == other || getParent() == other; }
    /**
     * The pose is ignored, so every pose gets the same size.
     */
    @Override public EntityDimensions m_6972_(Pose pose) { return size; }

    @Override public boolean m_142391_() { return false; }
    /**
     * There is no synced data, and nothing is read from or written to tags.
     */
    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}
}

/*
 * Keeps a per-bench FE buffer that outside blocks can only fill. Each server tick it turns elapsed
 * game time into progress on the world's single active research, but only while that research runs
 * at this bench. tickOnce reads the shared ResearchData, spends the node's fePerTick per tick
 * gained, and calls Research.complete once progress reaches the node's tick count. The lastTick
 * clock and the instruments cache are per-bench state that resetClock and pretendAway move. Only
 * energy and lastTick are written to NBT.
 */
package com.veltera.overgrownvegetation.research;

import com.veltera.overgrownvegetation.registry.ModResearch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * 研究台。自前のFEバッファを持ち、外から見れば受け入れ専用の普通の
 * {@code IEnergyStorage}。受け入れ量は{@link ResearchTree#benchMaxReceive()}と
 * {@link ResearchTree#benchBuffer()}で決まる。
 *
 * <p>進捗はこの研究台で研究が走っていて装置が揃っている間だけ、経過tick数ぶん進み、
 * 1tickごとに{@code fePerTick}をバッファから引く。FEが足りなければその分は進まない。
 */
public class ResearchBenchBlockEntity extends BlockEntity {

    /**
     * FE now buffered. setEnergy keeps it at zero or above, and only the receive path checks it
     * against benchBuffer.
     */
    private int energy;

    /**
     * 時計: 最後に進捗を計算したgametime({@code Long.MIN_VALUE}=時計未設定)。
     * 経過本数は{@code time - lastTick}で読む。
     */
    private long lastTick = Long.MIN_VALUE;

    /** 装置が揃っているか。{@link #instrumentsCheckedAt}から20tickごとに再判定する。 */
    private boolean instrumentsOk = true;

    /**
     * Game time of the last instruments check. Long.MIN_VALUE forces a check on the next tick, and
     * this field is not saved, so a freshly loaded bench rechecks at once.
     */
    private long instrumentsCheckedAt = Long.MIN_VALUE;

    /**
     * Buffer view handed to neighbours. It takes FE up to both the per-call limit and the free
     * space, and never gives any out.
     */
    private final IEnergyStorage port = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            ResearchTree tree = ResearchTree.get();
            // Example: maxReceive 500, benchMaxReceive 200, buffer 1000, energy 900 gives min(200,
            // 100) = 100. If energy already exceeds the buffer, the free space is negative and
            // max(0, ...) returns 0.
            int accept = Math.max(0, Math.min(Math.min(maxReceive, tree.benchMaxReceive()),
                    tree.benchBuffer() - energy));
            // A simulated call reports the same amount but changes nothing. Accepting zero skips
            // marking the entity changed.
            if (!simulate && accept > 0) {
                energy += accept;
                m_6596_();
            }
            return accept;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0; // 外には出せない
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return ResearchTree.get().benchBuffer();
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return true;
        }
    };

    public ResearchBenchBlockEntity(BlockPos pos, BlockState state) {
        super(ModResearch.BENCH_BE.get(), pos, state);
    }

    public IEnergyStorage energyPort() {
        return port;
    }

    public int energy() {
        return energy;
    }

    public void setEnergy(int e) {
        // Negatives are clamped to zero, but no upper bound is applied, so energy can sit above
        // benchBuffer. The receive port then accepts nothing until enough is spent.
        this.energy = Math.max(0, e);
        m_6596_();
    }

    /** 時計を現在のgametimeへ戻し、装置の判定もやり直させる。 */
    void resetClock() {
        // With no level, the clock goes back to unset, so the next tick counts as exactly one
        // tick.
        this.lastTick = f_58857_ != null ? f_58857_.m_46467_() : Long.MIN_VALUE;
        this.instrumentsCheckedAt = Long.MIN_VALUE;
        m_6596_();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, ResearchBenchBlockEntity be) {
        be.tickOnce();
    }

    /**
     * 1tick: この研究台で走っている研究の装置判定と、経過本数ぶんの進捗・FE消費。
     * 返り値は今回進めた本数。
     */
    public int tickOnce() {
        if (!(f_58857_ instanceof ServerLevel sl)) return 0;
        long time = sl.m_46467_();
        // An unset clock counts as one tick, and a clock ahead of the current time gives 0 rather
        // than a negative. Example: time 1000 with lastTick 940 gives dt 60.
        long dt = lastTick == Long.MIN_VALUE ? 1 : Math.max(0, time - lastTick);
        // The clock moves before any early return below. Time spent with no research here, with
        // the gate off, or without instruments is therefore dropped, not banked.
        lastTick = time;
        ResearchData data = ResearchData.get(sl.m_7654_());
        ResearchData.Active active = data.active();
        GlobalPos here = GlobalPos.m_122643_(sl.m_46472_(), f_58858_);
        if (active == null || !active.bench.equals(here)) return 0; // この研究台で走っている研究が無い

        if (!ResearchGate.on(sl)) return 0;

        ResearchTree.Node node = ResearchTree.get().node(active.node);
        if (node == null) {
            Research.cancel(sl.m_7654_(), null); // ツリーから消えた節の研究は取り消す
            return 0;
        }
        // 装置の確認は20tickごと
        if (instrumentsCheckedAt == Long.MIN_VALUE || time - instrumentsCheckedAt >= 20) {
            // The result is cached in instrumentsOk and reused until 20 ticks pass; for example, a
            // check at 100 is repeated at 120.
            instrumentsOk = Research.instrumentsPresent(sl, f_58858_, node.instrumentTier());
            instrumentsCheckedAt = time;
        }
        if (!instrumentsOk) return 0;

        // Never negative, even if progress has already overrun the node's tick count.
        int remaining = Math.max(0, node.ticks() - active.progress);
        // A fePerTick of zero or less means the research is free. Otherwise this is how many whole
        // ticks the buffer can pay for, e.g. 250 FE at 40 FE/tick gives 6.
        long affordable = node.fePerTick() <= 0 ? Long.MAX_VALUE : (long) energy / node.fePerTick();
        // gain is the smallest of elapsed, remaining and affordable ticks. Example: dt 60,
        // remaining 10, affordable 6 gives 6 ticks, costing 240 FE and leaving 10. Unpaid elapsed
        // ticks are not carried over.
        int gain = (int) Math.min(Math.min(dt, remaining), affordable);
        if (gain > 0) {
            active.progress += gain;
            energy -= gain * node.fePerTick();
            data.m_77762_();
            m_6596_(); // 進捗はResearchData側、エネルギーはこのBE側に保存される
        }
        // This runs even when gain is 0, so research already at or past its tick count completes
        // on the next tick at this bench.
        if (active.progress >= node.ticks()) Research.complete(sl.m_7654_());
        return gain;
    }

    /** 時計を指定tick数だけ過去へずらす(不在だった時間の模擬)。 */
    public void pretendAway(long ticks) {
        // A tickOnce at the same game time then sees dt equal to ticks.
        if (f_58857_ != null) lastTick = f_58857_.m_46467_() - ticks;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("energy", energy);
        // An unset clock is not written, and the load below maps the missing key back to
        // Long.MIN_VALUE.
        if (lastTick != Long.MIN_VALUE) tag.m_128356_("last_tick", lastTick);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Neither instrumentsOk nor instrumentsCheckedAt is loaded, so after a load the cache
        // starts from its defaults.
        this.energy = tag.m_128451_("energy");
        this.lastTick = tag.m_128441_("last_tick") ? tag.m_128454_("last_tick") : Long.MIN_VALUE;
    }
}

/*
 * Keeps a ley stake's energy buffer, filled only through a receive-only IEnergyStorage port and
 * drained by a constant per-tick cost plus push-back payments, both divided by the difficulty's FE
 * efficiency. serverTick runs awayTick first. On return from absence, awayTick takes the lower
 * remaining energy from the AbsentWards record and restarts the payment session. It then mirrors
 * energy, drain, inflow and supply into that record about once a second. sync pushes the powered
 * state to RingWards and to the block's POWERED property, and the chunk-unload hook writes a last
 * mirror before marking the stake away.
 */
package com.veltera.overgrownvegetation.corruption.pushback;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.difficulty.WorldDifficultyData;
import com.veltera.overgrownvegetation.registry.ModPushBack;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * 杭のエネルギー(energy)を持つ。IEnergyStorage の受け口は受電だけで、取り出しはできない。
 * 留守の間の消費は AbsentWards の鏡映へ書き写す。
 */
public class LeyStakeBlockEntity extends BlockEntity {

    private int energy;
    /**
     * Fractional FE left over by scaled, added to the next cost so repeated rounding down does not
     * drop the fractions.
     */
    private double feCarry;

    // 留守中の消費を鏡映へ書くための観測値
    private final AwayMeter meter = new AwayMeter();
    /**
     * Game time of the last mirror; MIN_VALUE forces a mirror on the first awayTick.
     */
    private long lastMirror = Long.MIN_VALUE;
    /**
     * FE actually removed by pay since sessionStart, averaged over the session by mirror.
     */
    private long paidSession;
    private long sessionStart = Long.MIN_VALUE;
    /**
     * Payment rate in FE per tick on top of baseDrain; saved with the block and rebuilt from the
     * mirror's drain on return.
     */
    private double payAvg;

    private final IEnergyStorage port = new IEnergyStorage() {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            // Takes only what fits below the buffer: with buffer 10000, energy 9990 and maxReceive
            // 50 it takes 10; if energy is already above the buffer, max clamps the result to 0.
            int space = Math.max(0,
                    Math.min(maxReceive, RingWards.table().stakeBuffer - energy));
            if (!simulate && space > 0) {
                energy += space;
                // Received FE goes to the meter so the mirror can report inflow and supply.
                meter.received(space);
                m_6596_();
            }
            return space;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            return 0; // 取り出しは不可
        }

        @Override
        public int getEnergyStored() {
            return energy;
        }

        @Override
        public int getMaxEnergyStored() {
            return RingWards.table().stakeBuffer;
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

    public LeyStakeBlockEntity(BlockPos pos, BlockState state) {
        super(ModPushBack.LEY_STAKE_BE.get(), pos, state);
    }

    public IEnergyStorage energyPort() {
        return port;
    }

    public int energy() {
        return energy;
    }

    public boolean powered() {
        return energy > 0;
    }

    /** バッファの範囲に収めてエネルギーを設定する */
    public void setEnergy(int value) {
        energy = Math.max(0, Math.min(value, RingWards.table().stakeBuffer));
        m_6596_();
        sync();
    }

    /** 押し返しのコストを払い、払った分をこの区間の支払いに数える */
    void pay(int feAmount) {
        int before = energy;
        // Costs are scaled first and stop at 0, so paidSession counts what was really removed:
        // energy 5 and a scaled cost of 20 add 5.
        energy = Math.max(0, energy - scaled(feAmount));
        paidSession += before - energy;
        m_6596_();
        sync();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  LeyStakeBlockEntity be) {
        if (level instanceof ServerLevel sl) {
            be.awayTick(sl);
        }
        // 常時の消費も難易度の FE 効率を通す
        int tick = RingWards.table().stakeFePerTick;
        if (be.energy > 0 && tick > 0) {
            // With 2 FE per tick and efficiency 4, scaled yields 0 then 1, so the stake loses 1 FE
            // every two ticks.
            be.energy = Math.max(0, be.energy - be.scaled(tick));
            be.m_6596_();
        }
        // Here the block state and the RingWards flag sync only every 10 ticks, while pay and
        // setEnergy sync at once.
        if (level.m_46467_() % 10L == 0L) {
            be.sync();
        }
    }

    /** 留守から戻ったら鏡映の残量を取り込み、区間を始め直す。戻ったときは true */
    public boolean awayTick(ServerLevel level) {
        long now = level.m_46467_();
        meter.tick(level, energy, RingWards.table().stakeBuffer, slack(), f_58858_);
        AbsentWards.Machine m = AbsentWards.touch(level, f_58858_, false);
        boolean transition = false;
        if (m.isAway(now)) {
            int remaining = m.energyAt(now); // 留守の間に減った分まで戻す
            // The mirrored value can only lower energy here, so FE received while loaded is kept.
            if (remaining < energy) {
                energy = remaining;
                m_6596_();
            }
            if (m.drainPerTick > 0) {
                // The drain mirrored before leaving includes baseDrain, so subtracting it recovers
                // the payment rate: drain 3.5 and baseDrain 2 give 1.5.
                payAvg = Math.max(0, m.drainPerTick - baseDrain());
            }
            meter.reset();
            sessionStart = now;
            paidSession = 0;
            transition = true;
            sync();
        }
        if (sessionStart == Long.MIN_VALUE) {
            sessionStart = now;
        }
        // Mirrors at once on return or on first run, otherwise every 20 ticks.
        if (transition || lastMirror == Long.MIN_VALUE || now - lastMirror >= 20L) {
            mirror(level, m, now); // 毎秒書き写す
        }
        return transition;
    }

    private void mirror(ServerLevel level, AbsentWards.Machine m, long now) {
        long u = now - sessionStart; // 区間が十分長いときだけ支払いの平均を取り直す
        // Short sessions keep the previous payAvg; with 30 seconds the session needs 600 ticks,
        // and 1200 FE paid over 600 ticks gives 2.0 per tick.
        if (u > 0 && u >= DesignData.pushBack().absent.stakePayMinSeconds * 20L) {
            payAvg = (double) paidSession / u;
        }
        m.energy = energy;
        m.drainPerTick = baseDrain() + payAvg;
        m.inflowPerTick = meter.inflow(now);
        m.producerLinked = meter.linked();
        m.supplied = meter.supplied(energy, RingWards.table().stakeBuffer, slack());
        AbsentWards.mirrored(level, m);
        lastMirror = now;
    }

    // 満タンからこの幅までの不足は供給が続いているとみなす
    private static int slack() {
        // With the default table, 2 × max(20, 2) = 40 FE.
        return 2 * Math.max(RingWards.table().stakeFePerBlock,
                RingWards.table().stakeFePerTick);
    }

    private static double baseDrain() {
        return RingWards.table().stakeFePerTick / WorldDifficultyData.pushbackEfficiency();
    }

    /** テスト等でサーバーティックを待たずに鏡映だけ書く */
    public void mirrorForTests() {
        if (f_58857_ instanceof ServerLevel sl) {
            mirror(sl, AbsentWards.touch(sl, f_58858_, false), sl.m_46467_());
        }
    }

    /**
     * 難易度の FE 効率でコストを割る。1口ごとに端数を持ち越す。
     */
    private int scaled(int feAmount) {
        if (feAmount <= 0) {
            return 0;
        }
        // With feAmount 2 and efficiency 4, the first call gives 0.5, returns 0 and carries 0.5;
        // the next gives 1.0 and returns 1. pay and the tick cost share this carry.
        double v = feAmount / WorldDifficultyData.pushbackEfficiency() + feCarry;
        int whole = (int) Math.floor(v);
        feCarry = v - whole;
        return whole;
    }

    private void sync() {
        if (!(f_58857_ instanceof ServerLevel sl)) {
            return;
        }
        BlockState state = m_58900_();
        if (!(state.m_60734_() instanceof LeyStakeBlock)) {
            return;
        }
        boolean now = powered();
        // RingWards sees the stake powered only when it has energy and m_58901_() is false.
        boolean loaded = now && !m_58901_();
        RingWards.setStakePowered(sl, f_58858_, loaded);
        // The block state is written, with flag 3, only when POWERED differs from the energy
        // state.
        if (state.m_61143_(LeyStakeBlock.POWERED) != now) {
            sl.m_7731_(f_58858_, state.m_61124_(LeyStakeBlock.POWERED, now), 3);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (f_58857_ instanceof ServerLevel sl) {
            RingWards.setStakePowered(sl, f_58858_, powered());
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (f_58857_ instanceof ServerLevel sl) {
            RingWards.setStakePowered(sl, f_58858_, false);
        }
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        if (f_58857_ instanceof ServerLevel sl) {
            // アンロード前に最後の状態を鏡映へ書いてから留守扱いにする
            var m = AbsentWards.find(sl, f_58858_, false);
            // Mirrors only while not already away, so a record already marked away keeps its
            // values.
            if (m != null && !m.isAway(sl.m_46467_())) {
                mirror(sl, m, sl.m_46467_());
            }
            AbsentWards.markAway(sl, f_58858_, false);
            RingWards.setStakePowered(sl, f_58858_, false);
        }
    }

    /** 状態のメッセージ */
    public Component info(ServerLevel level) {
        return Component.m_237110_(powered()
                        ? "message.overgrown_vegetation.ley_stake.on"
                        : "message.overgrown_vegetation.ley_stake.off",
                (int) RingWards.table().stakeRadius, energy, RingWards.table().stakeBuffer);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only energy and payAvg are saved; feCarry, the meter and the session start over after
        // loading.
        tag.m_128405_("energy", energy);
        tag.m_128347_("payAvg", payAvg);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        energy = Math.max(0, tag.m_128451_("energy"));
        payAvg = Math.max(0, tag.m_128459_("payAvg"));
    }
}

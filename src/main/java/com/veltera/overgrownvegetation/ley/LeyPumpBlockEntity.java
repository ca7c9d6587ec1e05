/*
 * Pump block entity that builds up FE each server tick in proportion to a measured efficiency and
 * a world-event multiplier, then hands it out. serverTick runs generate, pushToNeighbours and
 * chargeBattery in that order, so neighbours are fed before the battery takes what lies above half
 * the buffer. Pushing to neighbours and extraction through the extract-only port share one
 * per-tick limit, which outputLeft resets lazily when the game time changes. Efficiency and
 * distance come from the level seed and position, are cached, and are measured again at each game
 * time that is a multiple of 200.
 */
package com.veltera.overgrownvegetation.ley;

import com.veltera.overgrownvegetation.corruption.LeyLines;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.LeySpec;
import com.veltera.overgrownvegetation.port.capabilities.Capabilities;
import com.veltera.overgrownvegetation.port.capabilities.OvCaps;
import com.veltera.overgrownvegetation.registry.ModLey;
import com.veltera.overgrownvegetation.worldevent.WorldEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.energy.IEnergyStorage;

/**
 * 灯脈汲み。灯の脈に近いほど効率よく FE を生み、周囲と電池へ押し出す。
 *
 * <p>出力は {@link #outputLeft()} で tick ごとに上限を設け、出し切れなかった分は手元に残す。
 */
public class LeyPumpBlockEntity extends BlockEntity implements LeyBatteryHolder {

    /**
     * Stored FE; generate caps it at pumpBuffer and loading clamps negatives to 0.
     */
    private int energy;
    /** 端数を捨てずに持ち越す。 */
    private double carry;
    /**
     * NaN means not measured yet; on a client level it stays NaN, because measure only runs on a
     * ServerLevel.
     */
    private double efficiency = Double.NaN;
    private double distance = Double.NaN;
    /** 差し込まれた電池 */
    private ItemStack battery = ItemStack.f_41583_;

    /**
     * Extract-only, so the grid sorts this port as a producer.
     */
    private final IEnergyStorage port = new IEnergyStorage() {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) { return 0; }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            // The smallest of stored energy, the request and the remaining allowance, clamped at
            // zero for a negative request.
            int out = Math.max(0, Math.min(energy, Math.min(maxExtract, outputLeft())));
            // A simulated extract never uses up the allowance.
            if (!simulate && out > 0) {
                energy -= out;
                // 引き出された分も tick ごとの出力上限に数える。
                outThisTick += out;
                m_6596_();
            }
            return out;
        }

        @Override public int getEnergyStored() { return energy; }

        @Override public int getMaxEnergyStored() { return spec().pumpBuffer(); }

        @Override public boolean canExtract() { return true; }

        @Override public boolean canReceive() { return false; }
    };

    /** 出力を数えている tick */
    private long outTick = Long.MIN_VALUE;
    private int outThisTick;

    public LeyPumpBlockEntity(BlockPos pos, BlockState state) {
        super(ModLey.PUMP_BE.get(), pos, state);
    }

    private static LeySpec spec() {
        return DesignData.sporeField().ley();
    }

    /** この tick にまだ出せる残り。 */
    private int outputLeft() {
        // Without a level the time is taken as 0.
        long now = f_58857_ != null ? f_58857_.m_46467_() : 0;
        if (now != outTick) {
            outTick = now;
            outThisTick = 0;
        }
        // With pumpMaxOutput 100 and 70 already out this gives 30; over-counting clamps to 0.
        return Math.max(0, spec().pumpMaxOutput() - outThisTick);
    }

    /** 外から引き出すための口 */
    public IEnergyStorage energyPort() { return port; }

    public int energy() { return energy; }

    public double efficiency() {
        // Every call during a tick whose time is a multiple of 200 measures again, not just the
        // first.
        if (Double.isNaN(efficiency) || f_58857_ != null && f_58857_.m_46467_() % 200 == 0) measure();
        return efficiency;
    }

    public double distance() {
        efficiency(); // 効率と同じ周期で距離も測り直す
        return distance;
    }

    private void measure() {
        if (f_58857_ instanceof ServerLevel sl) {
            long seed = sl.m_7328_();
            // Only x and z go into the measurement; height has no effect.
            distance = LeyLines.distanceToLine(seed, f_58858_.m_123341_(), f_58858_.m_123343_());
            efficiency = LeyLines.efficiency(seed, f_58858_.m_123341_(), f_58858_.m_123343_());
        }
    }

    /** 1 tick 分を溜める。 */
    public int generate() {
        LeySpec s = spec();
        double eff = efficiency();
        if (Double.isNaN(eff)) return 0; // 効率が測れていない
        // ワールドイベントの倍率も掛ける
        carry += s.pumpFePerTick() * eff * WorldEvents.pumpMultiplier(f_58857_);
        int whole = (int) carry;
        carry -= whole;
        int before = energy;
        // Whole units beyond the buffer are lost, and the return is the real increase.
        energy = Math.min(s.pumpBuffer(), energy + whole);
        return energy - before;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, LeyPumpBlockEntity be) {
        int before = be.energy;
        be.generate();
        be.pushToNeighbours();
        be.chargeBattery();
        // pushToNeighbours and generate do not mark the entity changed themselves, so one change
        // mark covers any net change.
        if (be.energy != before) be.m_6596_();
    }

    /** バッファの半分を超えた分を電池へ回す */
    private void chargeBattery() {
        // With a buffer of 1000 and 800 stored, 300 is offered to the battery.
        int floor = spec().pumpBuffer() / 2;
        if (energy <= floor) return;
        IEnergyStorage bank = batteryStorage();
        if (bank == null) return;
        int moved = bank.receiveEnergy(energy - floor, false);
        if (moved > 0) {
            energy -= moved;
            m_6596_();
        }
    }

    private void pushToNeighbours() {
        for (Direction d : ModLey.DIRECTIONS) {
            int left = outputLeft();
            if (energy <= 0 || left <= 0) return; // 出せなくなったら以後は調べない
            IEnergyStorage s = OvCaps.getCapability(f_58857_, Capabilities.EnergyStorage.BLOCK,
                f_58858_.m_121945_(d), d.m_122424_());
            // 自分自身の口は除く。
            if (s != null && s.canReceive() && s != port) {
                // Capped by both stored energy and this tick's remaining allowance.
                int sent = s.receiveEnergy(Math.min(energy, left), false);
                energy -= sent;
                // 押し出しも出力の上限を食う。
                outThisTick += sent;
            }
        }
    }

    public Component info() {
        LeySpec s = spec();
        double eff = efficiency();
        // The FE figure is pumpFePerTick times efficiency and leaves out the world-event
        // multiplier.
        Component head = Component.m_237110_("message.overgrown_vegetation.ley_pump.info",
            LeyText.percent(eff),
            LeyText.one(distance()),
            LeyText.one(s.pumpFePerTick() * eff),
            LeyText.fe(energy), LeyText.fe(s.pumpBuffer()));
        if (!battery.m_41619_()) {
            head = head.m_6881_().m_7220_(Component.m_237110_("message.overgrown_vegetation.ley.battery_part",
                LeyText.percent(LeyBatteryHolder.fraction(battery))));
        }
        return head;
    }

    @Override public ItemStack battery() { return battery; }

    @Override
    public void setBatteryRaw(ItemStack stack) {
        // Keeps the given stack as is and marks the entity changed so it is saved.
        battery = stack;
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only energy and the battery are written; carry, cached efficiency and tick counters
        // start over after loading.
        tag.m_128405_("energy", energy);
        LeyBatteryHolder.save(tag, battery);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Negative saved values clamp to 0; there is no upper clamp here.
        energy = Math.max(0, tag.m_128451_("energy"));
        battery = LeyBatteryHolder.load(tag);
    }
}

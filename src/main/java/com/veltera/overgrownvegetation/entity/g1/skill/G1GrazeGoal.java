/*
 * Eats grass to grow back one fluff, using a single 40-tick graze phase. The goal starts only when
 * fluff is below 3, regrowth is ready, and the mob is on the ground, calm, and standing in a grass
 * tuft or on a grass block. On tick 30 it removes the tuft without drops, shows a break effect on
 * grass ground, turns grass or dirt ground into dirt or overgrown dirt, and gives one fluff.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.corruption.CorruptionSwitch;
import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModBlocks;
import com.veltera.overgrownvegetation.spore.SporeDeviceData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 啃草：周围平静、站在草上时啃掉草丛或草皮，长回一颗毛团。  */
public class G1GrazeGoal extends G1TechniqueGoal {

    /** 周围需保持平静的半径。  */
    static final double CALM_RADIUS = 8.0;
    /**
     * The eating step runs on tick 30 of the 40-tick phase; the last 10 ticks only finish the
     * animation.
     */
    static final int EAT_AT = 30;
    /**
     * 200 ticks, or 10 seconds.
     */
    static final int COOLDOWN = 10 * 20;

    public G1GrazeGoal(DevelopedParasitized mob) {
        super(mob, new G1Move[] {G1Move.GRAZE}, new int[] {40});
    }

    /** 草方块（含蔓生草方块）。  */
    private static boolean isGrassBlock(BlockState state) {
        // Includes the mod's overgrown grass block alongside the vanilla one.
        return state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(ModBlocks.OVERGROWN_GRASS_BLOCK.get());
    }

    /** 可啃的草丛。  */
    private static boolean isGrassTuft(BlockState state) {
        return state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50035_);
    }

    static boolean edible(ServerLevel level, BlockPos pos) {
        // Edible when a tuft fills the mob's own block or a grass block lies directly below it.
        return isGrassTuft(level.m_8055_(pos)) || isGrassBlock(level.m_8055_(pos.m_7495_()));
    }

    @Override
    protected boolean ready() {
        if (!(mob.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Because the goal starts only below 3, grazing raises fluff to at most 3.
        return mob.fluff() < 3
                && mob.fluffRegrowReady()
                && mob.m_20096_()
                && mob.calm(CALM_RADIUS)
                && edible(level, mob.m_20183_());
    }

    @Override
    protected int aimUntil() {
        return 0;
    }

    @Override
    protected int cooldown() {
        return COOLDOWN;
    }

    @Override
    protected void onTick(int phase, int tick) {
        // Every other tick of the phase does nothing.
        if (tick != EAT_AT || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos at = mob.m_20183_();
        BlockPos below = at.m_7495_();
        boolean ate = false;
        if (isGrassTuft(level.m_8055_(at))) {
            // The false argument removes the tuft without dropping items.
            level.m_46961_(at, false); // 啃掉草丛
            ate = true;
        }
        BlockState groundState = level.m_8055_(below);
        if (isGrassBlock(groundState)) {
            // 站在草方块上：播放方块破坏效果。
            level.m_46796_(2001, below,
                    Block.m_49956_(groundState));
            // Grass ground counts as eating even with no tuft above it.
            ate = true;
        }
        // Only grass or plain dirt ground is converted. Example: a tuft on plain dirt with
        // corruption on becomes overgrown dirt; a tuft on other ground is eaten but leaves the
        // ground unchanged.
        if (ate && (isGrassBlock(groundState)
                || groundState.m_60713_(Blocks.f_50493_))) {
            // 脚下换成泥土：腐化开启且未被装置抑制时为蔓生泥土，否则为原版泥土。
            BlockState soil = !CorruptionSwitch.isOff()
                    && !SporeDeviceData.inhibits(level, below, SporeDeviceData.Inhibit.CORRUPTION)
                    ? ModBlocks.OVERGROWN_DIRT.get().m_49966_() : Blocks.f_50493_.m_49966_();
            // The block is written only when it actually changes; flag 3 updates neighbours and
            // sends the change to clients.
            if (!groundState.m_60713_(soil.m_60734_())) {
                level.m_7731_(below, soil, 3);
            }
        }
        if (ate) {
            // One fluff is gained per graze even when both the tuft and the grass were eaten.
            mob.setFluff(mob.fluff() + 1);
            mob.delayFluffRegrow();
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    SoundEvents.f_11988_, SoundSource.HOSTILE,
                    0.8F, 0.8F);
        }
    }
}

/*
 * Roots the mob in place. ready admits a cast only when the mob is unanchored, anchorReady and on
 * the ground, with a live, attackable, visible target between anchorMinRange and 24 blocks. The
 * mob then winds up for RELEASE_TICKS; onTick throws ground debris and plays the root sound at
 * ticks 2 and 10, and calls startAnchor for ANCHOR_TICKS at tick 20.
 */
package com.veltera.overgrownvegetation.entity.g1.skill;

import com.veltera.overgrownvegetation.entity.DevelopedParasitized;
import com.veltera.overgrownvegetation.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 扎根固锚——把自身定在原地。
 * 只在未锚定、anchorReady、站在地上，且目标可攻击、可见、距离在 anchorMinRange..24 之间时施放。
 * 蓄势 {@value #RELEASE_TICKS} tick（期间扬起地面碎屑并播放断根音效），蓄满后 mob.startAnchor 起锚。
 */
public class G1RootAnchorGoal extends G1TechniqueGoal {

    /** 起锚持续时长（tick）。 */
    public static final int ANCHOR_TICKS = 200;
    /** 蓄势时长（tick），蓄满即起锚。 */
    public static final int RELEASE_TICKS = 20;
    /** 冷却（tick）。 */
    public static final int COOLDOWN = 300;
    /** 最小施锚距离。 */
    public static final double MIN_RANGE = 10.0;

    public G1RootAnchorGoal(DevelopedParasitized mob) {
        // One move, ROOT_ANCHOR, is paired with one timing entry equal to RELEASE_TICKS.
        super(mob, new G1Move[]{G1Move.ROOT_ANCHOR}, new int[]{RELEASE_TICKS});
    }

    @Override
    protected boolean ready() {
        // 已锚定时不再施放；否则须 anchorReady 且站在地上。
        if (mob.anchored() || !mob.anchorReady() || !mob.m_20096_()) return false;
        // The target checks run only after the cheaper self-state checks pass.
        if (target == null || !target.m_6084_() || !mob.m_6779_(target) || !mob.m_21574_().m_148306_(target)) return false;
        double d = mob.m_20270_(target);
        // The lower bound comes from mob.anchorMinRange(); the upper bound is the fixed 24.0.
        return d >= mob.anchorMinRange() && d <= 24.0;
    }

    @Override
    protected int aimUntil() { return RELEASE_TICKS; }

    @Override
    protected int cooldown() { return 0; }

    @Override
    protected void onTick(int aimTick, int t) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;
        // Debris appears only when the block 0.2 below the feet is not empty, but the sound plays
        // either way.
        if (t == 2 || t == 10) {
            BlockState ground = level.m_8055_(BlockPos.m_274561_(mob.m_20185_(), mob.m_20186_() - 0.2, mob.m_20189_()));
            if (!ground.m_60795_()) level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                    mob.m_20185_(), mob.m_20186_() + 0.1, mob.m_20189_(), 10, 0.3, 0.05, 0.3, 0.05);
            level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    ModSounds.G1_ROOT_BREAK.get(), SoundSource.HOSTILE, 0.8f, 0.6f);
        }
        if (t == RELEASE_TICKS) mob.startAnchor(ANCHOR_TICKS); // 蓄势满：起锚
    }
}

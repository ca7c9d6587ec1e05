package com.veltera.overgrownvegetation.client.light;

import com.veltera.overgrownvegetation.client.atmosphere.CaveLights;
import com.veltera.overgrownvegetation.data.AtmosphereCave;
import com.veltera.overgrownvegetation.data.DesignData;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 동굴광({@link CaveLights})을 엔티티의 블록광 밝기로 환산한다.
 */
public final class DynamicLights {

    private DynamicLights() {}

    /**
     * 이번 프레임에 비출 동굴광이 있는지 — 보이는 광원·앰비언트가 섞여 있거나
     * 들고 있는 광원이 하나라도 있으면 true.
     */
    public static boolean any() {
        boolean caveLit = CaveLights.mix() > 0f
                && (CaveLights.shown().length > 0 || CaveLights.ambient() > 0f);
        return caveLit || CaveLights.heldCount() > 0;
    }

    /**
     * 이 지점에 비춰야 할 동굴광의 블록광 밝기(0~15).
     *
     * <p>신호를 0~1로 자른 뒤 포화 곡선(60·L/(1+3L))으로 눌러 환산한다.
     */
    public static int levelAt(Vec3 pos) {
        AtmosphereCave.CaveParams cave = DesignData.atmosphere().cave();
        float signal = CaveLights.intensityAt(pos.f_82479_, pos.f_82480_, pos.f_82481_)
                * CaveLights.lightGain() * cave.entityGain()
                + CaveLights.ambient() * CaveLights.mix();
        float amp = Mth.m_14036_(signal, 0f, 1f);
        // The curve maps a full signal of 1 to 1/(1+3) = 0.25, and 60 × 0.25 = 15, so a saturated
        // signal lands exactly on the top level. A signal of 0.1 gives 0.1/1.3 ≈ 0.077, which
        // rounds to 5.
        float curve = amp / (1f + 3f * amp);
        return Mth.m_14045_(Math.round(60f * curve), 0, 15);
    }

    /**
     * 패킹된 광 word의 블록광을 동굴광으로 끌어올린다. 순수 함수.
     */
    public static int brighten(int packed, Vec3 pos) {
        int glow = levelAt(pos);
        if (glow <= 0) return packed;
        // 기존 블록광이 같거나 더 세면 그대로 둔다 — 하늘 비트는 건드리지 않는다.
        int block = packed >> 4 & 15;
        if (glow <= block) return packed;
        // Bits 4–7 hold the block light. The glow is clamped to 0–15, so shifting it by 4 fills
        // only that nibble and leaves the sky bits intact.
        return packed & ~0xF0 | glow << 4;
    }
}

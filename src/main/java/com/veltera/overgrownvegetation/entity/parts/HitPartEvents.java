/*
 * Listens for Forge CriticalHitEvent and only acts when the target is a HitPart. A hit is left
 * alone if Forge already marks it a vanilla critical or an earlier listener has set ALLOW.
 * Otherwise the player's state is checked against eight conditions, and only if all of them hold
 * does the hit become a critical with a 1.5 damage modifier.
 */
package com.veltera.overgrownvegetation.entity.parts;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 部位ヒット（{@link HitPart}）への会心。
 *
 * <p>部位への攻撃でもバニラと同じ条件で会心が出るようにする。</p>
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation")
public final class HitPartEvents {

    private HitPartEvents() {}

    @SubscribeEvent
    public static void onCriticalHit(CriticalHitEvent event) {
        // Targets that are not parts fall through untouched.
        if (!(event.getTarget() instanceof HitPart)) return;

        // バニラの会心、または既に許可されている場合は何もしない。
        if (event.isVanillaCritical() || event.getResult() == Event.Result.ALLOW) return;

        // バニラの判定式をそのまま使う（落下中＋地上から離れていること等）。
        Player player = event.getEntity();
        // If any one condition fails, the result and the modifier stay as the event had them.
        boolean crit = player.m_36403_(0.5F) > 0.9F
                && player.f_19789_ > 0.0F
                && !player.m_20096_()
                && !player.m_6147_()
                && !player.m_20069_()
                && !player.m_21023_(MobEffects.f_19610_)
                && !player.m_20159_()
                && !player.m_20142_();

        if (crit) {
            // The result and the modifier are set together.
            event.setResult(Event.Result.ALLOW);
            event.setDamageModifier(1.5F);
        }
    }
}

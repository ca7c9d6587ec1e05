/*
 * Records player kills of G1-family mobs as danger. On each living death, it checks that the
 * victim is a G1 type in the overworld, that the director is enabled and that the killer is a
 * non-spectator player or an ownable entity whose owner is a player. It also requires that the
 * forest can see the spot. It then records that chunk with today's day in KillMemory, which
 * BaseDefense later reads as sector danger.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;
import com.veltera.overgrownvegetation.entity.NurseryParasitized;
import com.veltera.overgrownvegetation.entity.RootGuardian;
import com.veltera.overgrownvegetation.entity.RootedParasitized;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * キルメモリの記録。オーバーワールドで G1 がプレイヤー（またはオーナーがプレイヤーの配下）に倒され、
 * 森から見える位置だった場合に、そのチャンクを危険チャンクとして記録する。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DangerWatch {
    private DangerWatch() {}

    /** G1 系の個体か */
    public static boolean isG1(Entity e) {
        // Because these are instanceof checks, subclasses of any of the four types also count.
        return e instanceof AbstractParasitizedMonster || e instanceof RootedParasitized
                || e instanceof NurseryParasitized || e instanceof RootGuardian;
    }

    /** 記録対象の撃者か――スペクテイター以外のプレイヤー、またはオーナーがプレイヤーの配下 */
    public static boolean byPlayer(@Nullable Entity attacker) {
        if (attacker instanceof Player p) return !p.m_5833_();
        if (attacker instanceof OwnableEntity owned)
            return owned.m_269323_() instanceof Player;
        return false;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Deaths outside a server level are ignored, so only the server side records danger.
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_ || !isG1(dead)) return;
        if (!DesignData.director().enabled || !byPlayer(event.getSource().m_7639_())) return;
        // 森から見えない位置での死は記録しない
        if (!ForestVision.sees(level, dead.m_20183_())) return;
        // The chunk key is built from the victim's block x and z shifted right by 4.
        KillMemory.get(level.m_7654_()).record(ChunkPos.m_45589_(dead.m_146903_() >> 4, dead.m_146907_() >> 4),
                BaseMemory.today(level.m_7654_()));
    }
}

/*
 * Decides whether a mob must be kept from despawning and denies the despawn event for such mobs.
 * keep tests, in order: peaceful monsters (never kept), an active march order, an active parasite
 * march, and a large-raid tag while the director's mood is LARGE.
 */
package com.veltera.overgrownvegetation.spawn;

import com.veltera.overgrownvegetation.director.ForestDirector;
import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 侵攻中の襲撃個体は despawn で消さない。
 *
 *   - キープ判定: 行進命令あり(PlantMarch)・寄生個体の行進中・大襲撃の招集タグ
 *     (ov_large_raid)を持ち、世界が大襲撃中の個体。
 *   - ピースフルの Monster は残さない。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RaidKeepAlive {

    private RaidKeepAlive() {}

    @SubscribeEvent
    public static void onDespawn(MobSpawnEvent.AllowDespawn e) {
        if (keep(e.getEntity())) e.setResult(Event.Result.DENY);
    }

    public static boolean keep(Mob mob) {
        // This check runs first, so on peaceful even a marching monster may despawn.
        if (mob.m_9236_().m_46791_() == Difficulty.PEACEFUL && mob instanceof Monster) return false;
        if (PlantMarch.active(mob)) return true; // 侵攻行進中
        if (mob instanceof AbstractParasitizedMonster p && p.march().active()) return true; // 寄生個体の行進中
        // The director lookup needs a server level; anywhere else, only the two march checks can
        // keep a mob.
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        // 大襲撃の招集兵は、世界が大襲撃中の間だけ残す。
        if (mob.m_19880_().contains("ov_large_raid")
                && ForestDirector.get(sl).mood() == ForestDirector.Mood.LARGE)
            return true;
        return false;
    }
}

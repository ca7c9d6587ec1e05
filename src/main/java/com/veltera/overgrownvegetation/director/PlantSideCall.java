/*
 * Sends nearby parasitized monsters marching toward a focus entity, then lets each registered
 * Listener call its own followers and adds their counts to the total. Nothing is sent while
 * ForestDirector is hoarding. Monsters are skipped if they are not m_6084_, are rising, have an
 * omen or are already marching, or if their fate holds a route or an active scout. Each monster
 * chosen begins a march to the focus's x and z, tagged with CALL_ID and expires.
 */
package com.veltera.overgrownvegetation.director;

import com.veltera.overgrownvegetation.entity.AbstractParasitizedMonster;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 植物側からの呼集。範囲内の寄生モンスターに、対象のいる所まで行進させる。
 */
public final class PlantSideCall {

    /** この呼集による行進の理由番号。 */
    public static final int CALL_ID = -2;

    private PlantSideCall() {
    }

    /** 登録された追加の呼集先。 */
    private static final List<Listener> LISTENERS = new ArrayList<>();

    /**
     * 追加の呼集先。戻り値は呼べた数で、呼び元で加算される。
     */
    public interface Listener {
        int call(ServerLevel level, Vec3 origin, LivingEntity focus, double radius, int expires);
    }

    public static void registerListener(Listener l) {
        // Listeners are called in registration order, and a listener added twice is called twice.
        LISTENERS.add(l);
    }

    /**
     * {@code origin} を中心に {@code radius} 内の寄生モンスターへ、{@code focus} のいる所まで行進させる。
     * 起き上がり中・予兆中・行進中のもの、行き先か偵察の役目を持つものは除く。戻り値は呼んだ数。
     */
    public static int towards(ServerLevel level, Vec3 origin, LivingEntity focus, double radius, int expires) {
        // 溜め込み中は誰も呼ばない。
        if (ForestDirector.hoarding()) {
            // Returning here also skips every listener.
            return 0;
        }
        int sent = 0;
        for (AbstractParasitizedMonster monster : level.m_45976_(AbstractParasitizedMonster.class,
                new AABB(origin, origin).m_82377_(radius, 64, radius))) {
            if (!monster.m_6084_() || monster.isRising() || monster.omen() != 0 || monster.march().active()
                    || monster.m_20238_(origin) > radius * radius) {
                continue;
            }
            // 既に役目(行き先・偵察)を持つものは動かさない。
            G1Fate fate = monster.fate();
            if (fate != null && (fate.route() != ForestDirector.Route.NONE || fate.scout().active())) {
                continue;
            }
            // Only the focus's horizontal position at the moment of the call is passed to the
            // march.
            monster.march().beginTo(focus.m_20185_(), focus.m_20189_(), CALL_ID, expires);
            sent++;
        }
        for (Listener listener : LISTENERS) {
            // Negative listener counts are clamped to zero so they cannot reduce the total.
            sent += Math.max(0, listener.call(level, origin, focus, radius, expires));
        }
        return sent;
    }
}

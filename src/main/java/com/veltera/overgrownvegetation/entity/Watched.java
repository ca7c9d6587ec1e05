/*
 * Reports whether a living player is within range of an entity. On a game test server it always
 * answers true unless benchFar is set, in which case the normal distance check applies there too.
 */
package com.veltera.overgrownvegetation.entity;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.world.entity.Entity;

/**
 * 近くにプレイヤーがいるかの判定。
 */
public final class Watched {
    private Watched() {}

    public static final double RANGE = 64.0;

    /** true ならゲームテストサーバでも距離で判定する。 */
    public static volatile boolean benchFar;

    /** range 内に生存プレイヤーがいるか。ゲームテストサーバでは benchFar でない限り常に true。 */
    public static boolean near(Entity self, double range) {
        if (!benchFar && self.m_9236_().m_7654_() instanceof GameTestServer) {
            return true;
        }
        return self.m_9236_().m_45914_(self.m_20185_(), self.m_20186_(), self.m_20189_(), range);
    }
}

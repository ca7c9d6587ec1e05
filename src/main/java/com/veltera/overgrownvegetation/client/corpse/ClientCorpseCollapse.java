/*
 * Keeps, on the client, a table from entity id to the collapse pose and yaw that the server asked
 * for. onPayload fills the table only when CorpsePoses has a pose for the payload's species, and
 * get and shouldHide read it before drawing. corpseDrawn records where and when a corpse was
 * drawn. shouldHide matches a collapsing entity against those marks, then keeps it in HANDED_OFF
 * so it stays hidden. Entries leave one by one through onLeave, and logout or an unload of a level
 * where m_5776_ holds empties all three collections.
 */
package com.veltera.overgrownvegetation.client.corpse;

import com.veltera.overgrownvegetation.network.CorpseCollapsePayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * サーバーが指示した崩れ落ちを、描画側へ渡すための受け皿。
 *
 * <p>ここはどのエンティティがどの姿勢で崩れるかを保つだけで、どう描くかには立ち入らない。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", value = Dist.CLIENT)
public final class ClientCorpseCollapse {
    private ClientCorpseCollapse() {}

    /** 1件の崩れ落ち。姿勢と向き。 */
    public record Collapse(CorpsePoses.Pose pose, float yaw) {}

    /** エンティティID → 崩れ落ち。崩れさせられた個体だけが並ぶ。 */
    private static final Map<Integer, Collapse> ACTIVE = new HashMap<>();

    // ---- サーバーから届くもの ----

    /** ペイロードが届いたら、姿勢があれば表に記す。 */
    public static void onPayload(CorpseCollapsePayload payload) {
        CorpsePoses.Pose pose = CorpsePoses.get(payload.species());
        // A species with no pose leaves the table untouched, and a later payload for the same id
        // replaces the earlier collapse.
        if (pose != null) ACTIVE.put(payload.entityId(), new Collapse(pose, payload.yaw()));
    }

    // ---- 描く前に、誰かを読む ----

    /** 生きていない個体が崩れ落ちの最中なら、表から引いて返す。なければ null。 */
    @Nullable
    public static Collapse get(LivingEntity entity) {
        // The empty check skips the lookup, and an entity for which m_6084_ is true gets null even
        // when it has an entry.
        if (ACTIVE.isEmpty() || entity.m_6084_()) return null;
        return ACTIVE.get(entity.m_19879_());
    }

    // ---- 消すものは消す ----

    /** クライアントの世界から降ろされたら、表から消す。 */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // When ACTIVE is already empty, the HANDED_OFF entry stays, but shouldHide still answers
        // false for it because it calls get first.
        if (!event.getLevel().m_5776_() || ACTIVE.isEmpty()) return;
        ACTIVE.remove(event.getEntity().m_19879_());
        HANDED_OFF.remove(event.getEntity().m_19879_());
    }

    /** 世界を抜けたら、前の世界の記録はすべて捨てる。 */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        clear();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload e) {
        if (e.getLevel().m_5776_()) clear();
    }

    /**
     * All three collections are emptied together so no mark or hidden id from the previous level
     * can match an entity in the next one.
     */
    private static void clear() {
        ACTIVE.clear();
        HANDED_OFF.clear();
        DRAWN.clear();
    }

    // ---- 描かれた死体の位置で、元の個体を隠すための印 ----

    /** 死体が描かれた位置とゲーム時刻。 */
    private record Drawn(double x, double y, double z, long time) {}

    private static final List<Drawn> DRAWN = new ArrayList<>();
    /** 一度隠すと決めた個体。{@link #onLeave} が消す。 */
    private static final Set<Integer> HANDED_OFF = new HashSet<>();

    /**
     * 死体が描かれたときに位置と時刻を記す。同じ位置の古い印、20tickより古い印、未来の印は捨てる。
     */
    public static void corpseDrawn(double x, double y, double z, long gameTime) {
        // With no active collapse nothing can be hidden, so the old marks are dropped instead of
        // kept.
        if (ACTIVE.isEmpty()) {
            DRAWN.clear();
            return;
        }
        // A mark at the same spot (within 0.001 on each axis) is replaced by the new one. A mark
        // at time 100 is dropped by a call at 121 because 21 > 20. A mark later than gameTime is
        // also dropped.
        DRAWN.removeIf(d -> Math.abs(d.x - x) < 0.001 && Math.abs(d.z - z) < 0.001 && Math.abs(d.y - y) < 0.001
                || gameTime - d.time > 20 || d.time > gameTime);
        DRAWN.add(new Drawn(x, y, z, gameTime));
    }

    /**
     * この個体の描画を隠してよいか。2tick以内にすぐ近くで死体が描かれていれば隠し、
     * 一度隠した個体は {@link #HANDED_OFF} に覚えておいて以後も隠し続ける。
     */
    public static boolean shouldHide(LivingEntity entity) {
        // Entities with no collapse, or for which get returns null, are never hidden, even if they
        // were handed off earlier.
        if (get(entity) == null) return false;
        if (HANDED_OFF.contains(entity.m_19879_())) return true;
        if (DRAWN.isEmpty()) return false;
        long now = entity.m_9236_().m_46467_();
        for (Drawn d : DRAWN) {
            // With a mark at 100, a check at 102 still uses it (102 − 100 = 2 is not > 2), while a
            // check at 103 skips it.
            if (now - d.time > 2 || d.time > now) continue;
            double dx = d.x - entity.m_20185_();
            double dy = d.y - entity.m_20186_();
            double dz = d.z - entity.m_20189_();
            // Squared distance avoids a square root. For example, offsets of 0.3, 0 and 0.4 give
            // 0.25 < 0.36, so the entity is hidden and remembered.
            if (dx * dx + dy * dy + dz * dz < 0.36) { // 0.6ブロック未満
                HANDED_OFF.add(entity.m_19879_());
                return true;
            }
        }
        return false;
    }
}

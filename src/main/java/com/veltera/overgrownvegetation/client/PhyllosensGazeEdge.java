/*
 * Keeps the client's view of which towers are watching the player and feeds it to a HUD overlay.
 * receive handles network payloads: it records per tower when it was first and last heard and how
 * strong it is, and turns the sender's elapsed counts into seenSince and markTick on a local tick
 * counter. onClientTick advances that counter, drops towers that have gone silent past
 * TIMEOUT_TICKS, and eases value toward the strongest remaining tower. When the last tower goes,
 * lose moves the state from seen to lost. The accessors report durations against now, and Layers
 * places the drawing below the hotbar.
 */
package com.veltera.overgrownvegetation.client;

import com.veltera.overgrownvegetation.config.OvergrownClientConfig;
import com.veltera.overgrownvegetation.network.PhyllosensGazePayload;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * フィロセンスの塔に見られている状態をクライアント側で持ち、画面に出す。
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "overgrown_vegetation")
public final class PhyllosensGazeEdge {

    /** 最後の声から消えたと見なすまで待つtick */
    static final int TIMEOUT_TICKS = 12;

    /** 1tickに薄れる上限。一瞬で消えると画面が跳ねる */
    static final float FADE_PER_TICK = 0.05F;

    /** 1tickに膨らむ上限 */
    static final float RISE_PER_TICK = 0.25F;

    /** tower → {最初に声を聞いたtick, 最後に声を聞いたtick, 強度} */
    private static final Map<Integer, float[]> TOWERS = new HashMap<>();

    /** このMOD側の単調なtick */
    private static long now;

    /** 見られ始めたtick。見られていなければ -1 */
    private static long seenSince = -1;

    /** 印が付いたtick。付いていなければ -1 */
    private static long markTick = -1;

    /** 最後に見失ったtick。再び見られれば -1 */
    private static long lostTick = -1;

    /**
     * value is the smoothed strength after the latest tick; previousValue is its value from the
     * tick before, kept for partial-tick blending.
     */
    private static float value;
    private static float previousValue;

    private PhyllosensGazeEdge() {}

    public static void receive(PhyllosensGazePayload payload) {
        // Events 0, 1 and 2 are sightings, 3 removes a tower, and any other code is ignored.
        switch (payload.event()) {
            case 0, 1, 2 -> {
                float[] watcher = TOWERS.get(payload.tower());
                if (watcher == null) {
                    // A new entry starts with first and last heard set to now and strength 0.
                    // Ticks are stored as floats, which hold whole numbers exactly only up to
                    // 16,777,216.
                    watcher = new float[] { now, now, 0F };
                    TOWERS.put(payload.tower(), watcher);
                }
                watcher[1] = now;
                // 0 は強度を上書きし、それ以外は最大値を残す
                watcher[2] = Math.max(
                        payload.event() == 0 ? 0F : watcher[2],
                        payload.strength());

                // Only the first sighting of a period sets the start. It is back-dated by
                // sinceSeen, so now=500 and sinceSeen=40 give 460. A negative sinceSeen starts at
                // now, and any earlier lost or mark state is cleared.
                if (seenSince < 0) {
                    seenSince = payload.sinceSeen() >= 0 ? now - payload.sinceSeen() : now;
                    lostTick = -1;
                    markTick = -1;
                }
                // The mark is set at most once per sighting period. Event 2 marks at now;
                // otherwise a non-negative sinceMark is back-dated, and a negative one leaves the
                // mark unset.
                if (markTick < 0) {
                    // 開始時刻ではなく経過tickで受け取り、ローカルのtickへ読み替える
                    if (payload.event() == 2) {
                        markTick = now;
                    } else if (payload.sinceMark() >= 0) {
                        markTick = now - payload.sinceMark();
                    }
                }
            }
            case 3 -> {
                // lose runs only when a known tower is removed and it was the last one; removing
                // an unknown tower changes nothing.
                if (TOWERS.remove(payload.tower()) != null && TOWERS.isEmpty()) {
                    lose();
                }
            }
            default -> {}
        }
    }

    private static void lose() {
        // lostTick moves only on a real seen-to-lost change, so repeated calls keep the first loss
        // time.
        if (seenSince >= 0) {
            lostTick = now;
        }
        seenSince = -1;
        markTick = -1;
    }

    /**
     * 声の途切れた塔を期限で外し、強度を上限付きで目標へ寄せる。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Returns without advancing while m_91104_ is true, so now, the timeouts and the fading
        // all freeze.
        if (Minecraft.m_91087_().m_91104_()) {
            return;
        }
        // ゲームの時計ではなく自前のtick
        now++;
        // previousValue is saved before any change so it holds the value from the start of this
        // tick.
        previousValue = value;

        // With no player, the towers, timestamps and strength are all wiped, so nothing carries
        // over to the next player.
        if (Minecraft.m_91087_().f_91074_ == null) {
            // プレイヤーがいなければ状態を残さない
            TOWERS.clear();
            seenSince = markTick = lostTick = -1;
            previousValue = value = 0F;
            return;
        }

        float target = 0F;
        Iterator<float[]> it = TOWERS.values().iterator();
        while (it.hasNext()) {
            float[] t = it.next();
            // A tower last heard at tick 100 still counts at tick 112 (100 + 12) and is dropped at
            // 113.
            if (now - (long) t[1] > TIMEOUT_TICKS) {
                it.remove();
            } else {
                target = Math.max(target, t[2]);
            }
        }
        // This covers towers that went silent without ever sending event 3.
        if (TOWERS.isEmpty() && seenSince >= 0) {
            lose();
        }
        // The step is clamped between -0.05 and +0.25 per tick. Rising from 0 to 1 takes 4 ticks;
        // falling from 1 to 0 takes 20.
        value += Mth.m_14036_(target - value, -FADE_PER_TICK, RISE_PER_TICK);
    }

    /** このMOD側のtick */
    public static long now() { return now; }

    /** 塔に見られているか */
    public static boolean visible() { return seenSince >= 0; }

    /** 見ている塔の数 */
    public static int watchers() { return TOWERS.size(); }

    /**
     * Returns -1 while not seen; otherwise the ticks since the back-dated start.
     */
    public static long seenTicks() { return seenSince < 0 ? -1 : now - seenSince; }

    public static long markTick() { return markTick; }

    /**
     * Returns -1 when no mark is set.
     */
    public static long ticksSinceMark() { return markTick < 0 ? -1 : now - markTick; }

    /** 見失ってからのtick。見られている間や見失っていなければ -1 */
    public static long lostTicks() { return lostTick < 0 || seenSince >= 0 ? -1 : now - lostTick; }

    /**
     * Combines the last two tick results, previousValue and value, with partialTick through
     * m_14179_.
     */
    public static float strength(float partialTick) {
        return Mth.m_14179_(partialTick, previousValue, value);
    }

    /** 効果が切られていれば 0 */
    public static float eyeScale() {
        // The config value is read as a percentage, so 150 gives 1.5.
        return VisualQuality.effects() ? OvergrownClientConfig.CLIENT.gazeEyeScale.get() / 100F : 0F;
    }

    public static boolean innerEyes() {
        return VisualQuality.effects() && OvergrownClientConfig.CLIENT.gazeInnerEyes.get();
    }

    public static boolean pulse() { return VisualQuality.effects() && OvergrownClientConfig.CLIENT.gazePulse.get(); }

    /**
     * Only the graphics and partialTick are passed on; the gui and screen size are ignored.
     */
    static void render(ForgeGui gui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        PhyllosensGazeEyes.render(g, partialTick);
    }

    @Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Layers {

        @SubscribeEvent
        public static void onPhyllosensGazeEdgeLayers(RegisterGuiOverlaysEvent event) {
            // Registered on the MOD bus, directly below the vanilla hotbar overlay.
            event.registerBelow(VanillaGuiOverlay.HOTBAR.id(), "phyllosens_gaze_edge",
                    PhyllosensGazeEdge::render);
        }

        private Layers() {}
    }
}

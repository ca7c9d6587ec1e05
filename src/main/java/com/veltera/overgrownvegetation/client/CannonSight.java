/*
 * Builds the gunner's sight for a siege cannon on the client. While the local player rides a
 * cannon seat, Forge events zoom the view, hide the hand and the vanilla crosshair, turn attack,
 * pick-block and scroll input into cannon actions, and draw the scope overlay. Ranging runs
 * through shared static state: a pick-block press starts it only when the boss is inside the
 * sight, each client tick advances or aborts it, and a finished result stays usable for a
 * configured number of ticks. Taking damage, leaving the seat or switching cannons discards it.
 * While the result is valid, rendering projects both the bore direction and a lead-corrected
 * firing solution onto the scope with a pinhole model.
 */
package com.veltera.overgrownvegetation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.block.SiegeCannonBlockEntity;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.entity.SiegeCannonSeatEntity;
import com.veltera.overgrownvegetation.network.CannonControlPayload;
import com.veltera.overgrownvegetation.siege.CannonBallistics;
import com.veltera.overgrownvegetation.siege.CannonBallistics.Solution;
import com.veltera.overgrownvegetation.siege.SiegeCannonGeometry;
import com.veltera.overgrownvegetation.siege.TitanicaKinematics;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import com.veltera.overgrownvegetation.port.event.tick.ClientTickEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * 攻城炮的炮手镜 HUD：骑乘炮位（{@link SiegeCannonSeatEntity}）且处于第一人称时，在
 * {@link RenderGuiEvent.Post} 上绘制准星、抬角阶梯、带预测提前量的弹道标记以及装填状态。
 *
 * <p>屏幕投影用针孔模型；视野外或身后的方向贴到圆形镜孔边缘作为越界指示。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class CannonSight {
    /**
     * Scope frame texture. It is drawn as a square whose side is the smaller GUI dimension, and
     * the texture size passed is that same side, so the whole image is stretched once over the
     * square.
     */
    private static final ResourceLocation SCOPE =
            OvergrownVegetation.id("textures/gui/cannon_scope.png");

    /** 镜孔半径占界面最小边的比例。 */
    private static final double APERTURE_RATIO = 0.4375;

    /** 判定"已瞄准"的角度容差（度）。 */
    private static final double ON_TARGET_DEGREES = 0.2;

    /** 测距完成后「已测距」横幅的显示时长（约 3 秒）。 */
    private static final int RANGED_BANNER_TICKS = 60;

    // 颜色
    private static final int RETICLE = 0xFFBBD4BC;
    private static final int RETICLE_DIM = 0x66BBD4BC;
    /** 炮口指向标记与抬角阶梯上的炮口指针。 */
    private static final int BORE = 0xFFF2F0E4;
    /**
     * Solution marker colour while the projected point lies inside the aperture.
     */
    private static final int MARKER = 0xFF7CF08C;
    /**
     * Used instead when project reports that the point was pinned to the aperture edge.
     */
    private static final int MARKER_OFFSCREEN = 0xFFF0C060;
    /** 普通文字。 */
    private static final int TEXT = 0xFFD7E4D2;
    /** 提示：测距中 / 需测距 / 无目标 / 装填中。 */
    private static final int TEXT_WARN = 0xFFF0D080;
    /** 无法开火：超出射程 / 缺弹 / 缺火药。 */
    private static final int TEXT_BAD = 0xFFF08C8C;
    /** 进度条轨道 */
    private static final int GAUGE_BG = 0x80202418;

    /** 最近一次 computeFov 给出的视野角（含缩放系数）——投影按它换算焦距。 */
    private static double fov = 70.0;

    // ==================== 主动测距 ====================

    /** 正在测距的炮位（{@code null} 表示未测距）。换炮即静默重置。 */
    private static @Nullable BlockPos rangingCannon;

    /** 测距起始游戏时间戳（Long.MIN_VALUE = 未开始）。 */
    private static long rangingStart = Long.MIN_VALUE;

    /** 上次测距完成的游戏时间戳（驱动 {@link #RANGED_BANNER_TICKS} 横幅与测距有效期）。 */
    private static long rangedAt = Long.MIN_VALUE;

    /** 受击检测：上一 tick 的本机生命值（NaN = 尚未采样）。 */
    private static float lastHealth = Float.NaN;

    /** 当前骑乘的攻城炮位；未骑乘时为 {@code null}。 */
    @Nullable
    public static SiegeCannonBlockEntity ridingCannon() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return null;
        }
        // The cannon is read from the seat entity, so any other vehicle, or no vehicle at all,
        // gives null.
        return player.getVehicle() instanceof SiegeCannonSeatEntity seat ? seat.cannon() : null;
    }

    /** 是否处于炮手镜：骑乘攻城炮位 + 第一人称。 */
    private static boolean scoping() {
        // Adds the camera-mode check, so zoom and the hidden hand and crosshair stop in third
        // person even while the player is still seated.
        return ridingCannon() != null && Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /** 受击 / 离炮 / 换炮时测距作废——这三件事都打散瞄准，须重新测距。 */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // A null cannon covers dismounting and having no world. Reset then also clears lastHealth,
        // so the next mount starts health sampling afresh.
        Minecraft minecraft = Minecraft.getInstance();
        SiegeCannonBlockEntity cannon = ridingCannon();
        LocalPlayer player = minecraft.player;
        if (cannon == null || player == null || minecraft.level == null) {
            reset();
            return;
        }
        BlockPos pos = cannon.getBlockPos();
        // Comparing with the stored position detects a cannon switch. The position is stored every
        // tick, so on the first tick on a cannon it is only recorded.
        if (rangingCannon != null && !rangingCannon.equals(pos)) {
            // 静默换炮：不刷提示
            reset();
        }
        rangingCannon = pos;

        // 受击立即作废
        checkHit(player);

        // 把视角俯仰限制在炮的仰角范围内
        float minXRot = (float) -SiegeCannonGeometry.maxElevation();
        float maxXRot = (float) -SiegeCannonGeometry.minElevation();
        player.setXRot(Mth.clamp(player.getXRot(), minXRot, maxXRot));
        player.f_19860_ = Mth.clamp(player.f_19860_, minXRot, maxXRot);

        // 测距累积 / BOSS 离开失效
        tickRanging(minecraft, player, cannon);
    }

    /**
     * Health plus absorption is compared, so damage soaked by absorption also counts as a hit. The
     * 0.001 margin ignores float noise, and healing or an unchanged value never triggers.
     */
    private static void checkHit(LocalPlayer player) {
        float hp = player.getHealth() + player.getAbsorptionAmount();
        if (!Float.isNaN(lastHealth) && hp < lastHealth - 0.001f) {
            // Covers both a running cycle and a finished result, so the shaken message appears
            // only when there was something to discard.
            boolean wasRanging = rangingStart != Long.MIN_VALUE || rangedAt != Long.MIN_VALUE;
            rangingStart = Long.MIN_VALUE;
            rangedAt = Long.MIN_VALUE;
            if (wasRanging) {
                notify(player, "gui.overgrown_vegetation.cannon.ranging_shaken");
            }
        }
        // Updated every tick, so damage is always measured against the previous tick's value.
        lastHealth = hp;
    }

    /**
     * Returns at once when no cycle is running. Otherwise it checks the boss with partialTick 1.0,
     * that is, with this tick's positions.
     */
    private static void tickRanging(Minecraft minecraft, LocalPlayer player, SiegeCannonBlockEntity cannon) {
        if (rangingStart == Long.MIN_VALUE) {
            return;
        }
        if (minecraft.level == null) {
            return;
        }
        long now = minecraft.level.getGameTime();
        if (!ClientSiegeBoss.isActive() || !bossInView(player, cannon, 1.0F)) {
            // 目标消失或移出视线时测距中断
            rangingStart = Long.MIN_VALUE;
            notify(player, "gui.overgrown_vegetation.cannon.ranging_lost");
            return;
        }
        int needed = OvergrownVegetationConfig.COMMON.cannonRangingTicks.get();
        // Completion is inclusive. With 40 needed ticks and a start at 1000, the cycle finishes on
        // the tick where game time reaches 1040. Clearing rangingStart and setting rangedAt
        // together moves the HUD from the progress display to the done banner.
        if (now - rangingStart >= needed) {
            rangingStart = Long.MIN_VALUE;
            rangedAt = now;
            notify(player, "gui.overgrown_vegetation.cannon.ranging_done");
            minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BELL.value(), 1.6F, 0.6F));
        }
    }

    /**
     * 镜中心视线是否落在 BOSS 上：从炮口看向 BOSS 各部位中心，把每个部位看作圆盘取其
     * 张角半径（{@code atan(size*0.5/dist)}），再加上
     * {@link OvergrownVegetationConfig.Common#cannonRangingConeDegrees} 的测距锥角。
     */
    private static boolean bossInView(LocalPlayer player, SiegeCannonBlockEntity cannon, float partialTick) {
        if (!ClientSiegeBoss.isActive()) {
            return false;
        }
        // The muzzle comes from the cannon's current aim but the view comes from the player, so
        // this tests where the scope looks, not where the bore points.
        Vec3 muzzle = cannon.muzzle(cannon.aimElevation(partialTick), cannon.aimAzimuth(partialTick));
        // XRot is negated to turn it into an elevation; the yaw is converted to the cannon's
        // azimuth convention.
        Vec3 view = CannonBallistics.direction(-player.getViewXRot(partialTick), SiegeCannonGeometry.azimuthFromYaw(player.getViewYRot(partialTick)));
        double cone = Math.toRadians(OvergrownVegetationConfig.COMMON.cannonRangingConeDegrees.get());
        Vec3 center = ClientSiegeBoss.position(partialTick);
        float yaw = ClientSiegeBoss.yaw(partialTick);
        float pitch = ClientSiegeBoss.pitch(partialTick);
        float scale = ClientSiegeBoss.scale();
        float neckYaw = ClientSiegeBoss.neckYaw(partialTick);
        float neckPitch = ClientSiegeBoss.neckPitch(partialTick);
        // centers and sizes are paired by index and both use the same scale.
        Vec3[] centers = TitanicaKinematics.partCenters(center, yaw, pitch, scale, neckYaw, neckPitch);
        double[] sizes = TitanicaKinematics.partSizes(scale);
        for (int i = 0; i < centers.length; i++) {
            Vec3 to = centers[i].subtract(muzzle);
            double dist = to.length();
            // A part centre within 0.001 of the muzzle counts as seen, which also keeps the
            // division by dist below away from zero.
            if (dist < 0.001) {
                return true;
            }
            // Clamping the dot product keeps acos defined when rounding pushes it slightly past
            // ±1.
            double delta = Math.acos(Mth.clamp(to.scale(1.0 / dist).dot(view), -1.0, 1.0));
            // 目标张角（圆盘视）+ 测距锥角
            if (delta <= cone + Math.atan(sizes[i] * 0.5 / dist)) {
                return true;
            }
        }
        return false;
    }

    /** BOSS 身体上的瞄准点；BOSS 不在时为 {@code null}。 */
    @Nullable
    private static Vec3 bossAimPoint(float partialTick) {
        if (!ClientSiegeBoss.isActive()) {
            return null;
        }
        return TitanicaKinematics.bodyPoint(
                ClientSiegeBoss.position(partialTick), ClientSiegeBoss.yaw(partialTick),
                ClientSiegeBoss.pitch(partialTick), ClientSiegeBoss.scale(),
                -8.0);
    }

    /** 测距结果是否仍有效：完成后 {@code cannonRangingValidTicks} 内有效。 */
    private static boolean ranged(long now) {
        // The window is inclusive. With a valid period of 200 and rangedAt 1000, the result holds
        // through tick 1200 and lapses at 1201. Expiry does not clear rangedAt; only this
        // comparison changes.
        return rangedAt != Long.MIN_VALUE
                && now - rangedAt <= OvergrownVegetationConfig.COMMON.cannonRangingValidTicks.get();
    }

    /**
     * Clears all ranging state and the health sample; called on dismount and on a cannon switch.
     */
    private static void reset() {
        rangingCannon = null;
        rangingStart = Long.MIN_VALUE;
        rangedAt = Long.MIN_VALUE;
        // NaN makes the next checkHit skip its comparison, so the health found on mounting is not
        // read as damage.
        lastHealth = Float.NaN;
    }

    private static void notify(LocalPlayer player, String key) {
        // Passing true shows the message on the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(key), true);
    }

    // ==================== FOV（镜孔式放大）====================

    @SubscribeEvent
    public static void onComputeFov(ViewportEvent.ComputeFov event) {
        // Scales whatever FOV earlier handlers produced: 70 degrees with a zoom of 0.25 narrows to
        // 17.5 degrees.
        if (scoping()) {
            event.setFOV(event.getFOV() * OvergrownVegetationConfig.COMMON.cannonScopeZoom.get());
        }
        // Only FOV computed with the configured setting is stored. That value, zoom included, sets
        // the focal length in render, so projected markers line up with the zoomed image.
        if (event.usedConfiguredFov()) {
            fov = event.getFOV();
        }
    }

    // ==================== 隐藏原版准星/手持件 ====================

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // Keeps the held item from covering the sight while scoping.
        if (scoping()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onGuiLayerPre(RenderGuiOverlayEvent.Pre event) {
        // Cancels only the vanilla crosshair layer; drawCrosshair supplies the scope's own
        // reticle.
        if (scoping() && VanillaGuiOverlay.CROSSHAIR.id().equals(event.getOverlay().id())) {
            event.setCanceled(true);
        }
    }

    // ==================== 输入拦截 ====================

    /** 左键攻击 = 开火；右键使用被吞掉，避免近战或使用物品。 */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Requires only a seat, not first person, so these inputs are taken over in third person
        // too.
        if (ridingCannon() == null || minecraft.player == null || minecraft.level == null) {
            return;
        }
        // Attack is cancelled and the swing suppressed so the player does not punch, and a
        // CannonControlPayload(0, 0) goes to the server instead.
        if (event.isAttack()) {
            event.setSwingHand(false);
            event.setCanceled(true);
            PacketDistributor.sendToServer(new CannonControlPayload(0, 0));
        } else if (event.isUseItem()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    /**
     * 中键 = 主动测距（需瞄准 BOSS）/ 取消测距。用 pick button 键位——可在原版控制界面改绑。
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Action 1 is a GLFW press, so releases and repeats are ignored. An open screen means the
        // click belongs to that screen.
        if (event.getAction() != 1 || minecraft.screen != null) {
            return;
        }
        // The click is cancelled only when toggleRanging returns true, that is while riding, so
        // pick-block works normally away from the cannon.
        if (minecraft.options.keyPickItem.matchesMouse(event.getButton()) && toggleRanging()) {
            event.setCanceled(true);
        }
    }

    /** 选取方块键绑定到键盘时，同样切换测距。 */
    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (event.getAction() != 1 || minecraft.screen != null) {
            return;
        }
        // The keyboard path toggles ranging but does not cancel the key event.
        if (minecraft.options.keyPickItem.matches(event.getKey(), event.getScanCode())) {
            toggleRanging();
        }
    }

    /** 测距开关：未测距 → 开始，测距中 → 取消。 */
    private static boolean toggleRanging() {
        // Returns false only without a cannon, player or world. Every other branch returns true,
        // so the press is consumed even when it only shows a message.
        Minecraft minecraft = Minecraft.getInstance();
        SiegeCannonBlockEntity cannon = ridingCannon();
        LocalPlayer player = minecraft.player;
        if (cannon == null || player == null || minecraft.level == null) {
            return false;
        }
        // A running cycle is checked first, so a press while ranging always cancels and never
        // restarts. Starting needs both a live boss and a passing bossInView.
        if (rangingStart != Long.MIN_VALUE) {
            rangingStart = Long.MIN_VALUE;
            notify(player, "gui.overgrown_vegetation.cannon.ranging_cancel");
        } else if (!ClientSiegeBoss.isActive()) {
            notify(player, "gui.overgrown_vegetation.cannon.target_none");
        } else if (!bossInView(player, cannon, 1.0F)) {
            notify(player, "gui.overgrown_vegetation.cannon.ranging_aim");
        } else {
            // tickRanging and both HUD progress displays measure elapsed ticks from this game-time
            // stamp.
            rangingStart = minecraft.level.getGameTime();
            notify(player, "gui.overgrown_vegetation.cannon.ranging_start");
        }
        return true;
    }

    /** 滚轮发送调节指令并吞掉滚动（否则会切快捷栏）。 */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        if (ridingCannon() == null) {
            return;
        }
        // Only the sign of the delta is used, so a multi-notch scroll sends a single step of 1 or
        // −1. A zero delta returns early and leaves the event uncancelled.
        double dy = event.getScrollDelta();
        int direction = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        if (direction == 0) {
            return;
        }
        event.setCanceled(true);
        PacketDistributor.sendToServer(new CannonControlPayload(1, direction));
    }

    // ==================== 绘制 ====================

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        // Repeats the scoping conditions directly; render relies on them to use the player and the
        // level without null checks.
        SiegeCannonBlockEntity cannon = ridingCannon();
        Minecraft minecraft = Minecraft.getInstance();
        if (cannon == null || minecraft.player == null || minecraft.level == null
                || !minecraft.options.getCameraType().isFirstPerson()) {
            return;
        }
        render(event.getGuiGraphics(), minecraft, cannon, event.getPartialTick());
    }

    private static void render(GuiGraphics graphics, Minecraft minecraft, SiegeCannonBlockEntity cannon,
            float partialTick) {
        LocalPlayer player = minecraft.player;
        Font font = minecraft.font;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Lays out a centred square. For an 854 by 480 GUI, side is 480, x0 is 187, y0 is 0, and
        // aperture is 480 × 0.4375 = 210.
        int side = Math.min(width, height);
        int x0 = (width - side) / 2;
        int y0 = (height - side) / 2;
        int cx = width / 2;
        int cy = height / 2;
        double aperture = side * APERTURE_RATIO;
        long now = minecraft.level.getGameTime();

        // 镜框贴图居中，四条黑带填满镜框以外的区域
        RenderSystem.enableBlend();
        // Blend is enabled only around the texture draw; the black bands after it are opaque.
        graphics.blit(SCOPE, x0, y0, -90, 0.0F, 0.0F, side, side, side, side);
        RenderSystem.disableBlend();
        // The four fills cover below, above, left and right of the square. When y0 is 0 the bands
        // above and below have zero height.
        graphics.fill(RenderType.guiOverlay(), 0, y0 + side, width, height, -90, 0xFF000000);
        graphics.fill(RenderType.guiOverlay(), 0, 0, width, y0, -90, 0xFF000000);
        graphics.fill(RenderType.guiOverlay(), 0, y0, x0, y0 + side, -90, 0xFF000000);
        graphics.fill(RenderType.guiOverlay(), x0 + side, y0, width, y0 + side, -90, 0xFF000000);

        // The later markers and text are drawn over the crosshair and ladder.
        drawCrosshair(graphics, cx, cy);
        drawElevationLadder(graphics, font, cannon, cx, cy, aperture, partialTick);

        // Camera azimuth and elevation use the same convention as CannonBallistics.direction, so
        // project can compare them with the bore and solution directions.
        double yaw = SiegeCannonGeometry.azimuthFromYaw(player.getViewYRot(partialTick));
        // Focal length comes from the GUI height and the stored FOV: with height 480 and 70
        // degrees, tan 35° ≈ 0.700, giving about 343 px.
        double pitch = -player.getViewXRot(partialTick);
        // 针孔的焦距以真实 FOV 换算、用画面高
        double focal = height / 2.0 / Math.tan(Math.toRadians(fov) / 2.0);

        // 炮口当前指向
        double boreAzimuth = cannon.aimAzimuth(partialTick);
        double boreElevation = cannon.aimElevation(partialTick);
        // The bore box is drawn whether or not a ranging result exists.
        drawBore(graphics, CannonBallistics.direction(boreElevation, boreAzimuth),
                yaw, pitch, cx, cy, focal, aperture);

        // 只有测距有效期内才解算弹道
        Optional<Solution> solution = ranged(now) ? solve(cannon, partialTick) : Optional.empty();
        // Stays false without a solution or with auto-aim off, so the on-target status never shows
        // in those cases.
        boolean onTarget = false;
        if (solution.isPresent() && OvergrownVegetationConfig.COMMON.cannonAutoAim.get()) {
            Solution solved = solution.get();
            drawMarker(graphics, CannonBallistics.direction(solved.elevationDeg(), solved.azimuthDeg()),
                    yaw, pitch, cx, cy, focal, aperture, MARKER, MARKER_OFFSCREEN);
            // 方位与抬角都在容差内才算已瞄准
            double deltaAzimuth = Math.abs(CannonBallistics.azimuthDelta(boreAzimuth, solved.azimuthDeg()));
            // Azimuth goes through azimuthDelta while elevation uses a plain difference; both must
            // be below 0.2 degrees.
            double deltaElevation = Math.abs(solved.elevationDeg() - boreElevation);
            onTarget = deltaAzimuth < ON_TARGET_DEGREES && deltaElevation < ON_TARGET_DEGREES;
        }

        // 测距横幅：测距进度，或完成后约 3 秒的「已测距」
        drawRangingBanner(graphics, font, cx, cy, aperture, now);
        drawStatus(graphics, font, cannon, solution, onTarget, cx, y0, side, aperture, now);
    }

    // ==================== 测距横幅 ====================

    private static void drawRangingBanner(GuiGraphics graphics, Font font, int cx, int cy,
            double aperture, long now) {
        int total = OvergrownVegetationConfig.COMMON.cannonRangingTicks.get();
        int bannerY = cy - (int) (aperture * 0.45);
        if (rangingStart != Long.MIN_VALUE) {
            // Clamping keeps done within 0..total, so the remaining time never goes negative. With
            // total 60 and 20 ticks elapsed the text shows 2.0 seconds and the bar fills one
            // third.
            int done = (int) Mth.clamp(now - rangingStart, 0, total);
            graphics.drawCenteredString(font, Component.translatable(
                    "gui.overgrown_vegetation.cannon.ranging_banner",
                    fmt1((total - done) / 20.0)), cx, bannerY, TEXT_WARN);
            int barWidth = (int) (aperture * 0.9);
            int barX = cx - barWidth / 2;
            graphics.fill(barX, bannerY + 11, barX + barWidth, bannerY + 14, GAUGE_BG);
            // When total is 0 the bar is drawn full instead of dividing by zero.
            graphics.fill(barX, bannerY + 11,
                    barX + (total > 0 ? barWidth * done / total : barWidth), bannerY + 14, TEXT_WARN);
        } else if (rangedAt != Long.MIN_VALUE && now - rangedAt < RANGED_BANNER_TICKS) {
            // Shows for 60 ticks after completion, independent of how long the result stays valid.
            graphics.drawCenteredString(font, Component.translatable("gui.overgrown_vegetation.cannon.ranging_done"),
                    cx, bannerY, MARKER);
        }
    }

    // ==================== 准星（十字线）====================

    private static void drawCrosshair(GuiGraphics graphics, int cx, int cy) {
        // Four arms, each 16 px long, with a 6 px gap around the centre, leaving the middle open
        // for the bore and solution boxes.
        graphics.fill(cx - 22, cy, cx - 6, cy + 1, RETICLE_DIM);
        graphics.fill(cx + 6, cy, cx + 22, cy + 1, RETICLE_DIM);
        graphics.fill(cx, cy - 22, cx + 1, cy - 6, RETICLE_DIM);
        graphics.fill(cx, cy + 6, cx + 1, cy + 22, RETICLE_DIM);
    }

    /** 空心方框 = 炮口当前指向。 */
    private static void drawBore(GuiGraphics graphics, Vec3 direction, double cameraAzimuth, double cameraPitch,
            int cx, int cy, double focal, double aperture) {
        // The bore box is drawn where project places it, edge-pinned or not, always in the same
        // colour.
        double[] p = project(direction, cameraAzimuth, cameraPitch, focal, aperture);
        int x = cx + (int) Math.round(p[0]);
        int y = cy + (int) Math.round(p[1]);
        graphics.fill(x - 3, y - 6, x + 4, y - 5, BORE);  // 上
        graphics.fill(x - 3, y + 5, x + 4, y + 6, BORE);  // 下
        graphics.fill(x - 6, y - 3, x - 5, y + 4, BORE);  // 左
        graphics.fill(x + 5, y - 3, x + 6, y + 4, BORE);  // 右
        graphics.fill(x - 5, y - 5, x - 3, y - 3, BORE);  // 左上
        graphics.fill(x + 3, y - 5, x + 5, y - 3, BORE);  // 右上
        graphics.fill(x - 5, y + 3, x - 3, y + 5, BORE);  // 左下
        graphics.fill(x + 3, y + 3, x + 5, y + 5, BORE);  // 右下
    }

    /** 弹道解的方框标记；贴在镜孔边缘时换用越界颜色。 */
    private static void drawMarker(GuiGraphics graphics, Vec3 direction, double cameraAzimuth, double cameraPitch,
            int cx, int cy, double focal, double aperture, int color, int offscreenColor) {
        double[] p = project(direction, cameraAzimuth, cameraPitch, focal, aperture);
        int x = cx + (int) Math.round(p[0]);
        int y = cy + (int) Math.round(p[1]);
        // p[2] is 1 when project pinned the point to the aperture edge.
        int c = p[2] > 0.5 ? offscreenColor : color;
        graphics.fill(x - 5, y - 5, x + 6, y - 4, c);  // 上
        graphics.fill(x - 5, y + 5, x + 6, y + 6, c);  // 下
        graphics.fill(x - 5, y - 5, x - 4, y + 6, c);  // 左
        graphics.fill(x + 5, y - 5, x + 6, y + 6, c);  // 右
    }

    /**
     * 视线方向 → 相对镜孔中心的像素偏移 {offsetX, offsetY, clamped}（屏幕 y 向下为正）。
     * 超出镜孔或在身后时贴到镜孔边缘，clamped 为 1。
     */
    private static double[] project(Vec3 direction, double cameraAzimuth, double cameraPitch,
                                    double focal, double aperture) {
        // 相机坐标系：前 = 屏幕中心方向，上 = 屏幕上方，右 = 屏幕右方
        Vec3 forward = CannonBallistics.direction(cameraPitch, cameraAzimuth);
        // right is built at zero pitch so it stays horizontal whatever the camera pitch; up is
        // derived from right and forward.
        Vec3 right = CannonBallistics.direction(0, cameraAzimuth + 90);
        Vec3 up = right.cross(forward);
        // ahead is the cosine of the angle between the direction and the view centre.
        double ahead = direction.dot(forward);
        boolean clamped = false;
        double ox;
        double oy;
        // Below 0.05, about 87 degrees off axis, dividing by ahead would blow up, so those
        // directions take the edge path.
        if (ahead > 0.05) {
            // Example: a level direction 10 degrees right of centre gives ahead ≈ 0.985 and a
            // right component ≈ 0.174; with focal 343, ox ≈ 60 px.
            ox = focal * direction.dot(right) / ahead;
            oy = -focal * direction.dot(up) / ahead;  // 向上为负
            double radius = Math.sqrt(ox * ox + oy * oy);
            // Points outside the circle keep their angle and are pulled to its radius: (300, 0)
            // with aperture 210 becomes (210, 0).
            if (radius > aperture) {
                ox = ox / radius * aperture;
                oy = oy / radius * aperture;
                clamped = true;
            }
        } else {
            // 在侧后方：针孔公式在此失效，只按右/上分量取方向，贴到镜孔边缘
            double rx = direction.dot(right);
            double ry = -direction.dot(up);
            double norm = Math.sqrt(rx * rx + ry * ry);
            // A direction straight behind has no right or up component and is pinned to the bottom
            // edge, since screen y grows downward.
            ox = norm < 1e-6 ? 0 : rx / norm * aperture;
            oy = norm < 1e-6 ? aperture : ry / norm * aperture;
            clamped = true;
        }
        return new double[]{ox, oy, clamped ? 1 : 0};
    }

    // ==================== 抬角阶梯（镜孔左侧，标注理论射程）====================

    private static void drawElevationLadder(GuiGraphics graphics, Font font, SiegeCannonBlockEntity cannon,
            int cx, int cy, double aperture, float partialTick) {
        double min = SiegeCannonGeometry.minElevation();
        double max = SiegeCannonGeometry.maxElevation();
        // A span under 1 degree skips the ladder, which also keeps the max − min divisions below
        // away from zero.
        if (max - min < 1) {
            return;
        }
        int x = cx - (int) (aperture * 0.62);
        int yTop = cy - (int) (aperture * 0.55);
        int yBottom = cy + (int) (aperture * 0.55);
        graphics.fill(x, yTop, x + 1, yBottom, RETICLE_DIM);

        double speed = CannonBallistics.speedForCharge(cannon.charge());
        double gravity = OvergrownVegetationConfig.COMMON.cannonGravity.get();
        // Starts at the first multiple of 5 at or above min, so −7 gives −5, 0, 5 and so on. The
        // 0.001 slack keeps max itself despite float accumulation.
        for (double deg = Math.ceil(min / 5) * 5; deg <= max + 0.001; deg += 5) {
            // lerp maps min to yBottom and max to yTop.
            int y = (int) Mth.lerp((deg - min) / (max - min), yBottom, yTop);
            // Major ticks fall on multiples of 10, accepting a remainder within 0.001 of zero of
            // either sign.
            boolean major = Math.abs(deg % 10) < 0.001;
            graphics.fill(x - (major ? 7 : 4), y, x, y + 1, RETICLE);
            // Labels are skipped when gravity is near zero, since it is the divisor below.
            if (major && gravity > 1e-6) {
                // The label is the angle plus the flat-ground range v² sin 2θ / g, truncated. With
                // speed 3 and gravity 0.05 at 30 degrees it reads 155.
                String tag = (int) deg + "° "
                        + (int) (speed * speed * Math.sin(2 * Math.toRadians(deg)) / gravity);
                graphics.drawString(font, tag, x - 10 - font.width(tag), y - 4, RETICLE_DIM, false);
            }
        }
        // 当前炮口仰角指针
        double currentElevation = cannon.aimElevation(partialTick);
        // Uses the same mapping without clamping, so an aim outside the range puts the pointer
        // past the ladder's ends.
        int current = (int) Mth.lerp((currentElevation - min) / (max - min), yBottom, yTop);
        graphics.fill(x + 2, current - 1, x + 10, current + 2, BORE);
    }

    // ==================== 底部状态 ====================

    /**
     * 底部状态区——  <br>
     * 1. 目标 / 测距状态（测距中附进度条）  <br>
     * 2. 装填状态字（冷却 N 秒 / 无弹 / 缺火药 / 已瞄准 / 就绪）  <br>
     * 3. 装载数量 + 操作提示
     */
    private static void drawStatus(GuiGraphics graphics, Font font, SiegeCannonBlockEntity cannon,
            Optional<Solution> solution, boolean onTarget, int cx, int y0, int side,
            double aperture, long now) {
        // The block starts 0.62 apertures below the centre: y = 240 + 130 = 370 for the 480 px
        // example.
        int y = y0 + side / 2 + (int) (aperture * 0.62);
        int color = TEXT;
        int total = OvergrownVegetationConfig.COMMON.cannonRangingTicks.get();

        // 1. 目标 / 测距状态
        Component line1;
        if (rangingStart != Long.MIN_VALUE) {
            int done = (int) Mth.clamp(now - rangingStart, 0, total);
            line1 = Component.translatable("gui.overgrown_vegetation.cannon.ranging_progress", fmt1((total - done) / 20.0));
            color = TEXT_WARN;
            // 测距进度条
            int barWidth = (int) (aperture * 1.1);
            int barX = cx - barWidth / 2;
            graphics.fill(barX, y + 11, barX + barWidth, y + 14, GAUGE_BG);
            // This second progress bar, 1.1 apertures wide, repeats the banner's progress in
            // MARKER colour.
            graphics.fill(barX, y + 11, barX + (total > 0 ? barWidth * done / total : barWidth), y + 14, MARKER);
        } else if (!ClientSiegeBoss.isActive()) {
            line1 = Component.translatable("gui.overgrown_vegetation.cannon.target_none");
            color = TEXT_WARN;
        } else if (!ranged(now)) {
            line1 = Component.translatable("gui.overgrown_vegetation.cannon.ranging_needed");
            color = TEXT_WARN;
        } else if (solution.isEmpty()) {
            line1 = Component.translatable("gui.overgrown_vegetation.cannon.out_of_range");
            color = TEXT_BAD;
        } else {
            Solution solved = solution.get();
            // 炮口到目标的水平距离
            Vec3 muzzle = cannon.muzzle(cannon.aimElevation(1), cannon.aimAzimuth(1));
            int distance = (int) Math.sqrt(Mth.square(solved.target().x - muzzle.x)
                    + Mth.square(solved.target().z - muzzle.z));
            line1 = Component.translatable("gui.overgrown_vegetation.cannon.scope_target",
                    distance, fmt1(solved.flightTicks() / 20.0), fmt1(solved.elevationDeg()));
            // 已瞄准时用标记色
            color = onTarget ? MARKER : TEXT;
        }
        graphics.drawCenteredString(font, line1, cx, y, color);

        // 2. 装填状态
        Component line2;
        int color2 = TEXT;
        int reload = cannon.reloadRemaining(now);
        if (reload > 0) {
            line2 = Component.translatable("gui.overgrown_vegetation.cannon.reloading",
                    (int) Math.ceil(reload / 20.0));
            color2 = TEXT_WARN;
        } else if (cannon.shellsForDisplay() <= 0) {
            line2 = Component.translatable("gui.overgrown_vegetation.cannon.no_shell");
            color2 = TEXT_BAD;
        } else if (cannon.powderForDisplay() < cannon.charge()) {
            line2 = Component.translatable("gui.overgrown_vegetation.cannon.no_powder", cannon.charge());
            color2 = TEXT_BAD;
        } else if (onTarget) {
            line2 = Component.translatable("gui.overgrown_vegetation.cannon.on_target");
            color2 = MARKER;
        } else {
            line2 = Component.translatable("gui.overgrown_vegetation.cannon.ready");
        }
        graphics.drawCenteredString(font, line2, cx, y + 22, color2);

        // 3. 装载数量与操作提示
        graphics.drawCenteredString(font, Component.translatable("gui.overgrown_vegetation.cannon.scope_load",
                cannon.shellsForDisplay(), cannon.charge(),
                Math.max(1, OvergrownVegetationConfig.COMMON.cannonMaxCharge.get()),
                cannon.powderForDisplay()), cx, y + 33, TEXT);
        graphics.drawCenteredString(font, Component.translatable("gui.overgrown_vegetation.cannon.scope_hint"),
                cx, y + 44, RETICLE_DIM);
    }

    // ==================== 弹道求解（含预测提前量）====================

    /**
     * 炮手镜的弹道求解——两次求解：先以当前炮口位置求出一个解，再以该解对应的炮口位置
     * 重解一次，修正炮口随抬角/方位移动带来的偏差。
     */
    private static Optional<Solution> solve(SiegeCannonBlockEntity cannon, float partialTick) {
        if (!ClientSiegeBoss.isActive()) {
            return Optional.empty();
        }
        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;
        // The same charge-to-speed mapping feeds the ladder labels.
        double speed = CannonBallistics.speedForCharge(cannon.charge());
        double gravity = config.cannonGravity.get();
        boolean highArc = config.cannonAutoAimHighArc.get();
        double bossNow = ClientSiegeBoss.elapsed(partialTick);
        // First pass: lead solution from the muzzle at the cannon's current aim.
        Optional<Solution> first = CannonBallistics.lead(
                cannon.muzzle(cannon.aimElevation(partialTick), cannon.aimAzimuth(partialTick)),
                ClientSiegeBoss.motion(), bossNow,
                ClientSiegeBoss.scale(), speed, gravity, highArc);
        if (first.isEmpty()) {
            return first;
        }
        Solution preview = first.get();
        // The muzzle moves with aim, so the second pass starts from where the muzzle would be at
        // the first solution's angles. Its result, empty or not, is returned as is, with no
        // further passes.
        return CannonBallistics.lead(cannon.muzzle(preview.elevationDeg(), preview.azimuthDeg()),
                ClientSiegeBoss.motion(), bossNow,
                ClientSiegeBoss.scale(), speed, gravity, highArc);
    }

    private static String fmt1(double value) {
        // Locale.ROOT fixes the decimal separator as a dot whatever the player's locale.
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private CannonSight() {}
}

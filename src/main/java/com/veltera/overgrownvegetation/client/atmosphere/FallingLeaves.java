/*
 * Spawns and animates leaf particles that drift down from canopy leaf blocks around the player,
 * with the spawn rate and drift both driven by local wind. tick runs once per client tick: it
 * prunes the static LEAVES list, turns wind sampled at nine points into a fractional spawn quota
 * accumulated in carry, then calls trySpawn up to MAX_TRIES times while under the quality-scaled
 * cap. trySpawn picks a random column, accepts it with a wind-weighted roll, and spawns either
 * just under the first canopy leaf above an air gap or, failing that, in mid-air above the player
 * when the column's top block is canopy leaf. Each FallingLeaf steers toward the wind, fades out
 * after landing, and switches to floating when it reaches a water surface. clear removes every
 * tracked leaf and runs whenever VisualQuality.motes() is false.
 */
package com.veltera.overgrownvegetation.client.atmosphere;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.block.SigillariaFringeBlock;
import com.veltera.overgrownvegetation.client.VisualQuality;
import com.veltera.overgrownvegetation.data.AtmosphereLife;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.registry.ModBiomes;
import com.veltera.overgrownvegetation.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** 自然飘落的树叶。 */
final class FallingLeaves {
    private FallingLeaves() {}

    /** 每 tick 最多尝试生成的次数。 */
    private static final int MAX_TRIES = 16;
    /**
     * Shared generator for the spawn rolls; each particle draws its own randomness from f_107223_
     * instead.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * Every spawned leaf is handed to mc.f_91061_ and also kept here, so the list only serves for
     * counting against the cap and for removal in clear.
     */
    private static final List<FallingLeaf> LEAVES = new ArrayList<>();

    /** 生成数的小数余量——不处理余数时不满 1 的部分会永远攒不出来。 */
    private static double carry;

    /**
     * Calls m_107274_ on each tracked leaf before emptying the list, and zeroes carry so a
     * leftover fraction does not trigger a spawn later.
     */
    static void clear() {
        LEAVES.forEach(Particle::m_107274_);
        LEAVES.clear();
        carry = 0.0;
    }

    static void tick(Minecraft mc, ClientLevel level, LocalPlayer player) {
        // 画质关闭细粒子时清空并停止
        if (!VisualQuality.motes()) { clear(); return; }

        // Besides leaves for which m_107276_ is false, drops any leaf whose world-time age has
        // passed its lifetime plus 60 ticks.
        LEAVES.removeIf(leaf -> !leaf.m_107276_() || leaf.overdue());

        var la = DesignData.atmosphere().leaves();
        // A non-positive maxAlive gives a cap of 0, so nothing spawns; otherwise
        // VisualQuality.particleCap scales it.
        int cap = la.maxAlive() <= 0 ? 0 : VisualQuality.particleCap(la.maxAlive());
        if (LEAVES.size() >= cap) return;

        Wind wind = Wind.current();
        double t = Atmosphere.time(0);

        // 在玩家周围一圈 8 个点加中心点取风速平方：平均值决定生成速率，最大值用于下面的逐点筛选。
        double ring = la.radius() * 0.7;
        double v2Sum = 0, v2Max = 0;
        // Indices 0 to 7 sit on the ring at 45-degree steps; index 8 gets radius 0, so its angle
        // is irrelevant and it samples the player's own position.
        for (int i = 0; i < 9; i++) {
            double a = i * Math.PI / 4.0;
            double r = i == 8 ? 0 : ring;
            double v = wind.strength(
                    player.m_20185_() + Math.cos(a) * r, player.m_20189_() + Math.sin(a) * r, t);
            v2Sum += v * v;
            v2Max = Math.max(v2Max, v * v);
        }

        // 每 tick 期望生成数 = (无风速率 + 刮风速率 × 平均风速平方) / 20 × 粒子倍率
        carry += (la.perSecondCalm() + la.perSecondGust() * v2Sum / 9.0) / 20.0 * VisualQuality.particles();
        // Example: calm 2/s, gust 10/s, mean v² 0.5, multiplier 1 gives (2 + 5) / 20 = 0.35 per
        // tick; carry reaches 1.05 on the third tick, yielding one spawn and keeping 0.05.
        int quota = (int) carry;
        carry -= quota;

        // Columns are drawn within plus or minus r blocks of the floored player position.
        int r = Math.round(la.radius());
        // 无风与刮风速率之比，作为筛选里风以外的基础权重
        double vDesign = la.perSecondGust() > 0 ? la.perSecondCalm() / la.perSecondGust() : 1.0;
        // Stops once the quota is met, after MAX_TRIES attempts, or at the cap; any quota left
        // unfilled is not added back to carry.
        for (int t2 = 0; quota > 0 && t2 < MAX_TRIES && LEAVES.size() < cap; t2++) {
            // total is the largest weight seen among the nine samples; example vDesign 0.2, v2Max
            // 0.8, column v² 0.3 gives acceptance when the roll times 1.0 is at most 0.5.
            if (trySpawn(mc, level, player, r, wind, t, vDesign, vDesign + v2Max)) quota--;
        }
    }

    /**
     * Canopy means the OVERGROWN_LEAVES tag or either of the two named leaf blocks; only these can
     * be a spawn source.
     */
    private static boolean isCanopyLeaf(BlockState state) {
        return state.m_204336_(ModTags.OVERGROWN_LEAVES)
                || state.m_60713_(ModBlocks.SIGILLARIA_LEAVES.get())
                || state.m_60713_(ModBlocks.TREE_FERN_LEAVES.get());
    }

    /** 这种叶子自发落叶的概率。只参与"会不会有一片叶子落下来"，不参与送风。 */
    private static float fallChance(BlockState state) {
        var la = DesignData.atmosphere().leaves();
        if (state.m_60713_(ModBlocks.SIGILLARIA_LEAVES.get())) return la.fallSigillaria();
        if (state.m_60713_(ModBlocks.TREE_FERN_LEAVES.get())) return la.fallTreeFern();
        return 1.0F;
    }

    /**
     * Fringe blocks are skipped during the column scan so they do not close an air gap.
     */
    private static boolean isPlate(BlockState state) {
        return state.m_60734_() instanceof SigillariaFringeBlock;
    }

    /**
     * 在玩家周围随机挑一根垂线：先按该处风速筛一次；再从脚下往上找空气段上方的第一片树冠叶，
     * 找不到时看这根垂线最高处的树冠叶，在玩家上方的空气里生成一片半空中的叶子。
     * 挑中叶子后还要按叶种的落叶概率再骰一次，骰不中就放弃这次尝试。
     */
    private static boolean trySpawn(Minecraft mc, ClientLevel level, LocalPlayer player,
                                    int r, Wind wind, double t, double vDesign, double total) {
        // The offset is drawn from r * 2 + 1 values centred on zero; z below uses the same range.
        int x = Mth.m_14107_(player.m_20185_()) + RANDOM.m_188503_(r * 2 + 1) - r;
        int z = Mth.m_14107_(player.m_20189_()) + RANDOM.m_188503_(r * 2 + 1) - r;
        // Wind is sampled at the column's block centre.
        double strength = wind.strength(x + 0.5, z + 0.5, t);

        // 风越大的垂线越容易被选中
        double v2 = strength * strength;
        if (RANDOM.m_188500_() * total > vDesign + v2) return false;

        // The scan starts four blocks below the player's feet so leaves hanging just under the
        // player's level also count.
        int footY = Mth.m_14107_(player.m_20186_()) - 4;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, footY, z);
        if (!level.m_46805_(pos)) return false;

        // 从脚下往上扫：空气段上方的第一块树冠叶就是落叶点；封印木薄板不打断空气段。
        boolean airGap = false;
        // Covers 30 blocks, from footY to footY + 29.
        for (int y = footY; y < footY + 30; y++) {
            pos.m_142448_(y);
            BlockState s = level.m_8055_(pos);
            // Air opens a gap; any other block reaches the reset at the end of the loop, so a leaf
            // counts only when air (optionally with fringe plates) lies directly beneath it.
            if (s.m_60795_()) { airGap = true; continue; }
            if (airGap && isPlate(s)) continue;
            if (airGap && isCanopyLeaf(s)) {
                // A failed biome or chance check ends the whole attempt instead of continuing
                // upward.
                if (!ModBiomes.isOvergrownLike(level.m_204166_(pos))) return false;
                if (RANDOM.m_188501_() >= fallChance(s)) return false;
                // The sprite comes from the leaf's own block state, so the particle shows the
                // texture of the block it came from.
                TextureAtlasSprite sprite = mc.m_91289_().m_110907_().m_110882_(s);
                // Placed 0.05 below the leaf block's bottom face at a random spot inside the
                // column.
                FallingLeaf leaf = new FallingLeaf(level, x + RANDOM.m_188500_(), y - 0.05,
                        z + RANDOM.m_188500_(), sprite, false);
                mc.f_91061_.m_107344_(leaf);
                LEAVES.add(leaf);
                return true;
            }
            airGap = false;
        }
        // 扫描范围内没有落叶点——若这根垂线最高处在扫描范围以上且是树冠叶，就在玩家上方半空生成。
        int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
        if (top < footY + 30) return false;
        pos.m_142448_(top);
        BlockState s = level.m_8055_(pos);
        if (!isCanopyLeaf(s)) return false;

        if (!ModBiomes.isOvergrownLike(level.m_204166_(pos))) return false;
        if (RANDOM.m_188501_() >= fallChance(s)) return false;

        // 生成高度在玩家上方 3~17 格，须为空气
        double y2 = player.m_20186_() + 3 + RANDOM.m_188500_() * 14;
        pos.m_142448_(Mth.m_14107_(y2));
        if (!level.m_8055_(pos).m_60795_()) return false;

        TextureAtlasSprite sprite = mc.m_91289_().m_110907_().m_110882_(s);
        // midAir is true here, so the leaf starts transparent and fades in.
        FallingLeaf leaf = new FallingLeaf(level, x + RANDOM.m_188500_(), y2, z + RANDOM.m_188500_(), sprite, true);
        mc.f_91061_.m_107344_(leaf);
        LEAVES.add(leaf);
        return true;
    }

    // ------------------------------------------------------------ 粒子

    private static final class FallingLeaf extends TextureSheetParticle {
        /**
         * Offsets are in sixteenths from 0 to 12/16, so a window 0.25 wide ends at most at 1.0 and
         * stays inside the sprite.
         */
        private final float u0, v0;          // 从树叶纹理里抠出来的一个 4×4 的小块
        private final float rotSpeed;        // 绕视线方向的自转 rad/tick
        private final float swingPhase;      // 横向飘动的相位
        /** 叶面翻动——和绕法线的旋转是两套节奏：旋转看到的是一条转轴，翻动看到的才是叶子的宽度在变。 */
        private final float tiltSpeed, tiltPhase;
        private final boolean midAir;        // 在半空生成，需要淡入淡出

        /** 随风速平滑变化的翻动幅度。 */
        private float tiltWind, oTiltWind;

        /** 落地后经过的 tick 数，{@code -1} 表示尚未落地；落地后渐隐消失。 */
        private int landedAge = -1;

        /** 浮在水面上的 tick 数，{@code -1} 表示不在水面上。 */
        private int floatAge = -1;
        private int floatLife;
        private final long bornAt;

        FallingLeaf(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite, boolean midAir) {
            super(level, x, y, z);
            this.midAir = midAir;
            m_108337_(sprite);
            this.u0 = f_107223_.m_188503_(13) / 16.0F;
            this.v0 = f_107223_.m_188503_(13) / 16.0F;
            // Random in [0.045, 0.075).
            this.f_107663_ = 0.045F + f_107223_.m_188501_() * 0.03F;
            this.m_107250_(0.05F, 0.05F);
            // Lifetime between 260 and 379 ticks; tick compares the age against it.
            this.f_107225_ = 260 + f_107223_.m_188503_(120);
            this.f_107226_ = 0.0F;
            this.f_172258_ = 1.0F;

            this.f_107219_ = true;
            // The previous rotation is set equal so the first frame does not interpolate from
            // zero.
            this.f_107231_ = f_107223_.m_188501_() * Mth.TWO_PI;
            this.f_107204_ = f_107231_;
            // Random sign and a magnitude in [0.04, 0.14).
            this.rotSpeed = (f_107223_.m_188499_() ? 1 : -1) * (0.04F + f_107223_.m_188501_() * 0.10F);
            this.swingPhase = f_107223_.m_188501_() * Mth.TWO_PI;
            this.tiltSpeed = 0.12F + f_107223_.m_188501_() * 0.1F;
            this.tiltPhase = f_107223_.m_188501_() * Mth.TWO_PI;

            // 每片叶子亮度略有差异
            float brightness = 0.85F + f_107223_.m_188501_() * 0.15F;
            m_107253_(brightness, brightness, brightness);

            // Starts with a slight downward velocity; tick then eases it toward the drop target.
            this.f_107215_ = 0;
            this.f_107216_ = -0.01;
            this.f_107217_ = 0;

            // World time at birth, used by overdue independently of the particle's own age
            // counter.
            this.bornAt = level.m_46467_();
            // Mid-air leaves start fully transparent and rely on the fade-in in tick.
            if (midAir) this.f_107230_ = 0.0F;
        }

        /**
         * True once world time passes the lifetime plus a 60-tick grace period.
         */
        boolean overdue() {
            return f_107208_.m_46467_() - bornAt > f_107225_ + 60;
        }

        @Override
        public void m_5989_() {
            // The previous position and rotation are saved before any movement so rendering can
            // interpolate between the two.
            this.f_107209_ = this.f_107212_;
            this.f_107210_ = this.f_107213_;
            this.f_107211_ = this.f_107214_;
            this.f_107204_ = this.f_107231_;

            // The post-increment compares the age from before the increment.
            if (this.f_107224_++ >= this.f_107225_) {
                this.m_107274_();
                return;
            }

            // 浮在水面上的叶子另走一套逻辑
            if (this.floatAge >= 0) { floatTick(); return; }
            // Example of the fade: at landedAge 10 alpha is 0.75; at 40 the leaf is removed.
            if (this.f_107218_) {
                if (landedAge < 0) landedAge = 0;
                landedAge++;
                // 落地后 2 秒内渐隐
                f_107230_ = Math.max(0, 1.0F - landedAge / 40.0F);
                if (landedAge >= 40) this.m_107274_();
                return;
            }

            // 半空生成的叶子在出生时淡入、寿命末尾淡出
            if (this.midAir) this.f_107230_ = Math.min(1, this.f_107224_ / 20.0F) * Math.min(1, (this.f_107225_ - this.f_107224_) / 30.0F);

            // 按当地风向把叶子往下风处推
            Wind wind = Wind.current();
            double t = Atmosphere.time(0);
            wind.velocity(this.f_107212_, this.f_107214_, t, WIND);
            double speed = Math.sqrt(WIND[0] * WIND[0] + WIND[1] * WIND[1]);
            // Near-zero local wind has no usable direction, so the global wind direction is used
            // instead of dividing by almost zero.
            double dx = speed > 1e-6 ? WIND[0] / speed : wind.dirX();
            double dz = speed > 1e-6 ? WIND[1] / speed : wind.dirZ();

            // 横向目标速度随风速增大，超过 1.2 后不再增加
            double drag = 0.008 + 0.09 * Math.min(speed, 1.2);
            // 垂直于风向的左右摆动
            double sway = Math.sin(this.f_107224_ * 0.22 + this.swingPhase)
                    * (0.012 + 0.010 * speed);
            // Horizontal velocity eases 5% per tick toward dx·drag, while sway pushes along the
            // perpendicular (-dz, dx).
            this.f_107215_ += ((dx * drag - this.f_107215_) * 0.05 - dz * sway * 0.25);
            this.f_107217_ += ((dz * drag - this.f_107217_) * 0.05 + dx * sway * 0.25);

            // 下落速度带轻微起伏，风大时起伏更明显
            double dropTarget = -(0.028 + 0.012 * Math.sin(this.f_107224_ * 0.30 + this.swingPhase * 2))
                    + 0.012 * speed * Math.sin(this.f_107224_ * 0.11);
            // Vertical velocity eases 10% per tick toward the target, which lies between -0.04 and
            // -0.016 before the wind term.
            this.f_107216_ += (dropTarget - this.f_107216_) * 0.1;

            // Spin runs at 0.6 times rotSpeed in calm air and faster as wind rises.
            this.f_107231_ += this.rotSpeed * (float) (0.6 + speed);
            // 风大时叶面翻得更深
            oTiltWind = tiltWind;
            // oTiltWind keeps the previous value so render can interpolate the tilt amplitude.
            tiltWind += ((float) Math.min(speed, 1.2) - tiltWind) * 0.05F;
            this.m_6257_(this.f_107215_, this.f_107216_, this.f_107217_);

            // Checked after moving, so the leaf is tested at its new position.
            checkWater();
        }

        /** 叶子落到水面（且上方一格没有流体）时转为漂浮状态。 */
        private void checkWater() {
            BlockPos pos = BlockPos.m_274561_(f_107212_, f_107213_, f_107214_);
            FluidState fluid = f_107208_.m_6425_(pos);
            if (!fluid.m_205070_(FluidTags.f_13131_)) return;
            // The surface is the block's y plus the fluid height at that block.
            double surface = pos.m_123342_() + fluid.m_76155_(f_107208_, pos);
            if (f_107213_ > surface + 0.05) return;
            // Requires no fluid in the block above, so leaves inside submerged water do not float.
            if (!f_107208_.m_6425_(pos.m_7494_()).m_76178_()) return;

            AtmosphereLife.RipplesParams r = DesignData.atmosphere().ripples();
            floatAge = 0;
            floatLife = Math.round((r.floatSecondsMin()
                    + f_107223_.m_188501_() * (r.floatSecondsMax() - r.floatSecondsMin())) * 20.0F);
            // The lifetime is reset to now + floatLife + 45; the end-of-float fade drops alpha
            // 0.025 per tick, reaching zero within 40 of those ticks.
            f_107225_ = f_107224_ + floatLife + 45;
            // 漂浮时不做碰撞
            f_107219_ = false;
            // 略高于水面，避免与水面重叠闪烁
            f_107213_ = surface + 0.01;
            f_107210_ = f_107213_;
            f_107230_ = 1.0F;
        }

        /** 漂浮：顺水流漂动，静水中随风漂；漂浮时间到或离开水面后渐隐下沉。 */
        private void floatTick() {
            floatAge++;
            AtmosphereLife.RipplesParams r = DesignData.atmosphere().ripples();
            // Sampled 0.05 below the leaf, which sits 0.01 above the surface, so it reads the
            // water block itself.
            BlockPos pos = BlockPos.m_274561_(f_107212_, f_107213_ - 0.05, f_107214_);
            FluidState fluid = f_107208_.m_6425_(pos);
            // The configured speed is per second; dividing by 20 gives blocks per tick.
            double sp = r.floatSpeed() / 20.0;

            // Once floatLife runs out or the water is gone, the leaf sinks slowly and fades until
            // it is removed.
            if (floatAge > floatLife || !fluid.m_205070_(FluidTags.f_13131_)) {
                f_107230_ = Math.max(0, f_107230_ - 0.025F);
                f_107213_ -= 0.004;
                if (f_107230_ <= 0) this.m_107274_();
                return;
            }

            Vec3 vel = fluid.m_76179_(f_107208_, pos);
            double dx, dz;
            if (vel.m_165925_() > 1e-4) {
                Vec3 dir = vel.m_82541_();
                dx = dir.f_82479_; dz = dir.f_82481_;
            } else {
                // 静水中随风漂动
                Wind.current().velocity(f_107212_, f_107214_, Atmosphere.time(0), WIND);
                double s = Math.sqrt(WIND[0] * WIND[0] + WIND[1] * WIND[1]);
                // Wind influence is scaled by min(1, s + 0.2); example s = 0.3 moves at half the
                // float speed.
                dx = s > 1e-6 ? WIND[0] / s * Math.min(1, s + 0.2) : 0;
                dz = s > 1e-6 ? WIND[1] / s * Math.min(1, s + 0.2) : 0;
            }
            f_107212_ += dx * sp;
            f_107214_ += dz * sp;
            // Re-snapped to the surface each tick, so it follows changes in water height.
            f_107213_ = pos.m_123342_() + fluid.m_76155_(f_107208_, pos) + 0.01;
            f_107231_ += this.rotSpeed * 0.15F;
            // Restores alpha at 0.05 per tick after any earlier fade.
            f_107230_ = Math.min(1, f_107230_ + 0.05F);
        }

        /**
         * Scratch buffer shared by every leaf; each call to wind.velocity refills it and the
         * values are read right away.
         */
        private static final double[] WIND = new double[2];

        @Override
        public void m_5744_(VertexConsumer buffer, Camera camera, float partial) {
            Quaternionf rot = new Quaternionf();
            if (floatAge >= 0) {
                // 漂浮的叶子平躺在水面上，只绕自身法线转
                rot.rotationX(-(float) Math.PI / 2).rotateZ(Mth.m_14179_(partial, this.f_107204_, this.f_107231_));
                renderRotatedQuad(buffer, camera, rot, partial);
                return;
            }
            // 先让面片正对镜头，再绕视线自转
            lookAt121(rot, camera);
            rot.rotateZ(Mth.m_14179_(partial, this.f_107204_, this.f_107231_));

            // 绕横轴翻叶面，模拟立体形状
            float t = this.f_107224_ + partial;
            // 风大时翻动幅度更大；落地后不再翻动
            float tilt = landedAge >= 0
                    ? 0.0F
                    : 0.25F + 0.35F * Mth.m_14179_(partial, oTiltWind, tiltWind);
            rot.rotateX(tilt * Mth.m_14031_(t * tiltSpeed + tiltPhase));
            // A second flip about Y at 0.6 times the amplitude, 0.7 times the speed and a doubled
            // phase keeps the two axes out of step.
            rot.rotateY(0.6F * tilt * Mth.m_14031_(t * tiltSpeed * 0.7F + tiltPhase * 2));

            renderRotatedQuad(buffer, camera, rot, partial);
        }

        /** 让面片朝向相机。 */
        private static void lookAt121(Quaternionf rot, Camera cam) {
            // Converts both camera angles from degrees to radians; π minus the first angle turns
            // the quad's front toward the camera.
            rot.rotationYXZ((float) Math.PI - cam.m_90590_() * (float) (Math.PI / 180.0),
                    -cam.m_90589_() * (float) (Math.PI / 180.0), 0.0F);
        }

        private void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf q, float partial) {
            Vec3 cam = camera.m_90583_();
            // The interpolated position is taken relative to the camera, as the vertex buffer
            // expects.
            float x = (float) (Mth.m_14139_(partial, this.f_107209_, this.f_107212_) - cam.m_7096_());
            float y = (float) (Mth.m_14139_(partial, this.f_107210_, this.f_107213_) - cam.m_7098_());
            float z = (float) (Mth.m_14139_(partial, this.f_107211_, this.f_107214_) - cam.m_7094_());
            float s = this.m_5902_(partial);
            float u0 = this.m_5970_(), u1 = this.m_5952_();
            float v0 = this.m_5951_(), v1 = this.m_5950_();
            int light = this.m_6355_(partial);

            // Corners (±1, ±1) are scaled by s; the UVs come from the overrides below, so only the
            // 4×4 patch is drawn.
            quadVertex(buffer, q, x, y, z,  1, -1, s, u1, v1, light);
            quadVertex(buffer, q, x, y, z,  1,  1, s, u1, v0, light);
            quadVertex(buffer, q, x, y, z, -1,  1, s, u0, v0, light);
            quadVertex(buffer, q, x, y, z, -1, -1, s, u0, v1, light);
        }

        private void quadVertex(VertexConsumer buffer, Quaternionf q,
                                float x, float y, float z, float cx, float cy, float s,
                                float u, float v, int light) {
            // Each corner is rotated, then scaled, then moved to the particle's camera-relative
            // position.
            Vector3f corner = new Vector3f(cx, cy, 0).rotate(q).mul(s).add(x, y, z);
            buffer.m_5483_(corner.x(), corner.y(), corner.z())
                    .m_7421_(u, v)
                    .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
                    .m_85969_(light)
                    .m_5752_();
        }

        /** 只取精灵图中的一个 4×4 小块。 */
        @Override protected float m_5970_() { return this.f_108321_.m_118367_(this.u0 * 16.0F); }
        /**
         * Adds 0.25, that is 4 of the sprite's 16 units; the v bounds below follow the same rule.
         */
        @Override protected float m_5952_() { return this.f_108321_.m_118367_((this.u0 + 0.25F) * 16.0F); }
        @Override protected float m_5951_() { return this.f_108321_.m_118393_(this.v0 * 16.0F); }
        @Override protected float m_5950_() { return this.f_108321_.m_118393_((this.v0 + 0.25F) * 16.0F); }

        @Override
        public ParticleRenderType m_7556_() {
            return ParticleRenderType.f_107429_;
        }
    }
}

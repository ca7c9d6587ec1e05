/*
 * Keeps a decaying awareness score per player, raised by Forge event handlers for fire, nearby
 * explosions, hits on giant wood or organ blocks, fights with plant-side mobs, and sprinting close
 * to giant trees or active organs. Every contribution goes through add. add scales the FrontTable
 * base value by a forest-depth factor and ignores acts where the depth is 0. When the score
 * reaches the threshold, add opens a noticed window, then a calm window, and resets the score. A
 * once-a-second server tick subtracts decay from every stored state and charges sprinting, and
 * logout drops the player's state.
 */
package com.veltera.overgrownvegetation.front;

import com.veltera.overgrownvegetation.ModTags;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.FrontTable;
import com.veltera.overgrownvegetation.director.ForestVision;
import com.veltera.overgrownvegetation.entity.HiveNodeEntity;
import com.veltera.overgrownvegetation.organ.ForestOrgans;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.phase.PhaseData;
import com.veltera.overgrownvegetation.port.event.tick.ServerTickEvent;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 気づき。
 * 放火・爆発・木や器官への攻撃・戦い・森の奥での全力疾走をプレイヤーごとに貯め (時間で漸減)、
 * しきい値を超えると一定時間 noticed が立つ。その後しばらくは積む値が弱まる。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForestAwareness {

    /**
     * All times are game ticks, and Long.MIN_VALUE means the time was never set, so checks such as
     * now < noticedUntil are false for a fresh state.
     */
    static final class State {
        double value;
        /**
         * End of the noticed window, exclusive: the player counts as noticed while the game time
         * is below it.
         */
        long noticedUntil = Long.MIN_VALUE;
        /** この tick までは積む値に awareCalmFactor が掛かる */
        long calmUntil = Long.MIN_VALUE;
        /** 左クリックの連打を 10 tick 間引くための直前の時刻 */
        long lastHitTick = Long.MIN_VALUE;
    }

    /**
     * Keyed by player UUID. Entries are created lazily by add and by the left-click handler, and
     * removed on logout.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /** 気づきが立った累計回数 */
    public static long noticed;

    private ForestAwareness() {
    }

    /**
     * RUN is charged per elapsed second by tick; every other act is charged once per event, with
     * amount 1.
     */
    public enum Act { FIRE, EXPLOSION, HIT_ORGAN, HIT_TREE, FIGHT_HIT, FIGHT_KILL, RUN }

    /** 行為ごとの既定の積み値 (FrontTable の awareXxx) */
    static double amount(FrontTable t, Act act) {
        return switch (act) {
            case FIRE -> t.awareFire;
            case EXPLOSION -> t.awareExplosion;
            case HIT_ORGAN -> t.awareHitOrgan;
            case HIT_TREE -> t.awareHitTree;
            case FIGHT_HIT -> t.awareFightHit;
            case FIGHT_KILL -> t.awareFightKill;
            case RUN -> t.awareRunPerSecond;
        };
    }

    /** 森の深さ: 0 森の外 / 1 森の縁 / 2 生い茂ったチャンク / 3 巨大樹・稼働中の器官の近く */
    public static int depth(ServerLevel level, double x, double z) {
        // Other dimensions always give 0. Being near a giant tree or active organ gives 3 before
        // the managed-area check, so that case wins even outside managed land.
        if (level.dimension() != Level.OVERWORLD) return 0;
        FrontTable t = DesignData.front();
        if (nearTreeOrOrgan(level, x, z, t.awareNearBlocks)) return 3;
        if (!FrontTrees.managed(level, x, z)) return 0;
        // The chunk key floors before shifting, so x = -0.5 floors to -1 and lands in chunk -1.
        if (PhaseData.get(level).isOvergrownKey(ChunkPos.asLong(Mth.floor(x) >> 4, Mth.floor(z) >> 4))) {
            return 2;
        }
        return ForestVision.nearForest(level, x, z, DesignData.director().vision.forestEdgeBlocks) ? 1 : 0;
    }

    /**
     * Giant tree keys pack x in the high 32 bits and z in the low 32 bits. Distance is horizontal,
     * measured from the block centre, compared squared and inclusive. Example: blocks 16, tree at
     * (10, 10), player at (26.5, 10.5) gives dx = -16 and 256 <= 256, so the result is true.
     */
    static boolean nearTreeOrOrgan(ServerLevel level, double x, double z, double blocks) {
        double r2 = blocks * blocks;
        for (long key : PhaseData.get(level).giantTreeOriginSnapshot()) {
            double dx = ((int) (key >> 32)) + 0.5 - x;
            double dz = ((int) key) + 0.5 - z;
            if (dx * dx + dz * dz <= r2) return true;
        }
        for (ForestOrgans.Organ o : ForestOrgans.get(level).organs()) {
            if (!o.active()) continue;
            double dx = o.x + 0.5 - x;
            double dz = o.z + 0.5 - z;
            if (dx * dx + dz * dz <= r2) return true;
        }
        return false;
    }

    /**
     * Depth 0 and any unknown depth give 0, so add produces nothing there.
     */
    static double depthFactor(FrontTable t, int depth) {
        return switch (depth) {
            case 1 -> t.awareEdgeFactor;
            case 2 -> t.awareFloorFactor;
            case 3 -> t.awareNearFactor;
            default -> 0.0;
        };
    }

    /**
     * プレイヤーの行為を記録する。戻り値は実際に積んだ値 (0 なら何もしなかった)。
     */
    public static double add(ServerPlayer player, Act act, double amount) {
        FrontTable t = DesignData.front();
        if (!t.awareEnabled || !FrontDirector.enabled()) return 0;
        if (player.isCreative() || player.isSpectator()) return 0;
        if (!(player.level() instanceof ServerLevel level)) return 0;
        int d = depth(level, player.getX(), player.getZ());
        if (d <= 0) return 0; // 森の外での行為は目に留まらない
        // The state is created only after the act passes the enable, game-mode and depth checks.
        State s = STATES.computeIfAbsent(player.getUUID(), u -> new State());
        long now = level.getGameTime();
        // Example: base 2, amount 1, depth factor 1.5 gives 3, and during the calm window a calm
        // factor of 0.5 makes it 1.5. A zero or negative result returns 0 without touching the
        // score.
        double add = amount(t, act) * amount * depthFactor(t, d);
        if (now < s.calmUntil) add *= t.awareCalmFactor;
        if (add <= 0) return 0;
        s.value += add;
        // While a noticed window runs, the score keeps rising but cannot re-trigger. Seconds
        // become ticks by times 20, truncated. Example: at now = 1000 with 30 s noticed and 60 s
        // calm, noticedUntil is 1600 and calmUntil is 2800.
        if (s.value >= t.awareThreshold && now >= s.noticedUntil) {
            s.noticedUntil = now + (long) (t.awareNoticedSeconds * 20);
            s.calmUntil = s.noticedUntil + (long) (t.awareCalmSeconds * 20);
            s.value = 0;
            noticed++;
        }
        return add;
    }

    /** 今 noticed な状態か */
    public static boolean noticed(ServerLevel level, ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        // A player with no state is not noticed.
        return s != null && level.getGameTime() < s.noticedUntil;
    }

    public static double value(ServerPlayer player) {
        State s = STATES.get(player.getUUID());
        return s == null ? 0 : s.value;
    }

    public static void clearForTests() {
        STATES.clear();
        noticed = 0;
    }

    /** テスト用: 状態の時刻をずらす (クールダウン・解除の確認用) */
    public static void ageForTests(UUID player, long ticks) {
        State s = STATES.get(player);
        if (s == null) return;
        // Unset times are skipped because Long.MIN_VALUE minus ticks would wrap to a huge positive
        // value and make the player look noticed.
        if (s.noticedUntil != Long.MIN_VALUE) s.noticedUntil -= ticks;
        if (s.calmUntil != Long.MIN_VALUE) s.calmUntil -= ticks;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 20 server ticks, at remainder 11, and only for the overworld, passing
        // one second.
        if (server.getTickCount() % 20 != 11) return;
        tick(server.overworld(), 1);
    }

    /** 1 秒ごと: 積みの漸減と、走っている者の計上 */
    public static void tick(ServerLevel level, double seconds) {
        FrontTable t = DesignData.front();
        if (!t.awareEnabled) return;
        for (State s : STATES.values()) {
            // Decay clamps at 0 and applies to every stored state, including players who are in
            // other dimensions.
            s.value = Math.max(0, s.value - t.awareDecayPerSecond * seconds);
        }
        // 巨大樹・器官の近く (深さ 3) で走っている者だけ積む
        for (ServerPlayer sp : level.players()) {
            if (!sp.isSprinting()) continue;
            // add recomputes the depth itself, so this check only limits RUN to depth 3.
            if (depth(level, sp.getX(), sp.getZ()) == 3) {
                add(sp, Act.RUN, seconds);
            }
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // A player who rejoins starts again with score 0 and no windows.
        STATES.remove(event.getEntity().getUUID());
    }

    // ---- 放火 ----

    @SubscribeEvent
    public static void onUseItemOnBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        ItemStack s = e.getItemStack();
        // Counted on the right-click itself, whether or not fire is actually lit.
        if (s.is(Items.FLINT_AND_STEEL) || s.is(Items.FIRE_CHARGE)) {
            add(p, Act.FIRE, 1);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (e.getPlacedBlock().is(BlockTags.FIRE)) {
            add(p, Act.FIRE, 1);
        }
    }

    // ---- 爆発 ----

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        FrontTable t = DesignData.front();
        Vec3 c = e.getExplosion().getPosition();
        for (ServerPlayer p : level.players()) {
            // Uses squared three-dimensional distance from the explosion centre, inclusive.
            if (p.distanceToSqr(c) <= t.awareExplosionBlocks * t.awareExplosionBlocks) {
                add(p, Act.EXPLOSION, 1);
            }
        }
    }

    // ---- 巨大樹・器官を叩く ----

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return; // 開始の 1 回だけ (掘り進む間を数えない)
        }
        BlockState state = p.level().getBlockState(e.getPos());
        Act act = null;
        // Giant wood is checked first, so a block matching both counts as a tree hit.
        if (state.is(ModTags.GIANT_WOOD)) act = Act.HIT_TREE;
        else if (isOrganBlock(state)) act = Act.HIT_ORGAN;
        if (act == null) return;
        State s = STATES.computeIfAbsent(p.getUUID(), u -> new State());
        long now = p.level().getGameTime();
        // Example: a hit at tick 100 is stamped, a hit at 105 is ignored, and a hit at 110 is
        // accepted. The stamp is set even when add then returns 0.
        if (s.lastHitTick != Long.MIN_VALUE && now - s.lastHitTick < 10) return;
        s.lastHitTick = now;
        add(p, act, 1);
    }

    static boolean isOrganBlock(BlockState state) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Organ blocks are recognised only by registry name: this mod's namespace and a path
        // starting with "organ_".
        return "overgrown_vegetation".equals(key.getNamespace()) && key.getPath().startsWith("organ_");
    }

    // ---- 戦い ----

    /** 気づきを積む戦い: HiveNode は木として、植物側のうち小動物以外は戦いとして数える */
    static Act fightKind(LivingEntity target) {
        // Critters return null, as do mobs that are not plant-side, and neither adds anything.
        if (target instanceof HiveNodeEntity) return Act.HIT_TREE;
        if (!PlantSideRules.isPlantSide(target)) return null;
        MobGroup g = MobGroup.of(target.getType());
        if (g == MobGroup.CRITTER_PREY || g == MobGroup.CRITTER_HUNTER) return null;
        return Act.FIGHT_HIT;
    }

    @SubscribeEvent
    public static void onDamage(LivingAttackEvent e) {
        // Only the attacking entity of the damage source counts; when it is not a ServerPlayer,
        // nothing is added.
        if (e.getEntity().level().isClientSide()) return;
        ServerPlayer player = attacker(e.getSource().getEntity());
        if (player == null) return;
        Act act = fightKind(e.getEntity());
        if (act != null) add(player, act, 1);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        ServerPlayer player = attacker(e.getSource().getEntity());
        if (player == null) return;
        // Only FIGHT_HIT kinds earn the kill bonus, so killing a HiveNode adds nothing extra.
        if (fightKind(e.getEntity()) == Act.FIGHT_HIT) {
            add(player, Act.FIGHT_KILL, 1); // 仕留めは別に積む
        }
    }

    static ServerPlayer attacker(Entity entity) {
        return entity instanceof ServerPlayer sp ? sp : null;
    }

    public static String describe(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return "";
        State s = STATES.get(player.getUUID());
        long now = level.getGameTime();
        // The calm time left is converted from ticks to seconds and shown as 0 when no calm window
        // is running.
        return String.format(Locale.ROOT,
                "気づき %.1f / %.0f・森の奥行き %d・見つかっている %s・たまりにくい残り %.0f 秒(これまで見つかった %d 回)",
                s == null ? 0.0 : s.value,
                DesignData.front().awareThreshold,
                depth(level, player.getX(), player.getZ()),
                s != null && now < s.noticedUntil ? "はい" : "いいえ",
                s == null || now >= s.calmUntil ? 0.0 : (s.calmUntil - now) / 20.0,
                noticed);
    }

    public static int depth(ServerLevel level, BlockPos pos) {
        // Uses the block centre, the same point nearTreeOrOrgan measures from.
        return depth(level, pos.getX() + 0.5, pos.getZ() + 0.5);
    }
}

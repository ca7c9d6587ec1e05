/*
 * Turns the active LEY organs into attribute buffs for plant-side living entities. totals() sorts
 * those organs by id, gives each one a Stat chosen from its seed, and adds leyStat times strength
 * per Stat into a static cache, filling ASSIGNED along the way so statOf can answer later.
 * changed() drops the cache and rebuilds it. Only when the result differs from the last applied
 * array does it walk every entity in every world of the server through apply(). onJoin applies the
 * same cached totals to each plant-side entity as it enters a server level.
 */
package com.veltera.overgrownvegetation.organ;

import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.port.entity.OvModifiers;
import com.veltera.overgrownvegetation.spore.PlantSideRules;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 有効な LEY 器官ごとに [seed] から属性を1つ割り当て、属性ごとの強さを合計して
 * 植物側の生き物へ本MOD専用IDのモディファイアとして付ける。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LeyBuffs {

    private LeyBuffs() {}

    /** LEY 器官が与える属性。 */
    public enum Stat {
        /**
         * Ordinal order here is also the index order of the totals arrays and of leyStat, so
         * reordering constants shifts which sum feeds which attribute.
         */
        HEALTH("体力", Attributes.f_22276_, AttributeModifier.Operation.MULTIPLY_BASE, true),
        ATTACK("攻撃力", Attributes.f_22281_, AttributeModifier.Operation.MULTIPLY_BASE, true),
        ARMOR("防御力", Attributes.f_22284_, AttributeModifier.Operation.ADDITION, false),
        SPEED("移動速度", Attributes.f_22279_, AttributeModifier.Operation.MULTIPLY_BASE, true),
        KNOCKBACK("ノックバック耐性", Attributes.f_22278_, AttributeModifier.Operation.ADDITION, false);

        public final String label;
        final Attribute attribute;
        final AttributeModifier.Operation op;
        /** true なら値はパーセント（100 で割って使う）、false なら生値。 */
        final boolean percent;
        final ResourceLocation id;

        Stat(String label, Attribute attribute,
             AttributeModifier.Operation op, boolean percent) {
            this.label = label;
            this.attribute = attribute;
            this.op = op;
            this.percent = percent;
            // Each constant gets one fixed modifier id, for example
            // overgrown_vegetation:ley_root_health, so a Stat owns exactly one modifier slot per
            // attribute instance.
            this.id = ResourceLocation.fromNamespaceAndPath("overgrown_vegetation",
                    "ley_root_" + name().toLowerCase(Locale.ROOT));
        }
    }

    /** 器官ID → 割り当てた属性index（[totals] で作り直す）。 */
    private static final Int2IntOpenHashMap ASSIGNED = new Int2IntOpenHashMap();

    /** 初回合流を判定するための永続データのキー。 */
    private static final String SEEN = "ov_ley_seen";

    /** 属性index順の強さの合計キャッシュ。null なら次の [totals] で再集計する。 */
    private static double[] totals;
    /** 直近に全員へ付けた値。 */
    private static double[] applied;

    /**
     * キャッシュを失効させて再集計し、値が前回と違う時だけ全ワールドの植物側の生き物へ付け替える。
     */
    static void changed(ServerLevel level) {
        // Clearing the cache first forces totals() to re-read the organ list instead of returning
        // the old array.
        totals = null;
        double[] now = totals(level);
        // When the rebuilt array equals the one last pushed to entities nothing is re-applied;
        // forgetApplied() nulls applied so the next call always walks the worlds.
        if (applied != null && Arrays.equals(applied, now)) return;
        // A copy is kept because now is the cache array itself, which totals() hands out by
        // reference.
        applied = now.clone();
        for (ServerLevel lv : level.m_7654_().m_129785_()) {
            for (Entity e : lv.m_8583_()) {
                // Non-living entities and those PlantSideRules does not count as plant side are
                // left alone.
                if (e instanceof LivingEntity living && PlantSideRules.isPlantSide(living)) apply(living, now);
            }
        }
    }

    /** 次の [changed] で必ず付け替えさせる。 */
    static void forgetApplied() {
        applied = null;
    }

    /**
     * 属性ごとの強さの合計を返す（キャッシュがあればそれを返す）。
     */
    public static double[] totals(ServerLevel level) {
        if (totals != null) return totals;
        OrganTable o = DesignData.organs();
        double[] sum = new double[Stat.values().length];
        int[] count = new int[sum.length];
        // ASSIGNED is rebuilt together with the sums, so an organ that stopped being an active LEY
        // organ loses its entry and statOf returns null for it; with the organ table disabled
        // every sum stays 0 and the map stays empty.
        ASSIGNED.clear();
        if (o.enabled) {
            List<ForestOrgans.Organ> list = new ArrayList<>();
            for (ForestOrgans.Organ d : ForestOrgans.get(level).organs()) {
                if (d.kind == OrganKind.LEY && d.active()) list.add(d);
            }
            // ID順に並べて集計順を決定的にする
            list.sort(Comparator.comparingInt(d -> d.id));
            for (ForestOrgans.Organ d : list) {
                int idx = statIndex(d);
                count[idx]++;
                // Worked example: two active LEY organs whose seeds both map to ATTACK, with
                // leyStat of 10 and strength 1.0 each, give sum[ATTACK] = 20, which apply turns
                // into a 0.2 MULTIPLY_BASE modifier.
                sum[idx] += o.leyStat[idx] * o.strength(d.small);
                ASSIGNED.put(d.id, idx);
            }
        }
        // The returned array is the cache itself, so writing into it would change the cached
        // totals.
        totals = sum;
        return sum;
    }

    /** 器官の seed から担当属性のindexを決める。 */
    static int statIndex(ForestOrgans.Organ d) {
        // The same seed always yields the same index, because a fresh Random is built from the
        // seed times a fixed constant; floorMod keeps the result between 0 and 4 even when nextInt
        // is negative.
        return Math.floorMod(new Random(d.seed * -7046029254386353131L).nextInt(), Stat.values().length);
    }

    /** 器官が担う属性。割り当てがなければ null。 */
    public static Stat statOf(ServerLevel level, ForestOrgans.Organ d) {
        // Calling totals first makes sure ASSIGNED reflects the current cache before it is read.
        totals(level); // 割り当てを確定させる
        return ASSIGNED.containsKey(d.id) ? Stat.values()[ASSIGNED.get(d.id)] : null;
    }

    /** キャッシュと割り当てを破棄する。 */
    static void reset() {
        // Unlike changed(), this leaves applied as it is, so modifiers already on entities stay
        // until the next changed() call.
        totals = null;
        ASSIGNED.clear();
    }

    /** 属性ごとに現在のモディファイアと照合し、違うものだけ付け替える。 */
    static void apply(LivingEntity player, double[] totals) {
        for (Stat s : Stat.values()) {
            AttributeInstance inst = player.m_21051_(s.attribute);
            if (inst == null) continue;
            double val = totals[s.ordinal()];
            // A zero or negative sum means no bonus for this attribute, so any earlier modifier
            // carrying this Stat's id is removed instead of being set to zero.
            if (val <= 0) {
                // 本MODの分だけ外す
                OvModifiers.remove(inst, s.id);
                continue;
            }
            // Percent stats are summed as percentages: a sum of 25 becomes 0.25, while ARMOR and
            // KNOCKBACK use the sum unchanged.
            double amount = s.percent ? val / 100.0 : val;
            AttributeModifier cur = OvModifiers.get(inst, s.id);
            // The modifier is swapped only when missing or when its amount or operation differ, so
            // repeated calls with equal totals leave the instance untouched.
            if (cur == null || cur.m_22218_() != amount || cur.m_22217_() != s.op) {
                OvModifiers.remove(inst, s.id);
                inst.m_22125_(OvModifiers.create(s.id, amount, s.op));
            }
        }
        // 最大体力を超えた体力を切り詰める
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /** 本MODのモディファイアが1つでも付いているか。 */
    private static boolean hasAny(LivingEntity player) {
        for (Stat s : Stat.values()) {
            AttributeInstance inst = player.m_21051_(s.attribute);
            if (inst != null && OvModifiers.has(inst, s.id)) return true;
        }
        return false;
    }

    /** 植物側の生き物がワールドに入った時に現在の強さを反映する。 */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        if (!(e.getEntity() instanceof LivingEntity player)) return;
        if (!PlantSideRules.isPlantSide(player)) return;
        // The cache is static and shared, so the level passed here only matters when totals must
        // be rebuilt; it comes from the server rather than being the joining level.
        double[] totals = totals(level.m_7654_().m_129783_());
        // 初登場で体力満タンなら、付与後も満タンにする
        boolean fresh = (player.f_19797_ == 0) && !player.getPersistentData().m_128441_(SEEN)
                && player.m_21223_() >= player.m_21233_();
        // The flag is written before the early return below, so any later join of the same entity
        // is never treated as fresh.
        player.getPersistentData().m_128379_(SEEN, true);
        boolean any = false;
        for (double v : totals) any |= v > 0;
        // With no positive total and no leftover modifier there is nothing to add or remove, so
        // apply is skipped.
        if (!any && !hasAny(player)) return;
        apply(player, totals);
        // Without this, an entity that joined at full health would sit below its raised maximum,
        // for example 20 of 24 after a 20 percent health bonus.
        if (fresh) player.m_21153_(player.m_21233_());
    }
}

/*
 * Assigns, stores, syncs and applies mob variants on the server. When a Mob joins a server level
 * without a variant attachment, it must pass the eligibility check and then the cached unlock
 * gate. After that a weighted roll picks a variant, its code is written to the attachment, and the
 * passive armor bonus is applied. When a player starts tracking an entity with a code above
 * NORMAL, that code is sent to the player. Hurt events scale fire damage for group mobs, and
 * damage events let toxic attackers poison their victims. The unlock gate keeps a static cache,
 * which VariantUnlockData clears when the state changes or the server stops.
 */
package com.veltera.overgrownvegetation.variant;

import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.data.DesignData;
import com.veltera.overgrownvegetation.data.VariantTable;
import com.veltera.overgrownvegetation.network.MobVariantPayload;
import com.veltera.overgrownvegetation.phase.MobGroup;
import com.veltera.overgrownvegetation.registry.ModAttachments;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.veltera.overgrownvegetation.port.network.PacketDistributor;

/**
 * 生物变种的逻辑核心: 生成时随机分配变种, 同步给客户端, 以及变种相关的属性与伤害处理。
 */
@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MobVariants {
    /**
     * 硬化变种的护甲修饰符 id ({@code Attributes.ARMOR} ADD_MULTIPLIED_TOTAL, 数值 {@code hardened_armor_multiplier - 1})。
     */
    public static final ResourceLocation HARDENED_ARMOR = OvergrownVegetation.id("variant_hardened_armor");

    /**
     * Holds only static helpers and event handlers, so it is never instantiated.
     */
    private MobVariants() {
    }

    /**
     * 读取实体的变种; 未分配或编号无效时返回 {@code null}。
     */
    @Nullable
    public static MobVariant get(Entity entity) {
        // An absent attachment and a stored code outside 1..4 both give null, because byCode
        // returns null for unknown codes.
        return OvAttach.getExistingData(entity, ModAttachments.MOB_VARIANT).map(MobVariant::byCode).orElse(null);
    }

    /**
     * 非空版本, 未分配时按 NORMAL 处理。
     */
    public static MobVariant getOrNormal(Entity entity) {
        MobVariant variant = get(entity);
        return variant != null ? variant : MobVariant.NORMAL;
    }

    public static boolean is(Entity entity, MobVariant type) {
        // Passing NORMAL returns true only when code 1 is stored; an unassigned entity reads as
        // null, so it returns false.
        return get(entity) == type;
    }

    /**
     * 直接写入变种编号。
     */
    public static void setClient(Entity entity, int code) {
        // Writes the raw code without validating it, so an invalid code later reads back as null
        // from get.
        OvAttach.setData(entity, ModAttachments.MOB_VARIANT, code);
    }

    /**
     * 生物首次进入服务端世界时: 符合条件且已解锁则随机分配变种并应用被动属性。
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only Mob entities in a ServerLevel get variants; players, other non-Mob entities and
        // client levels are skipped.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (OvAttach.getExistingData(mob, ModAttachments.MOB_VARIANT).isPresent()) {
            return; // 已分配过变种
        }
        // A mob rejected here gets no attachment, so it is checked again on each later join event.
        if (!isEligible(mob) || !isUnlocked(level)) {
            return;
        }
        VariantTable vt = DesignData.variants();
        // The roll can return NORMAL; its code 1 is still stored, which marks the mob as decided
        // and stops a reroll on the next join.
        MobVariant rolled = roll(mob.getRandom(), vt);
        OvAttach.setData(mob, ModAttachments.MOB_VARIANT, rolled.code());
        applyPassive(mob, rolled);
    }

    // ---------- 前闸 ----------

    /* 解锁状态按 100 tick 缓存, 避免每次都读取 SavedData; 时间倒退时也重新读取。 */
    public static boolean isUnlocked(ServerLevel level) {
        long now = level.getGameTime();
        // A fresh read happens on the first call, after a gap of 100 ticks or more, or when game
        // time is lower than the cached time; for example, cached at 1000, a query at 1099 reuses
        // gateOpen while one at 1100 rereads.
        if (gateCheckedAt == Long.MIN_VALUE || now - gateCheckedAt >= 100L || now < gateCheckedAt) {
            gateCheckedAt = now;
            gateOpen = VariantUnlockData.isUnlocked(level);
        }
        return gateOpen;
    }

    /**
     * 清空解锁缓存, 下次查询时重新读取。
     */
    static void forgetUnlockCache() {
        // Long.MIN_VALUE is the sentinel that isUnlocked tests first, so the next call rereads
        // whatever the game time is; the stale gateOpen is overwritten at that point.
        gateCheckedAt = Long.MIN_VALUE;
    }

    /**
     * Static, so one cache serves every ServerLevel; this matches VariantUnlockData, which reads
     * only the overworld's storage.
     */
    private static long gateCheckedAt = Long.MIN_VALUE;
    private static boolean gateOpen;

    /**
     * 生物是否可以获得变种: 属于声明的群组、不在排除列表中, 且移动速度大于 0。
     */
    public static boolean isEligible(Mob mob) {
        MobGroup group = MobGroup.of(mob.getType());
        // Mobs whose type has no MobGroup can never get a variant.
        if (group == null) {
            return false;
        }
        VariantTable vt = DesignData.variants();
        // eligible_groups 按群号声明
        if (!vt.eligibleGroups().contains(group.number())) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // Any exclusion entry that matches the entity type's registry id rejects the mob.
        for (String spec : vt.excluded()) {
            if (matches(key, spec)) {
                return false;
            }
        }
        // 排除不能移动的生物
        AttributeInstance move = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        // A missing movement speed attribute also rejects the mob.
        return move != null && move.getValue() > 0.0;
    }

    /**
     * 带命名空间的条目按完整 id 匹配, 否则按本模组命名空间下的路径匹配。
     */
    private static boolean matches(ResourceLocation key, String spec) {
        // For example, spec "a:b" matches only the id a:b, while spec "b" matches only
        // overgrown_vegetation:b.
        if (spec.contains(":")) {
            return key.toString().equals(spec);
        }
        return key.getNamespace().equals("overgrown_vegetation") && key.getPath().equals(spec);
    }

    // ---------- roll ----------

    /**
     * 按权重随机选择变种; 总权重 {@code <= 0} 时返回 NORMAL。
     */
    public static MobVariant roll(RandomSource rng, VariantTable vt) {
        double wNormal = vt.normalWeight();
        double wHard = vt.hardenedWeight();
        double wToxic = vt.toxicWeight();
        // The fireproof weight is only added to the total and never subtracted, so FIREPROOF takes
        // whatever slice remains.
        double total = wNormal + wHard + wToxic + vt.fireproofWeight();
        if (total <= 0.0) {
            return MobVariant.NORMAL;
        }
        // For example, weights 6, 2, 1, 1 give a total of 10; r = 7.5 minus 6 is 1.5, then minus 2
        // is -0.5, so the result is HARDENED.
        double r = rng.nextDouble() * total;
        if ((r -= wNormal) < 0.0) {
            return MobVariant.NORMAL;
        }
        if ((r -= wHard) < 0.0) {
            return MobVariant.HARDENED;
        }
        if ((r -= wToxic) < 0.0) {
            return MobVariant.TOXIC;
        }
        return MobVariant.FIREPROOF;
    }

    /**
     * 只在变种之间按权重选择(不含 NORMAL); 变种总权重 {@code <= 0} 时返回 NORMAL。
     */
    public static MobVariant rollVariantOnly(RandomSource rng, VariantTable vt) {
        double wHard = vt.hardenedWeight();
        double wToxic = vt.toxicWeight();
        double total = wHard + wToxic + vt.fireproofWeight();
        if (total <= 0.0) {
            return MobVariant.NORMAL;
        }
        // For example, weights 2, 1, 1 give a total of 4; r = 2.5 minus 2 is 0.5, then minus 1 is
        // -0.5, so the result is TOXIC.
        double r = rng.nextDouble() * total;
        if ((r -= wHard) < 0.0) {
            return MobVariant.HARDENED;
        }
        if ((r -= wToxic) < 0.0) {
            return MobVariant.TOXIC;
        }
        return MobVariant.FIREPROOF;
    }

    /**
     * 不经资格与解锁检查, 直接写入变种并应用被动属性(覆盖加入时掷出的变种)。
     */
    public static void force(Mob mob, MobVariant variant) {
        OvAttach.setData(mob, ModAttachments.MOB_VARIANT, variant.code());
        AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
        // Removing the modifier here makes a hardened mob that is forced to another variant lose
        // its armor bonus; a mob forced to HARDENED keeps any existing modifier, because
        // applyPassive skips when one is present.
        if (variant != MobVariant.HARDENED && armor != null) {
            armor.removeModifier(HARDENED_ARMOR);
        }
        applyPassive(mob, variant);
    }

    /**
     * 应用变种的被动属性; 目前只有硬化变种增加护甲。
     */
    private static void applyPassive(Mob mob, MobVariant variant) {
        if (variant != MobVariant.HARDENED) {
            return;
        }
        AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
        // The hasModifier check stops the bonus from stacking when this runs again for the same
        // mob; an existing modifier keeps its earlier amount even if the multiplier has since
        // changed.
        if (armor == null || armor.hasModifier(HARDENED_ARMOR)) {
            return;
        }
        // ADD_MULTIPLIED_TOTAL 加 (mult - 1), 总护甲即乘以 mult。
        double mult = DesignData.variants().hardenedArmorMultiplier();
        // For example, a multiplier of 1.5 adds 0.5, so 10 armor becomes 15; a permanent modifier
        // is saved with the entity's attributes.
        armor.addPermanentModifier(
                new AttributeModifier(HARDENED_ARMOR, mult - 1.0,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /**
     * 玩家开始追踪实体时同步其变种; 只发送非 NORMAL 的变种。
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Entity target = event.getTarget();
        Integer rawCode = OvAttach.getExistingData(target, ModAttachments.MOB_VARIANT).orElse(null);
        // Absent attachments and code 1 are not sent, so a client holds no code for normal mobs,
        // which textureName and getOrNormal already treat as NORMAL.
        if (rawCode == null || rawCode.intValue() <= MobVariant.NORMAL.code()) {
            return;
        }
        PacketDistributor.sendToPlayer(player,
                new MobVariantPayload(target.getId(), rawCode.intValue()));
    }

    // ---------- 伤害结算 ----------

    /**
     * 本模组群组生物受到的火焰伤害乘以 fireWeaknessMultiplier; FIREPROOF 变种再乘以 fireproofFireMultiplier。
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) {
            return;
        }
        // Only damage types in the IS_FIRE tag are scaled.
        if (!event.getSource().is(DamageTypeTags.IS_FIRE)) {
            return;
        }
        if (MobGroup.of(entity.getType()) == null) {
            return;
        }
        VariantTable vt = DesignData.variants();
        double mult = vt.fireWeaknessMultiplier();
        // For example, a fire weakness of 2.0 and a fireproof multiplier of 0.25 give 0.5, so 8
        // fire damage becomes 4 on a fireproof mob and 16 on other group mobs.
        if (is(entity, MobVariant.FIREPROOF)) {
            mult *= vt.fireproofFireMultiplier();
        }
        // A multiplier of exactly 1.0 leaves the amount untouched instead of rewriting it through
        // a float conversion.
        if (mult != 1.0) {
            event.setAmount((float) (event.getAmount() * mult));
        }
    }

    /**
     * TOXIC 变种的攻击使受害者中毒。
     */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent event) {
        LivingEntity defender = event.getEntity();
        // Forge posts this before health drops: a blow that will kill the defender adds no effect.
        if (defender.level().isClientSide() || defender.getHealth() <= event.getAmount()) {
            return;
        }
        // Damage with no living causing entity, and hits the defender deals to itself, are
        // ignored; getEntity is the causing entity rather than the direct one.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || attacker == defender) {
            return;
        }
        if (is(attacker, MobVariant.TOXIC)) {
            int poisonTicks = DesignData.variants().toxicPoisonTicks();
            // A duration of zero or less turns poisoning off.
            if (poisonTicks <= 0) {
                return;
            }
            // Amplifier 0 is Poison level I, and the attacker is recorded as the source of the
            // effect.
            defender.addEffect(new MobEffectInstance(MobEffects.POISON, poisonTicks, 0), attacker);
        }
    }

    /**
     * 贴图名: 非 NORMAL 变种在基础名后加 "_" + 后缀。
     */
    public static String textureName(Entity entity, String baseName) {
        MobVariant variant = get(entity);
        // Unassigned entities and NORMAL both use the plain base name; for example, base "beetle"
        // with TOXIC gives "beetle_toxic".
        if (variant == null || variant == MobVariant.NORMAL) {
            return baseName;
        }
        return baseName + "_" + variant.suffix();
    }

    /**
     * 变种名称的翻译键。
     */
    public static String translationKey(MobVariant variant) {
        // For example, FIREPROOF gives variant.overgrown_vegetation.fireproof.
        return "variant.overgrown_vegetation." + variant.suffix();
    }
}

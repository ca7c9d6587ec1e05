/*
 * Gathers the rules for the chest-slot plant armor: wearing a PlantArmorItem in the chest slot
 * makes the wearer count, and the stack's stage data component (defaulting to 1) selects a Stage
 * row of per-stage stats. Other code asks it for fruit multipliers, forced opening, nearby
 * concentration bonuses and a fern spawn multiplier from the wearer's photosynthesis state.
 * grant() replaces the chest item with a fresh stage-1 stack carrying the binding curse and resets
 * the worn-tick attachment, and stageForTicks maps accumulated worn ticks onto a stage through
 * configured minute thresholds.
 */
package com.veltera.overgrownvegetation.item;

import com.veltera.overgrownvegetation.port.component.OvItemData;
import com.veltera.overgrownvegetation.port.attachment.OvAttach;
import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.registry.ModAttachments;
import com.veltera.overgrownvegetation.registry.ModDataComponents;
import com.veltera.overgrownvegetation.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantments;

/**
 * 寄生植物装備のヘルパ。
 * 装着者=宿主の判定・所持段階・段階別性能を一箇所に集める。
 */
public final class PlantArmor {

    public enum Stage {
        /**
         * Column order follows the constructor: number, max health, defense, durability, repair
         * exhaustion, biome hunger factor, fruit multiplier, concentration bonus.
         */
        ONE(1, 8.0, 3.0, 300, 0.5, 0.5, 1, 15.0),
        TWO(2, 14.0, 12.0, 450, 1.0, 0.0, 2, 15.0),
        THREE(3, 20.0, 20.0, 600, 1.5, 0.0, 2, 30.0);

        public final int number;
        public final double maxHealth;
        public final double defense;
        public final int durability;
        public final double repairExhaustion;
        public final double biomeHungerFactor;
        // 宿主が得る果実の個数に掛かる倍率
        public final int fruitMultiplier;
        // 装着者の近傍チャンクの植物濃度に加算される値
        public final double concentrationBonus;

        Stage(int number, double maxHealth, double defense, int durability, double repairExhaustion,
                double biomeHungerFactor, int fruitMultiplier, double concentrationBonus) {
            this.number = number;
            this.maxHealth = maxHealth;
            this.defense = defense;
            this.durability = durability;
            this.repairExhaustion = repairExhaustion;
            this.biomeHungerFactor = biomeHungerFactor;
            this.fruitMultiplier = fruitMultiplier;
            this.concentrationBonus = concentrationBonus;
        }

        /**
         * Values of 1 or less, including 0 and negatives, map to ONE and anything above 2 maps to
         * THREE, so out-of-range stored stages never fail.
         */
        public static Stage byNumber(int n) {
            return n <= 1 ? ONE : n == 2 ? TWO : THREE;
        }
    }

    private PlantArmor() {
    }

    /** 胸スロットの植物装備を返す (着けていなければ EMPTY)。 */
    public static ItemStack worn(LivingEntity host) {
        ItemStack chest = host.getItemBySlot(EquipmentSlot.CHEST);
        // Returns ItemStack.EMPTY rather than null, so callers test isEmpty().
        return chest.getItem() instanceof PlantArmorItem ? chest : ItemStack.EMPTY;
    }

    public static boolean isHost(@Nullable Entity entity) {
        // Only players count as hosts, while stageOf(Entity) below accepts any LivingEntity.
        return entity instanceof Player player && !worn(player).isEmpty();
    }

    /** 0=非装着, 1-3=段階。 */
    public static int stageOf(@Nullable Entity entity) {
        if (entity instanceof LivingEntity living) {
            ItemStack armor = worn(living);
            return armor.isEmpty() ? 0 : stageOf(armor).number;
        }
        return 0;
    }

    public static Stage stageOf(ItemStack armor) {
        // A stack without the stage component reads as 1, that is ONE.
        return Stage.byNumber(OvItemData.getOrDefault(armor, ModDataComponents.PLANT_ARMOR_STAGE.get(), 1));
    }

    /** 累計装着 tick から段階を導出。 */
    public static Stage stageForTicks(int wornTicks) {
        OvergrownVegetationConfig.Common common = OvergrownVegetationConfig.COMMON;
        // Minute thresholds become ticks as minutes × 20 × 60 in long arithmetic; stage 3 is
        // tested first so it wins when both thresholds are passed, e.g. a 10-minute stage-2
        // threshold is 12000 ticks and wornTicks 12000 gives TWO.
        if (wornTicks >= common.plantArmorStage3Minutes.get() * 20L * 60L) return Stage.THREE;
        if (wornTicks >= common.plantArmorStage2Minutes.get() * 20L * 60L) return Stage.TWO;
        return Stage.ONE;
    }

    /** 装着段階に応じて果実の個数を倍加する。宿主が居なければそのまま。 */
    public static int fruitCount(@Nullable Player host, int base) {
        if (host == null) return base;
        ItemStack armor = worn(host);
        // Example: base 3 with a stage TWO armor gives 6 fruit.
        return armor.isEmpty() ? base : base * stageOf(armor).fruitMultiplier;
    }

    /** 段階3の宿主のみ強制的に開けられる。 */
    public static boolean canForceOpen(@Nullable Player host) {
        // A null or non-wearing host has stage 0 and is refused.
        return stageOf(host) >= 3;
    }

    /** チャンク距離1以内に居る装着者 (観戦者を除く) のうち最大の濃度ボーナスを返す。 */
    public static double concentrationBonus(ServerLevel level, int sectionX, int sectionZ) {
        double bonus = 0.0;
        // Checks every player in the level and keeps the maximum, so several wearers near one
        // chunk do not stack their bonuses.
        for (ServerPlayer owner : level.players()) {
            ItemStack armor = worn(owner);
            if (armor.isEmpty() || owner.isSpectator()) continue;
            // Shifting by 4 turns block coordinates into chunk coordinates, flooring negatives,
            // and the test covers the 3×3 chunk square around the wearer.
            int ox = owner.getBlockX() >> 4;
            int oz = owner.getBlockZ() >> 4;
            if (Math.abs(ox - sectionX) <= 1 && Math.abs(oz - sectionZ) <= 1) {
                bonus = Math.max(bonus, stageOf(armor).concentrationBonus);
            }
        }
        return bonus;
    }

    /** 光合成状態ならシダの出現倍率を、そうでなければ 1.0 を返す。 */
    public static double fernSpawnMultiplier(ServerPlayer player) {
        // Reads the photosynthesis flag from the player's plant-armor state attachment.
        return OvAttach.getData(player, ModAttachments.PLANT_ARMOR_STATE).photosynthesis
                ? OvergrownVegetationConfig.COMMON.plantArmorPhotosynthesisFernMultiplier.get() : 1.0;
    }

    // ── 取得 ────────────────────────────────────────────────

    /** 植物装備を胸スロットに装着させる。元の胸装備は足元に落とす。 */
    public static void grant(ServerPlayer player) {
        ItemStack current = player.getItemBySlot(EquipmentSlot.CHEST);
        // Returns before touching the slot or the tick counter, so re-granting never resets
        // progress.
        if (current.getItem() instanceof PlantArmorItem) return; // 既に装着済み
        // The old chest item is dropped as a copy before the slot is overwritten, so it is not
        // lost.
        if (!current.isEmpty()) player.drop(current.copy(), false);
        player.setItemSlot(EquipmentSlot.CHEST, create(player.serverLevel()));
        // Resets accumulated worn ticks so stageForTicks starts again from ONE.
        OvAttach.setData(player, ModAttachments.PLANT_ARMOR_TICKS, 0);
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.5f, 0.5f);
        player.displayClientMessage(Component.translatable("message.overgrown_vegetation.plant_armor.granted"), false);
        OvergrownVegetation.LOGGER.info("PlantArmor: {} に寄生植物装備を装着", player.getName().getString());
    }

    public static ItemStack create(ServerLevel level) {
        ItemStack stack = new ItemStack(ModItems.PLANT_ARMOR.get());
        // The stage is written explicitly as 1 instead of relying on the default in stageOf.
        OvItemData.set(stack, ModDataComponents.PLANT_ARMOR_STAGE.get(), 1);
        // 束縛の呪いを付与する
        stack.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getHolderOrThrow(Enchantments.BINDING_CURSE), 1);
        // ツールチップにエンチャント一覧を出さない
        stack.hideTooltipPart(ItemStack.TooltipPart.ENCHANTMENTS);
        return stack;
    }
}

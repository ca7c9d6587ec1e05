/*
 * Hooks mod items into vanilla systems through two subscriber classes. ModBus adds COLONY_SEED to
 * the composter map during common setup. GameBus sets furnace burn times and cancels knockback
 * from two mod damage types. For that check, the attack event records the entity and source in
 * shared static fields, the knockback event consumes them, and the end of each server tick clears
 * them.
 */
package com.veltera.overgrownvegetation.registry;

import com.veltera.overgrownvegetation.gear.ModMobDrops;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.furnace.FurnaceFuelBurnTimeEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/**
 * 数据接线:
 *  ① 堆肥桶——孢子珀可入料(0.65 概率)。
 *  ② 炉用燃料——酸囊 1600 / 胀囊 800。
 *  ③ 孢子感染与蔓生墙造成的伤害不产生击退。
 */
public final class Ported121Data {

    private Ported121Data() {}

    /** MOD 总线:堆肥桶注册 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBus {

        private ModBus() {
        }

        @SubscribeEvent
        public static void onCommonSetup(FMLCommonSetupEvent event) {
            // enqueueWork runs the map insertion as queued setup work instead of directly inside
            // the event handler.
            event.enqueueWork(() -> ComposterBlock.f_51914_
                    .put(ModMobDrops.COLONY_SEED.get(), 0.65F));
        }
    }

    /** FORGE 总线:燃料 + 击退 */
    @Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class GameBus {

        // 记下最近一次受攻击的实体与伤害源,供随后的击退事件判定
        private static LivingEntity hurtEntity;
        /**
         * Only one entity and source pair is kept, so a later attack in the same tick overwrites
         * an earlier one.
         */
        private static DamageSource hurtSource;

        private GameBus() {
        }

        @SubscribeEvent
        public static void onFuel(FurnaceFuelBurnTimeEvent event) {
            // Matches items by identity against the registered objects; any other item keeps its
            // default burn time.
            Item fuel = event.getItemStack().m_41720_();
            if (fuel == ModMobDrops.HEAT_SAC.get())
                event.setBurnTime(1600);
            else if (fuel == ModMobDrops.THERMAL_MEMBRANE.get())
                event.setBurnTime(800);
        }

        @SubscribeEvent
        public static void onAttack(LivingAttackEvent event) {
            hurtEntity = event.getEntity();
            hurtSource = event.getSource();
        }

        @SubscribeEvent
        public static void onKnockBack(LivingKnockBackEvent event) {
            // Knockback for an entity other than the last one attacked is ignored, and the record
            // is left in place for its own entity.
            if (event.getEntity() != hurtEntity || hurtSource == null)
                return;
            DamageSource source = hurtSource;
            // Cleared before the damage type check, so each recorded attack is used for at most
            // one knockback, cancelled or not.
            hurtEntity = null;
            hurtSource = null;
            // Only knockback following SPORE_INFECTION or CREEPING_WALL damage is cancelled.
            if (source.m_276093_(ModDamageTypes.SPORE_INFECTION)
                    || source.m_276093_(ModCreepingWall.CREEPING_WALL))
                event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // The recorded attack only applies within the tick in which it happened.
            if (event.phase == TickEvent.Phase.END) {
                hurtEntity = null;
                hurtSource = null;
            }
        }
    }
}

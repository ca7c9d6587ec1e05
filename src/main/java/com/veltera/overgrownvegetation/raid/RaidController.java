/*
 * Starts a raid in a fixed order: refuse on peaceful, choose the center (given, or picked within
 * the configured distance range), force-load chunks around it, create and place the nexus entity,
 * register an ActiveRaid with its UUID, center, start time and chunk tickets, then announce it.
 * Entity creation is the only failure after force-loading, and it releases the tickets before
 * returning.
 */
package com.veltera.overgrownvegetation.raid;

import com.veltera.overgrownvegetation.OvergrownVegetation;
import com.veltera.overgrownvegetation.config.OvergrownVegetationConfig;
import com.veltera.overgrownvegetation.defense.SporeAlarms;
import com.veltera.overgrownvegetation.difficulty.Peaceful;
import com.veltera.overgrownvegetation.entity.OvergrownNexusEntity;
import com.veltera.overgrownvegetation.registry.ModEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * 濁侵拡散レイドの開始処理。
 *
 * <p>出現地点を選び、苗床エンティティを生成して {@link RaidData.ActiveRaid} を
 * {@link RaidData} に登録し、開始を告知する。</p>
 */
public final class RaidController {

    private RaidController() {
    }

    /**
     * レイドを 1 本開始する。
     *
     * @param level  対象レベル。
     * @param origin 中心指定。{@code null} のとき出現位置はランダムに選ぶ。
     * @return 開始に成功したなら {@code true}。出現地点が見つからない・エンティティ生成失敗などで見送ったら {@code false}。
     */
    public static boolean tryStartRaid(ServerLevel level, @Nullable BlockPos origin) {
        // 平和難易度では開始しない。
        if (Peaceful.is(level)) {
            return false;
        }

        OvergrownVegetationConfig.Common config = OvergrownVegetationConfig.COMMON;

        // A given origin is used as is, without the distance range applied to picked locations.
        BlockPos center = origin != null ? origin
                : RaidLocationPicker.pick(level,
                config.raidSpawnMinDistance.get(), config.raidSpawnMaxDistance.get());
        if (center == null) {
            return false; // 出現地点が見つからない。
        }

        // 中心周辺のチャンクを強制ロードする（詳細：RaidChunkLoader）。
        long[] loadedTickets = RaidChunkLoader.forceLoadingCenter(level, center,
                config.raidForceLoadRadius.get());

        OvergrownNexusEntity source = ModEntities.OVERGROWN_NEXUS.get()
                .create(level, null, center, MobSpawnType.EVENT, false, false);
        if (source == null) {
            // Releases the tickets taken above, since no ActiveRaid will hold them.
            RaidChunkLoader.release(level, loadedTickets);
            OvergrownVegetation.LOGGER.warn("レイド: 苗床エンティティの生成に失敗しました。");
            return false;
        }

        // The same tick is stored on the entity and in the ActiveRaid.
        long now = level.getGameTime();
        source.setRaidStartGameTime(now);
        // Centers the entity on the block with a random yaw.
        source.moveTo(center.getX() + 0.5, center.getY(), center.getZ() + 0.5,
                level.random.nextFloat() * 360.0F, 0.0F);
        // Max health is set before setHealth so the entity starts at the configured full health.
        source.getAttribute(Attributes.MAX_HEALTH).setBaseValue(config.raidNexusHealth.get());
        source.setHealth(source.getMaxHealth());
        level.addFreshEntity(source);

        RaidData raids = RaidData.get(level);
        // Registration uses the UUID of the entity that was just added to the level.
        raids.addRaid(new RaidData.ActiveRaid(source.getUUID(), center, now, loadedTickets));

        level.getServer().getPlayerList().broadcastSystemMessage(
                Component.translatable("message.overgrown_vegetation.raid.started"), false);
        SporeAlarms.warn(level,
                Component.translatable("message.overgrown_vegetation.alarm.raid"),
                Vec3.atCenterOf(center));
        level.playSound(null, center, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 4.0F, 0.6F);
        OvergrownVegetation.LOGGER.info(
                "レイド開始: 苗床を {} に出現させました。", center);
        return true;
    }
}

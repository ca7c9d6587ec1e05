/*
 * Registers the mod's general payloads on one shared registrar with the version string "33" when
 * the mod event bus delivers RegisterPayloadHandlersEvent. Twenty-six handlers run from server to
 * client, and each passes the decoded payload to one client-side receiver. Three handlers run from
 * client to server and act on the sending player. Every handler wraps its work in
 * context.enqueueWork, so each effect runs as queued work rather than inside the receive callback.
 * Some receivers take several payload types: WeatherClient takes three, and ClientOvergrownLayer
 * and ClientShells take two each.
 */
package com.veltera.overgrownvegetation.network;

import com.veltera.overgrownvegetation.client.ClientEarthquake;
import com.veltera.overgrownvegetation.client.ClientErosion;
import com.veltera.overgrownvegetation.client.ClientOvergrownLayer;
import com.veltera.overgrownvegetation.client.ClientPlantArmor;
import com.veltera.overgrownvegetation.client.ClientShells;
import com.veltera.overgrownvegetation.client.ClientSiegeBarrage;
import com.veltera.overgrownvegetation.client.ClientSiegeBoss;
import com.veltera.overgrownvegetation.client.ClientSiegeCry;
import com.veltera.overgrownvegetation.client.MobVariantTextures;
import com.veltera.overgrownvegetation.client.ClientSporeDust;
import com.veltera.overgrownvegetation.client.SporeExposureClient;
import com.veltera.overgrownvegetation.client.atmosphere.AtmosphereFx;
import com.veltera.overgrownvegetation.client.atmosphere.EcoCellsClient;
import com.veltera.overgrownvegetation.client.atmosphere.GiantTrees;
import com.veltera.overgrownvegetation.client.atmosphere.LeyVeins;
import com.veltera.overgrownvegetation.client.atmosphere.PrevailingWindClient;
import com.veltera.overgrownvegetation.client.atmosphere.SporeAir;
import com.veltera.overgrownvegetation.client.atmosphere.WeatherClient;
import com.veltera.overgrownvegetation.client.difficulty.ClientExperimentalFeatures;
import com.veltera.overgrownvegetation.client.horde.ClientHorde;
import com.veltera.overgrownvegetation.client.sky.CloudDriftClient;
import com.veltera.overgrownvegetation.client.worldevent.WorldEventClient;
import com.veltera.overgrownvegetation.crafting.PoweredArmorTableCrafting;
import com.veltera.overgrownvegetation.entity.SiegeCannonSeatEntity;
import com.veltera.overgrownvegetation.port.network.PayloadRegistrar;
import com.veltera.overgrownvegetation.port.network.RegisterPayloadHandlersEvent;
import com.veltera.overgrownvegetation.td.TdSight;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "overgrown_vegetation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ModNetwork {

    /**
     * Subscribed on the mod bus; a payload type needs a playToClient or playToServer call here, or
     * in another registration class, before this registrar handles it.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below shares this registrar; all but the last three go from server to
        // client.
        PayloadRegistrar registrar = event.registrar("33");

        // The eco-cell grid goes straight to EcoCellsClient.accept. A payload equal to
        // EcoCellsPayload.NONE reaches accept with empty() true.
        registrar.playToClient(EcoCellsPayload.TYPE, EcoCellsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> EcoCellsClient.accept(payload)));

        registrar.playToClient(WorldEventPayload.TYPE, WorldEventPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> WorldEventClient.accept(payload)));

        // Three weather payloads share WeatherClient through separate entry points: acceptStrike
        // for cloud strikes, accept for general weather and acceptLightning for forest lightning.
        registrar.playToClient(CloudStrikePayload.TYPE, CloudStrikePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> WeatherClient.acceptStrike(payload)));

        registrar.playToClient(WeatherPayload.TYPE, WeatherPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> WeatherClient.accept(payload)));

        registrar.playToClient(ForestLightningPayload.TYPE, ForestLightningPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> WeatherClient.acceptLightning(payload)));

        // Atmosphere effects and cloud drift each have their own receiver class.
        registrar.playToClient(AtmosphereFxPayload.TYPE, AtmosphereFxPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> AtmosphereFx.accept(payload)));

        registrar.playToClient(CloudDriftPayload.TYPE, CloudDriftPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> CloudDriftClient.accept(payload)));

        // The earthquake receiver is reached through onPayload rather than accept.
        registrar.playToClient(EarthquakeShakePayload.TYPE, EarthquakeShakePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientEarthquake.onPayload(payload)));

        // The overgrown layer and cover-creep payloads both go to ClientOvergrownLayer, through
        // accept and acceptCreep respectively, so that class sees both kinds of update.
        registrar.playToClient(OvergrownLayerPayload.TYPE, OvergrownLayerPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientOvergrownLayer.accept(payload)));

        registrar.playToClient(CoverCreepPayload.TYPE, CoverCreepPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientOvergrownLayer.acceptCreep(payload)));

        // SporeAirPayload is handled by PrevailingWindClient, not SporeAir. The map payload that
        // follows is the one that goes to SporeAir.
        registrar.playToClient(SporeAirPayload.TYPE, SporeAirPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> PrevailingWindClient.accept(payload)));

        registrar.playToClient(SporeAirMapPayload.TYPE, SporeAirMapPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> SporeAir.accept(payload)));

        // The ley-vein window and its per-cell bytes are passed to LeyVeins.accept exactly as
        // decoded.
        registrar.playToClient(LeyVeinMapPayload.TYPE, LeyVeinMapPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> LeyVeins.accept(payload)));

        registrar.playToClient(SporeDustPayload.TYPE, SporeDustPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientSporeDust.accept(payload)));

        registrar.playToClient(SporeExposurePayload.TYPE, SporeExposurePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> SporeExposureClient.accept(payload)));

        // GiantTreesPayload reaches GiantTrees.accept already capped at 512 entries by its reader.
        registrar.playToClient(GiantTreesPayload.TYPE, GiantTreesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> GiantTrees.accept(payload)));

        registrar.playToClient(ErosionPayload.TYPE, ErosionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientErosion.accept(payload)));

        registrar.playToClient(MobVariantPayload.TYPE, MobVariantPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> MobVariantTextures.accept(payload)));

        registrar.playToClient(PlantArmorGrowthPayload.TYPE, PlantArmorGrowthPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientPlantArmor.accept(payload)));

        // ExperimentalFeaturesPayload is a separate record from ExperimentalPayload and goes to
        // ClientExperimentalFeatures.
        registrar.playToClient(ExperimentalFeaturesPayload.TYPE, ExperimentalFeaturesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientExperimentalFeatures.accept(payload)));

        // The horde payload goes to ClientHorde. HordeSightPayload, registered further down,
        // travels the other way.
        registrar.playToClient(TdHordePayload.TYPE, TdHordePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientHorde.onPayload(payload)));

        // The siege: the boss's state and cries, the cannon shells and the barrage beams.
        registrar.playToClient(SiegeBossStatePayload.TYPE, SiegeBossStatePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientSiegeBoss.onPayload(payload)));

        registrar.playToClient(SiegeBossCryPayload.TYPE, SiegeBossCryPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientSiegeCry.onPayload(payload)));

        // Firing and impact are separate payloads that reach ClientShells through onFired and
        // onImpact.
        registrar.playToClient(ShellFiredPayload.TYPE, ShellFiredPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientShells.onFired(payload)));

        registrar.playToClient(ShellImpactPayload.TYPE, ShellImpactPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientShells.onImpact(payload)));

        registrar.playToClient(SiegeBarragePayload.TYPE, SiegeBarragePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(
                        () -> ClientSiegeBarrage.onShot(payload)));

        // Client to server: each acts for the sending player only.
        registrar.playToServer(CannonControlPayload.TYPE, CannonControlPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The sender must be a ServerPlayer. For anything else, including null, the
                    // pattern match fails and the control input is dropped without effect.
                    if (context.player() instanceof ServerPlayer player) {
                        SiegeCannonSeatEntity.control(player, payload.action(), payload.value());
                    }
                }));

        registrar.playToServer(HordeSightPayload.TYPE, HordeSightPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The reported blocks value is applied to this sender only, behind the
                        // same ServerPlayer check.
                        TdSight.report(player, payload.blocks());
                    }
                }));

        registrar.playToServer(PoweredArmorCraftPayload.TYPE, PoweredArmorCraftPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The client-supplied recipeId is handed to
                        // PoweredArmorTableCrafting.craft together with the player who sent it.
                        PoweredArmorTableCrafting.craft(player, payload.recipeId());
                    }
                }));
    }

    private ModNetwork() {
    }
}

/*
 * Static helpers for sending custom payloads to a chosen set of receivers, each taking one
 * required payload plus any number of extra ones. Client-to-server sends go through
 * OvChannel.sendToServer, while every server-side helper builds a Forge PacketTarget and passes it
 * to the shared send method. That method wraps each payload and sends it separately, first before
 * rest, in argument order.
 */
package com.veltera.overgrownvegetation.port.network;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

/**
 * NeoForge-style targeting helpers over custom payloads. {@link #sendToServer} sends from the client;
 * the server-side targets build the matching Forge {@code PacketTarget}.
 */
public final class PacketDistributor {
    /**
     * Private constructor, so the class cannot be instantiated.
     */
    private PacketDistributor() {}

    private static final net.minecraftforge.network.PacketDistributor<ServerPlayer> F_PLAYER =
            net.minecraftforge.network.PacketDistributor.PLAYER;

    /** Client to server. */
    public static void sendToServer(CustomPacketPayload first, CustomPacketPayload... rest) {
        OvChannel.sendToServer(first);
        for (CustomPacketPayload payload : rest) {
            OvChannel.sendToServer(payload);
        }
    }

    public static void sendToPlayer(ServerPlayer player,
            CustomPacketPayload first, CustomPacketPayload... rest) {
        send(F_PLAYER.with(() -> player), first, rest);
    }

    public static void sendToPlayersInDimension(ServerLevel level,
            CustomPacketPayload first, CustomPacketPayload... rest) {
        send(net.minecraftforge.network.PacketDistributor.DIMENSION.with(level::m_46472_), first, rest);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer except,
            double x, double y, double z, double radius,
            CustomPacketPayload first, CustomPacketPayload... rest) {
        // The radius is squared before it is stored, so a radius of 8 becomes 64; the except
        // player is passed along with it.
        net.minecraftforge.network.PacketDistributor.TargetPoint point =
                new net.minecraftforge.network.PacketDistributor.TargetPoint(
                        except, x, y, z, radius * radius, level.m_46472_());
        send(net.minecraftforge.network.PacketDistributor.NEAR.with(() -> point), first, rest);
    }

    public static void sendToAllPlayers(CustomPacketPayload first, CustomPacketPayload... rest) {
        send(net.minecraftforge.network.PacketDistributor.ALL.noArg(), first, rest);
    }

    public static void sendToPlayersTrackingEntity(Entity entity,
            CustomPacketPayload first, CustomPacketPayload... rest) {
        send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY.with(() -> entity), first, rest);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity,
            CustomPacketPayload first, CustomPacketPayload... rest) {
        send(net.minecraftforge.network.PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                first, rest);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos pos,
            CustomPacketPayload first, CustomPacketPayload... rest) {
        // Unlike the other server targets, this resolves the player list itself and reuses
        // sendToPlayer for each, so each listed player receives every payload in order.
        for (ServerPlayer player : level.m_7726_().f_8325_.m_183262_(pos, false)) {
            sendToPlayer(player, first, rest);
        }
    }

    private static void send(net.minecraftforge.network.PacketDistributor.PacketTarget target,
            CustomPacketPayload first, CustomPacketPayload... rest) {
        // Payloads are wrapped one at a time, and the same target is reused for each send.
        OvChannel.channel().send(target, OvChannel.wrap(first));
        for (CustomPacketPayload payload : rest) {
            OvChannel.channel().send(target, OvChannel.wrap(payload));
        }
    }
}

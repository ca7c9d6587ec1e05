/*
 * Carries every port payload over one Forge SimpleChannel, using a single message type, Packet.
 * addVersion must run before build, which fixes the protocol string and creates the channel.
 * channel() and sendToServer throw IllegalStateException until build has run. On send, write looks
 * up the payload's registration and writes its id followed by the codec output. On receive, read
 * keeps the id and copies the remaining bytes. receive then checks registration and direction,
 * decodes with the side's registry access, and calls the handler. loopback runs the same encode,
 * read and decode steps in memory.
 */
package com.veltera.overgrownvegetation.port.network;

import com.veltera.overgrownvegetation.port.PortConst;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * port の payload をすべて運ぶ 1 本の Forge {@code SimpleChannel}。
 * <p>送信時は id と本体を書き、受信側では生のバイト列として受け取ってから、
 * 実際のレジストリアクセスでデコードする。</p>
 *
 * <h2>プロトコルのバージョン</h2>
 * {@link #addVersion} で登録された文字列を整列して {@code "|"} でつないだもの。
 * 両側で完全に一致しなければ接続できない。
 */
public final class OvChannel {

    private OvChannel() {
    }

    /**
     * receive drops a TO_SERVER payload arriving on the client and a TO_CLIENT payload arriving on
     * the server. BOTH passes in either direction.
     */
    enum Flow {
        TO_CLIENT,  // server → client
        TO_SERVER,  // client → server
        BOTH        // 両方向
    }

    private record Registration<T extends CustomPacketPayload>(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        IPayloadHandler<T> handler,
        Flow flow) {
    }

    /** id ごとの payload 登録。 */
    private static final Map<ResourceLocation, Registration<?>> BY_ID = new ConcurrentHashMap<>();

    /** 登録されたバージョン (整列済み)。 */
    private static final TreeSet<String> VERSIONS = new TreeSet<>();

    /**
     * The value stays "none" until the first addVersion. A channel built with no versions reports
     * "none" and accepts only peers that also report "none".
     */
    private static volatile String protocol = "none";

    /**
     * This is null until build. It is volatile, so channel() on any thread sees the channel once
     * it is set.
     */
    private static volatile SimpleChannel channel;

    public static void init() {
    }

    /**
     * チャンネルを一度だけ作り、その時点のプロトコル版で固定する。
     * <p>Immediately logs name + version.</p>
     */
    public static synchronized void build() {
        // A second call returns here, so the protocol captured by the first build stays fixed.
        if (channel != null) {
            return;
        }
        // Copying to a local makes the version supplier and both accept checks compare against the
        // string as it was at build time.
        String ver = protocol;
        SimpleChannel built = NetworkRegistry.ChannelBuilder
            .named(PortConst.id("main"))
            .networkProtocolVersion(() -> ver)
            // 版が完全に一致する相手だけを受け入れる
            .clientAcceptedVersions(ver::equals)
            .serverAcceptedVersions(ver::equals)
            .simpleChannel();
        // The channel has one message type, discriminator 0. Per-payload routing happens inside
        // Packet by resource location id.
        built.messageBuilder(Packet.class, 0)
            .encoder(Packet::write)
            .decoder(Packet::read)
            .consumerMainThread(OvChannel::receive)
            .add();
        // The volatile write happens after the message type is added, so a thread that sees a
        // non-null channel sees it fully set up.
        channel = built;
        PortConst.LOGGER.info("[port] network channel {} version {}",
            PortConst.id("main"), ver);
    }

    /** 組み立て済みのチャンネル。未構築なら例外。 */
    public static SimpleChannel channel() {
        SimpleChannel built = channel;
        if (built == null) {
            throw new IllegalStateException("OvChannel is not built yet (RegisterPayloadHandlersEvent has not been posted)");
        }
        return built;
    }

    /**
     * バージョンを追加し、プロトコル版を作り直す。チャンネル構築後は例外。
     * 同じバージョンの重複は無視される。
     */
    static synchronized void addVersion(String version) {
        // Once built, the channel's version checks are fixed, so a version added later could not
        // affect them.
        if (channel != null) {
            throw new IllegalStateException("registrar(\"" + version + "\") after the channel was built");
        }
        VERSIONS.add(version);
        // Example: adding "2", "1", then "2" again gives the set {1, 2} and the protocol "1|2",
        // whatever the call order.
        protocol = String.join("|", VERSIONS);
    }

    static <T extends CustomPacketPayload> void register(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
        IPayloadHandler<T> handler,
        Flow flow) {
        // putIfAbsent checks and inserts in one atomic step. A second registration of the same id
        // throws and keeps the first.
        if (BY_ID.putIfAbsent(type.id(), new Registration<>(type, codec, handler, flow)) != null) {
            throw new IllegalStateException("payload registered twice: " + type.id());
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // 送信
    // ---------------------------------------------------------------------------------------------------------------------

    /**
     * payload を送信用の {@link Packet} に包む。
     */
    static Packet wrap(CustomPacketPayload payload) {
        // The receive-side fields id and raw stay null. Only write uses this form.
        return new Packet(payload, null, null);
    }

    /**
     * Client side: send a payload toward the server.
     */
    static void sendToServer(CustomPacketPayload payload) {
        channel().sendToServer(wrap(payload));
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // packet
    // ---------------------------------------------------------------------------------------------------------------------

    /**
     * 回線上のパケット。送信時は {@code payload} を持ち、
     * 受信時は {@code id} と生のバイト列 {@code raw} を持つ。
     */
    record Packet(CustomPacketPayload payload, ResourceLocation id, ByteBuf raw) {

        /**
         * The channel's encoder calls this. The payload must already be registered under its type
         * id, or this throws IllegalStateException.
         */
        void write(FriendlyByteBuf buf) {
            Registration<?> reg = BY_ID.get(payload.type().id());
            if (reg == null) {
                throw new IllegalStateException("payload not registered: " + payload.type().id());
            }
            buf.m_130085_(payload.type().id());
            // The registry access supplier runs only if the codec asks for it. It then picks the
            // server's or the client's access by the current side.
            encode(reg, new RegistryFriendlyByteBuf(buf, OvChannel::senderRegistryAccess), payload);
        }

        /** Type capture binds the payload to {@code T} so the codec can take it. */
        @SuppressWarnings("unchecked")
        private static <T extends CustomPacketPayload> void encode(
            Registration<T> reg, RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
            // The unchecked cast holds as long as the registration found under the payload's type
            // id was made for that payload's class.
            reg.codec().encode(buf, (T) payload);
        }

        static Packet read(FriendlyByteBuf buf) {
            // Only the id is read now. The remaining bytes are copied into a fresh heap buffer so
            // decoding can wait until receive has a registry access. Whoever consumes the packet
            // must release that copy.
            ResourceLocation id = buf.m_130281_();
            ByteBuf raw = Unpooled.buffer(buf.readableBytes());
            buf.readBytes(raw);
            return new Packet(null, id, raw);
        }
    }

    /**
     * payload をエンコードしてすぐにデコードし直す。
     */
    public static <T extends CustomPacketPayload> T loopback(T payload, RegistryAccess access) {
        // The same access is given to both encode and decode, so registry ids resolve against one
        // registry set.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        Registration<?> reg = BY_ID.get(payload.type().id());
        if (reg == null) {
            throw new IllegalStateException("payload not registered: " + payload.type().id());
        }
        buf.m_130085_(payload.type().id());
        Packet.encode(reg, new RegistryFriendlyByteBuf(buf, () -> access), payload);
        // read consumes the id written above and copies the rest, as the receiving side does.
        Packet packet = Packet.read(buf);
        try {
            // BY_ID.get(packet.id()) finds the registration already checked above. Both buffers
            // are released in finally, even when decoding throws.
            return (T) BY_ID.get(packet.id()).codec().decode(new RegistryFriendlyByteBuf(packet.raw(), () -> access));
        } finally {
            packet.raw().release();
            buf.release();
        }
    }

    /** 現在のプロトコル版。 */
    public static String protocolVersion() {
        return protocol;
    }

    /** send-side registry access: サーバ側ならサーバのもの、そうでなければクライアントのもの。 */
    private static RegistryAccess senderRegistryAccess() {
        // A server-side call uses the current server's registry access when a server exists.
        // Otherwise it asks the client through DistExecutor.
        if (EffectiveSide.get().isServer()) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                return server.m_206579_();
            }
        }
        return DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> ClientAccess::registryAccess);
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // 受信 (on the Forge main thread)
    // ---------------------------------------------------------------------------------------------------------------------

    private static void receive(Packet packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        Registration<?> reg = BY_ID.get(packet.id());
        // PLAY_TO_CLIENT means the packet arrived on the client. Any other direction is treated as
        // received by the server.
        boolean clientSide = ctx.getDirection() == NetworkDirection.PLAY_TO_CLIENT;
        // Unknown ids, like wrong-direction payloads below, are dropped only after releasing the
        // copied bytes.
        if (reg == null) {
            PortConst.LOGGER.warn("[port] 知らない payload {} を捨てた", packet.id());
            packet.raw().release();
            return;
        }
        // 向きの合わない payload は捨てる
        if ((clientSide && reg.flow() == Flow.TO_SERVER) || (!clientSide && reg.flow() == Flow.TO_CLIENT)) {
            PortConst.LOGGER.warn("[port] 向きの違う payload {} を捨てた", packet.id());
            packet.raw().release();
            return;
        }
        // The supplier is evaluated only if the codec requests registry access. On the server it
        // reads the access through the sending player's f_8924_ field.
        Supplier<RegistryAccess> access = clientSide
            ? () -> DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> ClientAccess::registryAccess)
            : () -> ctx.getSender().f_8924_.m_206579_();
        // A RuntimeException from decoding or handling is logged and not rethrown. raw is released
        // in every outcome.
        try {
            // Decode at dispatch time with the real registry access —
            // generic-safe via the Registration<T> capture.
            dispatch(reg, new RegistryFriendlyByteBuf(packet.raw(), access), ctx, clientSide);
        } catch (RuntimeException e) {
            PortConst.LOGGER.error("[port] payload {} の処理で落ちた", packet.id(), e);
        } finally {
            packet.raw().release();
        }
    }

    /** {@code T} captures from the registration, so decode and handle agree on one payload type. */
    private static <T extends CustomPacketPayload> void dispatch(
        Registration<T> reg, RegistryFriendlyByteBuf buf, NetworkEvent.Context ctx, boolean toClient) {
        // Decoding finishes before the handler runs, so a decode failure never reaches the
        // handler.
        T payload = reg.codec().decode(buf);
        reg.handler().handle(payload, new Context(ctx, toClient));
    }

    /**
     * 受信時の文脈。サーバ側の返信は送信者へ、クライアント側の返信はサーバへ送る。
     */
    private record Context(NetworkEvent.Context ctx, boolean toClient) implements IPayloadContext {

        @Override
        public Player player() {
            // On the client this is the local player; on the server it is the player who sent the
            // packet.
            return toClient
                ? DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> ClientAccess::player)
                : ctx.getSender();
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable action) {
            // その場で実行する
            action.run();
            // The future is already complete because action has run on the calling thread. That is
            // the main thread, since receive is registered through consumerMainThread.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            // On the client, a reply goes to the server. On the server, it goes to the sender, and
            // it is skipped when there is no sender.
            if (toClient) {
                sendToServer(payload);
                return;
            }
            ServerPlayer sender = ctx.getSender();
            if (sender != null) {
                PacketDistributor.sendToPlayer(sender, payload);
            }
        }

        @Override
        public void disconnect(Component reason) {
            ctx.getNetworkManager().m_129507_(reason);
        }
    }
}

// Stand-in for Forge 1.20.1's net.minecraftforge.network.simple.SimpleChannel (plain host stand-in, not the real class).
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A message channel in one process: a sent message is encoded with its registered encoder, decoded
 * again and handed to the handler registered for its class, with a context for the receiving side.
 * A message to clients is encoded and reaches a handler only where a client is: the stand-in host is
 * a dedicated server, which has none.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final String version;
    private final Map<Class<?>, Registration<?>> byClass = new HashMap<>();
    private final Map<Integer, Registration<?>> byIndex = new HashMap<>();

    private record Registration<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
    }

    public SimpleChannel(ResourceLocation name, String version) {
        this.name = name;
        this.version = version;
    }

    public ResourceLocation getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id) {
        return new MessageBuilder<>(this, type, id);
    }

    private synchronized <M> void register(Class<M> type, Registration<M> reg) {
        if (byIndex.containsKey(reg.index())) throw new IllegalArgumentException("discriminator " + reg.index() + " used twice on " + name);
        byClass.put(type, reg);
        byIndex.put(reg.index(), reg);
    }

    /**
     * The message is decoded and handled in this same process, with no connection. Forge sends it
     * over the client's connection to the server.
     */
    public <M> void sendToServer(M message) {
        deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, null, null));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        // Only the target's direction is used here, so whom the target names has no effect. Forge
        // sends the message to each recipient the target resolves.
        deliver(message, new NetworkEvent.Context(target.getDirection(), null, null));
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkEvent.Context context) {
        Registration<M> reg;
        synchronized (this) {
            reg = (Registration<M>) byClass.get(message.getClass());
        }
        if (reg == null) throw new IllegalArgumentException("message " + message.getClass().getName() + " is not registered on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            buf.writeByte(reg.index());
            reg.encoder().accept(message, buf);
            // A message to clients is dropped here after encoding unless the process is a client,
            // so no handler runs. Forge sends it over the network to the resolved players.
            if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT && FMLEnvironment.dist != Dist.CLIENT) return;
            Registration<M> incoming;
            synchronized (this) {
                incoming = (Registration<M>) byIndex.get((int) buf.readUnsignedByte());
            }
            M received = incoming.decoder().apply(buf);
            incoming.consumer().accept(received, () -> context);
        } finally {
            buf.release();
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler, run on the main thread (which is where messages arrive here). */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            // The handler runs directly on whatever thread sent the message. Forge's version
            // queues it onto the main thread through the context before marking the packet
            // handled.
            this.consumer = (msg, ctx) -> {
                handler.accept(msg, ctx);
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException("message " + type.getName() + " needs an encoder, a decoder and a consumer");
            }
            channel.register(type, new Registration<>(id, encoder, decoder, consumer));
        }
    }
}

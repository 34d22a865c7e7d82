// Host infrastructure (no real host class): the in-process connection between the server and the client.
package standin;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleplayer in one thread: two queues of tasks, one per direction. The server flushes the
 * server-bound queue in its tick, the client the client-bound queue in its tick. Payloads are
 * encoded with their registered StreamCodec into a Netty buffer when sent and decoded from it when
 * the queue is flushed, then handed to the registered handler.
 */
public final class Net {
    private static final Logger LOGGER = LoggerFactory.getLogger(Net.class);
    private static final Deque<Runnable> SERVER_BOUND = new ArrayDeque<>();
    private static final Deque<Runnable> CLIENT_BOUND = new ArrayDeque<>();
    private static final Map<ResourceLocation, Channel<?>> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Channel<?>> TO_SERVER = new HashMap<>();
    @Nullable
    private static RegistryAccess registryAccess;

    private record Channel<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
                                                          StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                          IPayloadHandler<T> handler) {}

    private Net() {}

    /** Queues a task for the client when {@code to} is the local player (same UUID); drops it otherwise. */
    public static void toClient(ServerPlayer to, Runnable clientTask) {
        LocalPlayer local = localPlayer();
        if (local != null && to.getUUID().equals(local.getUUID())) CLIENT_BOUND.add(clientTask);
    }

    /** Queues a task for the server. */
    public static void toServer(Runnable serverTask) {
        SERVER_BOUND.add(serverTask);
    }

    /** Runs the server-bound tasks queued before this call (from {@code MinecraftServer.tickServer}). */
    public static void flushServerBound() {
        flush(SERVER_BOUND);
    }

    /** Runs the client-bound tasks queued before this call (from {@code Minecraft.tick}). */
    public static void flushClientBound() {
        flush(CLIENT_BOUND);
    }

    /** Whether a payload handler is registered for this type, in either direction. */
    public static boolean registered(CustomPacketPayload.Type<?> type) {
        return TO_CLIENT.containsKey(type.id()) || TO_SERVER.containsKey(type.id());
    }

    /** Drops whatever is still queued (when the server stops). */
    public static void reset() {
        SERVER_BOUND.clear();
        CLIENT_BOUND.clear();
    }

    /** Called by {@code PayloadRegistrar}. */
    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                                StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                                IPayloadHandler<T> handler, boolean toClient, boolean toServer) {
        Channel<T> channel = new Channel<>(type, codec, handler);
        if (toClient && TO_CLIENT.putIfAbsent(type.id(), channel) != null
                || toServer && TO_SERVER.putIfAbsent(type.id(), channel) != null) {
            throw new IllegalStateException("Payload type " + type.id() + " is already registered");
        }
    }

    /** Called by {@code PacketDistributor}: encodes now, decodes and handles on the client's next flush. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Channel<?> channel = channel(TO_CLIENT, TO_SERVER, payload, "client");
        ByteBuf data = encode(channel, payload);
        toClient(player, () -> {
            LocalPlayer local = localPlayer();
            // If the client has no player when the queue is flushed, the payload is dropped.
            if (local != null) receive(channel, data, local);
        });
    }

    /** Called by {@code PacketDistributor}: encodes now, decodes and handles on the server's next flush. */
    public static void sendToServer(CustomPacketPayload payload) {
        Channel<?> channel = channel(TO_SERVER, TO_CLIENT, payload, "server");
        LocalPlayer local = localPlayer();
        if (local == null) {
            LOGGER.warn("No local player to send {} from; dropped", payload.type().id());
            return;
        }
        UUID sender = local.getUUID();
        ByteBuf data = encode(channel, payload);
        toServer(() -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerPlayer player = server == null ? null : server.getPlayerList().getPlayer(sender);
            // If the sender's player is no longer on the server when the queue is flushed, the
            // payload is dropped.
            if (player != null) receive(channel, data, player);
        });
    }

    private static Channel<?> channel(Map<ResourceLocation, Channel<?>> map, Map<ResourceLocation, Channel<?>> other,
                                      CustomPacketPayload payload, String side) {
        Channel<?> channel = map.get(payload.type().id());
        if (channel != null) return channel;
        if (other.containsKey(payload.type().id())) throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the " + side + "!");
        throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered");
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> ByteBuf encode(Channel<T> channel, CustomPacketPayload payload) {
        ByteBuf data = Unpooled.buffer();
        channel.codec().encode(new RegistryFriendlyByteBuf(data, registryAccess()), (T) payload);
        return data;
    }

    private static <T extends CustomPacketPayload> void receive(Channel<T> channel, ByteBuf data, Player player) {
        T payload = channel.codec().decode(new RegistryFriendlyByteBuf(data, registryAccess()));
        if (data.isReadable()) {
            throw new IllegalStateException("Payload " + channel.type().id() + " was larger than I expected, found "
                    + data.readableBytes() + " bytes extra whilst reading it");
        }
        channel.handler().handle(payload, new Context(player));
    }

    private static void flush(Deque<Runnable> queue) {
        // Only the tasks present when the flush starts are counted, so a handler that queues into
        // the same queue waits for the next flush: with three queued and one adding a fourth,
        // three run now.
        for (int n = queue.size(); n > 0 && !queue.isEmpty(); n--) {
            Runnable task = queue.poll();
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error handling a packet", e);
            }
        }
    }

    @Nullable
    private static LocalPlayer localPlayer() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.player;
    }

    private static RegistryAccess registryAccess() {
        // Only the built-in registries are held here, not the data-pack registries a real
        // connection carries, so payload codecs see only the built-in entries.
        if (registryAccess == null) registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        return registryAccess;
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // The work runs at once on the calling thread and a finished future is returned,
            // whereas NeoForge queues the work for the main thread.
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}

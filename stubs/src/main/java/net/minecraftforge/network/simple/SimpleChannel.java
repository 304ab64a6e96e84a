// Stand-in for Forge's SimpleChannel (net.minecraftforge.network.simple): in-JVM delivery through a real FriendlyByteBuf; written from the mod's callers.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries messages inside one JVM: each send writes the one-byte discriminator and the encoded
 * message into a buffer, reads both back from that buffer and runs the receiving side's handler
 * before the send returns, whereas Forge hands the packet to the other side's network thread.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    private final ResourceLocation name;
    private final String protocolVersion;
    /**
     * The two accepted-version predicates are stored but never tested here, while Forge checks
     * them when a connection's channels are negotiated.
     */
    private final Predicate<String> clientAcceptedVersions;
    private final Predicate<String> serverAcceptedVersions;
    private final List<MessageInfo<?>> messages = new ArrayList<>();

    public SimpleChannel(ResourceLocation name, String protocolVersion, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        this.name = name;
        this.protocolVersion = protocolVersion;
        this.clientAcceptedVersions = clientAcceptedVersions;
        this.serverAcceptedVersions = serverAcceptedVersions;
    }

    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index out of range: " + index);
        messages.removeIf(info -> info.index() == index || info.type() == messageType);
        messages.add(new MessageInfo<>(index, messageType, encoder, decoder, messageConsumer, networkDirection));
    }

    public <MSG> void sendToServer(MSG message) {
        ServerPlayer sender = Minecraft.m_91087_().hostPlayer;
        if (sender == null) {
            LOGGER.warn("Dropped {} on channel {}: the client is not connected", message.getClass().getSimpleName(), name);
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        ServerPlayer player = target.player();
        // Only the host's own player has a client, so any other target is dropped, where Forge
        // sends to each connection the target covers.
        if (player == null || Minecraft.m_91087_().hostPlayer != player) {
            LOGGER.debug("Dropped {} on channel {}: the target player has no connected client", message.getClass().getSimpleName(), name);
            return;
        }
        deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    /** Encodes with the discriminator first, then decodes and hands the copy to the receiving side's handler. */
    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer sender) {
        MessageInfo<MSG> sent = (MessageInfo<MSG>) find(info -> info.type() == message.getClass());
        if (sent == null) {
            LOGGER.error("Received invalid message {} on channel {}", message.getClass().getName(), name);
            return;
        }
        ByteBuf wire = Unpooled.buffer();
        wire.writeByte(sent.index());
        sent.encoder().accept(message, new FriendlyByteBuf(wire));

        int index = wire.readUnsignedByte();
        MessageInfo<Object> received = (MessageInfo<Object>) find(info -> info.index() == index);
        if (received.direction().isPresent() && received.direction().get() != direction) {
            LOGGER.error("Attempted to receive {} packet for {} on channel {}; dropped", direction, received.type().getSimpleName(), name);
            return;
        }
        Object decoded = received.decoder().apply(new FriendlyByteBuf(wire));
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        received.handler().accept(decoded, () -> context);
    }

    private MessageInfo<?> find(Predicate<MessageInfo<?>> test) {
        return messages.stream().filter(test).findFirst().orElse(null);
    }

    /** Host: channel name. */
    public ResourceLocation getName() {
        return name;
    }

    /** Host: protocol version this side offers. */
    public String getProtocolVersion() {
        return protocolVersion;
    }

    /** Host: registered messages in registration order. */
    public List<MessageInfo<?>> messages() {
        return List.copyOf(messages);
    }

    public record MessageInfo<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {
    }
}

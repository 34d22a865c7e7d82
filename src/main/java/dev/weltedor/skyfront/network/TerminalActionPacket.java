/*
 * Handles the terminal window's client-to-server drone action on the server thread. handle first
 * checks that the sender is a server player within 8 blocks of a loaded terminal block entity,
 * then dispatches on the action code. SET_ROUTE and LAUNCH both go through applyRoute, which
 * checks the route against config limits and writes it into the drone's terminal entry; LAUNCH
 * then calls launch, which reads the route back from that entry. Every action that passes the
 * early checks ends with a fresh TerminalDataPacket sent to the player, so the open window redraws
 * from server state.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.block.entity.ShahedTerminalBlockEntity;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.entity.ShahedEntity;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Клиент → сервер: действие с дроном из меню терминала.
 *
 * <p>Типы действий ({@link #action}):</p>
 * <ul>
 *   <li>{@link #ACTION_REFRESH}   — запросить актуальные данные (ничего не меняет)</li>
 *   <li>{@link #ACTION_SET_ROUTE} — записать маршрут и высоту в запись дрона, БЕЗ взлёта</li>
 *   <li>{@link #ACTION_LAUNCH}    — записать маршрут и запустить дрон в полёт</li>
 *   <li>{@link #ACTION_UNBIND}    — полностью отвязать дрон от терминала</li>
 * </ul>
 *
 * Для {@code ACTION_SET_ROUTE} / {@code ACTION_LAUNCH}: {@link #route} — плоский массив пар
 * {@code [x0, z0, x1, z1, ...]} в ЦЕЛЫХ мировых координатах.
 */
public class TerminalActionPacket implements CustomPacketPayload {
    /**
     * Channel id under which the client and server match this payload to its codec.
     */
    public static final Type<TerminalActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("skyfront", "terminalactionpacket"));

    /**
     * Encodes through toBytes and decodes through the buffer constructor, so those two must read
     * and write the same fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalActionPacket> STREAM_CODEC =
            StreamCodec.ofMember(TerminalActionPacket::toBytes, TerminalActionPacket::new);

    /**
     * Жёсткий потолок точек маршрута.
     */
    public static final int HARD_MAX_WAYPOINTS = 15;

    public static final int ACTION_REFRESH = 0;
    public static final int ACTION_SET_ROUTE = 1;
    public static final int ACTION_LAUNCH = 2;
    public static final int ACTION_UNBIND = 3;

    private final BlockPos terminalPos;
    private final int action;
    private final UUID uuid;
    /**
     * Even length with x at even indices and z at odd ones; applyRoute rejects an odd length.
     */
    private final int[] route; // [x0, z0, x1, z1, ...]
    private final int altitude;
    private final boolean farDive; // true — профиль полёта "high", false — "low"

    public TerminalActionPacket(BlockPos terminalPos, int action, UUID uuid, int[] route, int altitude,
            boolean farDive) {
        this.terminalPos = terminalPos;
        this.action = action;
        this.uuid = uuid;
        this.route = route;
        this.altitude = altitude;
        this.farDive = farDive;
    }

    /** Пустой REFRESH — просто запросить данные. */
    public static TerminalActionPacket refresh(BlockPos terminalPos) {
        // The REFRESH branch in handle reads none of uuid, route, altitude or farDive, so only
        // terminalPos matters here.
        return new TerminalActionPacket(terminalPos, ACTION_REFRESH, new UUID(0, 0), new int[0], 0, true);
    }

    /** UNBIND — отвязать. */
    public static TerminalActionPacket unbind(BlockPos terminalPos, UUID uuid) {
        // Only terminalPos and uuid are used by the UNBIND branch; the route and altitude are
        // ignored.
        return new TerminalActionPacket(terminalPos, ACTION_UNBIND, uuid, new int[0], 0, true);
    }

    public TerminalActionPacket(RegistryFriendlyByteBuf buf) {
        this.terminalPos = buf.readBlockPos();
        // The action travels as one byte: writeByte keeps the low 8 bits and readByte
        // sign-extends, so codes 0 to 3 arrive unchanged.
        this.action = buf.readByte();
        this.uuid = buf.readUUID();
        // Route arrives as a var-int array of whatever length the client sent; its shape is
        // checked later in applyRoute.
        this.route = buf.readVarIntArray();
        this.altitude = buf.readInt();
        this.farDive = buf.readBoolean();
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.terminalPos);
        buf.writeByte(this.action);
        buf.writeUUID(this.uuid);
        buf.writeVarIntArray(this.route);
        buf.writeInt(this.altitude);
        buf.writeBoolean(this.farDive);
    }

    @Override
    public Type<TerminalActionPacket> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // Runs on the main server thread, where reading the level and block entities is allowed.
        ctx.enqueueWork(() -> {
            // Drops packets whose sender is not a server-side player in a server level, with no
            // reply.
            if (!(ctx.player() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            // Проверка дистанции до терминала
            if (player.position().distanceToSqr(this.terminalPos.getCenter()) > 8.0D * 8.0D) {
                return;
            }
            // If the block at that position is not a terminal, nothing happens and no data is sent
            // back.
            if (!(level.getBlockEntity(this.terminalPos) instanceof ShahedTerminalBlockEntity terminal)) {
                return;
            }

            switch (this.action) {
                case ACTION_REFRESH -> { /* ничего не меняем */ }
                case ACTION_UNBIND -> terminal.unbind(this.uuid);
                case ACTION_SET_ROUTE -> applyRoute(level, player, terminal, true);
                // Launch is attempted only after the new route was validated and stored, so a
                // rejected route never takes off.
                case ACTION_LAUNCH -> {
                    if (applyRoute(level, player, terminal, true)) {
                        launch(level, player, terminal);
                    }
                }
                default -> { /* игнорируем */ }
            }

            // После мутации — всегда шлём актуальное состояние обратно окну.
            // openScreen=false: окно не открывается заново, только обновляется.
            NetworkHandler.sendToPlayer(player, TerminalDataPacket.build(level, this.terminalPos, terminal, false));
        });
    }

    /**
     * Валидирует и записывает маршрут в запись дрона. Возвращает true при успехе.
     * При ошибке пишет сообщение игроку (если {@code strict}) и возвращает false.
     */
    private boolean applyRoute(ServerLevel level, ServerPlayer player, ShahedTerminalBlockEntity terminal,
            boolean strict) {
        // Returns false with no message when the drone UUID is not bound to this terminal.
        ShahedTerminalBlockEntity.Entry entry = terminal.findByUuid(this.uuid);
        if (entry == null) {
            return false;
        }
        if (this.route.length % 2 != 0) {
            return false;
        }
        // Each point takes two ints, so a 24-int route gives 12 points; with a configured maximum
        // of 10 that route is refused.
        int count = this.route.length / 2;
        int maxPoints = SkyfrontConfig.getMaxWaypoints();
        if (count > maxPoints) {
            if (strict) {
                player.sendSystemMessage(Component.translatable("msg.skyfront.route.too_many", maxPoints)
                        .withStyle(ChatFormatting.RED));
            }
            return false;
        }

        // Минимальное расстояние между соседними точками — для box/jet свой порог.
        boolean jet = entry.jet || level.getEntity(this.uuid) instanceof ShahedEntity shahed && shahed.isJet();
        int minSpacing = SkyfrontConfig.getMinWaypointDistance(jet);
        // Compares each point with the one before it, starting at the second pair; e.g. (0,0) then
        // (3,4) is 5 blocks apart and fails if minSpacing is 8.
        for (int i = 2; i < this.route.length; i += 2) {
            double dx = this.route[i] - this.route[i - 2];
            double dz = this.route[i + 1] - this.route[i - 1];
            if (dx * dx + dz * dz < (double) minSpacing * minSpacing) {
                if (strict) {
                    player.sendSystemMessage(Component.translatable("msg.skyfront.route.too_close", minSpacing)
                            .withStyle(ChatFormatting.RED));
                }
                return false;
            }
        }
        // Ни одна точка маршрута не должна лежать в запретной зоне.
        for (int i = 0; i < this.route.length; i += 2) {
            if (SkyfrontConfig.isInForbiddenZone(this.route[i], this.route[i + 1])) {
                if (strict) {
                    player.sendSystemMessage(Component.translatable("msg.skyfront.route.forbidden_zone")
                            .withStyle(ChatFormatting.RED));
                }
                return false;
            }
        }
        // Минимальное расстояние от дрона до любой точки маршрута.
        Entity droneEntity = level.getEntity(this.uuid);
        int minLaunch = SkyfrontConfig.MIN_LAUNCH_DISTANCE.get();
        if (droneEntity != null && minLaunch > 0) {
            for (int i = 0; i < this.route.length; i += 2) {
                double dx = this.route[i] - droneEntity.getX();
                double dz = this.route[i + 1] - droneEntity.getZ();
                if (dx * dx + dz * dz < (double) minLaunch * minLaunch) {
                    if (strict) {
                        player.sendSystemMessage(Component.translatable(
                                "msg.skyfront.route.too_close_launch", minLaunch).withStyle(ChatFormatting.RED));
                    }
                    return false;
                }
            }
        }
        // Cloned so the entry never shares its array with this packet.
        entry.route = this.route.clone();
        // Высота ограничена диапазоном от 70 до потолка из конфига.
        entry.altitude = Mth.clamp(this.altitude, SkyfrontConfig.MIN_ALTITUDE, SkyfrontConfig.getMaxAltitude());
        entry.farDive = this.farDive;
        // Marks the block entity dirty so the changed entry is saved with the chunk.
        terminal.setChanged();
        return true;
    }

    private void launch(ServerLevel level, ServerPlayer player, ShahedTerminalBlockEntity terminal) {
        // Looked up again because launch uses the route just stored in the entry, not the packet's
        // own array.
        ShahedTerminalBlockEntity.Entry entry = terminal.findByUuid(this.uuid);
        if (entry == null) {
            return;
        }
        // An empty route passes every loop in applyRoute, so it is refused here instead.
        if (entry.waypointCount() == 0) {
            player.sendSystemMessage(Component.translatable("msg.skyfront.route.empty")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Последняя точка маршрута — целевая. Если она в запретной зоне, не
        // даём запустить: иначе дрон полетит к запретной цели.
        int targetX = entry.route[entry.route.length - 2];
        int targetZ = entry.route[entry.route.length - 1];
        if (SkyfrontConfig.isInForbiddenZone(targetX, targetZ)) {
            player.sendSystemMessage(Component.translatable("chat.skyfront.error.forbidden")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        Entity entity = level.getEntity(entry.uuid);
        // Only a loaded, living drone that is parked on the ground can take off; one already
        // flying or falling is refused.
        if (!(entity instanceof ShahedEntity shahed) || !shahed.isAlive() || !shahed.isParked()) {
            player.sendSystemMessage(Component.translatable("msg.skyfront.launch.not_ready")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Каждая точка маршрута должна лежать в пределах дальности полёта
        // от текущей позиции дрона.
        int maxRange = SkyfrontConfig.MAX_FLIGHT_RANGE.get();
        // Uses the real distance so the message can show it; dx 300 and dz 400 give 500, which
        // fails if the range is 400.
        for (int i = 0; i < entry.route.length; i += 2) {
            double dx = entry.route[i] - shahed.getX();
            double dz = entry.route[i + 1] - shahed.getZ();
            double distance = Math.sqrt(dx * dx + dz * dz);
            if (distance > maxRange) {
                player.sendSystemMessage(Component.translatable(
                        "msg.skyfront.launch.too_far", (int) distance, maxRange).withStyle(ChatFormatting.RED));
                return;
            }
        }
        // The owner is set before launchFromGround, so the drone is already tied to this player
        // when the flight begins.
        shahed.setOwner(player);
        // farDive chooses the flight profile string passed to the drone: true gives "high", false
        // gives "low".
        shahed.launchFromGround(entry.route, entry.altitude, entry.farDive ? "high" : "low");
        // Подтверждение запуска — в чат.
        net.minecraft.network.chat.MutableComponent prefix = Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal("Skyfront").withStyle(ChatFormatting.GREEN))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));
        // The prefix is copied before append, so the prefix object itself stays unchanged.
        player.sendSystemMessage(prefix.copy().append(Component.translatable("msg.skyfront.launch.success",
                entry.number, targetX, targetZ).withStyle(ChatFormatting.GREEN)));
    }
}

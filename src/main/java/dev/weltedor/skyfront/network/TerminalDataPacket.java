/*
 * Carries a snapshot of one terminal from server to client: the config limits and zone lists the
 * window needs, plus one Row per bound drone. build turns the terminal entries and the loaded
 * drone entities into rows, working out each drone's status and positions. While doing so it also
 * updates an entry's jet flag from the live drone. The buffer constructor and toBytes must keep
 * the same field order, and handle passes everything to ClientProxy on the client thread.
 */
package dev.weltedor.skyfront.network;

import dev.weltedor.skyfront.block.entity.ShahedTerminalBlockEntity;
import dev.weltedor.skyfront.client.ClientProxy;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.entity.ShahedEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Сервер → клиент: снимок состояния ОДНОГО терминала — список записей
 * с их статусом/позицией/маршрутом. Клиент использует этот же пакет и
 * для открытия окна (одноразовое {@link #openScreen}), и для обновления
 * уже открытого окна.
 */
public class TerminalDataPacket implements CustomPacketPayload {
    public static final Type<TerminalDataPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("skyfront", "terminaldatapacket"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalDataPacket> STREAM_CODEC =
            StreamCodec.ofMember(TerminalDataPacket::toBytes, TerminalDataPacket::new);

    /** Дрон готов к запуску — припаркован. */
    public static final int STATUS_READY = 0;
    /** Дрон сейчас в полёте. */
    public static final int STATUS_FLIGHT = 1;
    /** Дрон подбит/падает. */
    public static final int STATUS_DOWN = 2;
    /** Живой дрон в мире не найден. */
    public static final int STATUS_NO_SIGNAL = 3;

    private final BlockPos terminalPos;
    /** true — это разовый открывающий пакет (клиент открывает окно);
     *  false — только обновляет открытое окно. */
    private final boolean openScreen;
    /**
     * The top-level limits are the same for every drone; per-drone spacing travels in each Row.
     */
    private final int maxWaypoints;
    private final int minSpacing;
    private final int minLaunchDistance;
    private final int maxAltitude;
    private final boolean whitelistEnabled;
    /**
     * Zone lists arrive already flattened to int arrays by SkyfrontConfig.packZones; the client
     * gets them together with their enabled flags.
     */
    private final int[] whitelistZones;
    private final boolean blacklistEnabled;
    private final int[] blacklistZones;
    private final List<Row> rows;

    /**
     * One drone line in the window; status is one of the STATUS_ codes, and the coordinates are
     * whole blocks rounded on the server.
     */
    public record Row(
            int number,
            UUID uuid,
            int status,
            int ex, int ey, int ez, // текущая позиция дрона
            int lx, int lz,         // точка запуска
            float yaw,              // текущий горизонтальный поворот дрона
            int altitude,
            boolean farDive,
            int[] route,
            int minSpacing) {}      // минимальное расстояние между точками маршрута, блоков (свой у box и jet)

    public TerminalDataPacket(BlockPos terminalPos, boolean openScreen, int maxWaypoints, int minSpacing,
            int minLaunchDistance, int maxAltitude, boolean whitelistEnabled, int[] whitelistZones,
            boolean blacklistEnabled, int[] blacklistZones, List<Row> rows) {
        this.terminalPos = terminalPos;
        this.openScreen = openScreen;
        this.maxWaypoints = maxWaypoints;
        this.minSpacing = minSpacing;
        this.minLaunchDistance = minLaunchDistance;
        this.maxAltitude = maxAltitude;
        this.whitelistEnabled = whitelistEnabled;
        this.whitelistZones = whitelistZones;
        this.blacklistEnabled = blacklistEnabled;
        this.blacklistZones = blacklistZones;
        this.rows = rows;
    }

    public TerminalDataPacket(RegistryFriendlyByteBuf buf) {
        this.terminalPos = buf.readBlockPos();
        this.openScreen = buf.readBoolean();
        this.maxWaypoints = buf.readVarInt();
        this.minSpacing = buf.readVarInt();
        this.minLaunchDistance = buf.readVarInt();
        this.maxAltitude = buf.readVarInt();
        this.whitelistEnabled = buf.readBoolean();
        this.whitelistZones = buf.readVarIntArray();
        this.blacklistEnabled = buf.readBoolean();
        this.blacklistZones = buf.readVarIntArray();
        // The row count is a plain int written by toBytes; each row is then read in the same field
        // order it was written.
        int size = buf.readInt();
        this.rows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            rows.add(new Row(
                    buf.readInt(),
                    buf.readUUID(),
                    buf.readByte(),
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(),
                    buf.readFloat(),
                    buf.readInt(),
                    buf.readBoolean(),
                    buf.readVarIntArray(),
                    buf.readVarInt()));
        }
    }

    public void toBytes(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(this.terminalPos);
        buf.writeBoolean(this.openScreen);
        buf.writeVarInt(this.maxWaypoints);
        buf.writeVarInt(this.minSpacing);
        buf.writeVarInt(this.minLaunchDistance);
        buf.writeVarInt(this.maxAltitude);
        buf.writeBoolean(this.whitelistEnabled);
        buf.writeVarIntArray(this.whitelistZones);
        buf.writeBoolean(this.blacklistEnabled);
        buf.writeVarIntArray(this.blacklistZones);
        buf.writeInt(this.rows.size());
        for (Row row : this.rows) {
            buf.writeInt(row.number());
            buf.writeUUID(row.uuid());
            buf.writeByte(row.status());
            buf.writeInt(row.ex());
            buf.writeInt(row.ey());
            buf.writeInt(row.ez());
            buf.writeInt(row.lx());
            buf.writeInt(row.lz());
            buf.writeFloat(row.yaw());
            buf.writeInt(row.altitude());
            buf.writeBoolean(row.farDive());
            buf.writeVarIntArray(row.route());
            buf.writeVarInt(row.minSpacing());
        }
    }

    @Override
    public Type<TerminalDataPacket> type() {
        return TYPE;
    }

    public void handle(IPayloadContext ctx) {
        // Обработка на клиенте — в ClientProxy.
        ctx.enqueueWork(() -> ClientProxy.handleTerminalData(this.terminalPos, this.openScreen, this.maxWaypoints,
                this.minSpacing, this.minLaunchDistance, this.maxAltitude,
                this.whitelistEnabled, this.whitelistZones,
                this.blacklistEnabled, this.blacklistZones, this.rows));
    }

    /** Собирает пакет из живого состояния терминала (сервер). */
    public static TerminalDataPacket build(ServerLevel level, BlockPos pos, ShahedTerminalBlockEntity terminal,
            boolean openScreen) {
        List<Row> rows = new ArrayList<>();
        for (ShahedTerminalBlockEntity.Entry entry : terminal.getEntries()) {
            // Defaults for a drone that is not loaded or not alive: NO_SIGNAL, position zero, and
            // the terminal's own position as the launch point.
            int status = STATUS_NO_SIGNAL;
            int ex = 0, ey = 0, ez = 0;
            int lx = pos.getX(), lz = pos.getZ();
            float yaw = 0.0F;

            Entity e = level.getEntity(entry.uuid);
            // Актуализируем тип (box/jet) записи по реальному дрону.
            if (e instanceof ShahedEntity drone && drone.isAlive() && drone.isJet() != entry.jet) {
                entry.jet = drone.isJet();
                terminal.setChanged();
            }
            if (e instanceof ShahedEntity shahed && shahed.isAlive()) {
                // Rounded to the nearest block; x = 10.6 becomes 11.
                ex = (int) Math.round(shahed.getX());
                ey = (int) Math.round(shahed.getY());
                ez = (int) Math.round(shahed.getZ());
                yaw = shahed.getYRot();
                // Точка запуска — origin дрона; если его нет — текущая позиция.
                Vec3 origin = shahed.getLaunchOrigin();
                // With no launch origin recorded, the drone's current position is shown as its
                // launch point.
                lx = (int) Math.round(origin != null ? origin.x : shahed.getX());
                lz = (int) Math.round(origin != null ? origin.z : shahed.getZ());
                // Falling takes precedence, so a falling drone is shown as DOWN even if it also
                // reports being parked.
                if (shahed.getIsFalling()) {
                    status = STATUS_DOWN;
                } else if (shahed.isParked()) {
                    status = STATUS_READY;
                } else {
                    status = STATUS_FLIGHT;
                }
            }
            // Each row gets the spacing threshold for its own drone type, matching what applyRoute
            // checks for that drone.
            rows.add(new Row(entry.number, entry.uuid, status, ex, ey, ez, lx, lz, yaw,
                    entry.altitude, entry.farDive, entry.route, SkyfrontConfig.getMinWaypointDistance(entry.jet)));
        }
        // The packet-wide minSpacing comes from the no-argument getMinWaypointDistance, while each
        // Row carries the value for its own type.
        return new TerminalDataPacket(pos, openScreen, SkyfrontConfig.getMaxWaypoints(), SkyfrontConfig.getMinWaypointDistance(),
                SkyfrontConfig.MIN_LAUNCH_DISTANCE.get(),
                SkyfrontConfig.getMaxAltitude(),
                SkyfrontConfig.isWhitelistEnabled(),
                SkyfrontConfig.packZones(SkyfrontConfig.ALLOWED_ZONES.get()),
                SkyfrontConfig.isBlacklistEnabled(),
                SkyfrontConfig.packZones(SkyfrontConfig.FORBIDDEN_ZONES.get()), rows);
    }
}

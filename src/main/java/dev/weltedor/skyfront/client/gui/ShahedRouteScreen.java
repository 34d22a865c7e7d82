/*
 * Client-side route editor for one drone, drawn as a square map beside a side panel. Waypoints are
 * kept locally as {x, z} pairs in flight order. They change through map clicks, the panel buttons
 * and the package-private editing methods that ShahedWaypointEditScreen calls. Each change goes
 * through pushRoute, which sends the whole flattened route with the altitude and dive setting.
 * tick asks for a refresh every 10 ticks, and updateData applies the fresh rows: it switches the
 * widgets between editable and locked, or returns to the parent once the drone is no longer
 * listed. The map uses the launch origin, a pan offset in blocks and a zoom-derived scale.
 */
package dev.weltedor.skyfront.client.gui;

import com.mojang.math.Axis;

import dev.weltedor.skyfront.client.ClientTerminalLimits;
import dev.weltedor.skyfront.config.SkyfrontConfig;
import dev.weltedor.skyfront.network.NetworkHandler;
import dev.weltedor.skyfront.network.RequestWorldMapPacket;
import dev.weltedor.skyfront.network.TerminalActionPacket;
import dev.weltedor.skyfront.network.TerminalDataPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Fullscreen route editor for one Shahed. The map takes most of the window;
 * the side panel shows the waypoint list and the flight settings.
 *
 * <p>When the drone is no longer on the base the screen becomes read-only and
 * only shows where it is. The terminal is re-read every 10 ticks so that
 * transition happens live, without reopening.
 *
 * <p>The map is centered on the takeoff base.
 */
@OnlyIn(Dist.CLIENT)
public class ShahedRouteScreen extends Screen {
    /**
     * World radius in blocks around the origin shown at zoom 1; it also bounds waypoint placement,
     * the pan limit, the range ring and the map request.
     */
    private static final int MAP_RADIUS = 2000;
    private static final int PANEL_W = 150;
    /**
     * Visible rows in the waypoint list, each 12 pixels high; longer lists scroll.
     */
    private static final int LIST_ROWS = 6;
    /** Drone icon, tinted per drone. */
    private static final ResourceLocation DRONE_ICON =
            ResourceLocation.fromNamespaceAndPath("skyfront", "textures/gui/shahed_icon.png");
    /**
     * On-screen icon size; blit scales the 32-pixel texture down to this.
     */
    private static final int ICON_SIZE = 24;
    private static final int ICON_TEX_SIZE = 32;

    private final ShahedTerminalScreen parent;
    private final BlockPos terminalPos;
    /** The drone being edited (replaced on each data update). */
    private TerminalDataPacket.Row row;
    /** Every drone of the base: used to show the others on the map. */
    private List<TerminalDataPacket.Row> allRows;
    /** Launch position the map is centered on. */
    private final double originX;
    private final double originZ;

    /** Map texture of the area around the origin. */
    private final TerrainMapView mapView =
            new TerrainMapView(ResourceLocation.fromNamespaceAndPath("skyfront", "dynamic/terminal_map"));

    /**
     * Each entry is {x, z}; list order is flight order, and the last entry is drawn in red as the
     * route's end.
     */
    private final List<int[]> waypoints = new ArrayList<>();
    /**
     * Index into waypoints, or -1 for no selection.
     */
    private int selected = -1;
    /**
     * Index of the first waypoint shown in the list, kept in 0..size-LIST_ROWS.
     */
    private int listScroll = 0;
    private boolean farDive;

    /**
     * Map zoom, kept between 1 and 10 by mouseScrolled.
     */
    private float zoom = 1.0f;
    /**
     * Pan in world blocks, added to a world coordinate before scaling and bounded by maxPan.
     */
    private float offsetX, offsetZ; // world pan
    private boolean dragging; // right-button panning

    /** Drag threshold: a left press only becomes a pan past this, else it is a click. */
    private static final double PAN_THRESHOLD = 3.0;
    private boolean pressedInMap; // a left press started on the map
    private boolean pannedWhilePressed; // it turned into a drag
    private double pressX, pressY;

    private EditBox altInput;
    private TerminalButton launchButton;
    /**
     * Counts ticks up to the next refresh request.
     */
    private int refreshTimer;

    public ShahedRouteScreen(ShahedTerminalScreen parent, BlockPos terminalPos,
                             TerminalDataPacket.Row row, List<TerminalDataPacket.Row> allRows) {
        super(Component.translatable("gui.skyfront.route.title", row.number()));
        this.parent = parent;
        this.terminalPos = terminalPos;
        this.row = row;
        this.allRows = allRows;
        // The origin is fixed here; updateData replaces row but never moves the map center.
        this.originX = row.lx();
        this.originZ = row.lz();
        this.farDive = row.farDive();
        readRoute(row.route());
    }

    /**
     * Rebuilds the list from x0, z0, x1, z1, ...; a trailing odd element is dropped, so {10, 20,
     * 30} yields one point (10, 20).
     */
    private void readRoute(int[] flat) {
        waypoints.clear();
        for (int i = 0; i + 1 < flat.length; i += 2) {
            waypoints.add(new int[]{flat[i], flat[i + 1]});
        }
    }

    public BlockPos getTerminalPos() {
        return terminalPos;
    }

    private double originX() {
        return originX;
    }

    private double originZ() {
        return originZ;
    }

    /** Editing is only possible while this drone is still ON THE BASE. */
    private boolean canEdit() {
        // Only STATUS_READY counts as on the base; pushRoute repeats the same test for the launch
        // button.
        return row.status() == TerminalDataPacket.STATUS_READY;
    }

    /**
     * Fresh server data, re-read periodically so an open editor follows the
     * drone's status and switches between editable and read-only. The route
     * is only reloaded when it really changed.
     */
    public void updateData(List<TerminalDataPacket.Row> rows) {
        // Finds this drone by uuid. The route is only reloaded when it differs from the local
        // flatRoute, so unchanged data keeps the selection. A selection that now points past the
        // end is cleared.
        this.allRows = rows;
        for (TerminalDataPacket.Row fresh : rows) {
            if (fresh.uuid().equals(row.uuid())) {
                boolean wasEditable = canEdit();
                this.row = fresh;
                if (!Arrays.equals(fresh.route(), flatRoute())) {
                    readRoute(fresh.route());
                    if (selected >= waypoints.size()) selected = -1;
                }
                // init sets every button's active flag and the altitude box's editability, so a
                // flip in editability needs a rebuild. That rebuild also resets the altitude text
                // to the row's value.
                if (wasEditable != canEdit()) rebuildWidgets();
                if (launchButton != null) launchButton.active = canEdit() && !waypoints.isEmpty();
                return;
            }
        }
        // The drone is no longer listed: nothing left to show.
        minecraft.setScreen(parent);
    }

    private int mapSize() {
        // Side of the square map in pixels, leaving room for the panel and margins. For a 640x360
        // screen it is min(450, 310) = 310.
        return Math.min(width - PANEL_W - 40, height - 50);
    }

    private int layoutLeft() {
        // Centers the map, the 12-pixel gap and the panel as one block; with 640 wide and a 310
        // map, (640 - 472) / 2 = 84.
        return (this.width - (mapSize() + 12 + PANEL_W)) / 2;
    }

    private int mapCenterX() {
        return layoutLeft() + mapSize() / 2;
    }

    private int mapCenterY() {
        return this.height / 2;
    }

    private int panelLeft() {
        return layoutLeft() + mapSize() + 12;
    }

    private float scale() {
        // Pixels per block. The half size is divided as ints first; for a 310 map, 155 / 2000 =
        // 0.0775 at zoom 1 and 155 / 1000 = 0.155 at zoom 2.
        return mapSize() / 2 / (MAP_RADIUS / zoom);
    }

    @Override
    protected void init() {
        int left = panelLeft();
        int top = mapCenterY() - mapSize() / 2;
        // The list sits 54 pixels below the top, below the header lines drawn in renderPanel; the
        // buttons follow the list's 72 pixels plus a 6-pixel gap.
        int listTop = top + 54;
        int buttonsTop = listTop + LIST_ROWS * 12 + 6;

        altInput = new EditBox(this.font, left + 54, buttonsTop + 3, PANEL_W - 58, 12, Component.empty());
        altInput.setBordered(false); // drawn as a panel LCD in renderPanel
        altInput.setMaxLength(4); // altitude is 4 digits (up to 9999)
        altInput.setTextColor(ConsoleStyle.AMBER);
        altInput.setValue(String.valueOf(row.altitude()));
        // Rejects any edit that would leave non-digits or more than 4 digits; empty is allowed
        // while typing, and altitudeValue handles it.
        altInput.setFilter(s -> s.isEmpty() || s.matches("\\d{1,4}"));
        addRenderableWidget(altInput);
        // The altitude is part of the flight plan too, so it is locked with the route.
        boolean editable = canEdit();
        altInput.setEditable(editable);

        TerminalButton diveButton = addRenderableWidget(new TerminalButton(
                left, buttonsTop + 18, PANEL_W, 16, diveLabel(),
                b -> {
                    farDive = !farDive;
                    b.setMessage(diveLabel());
                    pushRoute();
                }).style(TerminalButton.Style.LIT));
        diveButton.active = editable;

        TerminalButton manualButton = addRenderableWidget(new TerminalButton(
                left, buttonsTop + 36, PANEL_W, 16,
                Component.translatable("gui.skyfront.route.manual"),
                b -> minecraft.setScreen(new ShahedWaypointEditScreen(this, selected))));
        manualButton.active = editable;

        TerminalButton deleteButton = addRenderableWidget(new TerminalButton(
                left, buttonsTop + 54, 73, 16,
                Component.translatable("gui.skyfront.route.delete"), b -> removeSelected()));
        deleteButton.active = editable;
        TerminalButton clearButton = addRenderableWidget(new TerminalButton(
                left + 75 + 2, buttonsTop + 54, 73, 16,
                Component.translatable("gui.skyfront.route.clear"), b -> {
                    waypoints.clear();
                    selected = -1;
                    pushRoute();
                }));
        clearButton.active = editable;

        launchButton = addRenderableWidget(new TerminalButton(
                left, buttonsTop + 74, PANEL_W, 18,
                Component.translatable("gui.skyfront.control.launch"), b -> {
                    // The route is saved first, then the launch is sent with the same route,
                    // altitude and dive values, and the editor returns to the parent.
                    pushRoute();
                    NetworkHandler.sendToServer(new TerminalActionPacket(
                            terminalPos, TerminalActionPacket.ACTION_LAUNCH, row.uuid(), flatRoute(), altitudeValue(), farDive));
                    minecraft.setScreen(parent);
                }).style(TerminalButton.Style.LAUNCH));
        launchButton.active = editable && !waypoints.isEmpty();

        addRenderableWidget(new TerminalButton(
                left, buttonsTop + 96, PANEL_W, 16,
                Component.translatable("gui.skyfront.control.back"), b -> onClose()));

        // Asks the server for terrain around the origin; init runs again on resize and widget
        // rebuilds, so this request is re-sent then as well.
        NetworkHandler.sendToServer(new RequestWorldMapPacket((int) originX, (int) originZ, MAP_RADIUS));
    }

    private Component diveLabel() {
        return Component.translatable("gui.skyfront.control.dive",
                Component.translatable(farDive ? "gui.skyfront.control.dive.far"
                        : "gui.skyfront.control.dive.near"));
    }

    /**
     * Parses the typed altitude and clamps it into the configured range, so a too-small value
     * becomes the minimum. Empty text fails to parse and falls back to the row's stored altitude.
     */
    private int altitudeValue() {
        try {
            return Mth.clamp(Integer.parseInt(altInput.getValue().trim()), SkyfrontConfig.MIN_ALTITUDE,
                    ClientTerminalLimits.maxAltitude());
        } catch (NumberFormatException e) {
            return row.altitude();
        }
    }

    /**
     * Inverse of readRoute: points {1, 2} and {3, 4} become {1, 2, 3, 4}.
     */
    private int[] flatRoute() {
        int[] flat = new int[waypoints.size() * 2];
        for (int i = 0; i < waypoints.size(); i++) {
            flat[i * 2] = waypoints.get(i)[0];
            flat[i * 2 + 1] = waypoints.get(i)[1];
        }
        return flat;
    }

    /** Sends the current route and settings to the server. */
    private void pushRoute() {
        NetworkHandler.sendToServer(new TerminalActionPacket(
                terminalPos, TerminalActionPacket.ACTION_SET_ROUTE, row.uuid(), flatRoute(), altitudeValue(), farDive));
        // Keeps the launch button in step with the list, since every edit path ends here.
        if (launchButton != null) launchButton.active = row.status() == TerminalDataPacket.STATUS_READY && !waypoints.isEmpty();
    }

    /**
     * Is this point usable right now, with the current list? Checks the point
     * count, the range around the origin, forbidden areas and the spacing to
     * the neighbouring points.
     */
    private boolean canPlace(int x, int z, int atIndex) {
        // Full lists reject any new point before the geometry is checked. Distances are compared
        // squared to avoid a square root.
        if (waypoints.size() >= ClientTerminalLimits.maxWaypoints()) return false;
        double dx = x - originX();
        double dz = z - originZ();
        double fromLaunchSq = dx * dx + dz * dz;
        if (fromLaunchSq > (double) MAP_RADIUS * MAP_RADIUS) return false;
        int minLaunch = ClientTerminalLimits.minLaunchDistance();
        if (fromLaunchSq < (double) minLaunch * minLaunch) return false;
        if (ClientTerminalLimits.isForbidden(x, z)) return false;
        // Checks spacing only against the points that would sit before and after the new one at
        // atIndex. When appending, atIndex equals size, so only the current last point is tested.
        int prev = atIndex - 1;
        if (prev >= 0 && prev < waypoints.size() && dist(waypoints.get(prev), x, z) < minSpacing()) return false;
        if (atIndex < waypoints.size() && dist(waypoints.get(atIndex), x, z) < minSpacing()) return false;
        return true;
    }

    private double minSpacing() {
        return row.minSpacing();
    }

    private static double dist(int[] wp, int x, int z) {
        double dx = wp[0] - x;
        double dz = wp[1] - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    // --- editing API (used by the map and the manual screen) ---

    void addWaypoint(int x, int z, int atIndex) {
        // Out-of-range indices are clamped, so -1 inserts at the front and a large value appends.
        // No placement checks are made here; callers such as handleMapClick run canPlace first.
        int index = Mth.clamp(atIndex, 0, waypoints.size());
        waypoints.add(index, new int[]{x, z});
        selected = index;
        pushRoute();
    }

    /** Whether a point lies within range of the origin and outside forbidden areas. */
    boolean isAllowedPosition(int x, int z) {
        double dx = x - originX();
        double dz = z - originZ();
        return dx * dx + dz * dz <= (double) MAP_RADIUS * MAP_RADIUS
                && !ClientTerminalLimits.isForbidden(x, z);
    }

    void setWaypoint(int index, int x, int z) {
        if (index >= 0 && index < waypoints.size()) {
            waypoints.set(index, new int[]{x, z});
            pushRoute();
        }
    }

    void moveWaypoint(int from, int to) {
        if (from < 0 || from >= waypoints.size()) return;
        // The target index is clamped after removal. Moving 0 to 5 in a 3-point list inserts at 2,
        // the new end, and selects index 2.
        int[] wp = waypoints.remove(from);
        waypoints.add(Mth.clamp(to, 0, waypoints.size()), wp);
        // Selection follows the moved point.
        selected = Mth.clamp(to, 0, waypoints.size() - 1);
        pushRoute();
    }

    private void removeSelected() {
        // Does nothing without a valid selection, and clears the selection after removing.
        if (selected >= 0 && selected < waypoints.size()) {
            waypoints.remove(selected);
            selected = -1;
            pushRoute();
        }
    }

    int waypointCount() {
        return waypoints.size();
    }

    int[] waypoint(int index) {
        return waypoints.get(index);
    }

    boolean isFarDive() {
        return farDive;
    }

    void setFarDive(boolean farDive) {
        this.farDive = farDive;
        pushRoute();
    }

    // --- map <-> screen ---

    private int worldToScreenX(double worldX) {
        // Screen = center + (world - origin + offset) * scale. At scale 0.0775 with no pan, a
        // point 200 blocks east of the origin lands 16 pixels right of center.
        return mapCenterX() + Math.round((float) ((worldX - originX() + offsetX) * scale()));
    }

    private int worldToScreenY(double worldZ) {
        return mapCenterY() + Math.round((float) ((worldZ - originZ() + offsetZ) * scale()));
    }

    /**
     * Square hit test covering the map area.
     */
    private boolean inMap(double mouseX, double mouseY) {
        int half = mapSize() / 2;
        return Math.abs(mouseX - mapCenterX()) <= half && Math.abs(mouseY - mapCenterY()) <= half;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons and the altitude box take precedence over the
        // list and the map.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // waypoint list
        int left = panelLeft();
        int listTop = mapCenterY() - mapSize() / 2 + 54;
        if (mouseX >= left && mouseX <= left + PANEL_W && mouseY >= listTop && mouseY < listTop + LIST_ROWS * 12) {
            // Row from the 12-pixel pitch plus scroll. A click below the last entry is still
            // consumed but changes nothing.
            int index = listScroll + (int) ((mouseY - listTop) / 12);
            if (index < waypoints.size()) selected = index;
            return true;
        }
        if (inMap(mouseX, mouseY)) {
            if (button == 1) {
                dragging = true;
                return true;
            }
            // A left press only records its start; release decides between a click and a pan.
            if (button == 0) {
                pressedInMap = true;
                pannedWhilePressed = false;
                pressX = mouseX;
                pressY = mouseY;
                return true;
            }
        }
        return false;
    }

    /**
     * A left click on the map. Clicking a point selects it; clicking empty
     * ground appends a new point there if it can be placed.
     */
    private void handleMapClick(double mouseX, double mouseY) {
        // Point hits use a 5-pixel box and work even in read-only mode, so points can still be
        // inspected.
        for (int i = 0; i < waypoints.size(); i++) {
            int[] wp = waypoints.get(i);
            if (Math.abs(mouseX - worldToScreenX(wp[0])) <= 5 && Math.abs(mouseY - worldToScreenY(wp[1])) <= 5) {
                selected = i;
                return;
            }
        }
        if (!canEdit()) return; // not on the base: map is view-only
        float scale = scale();
        // Inverse of worldToScreenX. At scale 0.0775 and no pan, 10 pixels right of center is
        // about 129 blocks east of the origin.
        int worldX = (int) Math.round(originX() + (mouseX - mapCenterX()) / scale - offsetX);
        int worldZ = (int) Math.round(originZ() + (mouseY - mapCenterY()) / scale - offsetZ);
        // New points are always appended at the end of the route.
        if (canPlace(worldX, worldZ, waypoints.size())) {
            addWaypoint(worldX, worldZ, waypoints.size());
        }
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Right release ends panning wherever the cursor is.
        if (button == 1) dragging = false;
        if (button == 0 && pressedInMap) {
            pressedInMap = false;
            // Only a press that never crossed the drag threshold counts as a click.
            if (!pannedWhilePressed) handleMapClick(mouseX, mouseY);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private float maxPan() {
        // At zoom 1 this is 0, so the map cannot pan; at zoom 2 it is 1000 blocks, which keeps the
        // view inside the radius.
        return Math.max(0f, MAP_RADIUS - MAP_RADIUS / zoom);
    }

    private void clampPan() {
        float max = maxPan();
        offsetX = Mth.clamp(offsetX, -max, max);
        offsetZ = Mth.clamp(offsetZ, -max, max);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && pressedInMap) {
            // Manhattan distance from the press point. Once it exceeds 3 pixels the press stays a
            // pan until release; deltas from before the crossing are not applied.
            if (!pannedWhilePressed && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > PAN_THRESHOLD) {
                pannedWhilePressed = true;
            }
            if (pannedWhilePressed) panBy(dragX, dragY);
            return true;
        }
        if (dragging && button == 1) {
            panBy(dragX, dragY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    private void panBy(double dragX, double dragY) {
        float scale = scale();
        // Pixel deltas divided by the scale give blocks, so dragging moves the map content with
        // the cursor.
        offsetX += dragX / scale;
        offsetZ += dragY / scale;
        clampPan();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (inMap(mouseX, mouseY)) {
            // Each notch zooms by 1.2 times, within 1 to 10. Panning is re-clamped because zooming
            // out shrinks maxPan.
            zoom = scrollY > 0 ? Math.min(zoom * 1.2f, 10f) : Math.max(zoom / 1.2f, 1f);
            clampPan();
            return true;
        }
        // Below the map center and with more points than rows, the wheel scrolls the list;
        // scrolling up lowers listScroll.
        if (mouseY > mapCenterY() && waypoints.size() > LIST_ROWS) {
            listScroll = Mth.clamp(listScroll - (int) Math.signum(scrollY), 0, waypoints.size() - LIST_ROWS);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void tick() {
        super.tick();
        // Poll the base every 10 ticks so the editor follows the drone's status.
        if (++refreshTimer >= 10) {
            refreshTimer = 0;
            NetworkHandler.sendToServer(TerminalActionPacket.refresh(terminalPos));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: console frame, black fill, terrain, overlays clipped to the map
        // square, then the panel, the labels and finally the widgets on top.
        renderBlurredBackground(partialTick);
        int size = mapSize();
        int half = size / 2;
        int cx = mapCenterX();
        int cy = mapCenterY();

        // The map on its console screen.
        ConsoleStyle.panel(graphics, cx - half - 8, cy - half - 19, cx + half + 7, cy + half + 7);
        ConsoleStyle.bezel(graphics, cx - half, cy - half, cx + half, cy + half);
        graphics.fill(cx - half, cy - half, cx + half, cy + half, 0xFF000000);
        mapView.render(graphics, cx, cy, half, originX(), originZ(), scale(), offsetX, offsetZ, 0.5f);

        // The ring, drones and route may extend past the map, so they are clipped to its square.
        graphics.enableScissor(cx - half, cy - half, cx + half, cy + half);
        renderRangeRing(graphics, cx, cy);
        renderDrones(graphics);
        renderRoute(graphics);
        graphics.disableScissor();

        renderPanel(graphics, mouseX, mouseY);

        ConsoleStyle.plate(graphics, font, cx, cy - half - 16, this.title);
        ConsoleStyle.hintStrip(graphics, cx - half - 8, cy + half + 9, cx + half + 7, cy + half + 20);
        graphics.drawString(font, Component.translatable("gui.skyfront.route.controls"),
                cx - half - 4, cy + half + 11, ConsoleStyle.PHOSPHOR);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderRangeRing(GuiGraphics graphics, int cx, int cy) {
        float scale = scale();
        int r = Math.round(MAP_RADIUS * scale);
        // The ring is centered on the origin's screen position, which moves with the pan.
        int ox = cx + Math.round(offsetX * scale);
        int oy = cy + Math.round(offsetZ * scale);
        // The circle is drawn as 96 straight segments.
        int segments = 96;
        for (int i = 0; i < segments; i++) {
            double a1 = Math.PI * 2 * i / segments;
            double a2 = Math.PI * 2 * (i + 1) / segments;
            drawLine(graphics, ox + (int) (Math.cos(a1) * r), oy + (int) (Math.sin(a1) * r),
                    ox + (int) (Math.cos(a2) * r), oy + (int) (Math.sin(a2) * r), 0xFF2D5A3D);
        }
    }

    /** This drone, and the others on the base, so the route can be aimed. */
    private void renderDrones(GuiGraphics graphics) {
        for (TerminalDataPacket.Row other : allRows) {
            // Drones with no signal are skipped; the others are placed by their ex/ez position.
            if (other.status() == TerminalDataPacket.STATUS_NO_SIGNAL) continue;
            int x = worldToScreenX(other.ex());
            int y = worldToScreenY(other.ez());
            boolean self = other.uuid().equals(row.uuid());

            graphics.pose().pushPose();
            graphics.pose().translate(x, y, 0);
            // Minecraft yaw to screen rotation (north = up, east = right).
            graphics.pose().mulPose(Axis.ZP.rotationDegrees(180 - other.yaw()));
            graphics.pose().translate(-ICON_SIZE / 2f, -ICON_SIZE / 2f, 0);
            if (self) {
                graphics.setColor(1f, 1f, 1f, 1f);
            } else {
                // The others are shown more faintly: they are not editable here.
                graphics.setColor(0.45f, 0.5f, 0.45f, 0.8f);
            }
            graphics.blit(DRONE_ICON, 0, 0, ICON_SIZE, ICON_SIZE, 0f, 0f,
                    ICON_TEX_SIZE, ICON_TEX_SIZE, ICON_TEX_SIZE, ICON_TEX_SIZE);
            // Resets the tint so that later text and fills are not colored by it.
            graphics.setColor(1f, 1f, 1f, 1f);
            graphics.pose().popPose();

            // The drone's number next to its icon.
            graphics.drawString(font, "#" + other.number(), x + ICON_SIZE / 2 + 2, y - 4,
                    self ? 0xFFE8E8E8 : 0xFF9A9A9A, false);
        }
    }

    private void renderRoute(GuiGraphics graphics) {
        // The route is drawn from the launch origin, so the first segment leads to waypoint 1.
        int px = worldToScreenX(originX());
        int py = originScreenY();
        for (int i = 0; i < waypoints.size(); i++) {
            int[] wp = waypoints.get(i);
            int x = worldToScreenX(wp[0]);
            int y = worldToScreenY(wp[1]);
            boolean last = i == waypoints.size() - 1;
            // Only the segment into the final point is red; the others are grey.
            drawLine(graphics, px, py, x, y, last ? 0x99FF5555 : 0x99A0A0A0);
            px = x;
            py = y;
            int color = last ? 0xFFFF4444 : 0xFF55FF55;
            // A black square one pixel larger acts as an outline behind the colored marker.
            graphics.fill(x - 3, y - 3, x + 4, y + 4, 0xFF000000);
            graphics.fill(x - 2, y - 2, x + 3, y + 3, color);
            // The selected point gets an extra white frame 5 pixels out.
            if (i == selected) drawRect(graphics, x - 5, y - 5, x + 6, y + 6, 0xFFFFFFFF);
            graphics.drawString(font, String.valueOf(i + 1), x + 5, y - 9, color, false);
        }
    }

    /** Screen Y of the origin. */
    private int originScreenY() {
        return worldToScreenY(originZ());
    }

    private void renderPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = panelLeft();
        int top = mapCenterY() - mapSize() / 2;
        int bottom = top + mapSize() + 2;

        ConsoleStyle.panel(graphics, left - 4, top - 2, left + PANEL_W + 4, bottom);

        // The point list, in an LCD screen.
        int listTop = top + 54;
        int lx0 = left + 3;
        int lx1 = left + PANEL_W - 3;
        int tx = lx0 + 3;
        ConsoleStyle.lcd(graphics, lx0, top + 4, lx1, listTop + LIST_ROWS * 12 + 1);
        graphics.drawString(font, Component.translatable("gui.skyfront.route.points",
                waypoints.size(), ClientTerminalLimits.maxWaypoints()), tx, top + 7, ConsoleStyle.AMBER, false);
        // The last point of the route is shown in a different color.
        if (selected >= 0 && selected < waypoints.size()) {
            int[] wp = waypoints.get(selected);
            boolean last = selected == waypoints.size() - 1;
            graphics.drawString(font, Component.translatable("gui.skyfront.route.point", selected + 1),
                    tx, top + 18, last ? ConsoleStyle.AMBER_RED : ConsoleStyle.AMBER, false);
            graphics.drawString(font, "X " + wp[0] + "  Z " + wp[1], tx, top + 28, ConsoleStyle.AMBER, false);
            // Distance from the origin, rounded to whole blocks.
            int d = (int) Math.round(dist(wp, (int) originX(), (int) originZ()));
            graphics.drawString(font, Component.translatable("gui.skyfront.route.dist", d), tx, top + 38, ConsoleStyle.AMBER_DIM, false);
        } else {
            graphics.drawString(font, Component.translatable("gui.skyfront.route.nosel"), tx, top + 18, ConsoleStyle.AMBER_DIM, false);
        }
        // Keep the scroll valid after points were removed.
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, waypoints.size() - LIST_ROWS));
        for (int i = 0; i < LIST_ROWS; i++) {
            int index = listScroll + i;
            if (index >= waypoints.size()) break;
            int[] wp = waypoints.get(index);
            int y = listTop + i * 12;
            boolean last = index == waypoints.size() - 1;
            if (index == selected) graphics.fill(lx0, y - 1, lx1, y + 10, 0x40FFB03C);
            graphics.drawString(font, (index + 1) + ". " + wp[0] + ", " + wp[1], tx, y,
                    last ? ConsoleStyle.AMBER_RED : ConsoleStyle.AMBER, false);
        }

        int buttonsTop = listTop + LIST_ROWS * 12 + 6;
        Component alt = Component.translatable("gui.skyfront.control.alt");
        int plateW = font.width(alt) + 10;
        // The label goes on a plate only if it fits in the 48 pixels before the altitude box; a
        // longer translation falls back to plain text.
        if (plateW <= 48) {
            ConsoleStyle.plate(graphics, font, left + plateW / 2, buttonsTop + 2, alt);
        } else {
            graphics.drawString(font, alt, left, buttonsTop + 4, 0xFFCEC596);
        }
        ConsoleStyle.lcd(graphics, left + 52, buttonsTop + 1, left + PANEL_W - 3, buttonsTop + 15);
        // The lamps are drawn only when the panel extends well below the last button.
        if (bottom - 12 > buttonsTop + 118) {
            ConsoleStyle.lamps(graphics, left, bottom - 10, ConsoleStyle.LAMP_GREEN, ConsoleStyle.LAMP_AMBER, ConsoleStyle.LAMP_RED_OFF);
        }
    }

    /**
     * One-pixel outline; x1 and y1 are exclusive, as in fill.
     */
    private static void drawRect(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        graphics.fill(x0, y0, x1, y0 + 1, color);
        graphics.fill(x0, y1 - 1, x1, y1, color);
        graphics.fill(x0, y0, x0 + 1, y1, color);
        graphics.fill(x1 - 1, y0, x1, y1, color);
    }

    /**
     * Bresenham line drawn as single-pixel fills. The guard stops after 8192 pixels, so very long
     * lines are cut short rather than looping.
     */
    private static void drawLine(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1), dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
        int err = dx - dy, guard = 0;
        while (guard++ < 8192) {
            graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    @Override
    public void onClose() {
        // Sends the current altitude text and route before leaving, since typing alone sends
        // nothing.
        pushRoute();
        minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        super.removed();
        // The map view is closed whenever this screen is removed.
        mapView.close();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // panels drawn in render()
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the editor is open.
        return false;
    }
}

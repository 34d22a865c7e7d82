package dev.weltedor.skyfront.drone.client.radio;

import dev.weltedor.skyfront.client.gui.ConsoleStyle;
import dev.weltedor.skyfront.client.gui.TerminalButton;
import dev.weltedor.skyfront.drone.radio.CameraMount;
import dev.weltedor.skyfront.drone.radio.RadioProfile;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The radio setup screen: five tabs (device, sticks, switches, camera, Mavic)
 * plus overlay flows for press-to-detect and two-step calibration.
 *
 * <p>Every change is written to the shared {@link RadioInput} profile at once;
 * {@link #onClose()} saves it. All rendering uses plain {@link GuiGraphics}
 * primitives.
 */
public final class RadioSettingsScreen extends Screen {

	/** The five tabs, in reading order. */
	private enum Tab { DEVICE, STICKS, SWITCHES, CAMERA, MAVIC }

	/**
	 * NORMAL shows the tabs; the others are overlays. Calibration is two
	 * explicit steps: sweep the travel, then hold centred.
	 */
	private enum Mode { NORMAL, DETECT, SWEEP, CENTRE }

	@Nullable
	private final Screen parent;
	private Tab tab = Tab.DEVICE;
	private Mode mode = Mode.NORMAL;

	private RadioProfile.@Nullable Detection detection;
	@Nullable
	private Consumer<RadioProfile.Found> onFound;
	private Component prompt = Component.empty();
	private RadioProfile.@Nullable Capture capture;

	private int left, top, panelWidth, panelHeight;
	private int labelWidth; // widest row label this layout draws, for alignment

	// Layout metrics shared by every tab.
	private static final int PAD = 12;
	private static final int ROW = 24;
	private static final int GAP = 3;
	private static final int BEZEL = 3;

	/** Row labels. */
	private static final int LABEL = 0xFFE2DEC4;
	/** Secondary text under a row label. */
	private static final int LABEL_DIM = 0xFF9C9A84;

	/** Width of the calibrate button on the device tab. */
	private static final int CALIBRATE_W = 88;

	public RadioSettingsScreen(@Nullable Screen parent) {
		super(Component.translatable("gui.skyfront.radio.title"));
		this.parent = parent;
	}

	private static RadioProfile profile() {
		return RadioInput.profile();
	}

	// === Layout ===========================================================

	@Override
	protected void init() {
		// The panel is at most 440×258 and shrinks to leave an 8px side margin and a 4px vertical
		// margin on small windows. top never goes above 4, even when the height is below 266.
		panelWidth = Math.min(440, width - 16);
		panelHeight = Math.min(258, height - 8);
		left = (width - panelWidth) / 2;
		top = Math.max(4, (height - panelHeight) / 2);

		// Screen runs init() again after every resize and every rebuildWidgets(). While a detect
		// or calibration overlay is open, only its keys are laid out, so the flow survives a
		// window resize without losing its state.
		if (mode != Mode.NORMAL) {
			initOverlay();
			return;
		}

		// Five tabs across. The last absorbs the division remainder, so they
		// always span innerWidth() exactly.
		int tabWidth = (innerWidth() - GAP * 4) / 5;
		// The tabs sit under the title plate at top + 6. contentTop() = top + 50 leaves room for
		// these 20px-high keys plus their bezel.
		int tabY = top + 22;
		addTab(Tab.DEVICE, "gui.skyfront.radio.tab.device", left + PAD, tabY, tabWidth);
		addTab(Tab.STICKS, "gui.skyfront.radio.tab.sticks", left + PAD + tabWidth + GAP, tabY, tabWidth);
		addTab(Tab.SWITCHES, "gui.skyfront.radio.tab.switches", left + PAD + 2 * (tabWidth + GAP), tabY, tabWidth);
		addTab(Tab.CAMERA, "gui.skyfront.radio.tab.camera", left + PAD + 3 * (tabWidth + GAP), tabY, tabWidth);
		// The last tab takes the leftover width. With innerWidth() = 416, tabWidth = (416 − 12) /
		// 5 = 80, so the first four tabs are 80 wide and the last is 416 − 4 × 83 = 84.
		addTab(Tab.MAVIC, "gui.skyfront.radio.tab.mavic", left + PAD + 4 * (tabWidth + GAP), tabY,
				innerWidth() - 4 * (tabWidth + GAP));

		switch (tab) {
			case DEVICE -> initDevice();
			case STICKS -> initSticks();
			case SWITCHES -> initSwitches();
			case CAMERA -> initCamera();
			case MAVIC -> initMavic();
		}

		// Done, centred on the bottom row.
		int doneWidth = 100;
		addRenderableWidget(key(Component.translatable("gui.skyfront.radio.done"),
				left + (panelWidth - doneWidth) / 2, bottomRowY(), doneWidth, button -> onClose()));
	}

	private void addTab(Tab which, String key, int x, int y, int width) {
		addRenderableWidget(key(Component.translatable(key), x, y, width, button -> {
			// Clicking the lit tab does nothing, so the current tab is not rebuilt for no reason.
			if (tab == which) {
				return;
			}
			tab = which;
			// rebuildWidgets() runs init() again, which is what moves the LIT style to the new tab
			// and lays out its rows.
			rebuildWidgets();
		}).style(tab == which ? TerminalButton.Style.LIT : TerminalButton.Style.KEY));
	}

	/**
	 * Bezelled keypad key — what every button on this screen is, so the panel
	 * has one language. {@code y} is the bezel top; 20px tall.
	 */
	private static TerminalButton key(Component label, int x, int y, int width, Button.OnPress onPress) {
		return new TerminalButton(x, y, width, 20, label, onPress);
	}

	/** Top of the content area, under the tabs. */
	private int contentTop() {
		return top + 50;
	}

	/** Content width between the panel's side paddings. */
	private int innerWidth() {
		return panelWidth - 2 * PAD;
	}

	/** Panel bottom edge. */
	private int bottom() {
		return top + panelHeight;
	}

	/** Top of the bottom button row. */
	private int bottomRowY() {
		return bottom() - 28;
	}

	/** Bottom edge of the content area, just above the bottom button row. */
	private int contentBottom() {
		// This is 5px above the bottom row plus the bezel, so a framed box ending here does not
		// touch the keys' bezels.
		return bottomRowY() - 5 - BEZEL;
	}

	/** Widest translatable of {@code keys}, for sizing label columns. */
	private int widest(String... keys) {
		int widest = 0;
		for (String key : keys) {
			widest = Math.max(widest, font.width(Component.translatable(key)));
		}
		return widest;
	}

	// === Device ===========================================================

	private void initDevice() {
		int x = left + PAD;
		int y = contentTop();
		int half = (innerWidth() - GAP) / 2;

		addRenderableWidget(key(enabledLabel(), x, y, half, button -> {
			profile().enabled = !profile().enabled;
			rebuildWidgets();
		}).style(profile().enabled ? TerminalButton.Style.LIT : TerminalButton.Style.KEY));

		addRenderableWidget(key(deadbandLabel(),
				x + half + GAP, y, innerWidth() - half - GAP, button -> {
			cycleDeadband();
			rebuildWidgets();
		}));

		addRenderableWidget(key(deviceLabel(),
				x, y + ROW, innerWidth() - CALIBRATE_W - GAP, button -> {
			cycleDevice();
			rebuildWidgets();
		}));

		addRenderableWidget(key(Component.translatable("gui.skyfront.radio.calibrate"),
				x + innerWidth() - CALIBRATE_W, y + ROW, CALIBRATE_W, button -> {
			capture = new RadioProfile.Capture();
			mode = Mode.SWEEP;
			rebuildWidgets();
		}));
	}

	/** The screen area of the Device tab — status and live readouts. */
	private int[] deviceScreen() {
		// The screen box starts below the two key rows (2 × ROW), plus 2px and a 3px bezel inset.
		return new int[] {
				left + PAD + 3, contentTop() + 2 * ROW + 2 + 3,
				left + panelWidth - PAD - 3, contentBottom()
		};
	}

	private Component enabledLabel() {
		return Component.translatable("gui.skyfront.radio.enabled",
				onOff(profile().enabled));
	}

	private Component deviceLabel() {
		RadioProfile setup = profile();
		// An empty name reads "nothing" when no device is attached, and "none" when devices exist
		// but none has been chosen.
		if (setup.deviceName.isEmpty()) {
			return Component.translatable("gui.skyfront.radio.device",
					Component.translatable(RadioInput.devices().isEmpty()
							? "gui.skyfront.radio.device.nothing"
							: "gui.skyfront.radio.device.none"));
		}
		return Component.translatable("gui.skyfront.radio.device", setup.deviceName);
	}

	/** Advance to the next attached device, wrapping around. */
	private void cycleDevice() {
		java.util.List<RadioInput.Device> devices = RadioInput.devices();
		if (devices.isEmpty()) {
			return; // nothing attached to pick from
		}
		RadioProfile setup = profile();
		int current = -1;
		for (int i = 0; i < devices.size(); i++) {
			RadioInput.Device device = devices.get(i);
			// A device counts as current only when both guid and name match. If neither matches,
			// current stays −1.
			if (device.guid().equals(setup.deviceGuid) && device.name().equals(setup.deviceName)) {
				current = i;
				break;
			}
		}
		// When current is −1, (−1 + 1) % size picks the first device. From the last device it
		// wraps back to index 0.
		RadioInput.select(devices.get((current + 1) % devices.size()));
	}

	// === Deadband ===========================================================

	/** Deadband steps, in percent. */
	private static final int[] DEADBANDS = {0, 1, 2, 3, 5, 8, 10, 15};

	private Component deadbandLabel() {
		return Component.translatable("gui.skyfront.radio.deadband",
				Math.round(profile().deadband * 100));
	}

	/**
	 * Advances to the smallest step strictly above the current value, wrapping
	 * to the first step after the last.
	 */
	private void cycleDeadband() {
		// The stored fraction is rounded to a whole percent before the search. A stored 0.047
		// reads as 5 and advances to 8.
		int now = Math.round(profile().deadband * 100);
		// If no step is strictly above the current value (15 or more), this default wraps back to
		// 0.
		int next = DEADBANDS[0];
		for (int step : DEADBANDS) {
			if (step > now) {
				next = step;
				break;
			}
		}
		// Only the listed steps are ever written back. Stored as a fraction, 5 becomes 0.05.
		profile().deadband = next / 100f;
	}

	// === Sticks ===========================================================

	private static final String[] STICK_LABELS = {
			"gui.skyfront.radio.channel.roll",
			"gui.skyfront.radio.channel.pitch",
			"gui.skyfront.radio.channel.yaw",
			"gui.skyfront.radio.channel.throttle",
			"gui.skyfront.radio.controller",
	};
	/** Column widths of the channel rows. */
	private static final int AXIS_W = 50;
	private static final int REVERSE_W = 76;
	private static final int DETECT_W = 68;

	private void initSticks() {
		RadioProfile setup = profile();
		// The label column is the widest stick label plus 10px. Every channel row and the preview
		// box start from it.
		labelWidth = widest(STICK_LABELS) + 10;
		int y = contentTop();
		addChannelRow(y, setup.roll, "gui.skyfront.radio.prompt.roll");
		addChannelRow(y + ROW, setup.pitch, "gui.skyfront.radio.prompt.pitch");
		addChannelRow(y + 2 * ROW, setup.yaw, "gui.skyfront.radio.prompt.yaw");
		addChannelRow(y + 3 * ROW, setup.throttle, "gui.skyfront.radio.prompt.throttle");

		addRenderableWidget(key(controllerLabel(), left + PAD + labelWidth, y + 4 * ROW, 200, button -> {
			profile().gamepad = !profile().gamepad;
			rebuildWidgets();
		}).style(profile().gamepad ? TerminalButton.Style.LIT : TerminalButton.Style.KEY));
	}

	private static Component controllerLabel() {
		return Component.translatable(profile().gamepad
				? "gui.skyfront.radio.controller.gamepad"
				: "gui.skyfront.radio.controller.radio");
	}

	/** Right edge of the Sticks tab's row buttons. */
	private int stickRowsEnd() {
		return left + PAD + labelWidth + AXIS_W + REVERSE_W + DETECT_W + 2 * GAP;
	}

	/** One role: an axis selector, reverse, and press-to-detect. */
	private void addChannelRow(int y, RadioProfile.Channel channel, String promptKey) {
		int x = left + PAD + labelWidth;
		addRenderableWidget(key(Component.translatable("gui.skyfront.radio.axis", channel.axis + 1),
				x, y, AXIS_W, button -> {
					// At least 8 axes can be chosen even with nothing attached. The index wraps to
					// 0 after the last one.
					int count = Math.max(RadioInput.axes().length, 8);
					channel.axis = (channel.axis + 1) % count;
					rebuildWidgets();
				}));
		x += AXIS_W + GAP;

		addRenderableWidget(key(reverseLabel(channel.reverse), x, y, REVERSE_W, button -> {
			channel.reverse = !channel.reverse;
			rebuildWidgets();
		}).style(channel.reverse ? TerminalButton.Style.LIT : TerminalButton.Style.KEY));
		x += REVERSE_W + GAP;

		// Stick detection passes false, so only axis movement can bind a stick. The found index
		// and reverse both overwrite the channel.
		addRenderableWidget(key(Component.translatable("gui.skyfront.radio.detect"), x, y, DETECT_W,
				button -> beginDetect(Component.translatable(promptKey), false, found -> {
					channel.axis = found.index();
					channel.reverse = found.reverse();
				})));
	}

	private static Component reverseLabel(boolean reverse) {
		return Component.translatable("gui.skyfront.radio.reverse",
				Component.translatable(reverse ? "gui.skyfront.radio.yes" : "gui.skyfront.radio.no"));
	}

	// === Switches =========================================================

	private static final String[] AUX_LABELS = {
			"gui.skyfront.radio.aux.arm",
			"gui.skyfront.radio.aux.thermal",
			"gui.skyfront.radio.aux.camera",
			"gui.skyfront.radio.aux.self_destruct",
	};
	private static final int STATE_W = 34; // lcd value window
	private static final int AUX_DETECT_W = 68;
	private static final int AUX_REVERSE_W = 76;
	private static final int AUX_MODE_W = 52;
	private static final int AUX_CLEAR_W = 40;

	/** Four rows with fixed key columns anchored at the panel's right edge. */
	private void initSwitches() {
		RadioProfile setup = profile();
		// The binding line under each label is measured with index 32, so a two-digit "button"
		// label fits the column, as does "unassigned".
		labelWidth = Math.max(widest(AUX_LABELS), Math.max(
				font.width(Component.translatable("gui.skyfront.radio.button", 32)),
				widest("gui.skyfront.radio.unassigned"))) + 10;
		int y = contentTop();
		// Arm and thermal have a switch/button mode and accept buttons. Camera and self-destruct
		// have no mode column and detect axes only.
		addAuxRow(y, setup.arm, "gui.skyfront.radio.prompt.switch", true);
		addAuxRow(y + ROW, setup.thermal, "gui.skyfront.radio.prompt.switch", true);
		addAuxRow(y + 2 * ROW, setup.camera, "gui.skyfront.radio.prompt.camera", false);
		addAuxRow(y + 3 * ROW, setup.selfDestruct, "gui.skyfront.radio.prompt.switch", false);
	}

	/** Left edge of the key columns, anchored at the panel's right edge. */
	private int auxKeysX() {
		// The key columns total 68 + 76 + 52 + 40 + 3 × 3 = 245px, ending at the right padding.
		return left + panelWidth - PAD - (AUX_DETECT_W + GAP + AUX_REVERSE_W + GAP
				+ AUX_MODE_W + GAP + AUX_CLEAR_W);
	}

	/** Left edge of the state readout, clear of the labels and the key columns. */
	private int stateX() {
		// In the normal case the readout ends 3 × GAP left of the keys. It is pushed right only
		// when the label column would otherwise overlap it.
		return Math.max(left + PAD + labelWidth + GAP, auxKeysX() - 2 * GAP - GAP - STATE_W);
	}

	/** Rows with a mode choice also accept button presses when detecting. */
	private void addAuxRow(int y, RadioProfile.Aux aux, String promptKey, boolean hasMode) {
		// Only the two mode rows accept button presses during detection. The overload below lets
		// the Mavic rows accept buttons without a mode column.
		addAuxRow(y, aux, promptKey, hasMode, hasMode);
	}

	/**
	 * @param acceptButtons whether detection also accepts button presses, not
	 *                      only axis movement
	 */
	private void addAuxRow(int y, RadioProfile.Aux aux, String promptKey, boolean hasMode, boolean acceptButtons) {
		// This equals auxKeysX() unless wide labels moved the state window right. In that case the
		// keys move right with it and can pass the panel's right padding.
		int x = Math.max(auxKeysX(), stateX() + STATE_W + GAP + 2 * GAP);
		addRenderableWidget(key(Component.translatable("gui.skyfront.radio.detect"), x, y, AUX_DETECT_W,
				button -> beginDetect(Component.translatable(promptKey), acceptButtons, found -> {
					aux.source = found.source();
					aux.index = found.index();
					aux.reverse = found.reverse();
				})));
		x += AUX_DETECT_W + GAP;

		// Disabled while nothing is bound.
		TerminalButton reverse = key(reverseLabel(aux.reverse), x, y, AUX_REVERSE_W, button -> {
			aux.reverse = !aux.reverse;
			rebuildWidgets();
		}).style(aux.reverse ? TerminalButton.Style.LIT : TerminalButton.Style.KEY);
		reverse.active = aux.assigned();
		addRenderableWidget(reverse);
		x += AUX_REVERSE_W + GAP;

		if (hasMode) {
			TerminalButton modeButton = key(Component.translatable(aux.mode == RadioProfile.AuxMode.SWITCH
					? "gui.skyfront.radio.mode.switch" : "gui.skyfront.radio.mode.button"),
					x, y, AUX_MODE_W, button -> {
				aux.mode = aux.mode == RadioProfile.AuxMode.SWITCH
						? RadioProfile.AuxMode.BUTTON : RadioProfile.AuxMode.SWITCH;
				rebuildWidgets();
			});
			modeButton.active = aux.assigned();
			addRenderableWidget(modeButton);
		}
		// x advances even when the mode key is skipped, so Clear stays in the same column on every
		// row.
		x += AUX_MODE_W + GAP;

		TerminalButton clear = key(Component.translatable("gui.skyfront.radio.clear"), x, y, AUX_CLEAR_W,
				button -> {
			// Only the source is reset; index and reverse keep their values.
			aux.source = RadioProfile.Source.NONE;
			rebuildWidgets();
		});
		clear.active = aux.assigned();
		addRenderableWidget(clear);
	}

	// === Mavic ===========================================================

	private static final String[] MAVIC_LABELS = {
			"gui.skyfront.radio.mavic.gimbal_up",
			"gui.skyfront.radio.mavic.gimbal_down",
			"gui.skyfront.radio.mavic.zoom_in",
			"gui.skyfront.radio.mavic.zoom_out",
	};

	/** Degrees per +/- press. */
	private static final int TILT_STEP = 5;
	private static final int TILT_KEY_W = 24;
	private static final int TILT_READOUT_W = 44;
	private static final int TILT_RESET_W = 64;

	/** The Mavic controls, in row order. */
	private static RadioProfile.Aux[] mavicControls(RadioProfile setup) {
		return new RadioProfile.Aux[] {setup.gimbalUp, setup.gimbalDown, setup.zoomIn, setup.zoomOut};
	}

	/**
	 * The Mavic toggle, then one row per held control in the Switches tab's
	 * columns. No mode column: every role here is held.
	 */
	private void initMavic() {
		RadioProfile setup = profile();
		labelWidth = Math.max(widest(MAVIC_LABELS),
				Math.max(font.width(Component.translatable("gui.skyfront.radio.button", 32)),
						widest("gui.skyfront.radio.unassigned"))) + 10;
		int y = contentTop();

		addRenderableWidget(key(
				Component.translatable("gui.skyfront.radio.mavic.enabled", onOff(setup.mavic)),
				left + PAD, y, innerWidth(), button -> {
					setup.mavic = !setup.mavic;
					rebuildWidgets();
				}).style(setup.mavic ? TerminalButton.Style.LIT : TerminalButton.Style.KEY));

		RadioProfile.Aux[] controls = mavicControls(setup);
		for (int i = 0; i < controls.length; i++) {
			// The Mavic rows start one ROW down, under the toggle. They accept buttons but show no
			// mode key.
			addAuxRow(y + (i + 1) * ROW, controls[i],
					"gui.skyfront.radio.prompt.held", false, true);
		}
	}

	/** Labels, bindings and live state of the Mavic rows. */
	private void renderMavic(GuiGraphics graphics) {
		RadioProfile setup = profile();
		float[] axes = RadioInput.axes();
		boolean[] buttons = RadioInput.buttons();
		RadioProfile.Aux[] controls = mavicControls(setup);

		for (int i = 0; i < controls.length; i++) {
			int rowY = contentTop() + (i + 1) * ROW;
			RadioProfile.Aux aux = controls[i];

			graphics.drawString(font, Component.translatable(MAVIC_LABELS[i]),
					left + PAD, rowY + 1, LABEL);

			Component where = !aux.assigned()
					? Component.translatable("gui.skyfront.radio.unassigned")
					: Component.translatable(aux.source == RadioProfile.Source.AXIS
							? "gui.skyfront.radio.axis" : "gui.skyfront.radio.button",
							aux.index + 1);
			graphics.drawString(font, where, left + PAD, rowY + 11, LABEL_DIM, false);

			int sx = stateX();
			ConsoleStyle.lcd(graphics, sx, rowY + 4, sx + STATE_W, rowY + 16);
			// An unassigned control is never asked for its state and always reads off.
			boolean on = aux.assigned() && setup.auxOn(aux, axes, buttons);
			graphics.drawCenteredString(font,
					aux.assigned() ? onOff(on).getString() : "\u2014",
					sx + STATE_W / 2, rowY + 6, on ? 0xFFFFB03C : 0xFF9A6A28);
		}

		help(graphics, RadioInput.connected()
				? "gui.skyfront.radio.help.mavic" : "gui.skyfront.radio.help.nodevice");
	}

	// === Camera ===========================================================

	/** One tilt row per camera mount. */
	private void initCamera() {
		CameraMount[] mounts = CameraMount.values();
		String[] labels = new String[mounts.length];
		for (int i = 0; i < mounts.length; i++) {
			labels[i] = mounts[i].translationKey();
		}
		labelWidth = widest(labels) + 10;

		int y = contentTop();
		for (int i = 0; i < mounts.length; i++) {
			addCameraRow(y + i * ROW, mounts[i]);
		}
	}

	/** Right-aligned cluster: − [readout] + reset, ending at the panel's PAD. */
	private int tiltKeysX() {
		// The cluster is −, bezel, readout, bezel, +, reset, with gaps between. Its width is 2 ×
		// 24 + 2 × 6 + 44 + 3 + 64 = 171px.
		return left + panelWidth - PAD - (2 * TILT_KEY_W + 2 * (GAP + BEZEL) + TILT_READOUT_W + GAP + TILT_RESET_W);
	}

	private void addCameraRow(int y, CameraMount mount) {
		int x = tiltKeysX();
		addRenderableWidget(key(Component.literal("-"), x, y, TILT_KEY_W,
				button -> stepTilt(mount, -TILT_STEP)));
		// This skips over the readout window and the bezel on each side of it. renderCamera draws
		// the lcd in that gap at the same offset.
		x += TILT_KEY_W + GAP + BEZEL + TILT_READOUT_W + BEZEL + GAP;
		addRenderableWidget(key(Component.literal("+"), x, y, TILT_KEY_W,
				button -> stepTilt(mount, TILT_STEP)));
		x += TILT_KEY_W + GAP;

		// Enabled only while the tilt differs from the mount's default.
		TerminalButton reset = key(Component.translatable("gui.skyfront.radio.camera.reset"),
				x, y, TILT_RESET_W, button -> {
					profile().setTilt(mount, mount.defaultTilt());
					rebuildWidgets();
				});
		// Both values are rounded, so a tilt a fraction of a degree off the default still leaves
		// reset disabled.
		reset.active = Math.round(profile().tiltFor(mount)) != Math.round(mount.defaultTilt());
		addRenderableWidget(reset);
	}

	/** Step away from the current value, landing on a multiple of {@link #TILT_STEP}, within 0..90. */
	private void stepTilt(CameraMount mount, int step) {
		int now = Math.round(profile().tiltFor(mount));
		// The value snaps to the step grid. Going up from 37 gives 35 + 5 = 40. Going down from 37
		// gives 35, the multiple below. Going down from 35 gives 30. floorDiv keeps the grid
		// correct for negative values.
		int next = Math.floorDiv(now, TILT_STEP) * TILT_STEP + (step > 0 || now % TILT_STEP == 0 ? step : 0);
		// The result is always stored within 0..90 degrees.
		profile().setTilt(mount, Math.max(0, Math.min(Math.round(CameraMount.MAX_TILT), next)));
		rebuildWidgets();
	}

	private void renderCamera(GuiGraphics graphics) {
		CameraMount[] mounts = CameraMount.values();
		int y = contentTop();
		int readoutX = tiltKeysX() + TILT_KEY_W + GAP + BEZEL;
		for (int i = 0; i < mounts.length; i++) {
			int rowY = y + i * ROW;
			graphics.drawString(font, Component.translatable(mounts[i].translationKey()),
					left + PAD, rowY + 6, LABEL);

			ConsoleStyle.lcd(graphics, readoutX, rowY + 4, readoutX + TILT_READOUT_W, rowY + 16);
			graphics.drawCenteredString(font,
					Math.round(profile().tiltFor(mounts[i])) + "\u00b0",
					readoutX + TILT_READOUT_W / 2, rowY + 6, 0xFFFFB03C);
		}
		help(graphics, "gui.skyfront.radio.help.camera");
	}

	/**
	 * The help box: below the tab's rows (five on Sticks and Mavic, four
	 * elsewhere) and above the bottom button row.
	 */
	private int[] helpScreen() {
		// Sticks has four channels plus the controller key, and Mavic has the toggle plus four
		// controls, so both use five rows. The other tabs use four.
		int rows = tab == Tab.STICKS || tab == Tab.MAVIC ? 5 : 4;
		return new int[] {
				left + PAD + BEZEL, contentTop() + rows * ROW + 2 + BEZEL,
				left + panelWidth - PAD - BEZEL, contentBottom()
		};
	}

	// === Detection ========================================================

	private void beginDetect(Component prompt, boolean acceptButtons, Consumer<RadioProfile.Found> then) {
		// Polling first makes the baseline reflect what is held right now. A stick already
		// off-centre is then not reported as a detection.
		RadioInput.poll(); // a clean baseline: never count what is held now
		// The detection compares later polls against these baseline arrays.
		detection = new RadioProfile.Detection(RadioInput.axes(), RadioInput.buttons(), acceptButtons);
		onFound = then;
		this.prompt = prompt;
		mode = Mode.DETECT;
		rebuildWidgets(); // the overlay hides the tab widgets until it closes
	}

	private void initOverlay() {
		int width = 100;
		int y = bottomRowY();
		int centre = left + panelWidth / 2;

		switch (mode) {
			case DETECT -> addRenderableWidget(key(Component.translatable("gui.skyfront.radio.cancel"),
					centre - width / 2, y, width, button -> backToNormal()));
			case SWEEP -> {
				// Cancel drops the capture through backToNormal(), so the calibration is left
				// unchanged.
				addRenderableWidget(key(Component.translatable("gui.skyfront.radio.cancel"),
						centre - width - GAP, y, width, button -> backToNormal()));
				addRenderableWidget(key(Component.translatable("gui.skyfront.radio.next"),
						centre + GAP, y, width, button -> {
					// The same capture keeps accumulating through the centre step. tick() feeds it
					// in both SWEEP and CENTRE.
					mode = Mode.CENTRE;
					rebuildWidgets(); // re-layout for the centre step
				}).style(TerminalButton.Style.LIT));
			}
			case CENTRE -> {
				addRenderableWidget(key(Component.translatable("gui.skyfront.radio.cancel"),
						centre - width - GAP, y, width, button -> backToNormal()));
				addRenderableWidget(key(Component.translatable("gui.skyfront.radio.done"),
						centre + GAP, y, width, button -> {
					if (capture != null) {
						// Take the current resting position as the centre.
						RadioInput.poll();
						profile().calibration = capture.finish(RadioInput.axes());
					}
					backToNormal();
				}).style(TerminalButton.Style.LIT));
			}
			default -> {
			}
		}
	}

	private void backToNormal() {
		mode = Mode.NORMAL;
		detection = null;
		onFound = null;
		// Clearing the capture here means cancel and close both drop a sweep in progress.
		capture = null; // only the centre step's Done commits a calibration
		rebuildWidgets();
	}

	/** Polls the radio each tick and feeds the running detection or calibration. */
	@Override
	public void tick() {
		super.tick();
		RadioInput.poll();
		switch (mode) {
			case DETECT -> {
				if (detection != null) {
					RadioProfile.Found found = detection.poll(RadioInput.axes(), RadioInput.buttons());
					// backToNormal() runs only once something is found. Until then the overlay
					// stays open, polling every tick.
					if (found != null && onFound != null) {
						onFound.accept(found);
						backToNormal();
					}
				}
			}
			case SWEEP, CENTRE -> {
				if (capture != null) {
					capture.accumulate(RadioInput.axes());
				}
			}
			default -> {
			}
		}
	}

	// === Rendering ========================================================

	@Override
	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The panel, title plate and lamps are drawn as background, so they appear under every
		// widget and overlay.
		super.renderBackground(graphics, mouseX, mouseY, partialTick);

		int right = left + panelWidth;
		ConsoleStyle.panel(graphics, left, top, right, bottom());
		ConsoleStyle.plate(graphics, font, left + panelWidth / 2, top + 6, title);

		// Status lamps: radio connected, radio enabled.
		boolean connected = RadioInput.connected();
		ConsoleStyle.lamps(graphics, left + PAD, bottom() - 15,
				connected ? 0xFF3CDC46 : 0xFF5A1814,
				profile().enabled ? 0xFFF0AA28 : 0xFF5A1814);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);

		if (mode != Mode.NORMAL) {
			renderOverlay(graphics);
			return;
		}

		switch (tab) {
			case DEVICE -> renderDevice(graphics);
			case STICKS -> renderSticks(graphics);
			case SWITCHES -> renderSwitches(graphics);
			case CAMERA -> renderCamera(graphics);
			case MAVIC -> renderMavic(graphics);
		}
	}

	/**
	 * Device tab: connection status, then both gimbals, sliders for the
	 * spare axes and lamps for the buttons.
	 */
	private void renderDevice(GuiGraphics graphics) {
		int[] s = deviceScreen();
		ConsoleStyle.crt(graphics, s[0], s[1], s[2], s[3]);

		int x = s[0] + 6;
		int y = s[1] + 5;

		boolean connected = RadioInput.connected();
		graphics.drawString(font,
				Component.translatable(connected ? "gui.skyfront.radio.status.connected"
						: "gui.skyfront.radio.status.missing"),
				x, y, connected ? 0xFF78E682 : 0xFFFFB03C, false);

		if (!connected) {
			wrap(graphics, Component.translatable("gui.skyfront.radio.help.connect"),
					x, y + 14, s[2] - x - 6, 0xFF40A048);
			return;
		}

		RadioProfile setup = profile();
		float[] axes = RadioInput.axes();
		int gimbalTop = y + 14;
		// The gimbal is at most 64px, and it leaves 14px under it in the screen box for its
		// caption.
		int size = Math.min(64, s[3] - gimbalTop - 14);

		int gx = x + 4;
		gimbal(graphics, gx, gimbalTop, size, setup.stick(setup.yaw, axes),
				setup.throttleStick(axes),
				Component.translatable("gui.skyfront.radio.gimbal.left"));
		gimbal(graphics, gx + size + 14, gimbalTop, size, setup.stick(setup.roll, axes),
				setup.stick(setup.pitch, axes),
				Component.translatable("gui.skyfront.radio.gimbal.right"));

		// Sliders for the axes not already shown on the gimbals, as many as fit.
		int sliderX = gx + size + size + 14 + 20;
		graphics.drawString(font, Component.translatable("gui.skyfront.radio.axes"),
				sliderX, y, 0xFF40A048, false);
		int shown = 0;
		// A 70px column is reserved on the right for the button lamps, which start at s[2] − 62.
		// Each slider is 14px wide.
		int maxSliders = Math.max(0, (s[2] - 70 - sliderX) / 14);
		// At most the first 16 axes are considered. Axes already bound to roll, pitch, yaw or
		// throttle are skipped, since the gimbals show them.
		for (int i = 0; i < Math.min(axes.length, 16) && shown < maxSliders; i++) {
			if (i == setup.roll.axis || i == setup.pitch.axis
					|| i == setup.yaw.axis || i == setup.throttle.axis) {
				continue;
			}
			slider(graphics, sliderX + shown * 14, gimbalTop, size, axes[i], i + 1);
			shown++;
		}

		// Button lamps, eight per row, up to four rows.
		boolean[] buttons = RadioInput.buttons();
		int lampX = s[2] - 6 - 56;
		graphics.drawString(font, Component.translatable("gui.skyfront.radio.buttons"),
				lampX, y, 0xFF40A048, false);
		int perRow = 8;
		// Lamp rows are 9px apart and the grid is limited to the gimbal height, from 1 to 4 rows.
		// At size 64, 68 / 9 = 7 is capped to 4, giving 32 lamps.
		int rows = Math.max(1, Math.min(4, (size + 4) / 9));
		for (int i = 0; i < Math.min(buttons.length, perRow * rows); i++) {
			int lx = lampX + (i % perRow) * 7;
			int ly = gimbalTop + (i / perRow) * 9;
			graphics.fill(lx, ly, lx + 5, ly + 5, 0xFF020804);
			graphics.fill(lx + 1, ly + 1, lx + 4, ly + 4,
					buttons[i] ? 0xFF78E682 : 0xFF16421C);
		}
	}

	/** Sticks: row labels, with a live preview of both gimbals to the right of the rows. */
	private void renderSticks(GuiGraphics graphics) {
		RadioProfile setup = profile();
		float[] axes = RadioInput.axes();
		int y = contentTop();
		int x = left + PAD;
		for (int i = 0; i < STICK_LABELS.length; i++) {
			graphics.drawString(font, Component.translatable(STICK_LABELS[i]),
					x, y + i * ROW + 6, LABEL);
		}

		int x0 = stickRowsEnd() + 8 + BEZEL;
		int x1 = left + panelWidth - PAD - BEZEL;
		int y0 = y + 3;
		int y1 = y + 5 * ROW - 4 - BEZEL;
		ConsoleStyle.crt(graphics, x0, y0, x1, y1);

		// Two gimbal squares, as large as the box holds, centred in it.
		int size = Math.max(16, Math.min(y1 - y0 - 16, (x1 - x0 - 18) / 2));
		int gap = 10;
		// The leftover width is split to centre both squares. With a 160px-wide box and size 60,
		// spare = 160 − 120 − 10 = 30, so gx is 15px in.
		int spare = (x1 - x0) - 2 * size - gap;
		int gx = x0 + spare / 2;
		int gy = y0 + Math.max(4, (y1 - y0 - size - 12) / 2);
		gimbal(graphics, gx, gy, size, setup.stick(setup.yaw, axes), setup.throttleStick(axes),
				Component.translatable("gui.skyfront.radio.gimbal.left"));
		gimbal(graphics, gx + size + gap, gy, size, setup.stick(setup.roll, axes), setup.stick(setup.pitch, axes),
				Component.translatable("gui.skyfront.radio.gimbal.right"));

		help(graphics, RadioInput.connected()
				? "gui.skyfront.radio.help.sticks" : "gui.skyfront.radio.help.nodevice");
	}

	/**
	 * Switches: per row the label, the binding under it, and the live state
	 * in an lcd window (degrees for the camera role).
	 */
	private void renderSwitches(GuiGraphics graphics) {
		RadioProfile setup = profile();
		float[] axes = RadioInput.axes();
		boolean[] buttons = RadioInput.buttons();

		int y = contentTop();
		RadioProfile.Aux[] slots = {setup.arm, setup.thermal, setup.camera, setup.selfDestruct};

		for (int i = 0; i < slots.length; i++) {
			int rowY = y + i * ROW;
			RadioProfile.Aux aux = slots[i];

			graphics.drawString(font, Component.translatable(AUX_LABELS[i]),
					left + PAD, rowY + 1, LABEL);

			Component where = !aux.assigned()
					? Component.translatable("gui.skyfront.radio.unassigned")
					: Component.translatable(aux.source == RadioProfile.Source.AXIS
							? "gui.skyfront.radio.axis" : "gui.skyfront.radio.button",
							aux.index + 1);
			graphics.drawString(font, where, left + PAD, rowY + 11, LABEL_DIM, false);

			int sx = stateX();
			ConsoleStyle.lcd(graphics, sx, rowY + 4, sx + STATE_W, rowY + 16);
			String state;
			int colour;
			if (!aux.assigned()) {
				state = "\u2014";
				colour = 0xFF9A6A28;
			} else if (aux == setup.camera) {
				state = Math.round(setup.auxLevel(aux, axes) * 90f) + "\u00b0";
				colour = 0xFFFFB03C;
			} else {
				boolean on = setup.auxOn(aux, axes, buttons);
				state = onOff(on).getString();
				colour = on ? 0xFFFFB03C : 0xFF9A6A28;
			}
			graphics.drawCenteredString(font, state, sx + STATE_W / 2, rowY + 6, colour);
		}

		help(graphics, RadioInput.connected()
				? "gui.skyfront.radio.help.switches" : "gui.skyfront.radio.help.nodevice");
	}

	/**
	 * Draws the tab's help text in the box under its rows, only as many lines
	 * as fit; skipped when the box is too small.
	 */
	private void help(GuiGraphics graphics, String key) {
		int[] s = helpScreen();
		// A box shorter than 12px cannot hold a line, so nothing is drawn, not even the frame.
		if (s[3] - s[1] < 12) {
			return;
		}
		ConsoleStyle.crt(graphics, s[0], s[1], s[2], s[3]);
		// Lines are 10px apart. Only (height − 4) / 10 of them are drawn, so the text never runs
		// past the box.
		wrap(graphics, Component.translatable(key), s[0] + 5, s[1] + 4,
				s[2] - s[0] - 10, 0xFF40A048, (s[3] - s[1] - 4) / 10);
	}

	/** Detection and calibration prompts and live readouts. */
	private void renderOverlay(GuiGraphics graphics) {
		int x0 = left + PAD + BEZEL;
		int x1 = left + panelWidth - PAD - BEZEL;
		int y0 = top + 24 + BEZEL;
		int y1 = contentBottom();
		ConsoleStyle.crt(graphics, x0, y0, x1, y1);
		int centre = (x0 + x1) / 2;
		int y = y0 + 8;

		Component heading;
		Component body;
		switch (mode) {
			case DETECT -> {
				heading = Component.translatable("gui.skyfront.radio.detect");
				body = prompt;
			}
			case SWEEP -> {
				heading = Component.translatable("gui.skyfront.radio.calibrate");
				body = Component.translatable("gui.skyfront.radio.calibrate.sweep");
			}
			default -> {
				heading = Component.translatable("gui.skyfront.radio.calibrate");
				body = Component.translatable("gui.skyfront.radio.calibrate.centre");
			}
		}
		centred(graphics, heading, centre, y, 0xFF78E682);
		List<net.minecraft.util.FormattedCharSequence> lines = font.split(body, x1 - x0 - 24);
		for (int i = 0; i < lines.size(); i++) {
			graphics.drawString(font, lines.get(i), centre - font.width(lines.get(i)) / 2,
					y + 16 + i * 11, 0xFF40A048, false);
		}
		int readoutY = y + 16 + lines.size() * 11 + 10;

		if (!RadioInput.connected()) {
			centred(graphics, Component.translatable("gui.skyfront.radio.status.missing"),
					centre, readoutY, 0xFFFFB03C);
			return;
		}
		if (mode == Mode.DETECT) {
			// Blinking "waiting" line, half a second on, half a second off.
			if ((System.currentTimeMillis() / 500) % 2 == 0) {
				centred(graphics, Component.translatable("gui.skyfront.radio.waiting"),
						centre, readoutY, 0xFF40A048);
			}
			return;
		}

		// Sweep and centre: per-axis bars of the travel captured so far.
		if (capture != null) {
			float[] axes = RadioInput.axes();
			// At most 8 axis bars are shown. With 8 bars the group is 8 × 30 + 7 × 3 = 261px wide,
			// centred.
			int shown = Math.min(axes.length, 8);
			int width = 30;
			int total = shown * width + (shown - 1) * GAP;
			int x = centre - total / 2;
			for (int i = 0; i < shown; i++) {
				// A captured travel of 2 or more fills the bar; a travel of 1 fills half.
				float travel = Math.min(1f, capture.travel(i) / 2f);
				centred(graphics, Component.literal(String.valueOf(i + 1)), x + width / 2,
						readoutY, 0xFF40A048);
				spanBar(graphics, x, readoutY + 11, width, 6, travel);
				x += width + GAP;
			}
		}
	}

	/**
	 * One gimbal: a square with a centre crosshair and range ticks, a trail
	 * from the centre to the stick position, and a lit marker at the position.
	 */
	private void gimbal(GuiGraphics graphics, int x, int y, int size, float stickX, float stickY, Component caption) {
		int x1 = x + size;
		int y1 = y + size;
		int cx = x + size / 2;
		int cy = y + size / 2;

		graphics.fill(x, y, x1, y1, 0x30000000);
		graphics.fill(x, y, x1, y + 1, 0xFF16421C); // border
		graphics.fill(x, y1 - 1, x1, y1, 0xFF16421C);
		graphics.fill(x, y, x + 1, y1, 0xFF16421C);
		graphics.fill(x1 - 1, y, x1, y1, 0xFF16421C);
		// Centre axes, and range ticks at the quarter marks.
		graphics.fill(x + 1, cy, x1 - 1, cy + 1, 0xFF16421C);
		graphics.fill(cx, y + 1, cx + 1, y1 - 1, 0xFF16421C);
		for (int k = 1; k < 4; k++) {
			if (k == 2) {
				continue; // the centre is the crosshair
			}
			int tx = x + size * k / 4;
			int ty = y + size * k / 4;
			graphics.fill(tx, cy - 2, tx + 1, cy + 3, 0xFF16421C); // x ticks
			graphics.fill(cx - 2, ty, cx + 3, ty + 1, 0xFF16421C); // y ticks
		}
		// At full deflection the 5px marker stays within the square. At size 64 the reach is 29px.
		int reach = size / 2 - 3;

		int dx = cx + Math.round(clamp(stickX) * reach);
		int dy = cy - Math.round(clamp(stickY) * reach); // up is positive
		// A trail from centre to the stick position.
		int steps = Math.max(Math.abs(dx - cx), Math.abs(dy - cy));
		// One pixel is drawn per step of the larger offset. When the stick is centred, steps is 0
		// and the loop body never runs, so there is no division by zero.
		for (int k = 0; k < steps; k++) {
			int px = cx + Math.round((float) (dx - cx) * k / steps);
			int py = cy + Math.round((float) (dy - cy) * k / steps);
			graphics.fill(px, py, px + 1, py + 1, 0xFF40A048);
		}
		// A lit plus at the stick position.
		graphics.fill(dx - 2, dy - 1, dx + 3, dy + 2, 0xFF40A048);
		graphics.fill(dx - 1, dy - 2, dx + 2, dy + 3, 0xFF40A048);
		graphics.fill(dx - 1, dy - 1, dx + 2, dy + 2, 0xFF78E682); // lit core

		// Caption under the square, only when it fits.
		int captionWidth = font.width(caption);
		if (captionWidth <= size + 10) {
			graphics.drawString(font, caption, cx - captionWidth / 2, y1 + 3, 0xFF40A048, false);
		}
	}

	/** A vertical fader for one axis, centre is zero, numbered underneath. */
	private void slider(GuiGraphics graphics, int x, int y, int height, float value, int number) {
		int cx = x + GAP;
		graphics.fill(cx - 1, y, cx + 2, y + height, 0xFF16421C);
		graphics.fill(cx, y + 1, cx + 1, y + height - 1, 0xFF020804);
		// Positive values move up. The fader stops 2px short of each end.
		int at = y + height / 2 - Math.round(clamp(value) * (height / 2f - 2f)); // up is up
		graphics.fill(cx - 3, at - 1, cx + 4, at + 2, 0xFF78E682);

		String label = String.valueOf(number);
		graphics.drawString(font, label, cx - font.width(label) / 2 + 1,
				y + height + 3, 0xFF40A048, false);
	}

	/** A horizontal bar filled from the left to {@code value} (0..1). */
	private static void spanBar(GuiGraphics graphics, int x, int y, int width, int height, float value) {
		graphics.fill(x, y, x + width, y + height, 0xFF16421C);
		// Values outside 0..1 are clamped. A zero-width fill is skipped.
		int reach = Math.round(Math.max(0f, Math.min(1f, value)) * width);
		if (reach > 0) {
			graphics.fill(x, y, x + reach, y + height, 0xFF78E682);
		}
	}

	private static float clamp(float value) {
		return Math.max(-1f, Math.min(1f, value));
	}

	private void centred(GuiGraphics graphics, Component text, int centre, int y, int colour) {
		graphics.drawString(font, text, centre - font.width(text) / 2, y, colour, false);
	}

	private void wrap(GuiGraphics graphics, Component text, int x, int y, int width, int colour) {
		// No line limit applies here; the caller's width alone decides the wrapping.
		wrap(graphics, text, x, y, width, colour, Integer.MAX_VALUE);
	}

	private void wrap(GuiGraphics graphics, Component text, int x, int y, int width, int colour, int maxLines) {
		List<net.minecraft.util.FormattedCharSequence> lines = font.split(text, width);
		for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
			graphics.drawString(font, lines.get(i), x, y + i * 10, colour, false);
		}
	}

	private static Component onOff(boolean on) {
		return Component.translatable(on ? "gui.skyfront.radio.on" : "gui.skyfront.radio.off");
	}

	// === Lifecycle ========================================================

	/**
	 * Escape and Done both end here: saves the profile, rebaselines the
	 * input and returns to the parent screen.
	 */
	@Override
	public void onClose() {
		// The profile is saved before rebaselining, so what is written is the edited profile, not
		// affected by the rebaseline.
		RadioInput.save();
		RadioInput.rebaseline();
		// With a null parent, setScreen(null) closes straight back to the game.
		if (minecraft != null) {
			minecraft.setScreen(parent);
		}
	}
}

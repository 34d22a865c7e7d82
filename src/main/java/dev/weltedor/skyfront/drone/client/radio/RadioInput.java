package dev.weltedor.skyfront.drone.client.radio;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.radio.RadioProfile;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/**
 * The hardware radio, read two ways.
 *
 * <p>{@link #poll} only knows what GLFW last reported. {@link #sampleFrame}
 * samples every display frame, and the flight models read a latch averaged
 * over the frames since the last tick.
 *
 * <p>What is <i>applied</i> is always the average. Presses are read once per
 * tick as edges — see {@link #armEdge}.
 */
public final class RadioInput {
	private RadioInput() {
	}

	/**
	 * Loaded on first use; save writes back this same instance.
	 */
	private static RadioProfile profile;

	public static RadioProfile profile() {
		if (profile == null) {
			profile = RadioStore.load();
		}
		return profile;
	}

	public static void save() {
		RadioStore.save(profile());
	}

	// ── Devices ──────────────────────────────────────────────────────────────
	/** A radio as GLFW sees it: a GUID to bind to and a name to read. */
	public record Device(int id, String name, String guid) {
	}

	/** Everything plugged in, whether it is one of ours or not. */
	public static List<Device> devices() {
		List<Device> found = new ArrayList<>();
		for (int id = 0; id <= GLFW.GLFW_JOYSTICK_LAST; id++) {
			if (GLFW.glfwJoystickPresent(id)) {
				String name = GLFW.glfwGetJoystickName(id);
				String guid = GLFW.glfwGetJoystickGUID(id);
				// An unnamed device reads as "#" plus its id. A missing GUID becomes empty, which
				// find never matches.
				found.add(new Device(id, name != null ? name : "#" + id, guid != null ? guid : ""));
			}
		}
		return found;
	}

	/**
	 * Binds to {@code device} and remembers it in the profile; the throttle
	 * has to be seen low again before it counts.
	 */
	public static void select(Device device) {
		RadioProfile p = profile();
		p.deviceGuid = device.guid();
		p.deviceName = device.name();
		// Bound at once by id, without waiting for a rescan. The profile changes only in memory
		// until save.
		joystick = device.id();
		throttleSeenLow = false;
		DroneMod.LOGGER.info(
				"Radio set to {} ({})", device.name(), device.guid());
	}

	// ── Live state ────────────────────────────────────────────────────────────
	private static int joystick = -1; // matched from the profile
	private static long lastScanNanos;
	/** Same once-a-second rescan as {@link MavicPad}. */
	private static final long RESCAN_NANOS = 1_000_000_000L;
	/**
	 * Never null; empty while nothing is read.
	 */
	private static float[] axes = new float[0];
	private static boolean[] buttons = new boolean[0];

	/**
	 * Time-weighted sums the frame integrator runs into: they go up by
	 * {@code value × dt}. {@link #latchTick} turns them into what is applied —
	 * so a tick is an average over however many frames carried it.
	 */
	private static double rollSum;
	private static double pitchSum;
	private static double yawSum;
	private static double throttleSum;
	private static double climbSum;
	/**
	 * Seconds of frames summed since the last latch.
	 */
	private static double sampleTime;   // seconds covered since the last tick

	private static long lastFrameNanos;

	private static float roll;
	private static float pitch;
	private static float yaw;
	private static float throttle;
	private static float climb;

	/**
	 * Until the throttle has been seen low, {@link #throttle} reads zero, so a
	 * radio found with the stick up does not throttle the drone.
	 */
	private static boolean throttleSeenLow;

	public static final float THROTTLE_LOW = 0.05f;

	/** True while the chosen radio is plugged in. */
	public static boolean connected() {
		return joystick >= 0;
	}

	/** The name to read, whether or not anything is plugged in. */
	public static String deviceName() {
		return profile().deviceName;
	}

	/** True while the radio is enabled in the profile and plugged in. */
	public static boolean active() {
		return profile().enabled && connected();
	}

	// ── Sampling ──────────────────────────────────────────────────────────────
	/**
	 * Re-read what GLFW holds. Cheap, so it runs from wherever asks and once
	 * per frame from {@link #sampleFrame}.
	 *
	 * <p>{@code joystick} is only looked up again once the bound device is
	 * gone, and then only the profile's device is accepted.
	 */
	public static void poll() {
		RadioProfile p = profile();
		if (joystick >= 0 && !GLFW.glfwJoystickPresent(joystick)) {
			DroneMod.LOGGER.info(
					"Radio {} unplugged", p.deviceName);
			joystick = -1;
		}
		if (joystick < 0) {
			// Look for the radio at most once a second while none is bound.
			long now = System.nanoTime();
			// Readings are cleared, so a lost radio never keeps steering with its last sticks.
			if (now - lastScanNanos < RESCAN_NANOS) {
				clearReadings();
				return;
			}
			lastScanNanos = now;
			joystick = find(p);
			if (joystick < 0) {
				clearReadings();
				return;
			}
			// A newly found radio has to show low throttle again before its throttle counts.
			throttleSeenLow = false;
			DroneMod.LOGGER.info(
					"Radio {} found", p.deviceName);
		}

		FloatBuffer ax = GLFW.glfwGetJoystickAxes(joystick);
		ByteBuffer bt = GLFW.glfwGetJoystickButtons(joystick);
		// Buttons can be missing and count as none; missing axes clear everything.
		if (ax == null) {
			clearReadings();
			return; // just unplugged
		}

		// Arrays are only reallocated when the count changes. Otherwise they are refilled in
		// place, so an array taken from axes() or buttons() changes under its holder on the next
		// poll.
		if (axes.length != ax.remaining()) {
			axes = new float[ax.remaining()];
		}
		ax.get(axes);

		int nb = bt != null ? bt.remaining() : 0;
		if (buttons.length != nb) {
			buttons = new boolean[nb];
		}
		for (int i = 0; i < nb; i++) {
			buttons[i] = bt.get(i) == GLFW.GLFW_PRESS;
		}
	}

	private static int find(RadioProfile p) {
		// Nothing chosen yet: bind to nothing rather than whatever is plugged in.
		if (p.deviceGuid.isEmpty() && p.deviceName.isEmpty()) {
			return -1;
		}
		// A GUID match wins; the first name match is the fallback.
		int byName = -1;
		for (Device d : devices()) {
			if (!p.deviceGuid.isEmpty() && d.guid().equals(p.deviceGuid)) {
				return d.id();
			}
			if (byName < 0 && d.name().equals(p.deviceName)) {
				byName = d.id();
			}
		}
		return byName;
	}

	private static void clearReadings() {
		// Reallocated only when not already empty, so an absent radio allocates nothing frame
		// after frame.
		if (axes.length != 0) {
			axes = new float[0];
		}
		if (buttons.length != 0) {
			buttons = new boolean[0];
		}
	}

	public static float[] axes() {
		return axes;
	}

	public static boolean[] buttons() {
		return buttons;
	}

	// ── Frame integrator ────────────────────────────────────────────────────────
	/**
	 * Samples the stick once per display frame. Feeds the latch; presses are
	 * not handled here (see {@link #armEdge}).
	 */
	public static void sampleFrame() {
		long now = System.nanoTime();
		// The first frame gets 0. The cap at 0.2 s keeps one stall from outweighing the frames
		// around it; a 60 Hz frame adds about 0.0167.
		double dt = lastFrameNanos == 0 ? 0 : Math.min((now - lastFrameNanos) / 1e9, 0.2);
		lastFrameNanos = now;
		// Poll comes first, since active() depends on what it finds.
		poll();
		if (!active() || dt <= 0) {
			return;
		}
		RadioProfile p = profile();
		rollSum += p.stick(p.roll, axes) * dt;
		pitchSum += p.stick(p.pitch, axes) * dt;
		yawSum += p.stick(p.yaw, axes) * dt;
		throttleSum += p.throttleOf(axes) * dt;
		climbSum += p.climbOf(axes) * dt;
		sampleTime += dt;
	}

	// ── Latch ─────────────────────────────────────────────────────────────────
	/**
	 * Once per tick: the average sampled since the last tick becomes what the
	 * flight models read, and the sums start over.
	 *
	 * <p>A tick with no sampled frames in it reads the sticks directly.
	 */
	public static void latchTick() {
		RadioProfile p = profile();
		// Average over the tick: 10 ms at roll 1.0 followed by 30 ms at roll 0 latches 0.25.
		if (sampleTime > 1.0e-6) {
			roll = (float) (rollSum / sampleTime);
			pitch = (float) (pitchSum / sampleTime);
			yaw = (float) (yawSum / sampleTime);
			throttle = (float) (throttleSum / sampleTime);
			climb = (float) (climbSum / sampleTime);
		} else {
			// No frame was sampled, so the sticks are read as they are now.
			poll();
			roll = p.stick(p.roll, axes);
			pitch = p.stick(p.pitch, axes);
			yaw = p.stick(p.yaw, axes);
			throttle = p.throttleOf(axes);
			climb = p.climbOf(axes);
		}
		rollSum = pitchSum = yawSum = throttleSum = climbSum = 0;
		sampleTime = 0;
		// This checks the raw latched throttle, so the gate opens on a tick that is itself low. It
		// then stays open until beginFlight, select or a fresh find closes it.
		if (throttle <= THROTTLE_LOW) {
			throttleSeenLow = true;
		}
	}

	// ── Stick readings (latched) ────────────────────────────────────────────────
	public static float roll() {
		return roll;
	}

	public static float pitch() {
		return pitch;
	}

	public static float yaw() {
		return yaw;
	}

	public static float throttle() {
		// Reads 0 until the gate has opened.
		return throttleSeenLow ? throttle : 0;
	}

	public static float climb() {
		return climb;
	}

	/** True when the radio is active and the profile flies it as a Mavic. */
	public static boolean mavicActive() {
		return active() && profile().mavic;
	}

	/** Yaw as the stick shows it <em>now</em>, ignoring the per-tick average. */
	public static float yawNow() {
		RadioProfile p = profile();
		// As of the last poll.
		return p.stick(p.yaw, axes);
	}

	/** Real-time aux state. */
	public static boolean held(RadioProfile.Aux aux) {
		return profile().auxOn(aux, axes, buttons);
	}

	/** True while the latched throttle is at the bottom. */
	public static boolean throttleLow() {
		// The raw latched value, not the gated one.
		return throttle <= THROTTLE_LOW;
	}

	// ── Edges ───────────────────────────────────────────────────────────────
	// Each edge compares the switch with its state at the previous call.

	/** Start of a flight: nothing held before it may replay as an event. */
	public static void beginFlight() {
		throttleSeenLow = false;
		rebaseline();
		// Overrides the seed rebaseline just set, so the first cameraMove of a flight always
		// reports the slider.
		cameraWas = Float.NaN;
	}

	/**
	 * Seeds the edge detectors from the radio as it stands, so a switch
	 * already on does not read as a fresh press.
	 */
	public static void rebaseline() {
		// Poll first, so the baselines reflect the switches as they are now.
		poll();
		RadioProfile p = profile();
		armWas = p.auxOn(p.arm, axes, buttons);
		thermalWas = p.auxOn(p.thermal, axes, buttons);
		selfDestructWas = p.auxOn(p.selfDestruct, axes, buttons);
		cameraWas = p.camera.assigned() ? p.auxLevel(p.camera, axes) : Float.NaN;
	}

	private static boolean armWas;
	private static boolean thermalWas;
	private static boolean selfDestructWas;
	/** The last reported slider value, or NaN while unassigned/unseen. */
	private static float cameraWas = Float.NaN;

	/**
	 * +1 on arm, -1 on disarm, 0 otherwise — see {@link RadioProfile#auxOn}.
	 */
	public static int armEdge() {
		RadioProfile p = profile();
		boolean on = p.auxOn(p.arm, axes, buttons);
		// Every call consumes the edge; a second caller in the same tick sees 0. The edge also
		// reflects only the last poll.
		int edge = on == armWas ? 0 : on ? +1 : -1;
		armWas = on;
		return edge;
	}

	/** +1 when the thermal bind turns on, -1 when it turns off, 0 otherwise. */
	public static int thermalEdge() {
		RadioProfile p = profile();
		boolean on = p.auxOn(p.thermal, axes, buttons);
		int edge = on == thermalWas ? 0 : on ? +1 : -1;
		thermalWas = on;
		return edge;
	}

	/** +1 when the self-destruct bind turns on, -1 when it turns off, 0 otherwise. */
	public static int selfDestructEdge() {
		RadioProfile p = profile();
		boolean on = p.auxOn(p.selfDestruct, axes, buttons);
		int edge = on == selfDestructWas ? 0 : on ? +1 : -1;
		selfDestructWas = on;
		return edge;
	}

	/**
	 * The camera slider's new position once it has moved at least 0.01 from
	 * the last reported one, or its first reading; NaN while unassigned or
	 * unchanged.
	 */
	public static float cameraMove() {
		RadioProfile p = profile();
		if (!p.camera.assigned()) {
			return Float.NaN;
		}
		float level = p.auxLevel(p.camera, axes);
		// Starting from 0.500, a reading of 0.505 is held back and 0.512 is reported. With no
		// previous value, anything is reported.
		if (!Float.isNaN(cameraWas) && Math.abs(level - cameraWas) < 0.01f) {
			return Float.NaN;
		}
		cameraWas = level;
		return level;
	}
}

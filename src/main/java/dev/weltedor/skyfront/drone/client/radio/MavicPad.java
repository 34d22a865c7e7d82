package dev.weltedor.skyfront.drone.client.radio;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.radio.RadioProfile;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * A gamepad flying the Mavic through GLFW's standard gamepad mapping: the
 * left stick climbs and yaws, the right stick moves, the D-pad tilts the
 * gimbal and the triggers zoom.
 */
public final class MavicPad {
	private MavicPad() {
	}

	/**
	 * Indices in GLFW's standard gamepad mapping.
	 */
	private static final int LEFT_X = 0;
	private static final int LEFT_Y = 1;
	private static final int RIGHT_X = 2;
	private static final int RIGHT_Y = 3;
	private static final int RIGHT_TRIGGER = 5;
	private static final int LEFT_TRIGGER = 4;

	private static final int BTN_GIMBAL_UP = 11;   // D-pad up
	private static final int BTN_GIMBAL_DOWN = 13; // D-pad down

	private static final float DEADBAND = 0.12f;
	private static final float TRIGGER_PULLED = 0.5f;

	/**
	 * One buffer is reused on every poll. It keeps whatever the last read left in it.
	 */
	private static final GLFWGamepadState STATE = GLFWGamepadState.create();
	/**
	 * -1 while no pad is held.
	 */
	private static int pad = -1;
	private static long lastScanNanos;
	/**
	 * Every getter checks this, so a failed poll makes them all read neutral instead of the stale
	 * buffer.
	 */
	private static boolean read;

	/** How often to look for a pad while none is connected. */
	private static final long RESCAN_NANOS = 1_000_000_000L;

	/**
	 * Finds a pad if none is held and reads its state.
	 *
	 * @return false while no pad is connected or its state could not be read
	 */
	public static boolean poll() {
		// A pad that vanished is dropped and looked for afresh.
		if (pad >= 0 && !GLFW.glfwJoystickIsGamepad(pad)) {
			DroneMod.LOGGER.info(
					"Gamepad {} gone", pad);
			pad = -1;
		}
		if (pad < 0) {
			long now = System.nanoTime();
			// While no pad is held, the joystick slots are scanned at most once a second.
			if (now - lastScanNanos < RESCAN_NANOS) {
				read = false;
				return false;
			}
			lastScanNanos = now;
			// The lowest-numbered gamepad wins.
			for (int id = 0; id <= GLFW.GLFW_JOYSTICK_LAST; id++) {
				if (GLFW.glfwJoystickIsGamepad(id)) {
					pad = id;
					DroneMod.LOGGER.info(
							"Gamepad {} ({}) flies the Mavic", id, GLFW.glfwGetGamepadName(id));
					break;
				}
			}
			if (pad < 0) {
				read = false;
				return false;
			}
		}
		read = GLFW.glfwGetGamepadState(pad, STATE);
		return read;
	}

	public static boolean connected() {
		return read;
	}

	private static float stick(int axis) {
		// 0 while no state was read.
		return read ? RadioProfile.deadband(STATE.axes(axis), DEADBAND) : 0f;
	}

	private static boolean button(int which) {
		return read && STATE.buttons(which) == GLFW.GLFW_PRESS;
	}

	/** Triggers rest at -1 and read 1 fully pulled; past halfway counts as pulled. */
	private static boolean trigger(int axis) {
		// Maps -1..1 onto 0..1. At rest the trigger gives 0, halfway gives 0.5, which does not
		// count, and a raw 0.2 gives 0.6, which does.
		return read && (STATE.axes(axis) + 1f) * 0.5f > TRIGGER_PULLED;
	}

	// ── Stick directions ────────────────────────────────────────────────────
	public static float climb() {
		return -stick(LEFT_Y); // up is negative
	}

	public static float yaw() {
		return stick(LEFT_X);
	}

	public static float forward() {
		return -stick(RIGHT_Y); // up is negative
	}

	public static float right() {
		return stick(RIGHT_X);
	}

	// ── Zoom and gimbal ─────────────────────────────────────────────────────
	public static boolean zoomIn() {
		return trigger(RIGHT_TRIGGER);
	}

	public static boolean zoomOut() {
		return trigger(LEFT_TRIGGER);
	}

	public static boolean gimbalUp() {
		return button(BTN_GIMBAL_UP);
	}

	public static boolean gimbalDown() {
		return button(BTN_GIMBAL_DOWN);
	}
}

package dev.weltedor.skyfront.drone.client;

/**
 * One frame of OSD telemetry as received from the drone, positions in world
 * coordinates.
 */
public record ReceivedOsd(
		int seconds,
		float charge,
		boolean armed,
		boolean armedFlash,
		int throttle,
		float load,
		boolean grounded,
		double speedKmh,
		double climb,
		// ── the attitude panel ───────────────────────────
		float pitch,
		float roll, float heading,
		// ── the world ────────────────────────────────────────────────
		double x, double y, double z,
		double homeX, double homeY, double homeZ,
		float linkReach,
		double tripBlocks,
		int droneId) {

	/** Height above home. */
	double altitude() {
		// Negative below home.
		return y - homeY;
	}

	/** Horizontal distance to home. */
	double homeDistance() {
		double dx = x - homeX;
		double dz = z - homeZ;
		// Height is ignored here.
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Bearing to home in degrees, 0 toward -z, clockwise. */
	double homeBearing() {
		double dx = homeX - x;
		double dz = homeZ - z;
		// Home due north (-z) reads 0, due east 90, due south 180 and due west 270. Adding 360
		// before the modulo turns atan2's -180..180 into 0..360.
		return (Math.toDegrees(Math.atan2(dx, -dz)) + 360.0) % 360.0;
	}
}

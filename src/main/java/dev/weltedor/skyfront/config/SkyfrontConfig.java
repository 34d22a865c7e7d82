/*
 * Declares a NeoForge common config. A static initializer pushes each section onto one builder,
 * defines every value with its default, range or validator, pops back out and builds SPEC, so
 * every public value field is assigned once, before any method here reads it. Getters clamp some
 * values against constants, and setters go through store, which saves the file at once. Zone
 * checks pack the two zone lists into flat int arrays and test a point through isBlocked.
 * reloadFromFile reads the file on disk with NightConfig and walks the spec tree, converting,
 * testing and setting each value it finds there.
 */
package dev.weltedor.skyfront.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class SkyfrontConfig {

    /**
     * Assigned last in the static block, by BUILDER.build(). store and reloadInto both depend on
     * it, so neither can run before class initialisation completes.
     */
    public static final ModConfigSpec SPEC;

    /** The file Skyfront reads and writes. */
    public static final String FILE_NAME = "skyfront-common.toml";

    /**
     * Used only by the static block. Every push there must be matched by a pop before build, or
     * later keys would nest under the wrong section.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // Targeting

    public static final ModConfigSpec.BooleanValue BLACKLIST_ENABLED;
    /**
     * Each entry is a "x1,z1,x2,z2" string, checked one by one by isZone. packZones turns the list
     * into the int array that isBlocked reads.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> FORBIDDEN_ZONES;
    public static final ModConfigSpec.BooleanValue WHITELIST_ENABLED;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_ZONES;

    // Explosions

    public static final ModConfigSpec.BooleanValue EXPLOSION_PARTICLES_ENABLED;
    public static final ModConfigSpec.IntValue EXPLOSION_PARTICLE_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue STRIKE_BREAKS_BLOCKS;
    public static final ModConfigSpec.BooleanValue PILOTED_BREAKS_BLOCKS;
    public static final ModConfigSpec.BooleanValue CUSTOM_EXPLOSION_SOUNDS;

    // Shahed

    public static final ModConfigSpec.DoubleValue SHAHED_HEALTH;
    /**
     * Read directly, with no clamping getter here, unlike the waypoint and altitude values below.
     */
    public static final ModConfigSpec.IntValue MAX_FLIGHT_RANGE;
    /**
     * Its range already tops out at WAYPOINT_HARD_CAP, and getMaxWaypoints clamps to the cap a
     * second time.
     */
    public static final ModConfigSpec.IntValue MAX_ROUTE_WAYPOINTS;
    public static final ModConfigSpec.IntValue MIN_WAYPOINT_DISTANCE;
    /** Spacing for the jet Shahed, at its different turn speed: see {@link #getMinWaypointDistance(boolean)}. */
    public static final ModConfigSpec.IntValue JET_MIN_WAYPOINT_DISTANCE;
    public static final ModConfigSpec.IntValue MIN_LAUNCH_DISTANCE;
    public static final ModConfigSpec.IntValue MAX_ALTITUDE;

    // Radar and siren

    public static final ModConfigSpec.IntValue RADAR_DETECT_RANGE;
    public static final ModConfigSpec.IntValue SIREN_RANGE;

    // Drones

    public static final ModConfigSpec.IntValue DRONE_CHUNK_RADIUS;
    public static final ModConfigSpec.IntValue DRONE_AIRBURST_CHANCE;
    public static final ModConfigSpec.BooleanValue BATTERY_DRAIN;

    // Mavic

    public static final ModConfigSpec.IntValue MAVIC_FLIGHT_SECONDS;
    public static final ModConfigSpec.IntValue MAVIC_CONTROL_RANGE;
    public static final ModConfigSpec.DoubleValue MAVIC_CRASH_SPEED;
    public static final ModConfigSpec.DoubleValue MAVIC_MAX_DESCENT_SPEED;
    public static final ModConfigSpec.DoubleValue MAVIC_MAX_ZOOM;
    public static final ModConfigSpec.DoubleValue MAVIC_HITPOINTS;
    public static final ModConfigSpec.DoubleValue MAVIC_LOOK_SENSITIVITY;

    // Mavic 3T

    public static final ModConfigSpec.IntValue MAVIC_3T_FLIGHT_SECONDS;
    public static final ModConfigSpec.IntValue MAVIC_3T_CONTROL_RANGE;
    public static final ModConfigSpec.DoubleValue MAVIC_3T_TOP_SPEED;

    // Shared FPV flight

    public static final ModConfigSpec.IntValue INTERCEPTOR_FLIGHT_SECONDS;
    public static final ModConfigSpec.IntValue INTERCEPTOR_CONTROL_RANGE;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_CRASH_SPEED;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_LOOK_SENSITIVITY;
    public static final ModConfigSpec.BooleanValue INTERCEPTOR_RATE_MODE;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_ROLL_PITCH_RATE;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_YAW_RATE;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_EXPO;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_MOUSE_GAIN;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_THRUST_TO_WEIGHT;
    public static final ModConfigSpec.IntValue INTERCEPTOR_BATTERY_CELLS;
    public static final ModConfigSpec.IntValue INTERCEPTOR_BATTERY_MAH;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_PEAK_CURRENT;
    public static final ModConfigSpec.ConfigValue<String> INTERCEPTOR_CRAFT_NAME;
    public static final ModConfigSpec.IntValue INTERCEPTOR_OSD_MAX_PITCH;
    public static final ModConfigSpec.IntValue INTERCEPTOR_OSD_MAX_ROLL;

    // The P1-SUN

    public static final ModConfigSpec.DoubleValue INTERCEPTOR_TOP_SPEED;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_HITPOINTS;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_BLAST;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_VEHICLE_DAMAGE;
    public static final ModConfigSpec.DoubleValue INTERCEPTOR_VEHICLE_RADIUS;

    // The Molniya

    public static final ModConfigSpec.DoubleValue MOLNIYA_HITPOINTS;
    public static final ModConfigSpec.DoubleValue MOLNIYA_BLAST;
    public static final ModConfigSpec.DoubleValue MOLNIYA_VEHICLE_DAMAGE;
    public static final ModConfigSpec.DoubleValue MOLNIYA_VEHICLE_RADIUS;

    // The detector

    public static final ModConfigSpec.IntValue DETECTOR_RANGE;
    public static final ModConfigSpec.IntValue DETECTOR_FEED_RADIUS;
    public static final ModConfigSpec.IntValue DETECTOR_LOD_RADIUS;

    // Constants, not config

    /** Blocks per tick times 72 is km/h. */
    public static final double KMH_PER_BLOCK_TICK = 72.0;

    /** Most waypoints a route may ever hold, whatever the config says. */
    public static final int WAYPOINT_HARD_CAP = 15;

    /**
     * Serves as both the lower bound of minWaypointDistance's range and the floor in
     * getMinWaypointDistance(), so a file value of 30 fails the spec test on reload and the getter
     * never returns less than 50.
     */
    public static final int WAYPOINT_MIN_SPACING_FLOOR = 50;

    /** The jet's own spacing floor; see {@link #getMinWaypointDistance(boolean)}. */
    public static final int JET_WAYPOINT_MIN_SPACING_FLOOR = 120;

    /**
     * Lower bound of maxAltitude's range and the floor applied by getMaxAltitude, so the highest
     * cruise altitude can never fall below Y 70.
     */
    public static final int MIN_ALTITUDE = 70;

    static {
        // Sections nest the keys, so this value's path is targeting.blacklistEnabled. reloadInto
        // looks up that same path in the file and in the spec.
        BUILDER.push("targeting");
        BLACKLIST_ENABLED = BUILDER.comment("Forbid Shahed targets inside the forbidden zones.")
                .define("blacklistEnabled", false);
        // The default is an empty list. The supplier gives the element used when an entry is
        // added, and isZone decides per element whether an entry is valid.
        FORBIDDEN_ZONES = BUILDER.comment("Forbidden zones, each \"x1,z1,x2,z2\" (two opposite corners).")
                .defineListAllowEmpty("forbiddenZones", List.of(), () -> "0,0,100,100", SkyfrontConfig::isZone);
        WHITELIST_ENABLED = BUILDER.comment("Allow Shahed targets only inside the allowed zones.")
                .define("whitelistEnabled", false);
        ALLOWED_ZONES = BUILDER.comment("Allowed zones, each \"x1,z1,x2,z2\" (two opposite corners).")
                .defineListAllowEmpty("allowedZones", List.of(), () -> "0,0,100,100", SkyfrontConfig::isZone);
        BUILDER.pop();

        BUILDER.push("explosions");
        EXPLOSION_PARTICLES_ENABLED = BUILDER.comment("Shahed explosion particles. Decided by the server for every player.")
                .define("particles", true);
        EXPLOSION_PARTICLE_MULTIPLIER = BUILDER.comment("Amount of explosion particles, percent (100 = default).")
                .defineInRange("particleMultiplier", 100, 0, 500);
        STRIKE_BREAKS_BLOCKS = BUILDER.comment("Whether strike drones - the Shahed and the jet Shahed - break blocks when they go off.")
                .define("strikeDronesBreakBlocks", true);
        PILOTED_BREAKS_BLOCKS = BUILDER.comment("Whether piloted drones - FPV, KVN, interceptors, the Mavic - and their warheads break blocks.")
                .define("pilotedDronesBreakBlocks", true);
        CUSTOM_EXPLOSION_SOUNDS = BUILDER.comment("Shahed explosion sounds, delayed by distance. Decided by the server for every player.")
                .define("customSounds", true);
        BUILDER.pop();

        BUILDER.push("shahed");
        SHAHED_HEALTH = BUILDER.comment("Shahed hit points. At zero it is shot down.")
                .defineInRange("health", 40.0, 1.0, 10000.0);
        MAX_FLIGHT_RANGE = BUILDER.comment(
                        "Farthest a Shahed may fly from its launch point, blocks. The terminal's map shows 2000 blocks round",
                        "it; route points further off can be typed in.")
                .defineInRange("maxFlightRange", 2000, 100, 30000);
        // Tying the upper bound to WAYPOINT_HARD_CAP means a file value of 20 fails validation
        // instead of being accepted.
        MAX_ROUTE_WAYPOINTS = BUILDER.comment("Most waypoints in one route (at most 15).")
                .defineInRange("maxRouteWaypoints", 15, 1, WAYPOINT_HARD_CAP);
        // The minimum comes from the same floor constant the getter uses, so the spec and
        // getMinWaypointDistance() agree on 50.
        MIN_WAYPOINT_DISTANCE = BUILDER.comment("Least distance between consecutive waypoints, blocks.")
                .defineInRange("minWaypointDistance", 50, WAYPOINT_MIN_SPACING_FLOOR, 1000);
        JET_MIN_WAYPOINT_DISTANCE = BUILDER.comment(
                        "Least distance between consecutive waypoints of a jet Shahed's route, blocks: it turns wide",
                        "at its speed, and a point closer than this to the last one it can only fly past.")
                .defineInRange("jetMinWaypointDistance", 150, JET_WAYPOINT_MIN_SPACING_FLOOR, 3000);
        MIN_LAUNCH_DISTANCE = BUILDER.comment("Least distance of any waypoint from the launch point, blocks.")
                .defineInRange("minLaunchDistance", 100, 0, 2000);
        MAX_ALTITUDE = BUILDER.comment("Highest cruise altitude (Y) a Shahed may be ordered to (at least 70).")
                .defineInRange("maxAltitude", 320, MIN_ALTITUDE, 1000);
        BUILDER.pop();

        BUILDER.push("radar");
        RADAR_DETECT_RANGE = BUILDER.comment("Radius in which the radar shows drones, blocks.")
                .defineInRange("detectRange", 1000, 50, 30000);
        BUILDER.pop();

        BUILDER.push("siren");
        SIREN_RANGE = BUILDER.comment("Distance the air-raid siren can be heard, blocks.")
                .defineInRange("range", 100, 8, 2000);
        BUILDER.pop();

        BUILDER.push("drones");
        // Per-drone cost grows with the square of the radius. At the default of 4, a 9 by 9 square
        // of 81 chunks is likely, against 625 at the maximum of 12.
        DRONE_CHUNK_RADIUS = BUILDER.comment(
                        "Chunks loaded and streamed around a drone flown beyond its pilot's own view, radius.",
                        "Applies per flying drone: this is the main chunk cost on a busy server.")
                .defineInRange("longRangeChunkRadius", 4, 2, 12);
        DRONE_AIRBURST_CHANCE = BUILDER.comment("Chance, percent, that ordnance under a drone goes off in the air when the drone is shot down.")
                .defineInRange("airburstChance", 35, 0, 100);
        BATTERY_DRAIN = BUILDER.comment(
                        "Whether drone batteries run down in flight: every piloted drone - the Mavics, FPV, KVN, P1-SUN,",
                        "the Molniya. Off: they fly for as long as their pilots like, their flight time settings aside.")
                .define("batteryDrain", true);
        BUILDER.pop();

        // The comment is given before push, so it attaches to the mavic3Pro section itself rather
        // than to its first value.
        BUILDER.comment("Mavic 3 Pro. The Mavic 3T uses these too, except where its own section says otherwise.").push("mavic3Pro");
        MAVIC_FLIGHT_SECONDS = BUILDER.comment("Battery life, seconds in the air.")
                .defineInRange("flightSeconds", 300, 10, 36000);
        MAVIC_CONTROL_RANGE = BUILDER.comment("Control range, blocks.")
                .defineInRange("controlRange", 500, 16, 4000);
        MAVIC_CRASH_SPEED = BUILDER.comment("Impact speed that destroys it, km/h.")
                .defineInRange("crashSpeed", 45.0, 1.0, 1000.0);
        MAVIC_MAX_DESCENT_SPEED = BUILDER.comment("Fastest powered descent, km/h. Keep it below crashSpeed.")
                .defineInRange("maxDescentSpeed", 43.0, 1.0, 1000.0);
        MAVIC_MAX_ZOOM = BUILDER.comment("Largest camera zoom.")
                .defineInRange("maxZoom", 8.0, 1.0, 64.0);
        MAVIC_HITPOINTS = BUILDER.comment("Hit points.")
                .defineInRange("hitpoints", 6.0, 1.0, 10000.0);
        MAVIC_LOOK_SENSITIVITY = BUILDER.comment(
                        "Gimbal speed against the player's mouse sensitivity.",
                        "Each player's own: read from their own copy of this file, not the server's.")
                .defineInRange("lookSensitivity", 0.3, 0.05, 2.0);
        BUILDER.pop();

        BUILDER.push("mavic3T");
        MAVIC_3T_FLIGHT_SECONDS = BUILDER.comment("Battery life, seconds in the air.")
                .defineInRange("flightSeconds", 480, 10, 36000);
        MAVIC_3T_CONTROL_RANGE = BUILDER.comment("Control range, blocks.")
                .defineInRange("controlRange", 1000, 16, 4000);
        MAVIC_3T_TOP_SPEED = BUILDER.comment("Top speed, km/h.")
                .defineInRange("topSpeed", 95.0, 1.0, 1000.0);
        BUILDER.pop();

        // The INTERCEPTOR_ fields from here to the next pop live under fpvFlight, although their
        // names suggest a single drone.
        BUILDER.comment("Flight shared by the P1-SUN, the FPV drone, the KVN and the Molniya.").push("fpvFlight");
        INTERCEPTOR_FLIGHT_SECONDS = BUILDER.comment("Battery life, seconds in the air.")
                .defineInRange("flightSeconds", 180, 10, 36000);
        INTERCEPTOR_CONTROL_RANGE = BUILDER.comment("Control range, blocks.")
                .defineInRange("controlRange", 1000, 16, 4000);
        INTERCEPTOR_CRASH_SPEED = BUILDER.comment("Impact speed against terrain that destroys it, km/h.")
                .defineInRange("crashSpeed", 70.0, 1.0, 1000.0);
        INTERCEPTOR_LOOK_SENSITIVITY = BUILDER.comment(
                        "How fast the airframe follows the mouse, against the player's mouse sensitivity.",
                        "Each player's own: read from their own copy of this file, not the server's.")
                .defineInRange("lookSensitivity", 0.9, 0.05, 2.0);
        INTERCEPTOR_RATE_MODE = BUILDER.comment(
                        "Rate mode (acro): the sticks set a rate of turn and nothing levels the drone, as on a real FPV quad.",
                        "Off: simplified flight where the drone levels itself and holds height.")
                .define("rateMode", true);
        INTERCEPTOR_ROLL_PITCH_RATE = BUILDER.comment("Rate mode: roll and pitch rate at full stick, degrees per second.")
                .defineInRange("rollPitchRate", 420.0, 60.0, 1400.0);
        INTERCEPTOR_YAW_RATE = BUILDER.comment("Rate mode: yaw rate at full stick, degrees per second.")
                .defineInRange("yawRate", 300.0, 60.0, 1400.0);
        INTERCEPTOR_EXPO = BUILDER.comment("Rate mode: expo, softens the middle of the stick travel.")
                .defineInRange("expo", 0.2, 0.0, 0.9);
        INTERCEPTOR_MOUSE_GAIN = BUILDER.comment(
                        "Rate mode: how far the virtual stick moves for a given mouse movement.",
                        "Each player's own: read from their own copy of this file, not the server's.")
                .defineInRange("mouseGain", 1.0, 0.1, 4.0);
        INTERCEPTOR_THRUST_TO_WEIGHT = BUILDER.comment("Rate mode: thrust-to-weight ratio at full throttle.")
                .defineInRange("thrustToWeight", 2.1, 1.1, 8.0);
        INTERCEPTOR_BATTERY_CELLS = BUILDER.comment("Battery cells shown on the OSD.")
                .defineInRange("batteryCells", 8, 1, 24);
        INTERCEPTOR_BATTERY_MAH = BUILDER.comment("Battery capacity, mAh.")
                .defineInRange("batteryMah", 3000, 100, 50000);
        INTERCEPTOR_PEAK_CURRENT = BUILDER.comment("Current draw at full load, amps.")
                .defineInRange("peakCurrent", 60.0, 1.0, 500.0);
        INTERCEPTOR_CRAFT_NAME = BUILDER.comment(
                        "Craft name shown at the top of the OSD.",
                        "Each player's own: read from their own copy of this file, not the server's.")
                .define("craftName", "P1SUN");
        INTERCEPTOR_OSD_MAX_PITCH = BUILDER.comment(
                        "Pitch at which the OSD horizon reaches the edge of its travel, degrees.",
                        "Each player's own: read from their own copy of this file, not the server's.")
                .defineInRange("osdMaxPitch", 20, 5, 90);
        INTERCEPTOR_OSD_MAX_ROLL = BUILDER.comment(
                        "Roll at which the OSD horizon reaches full tilt, degrees.",
                        "Each player's own: read from their own copy of this file, not the server's.")
                .defineInRange("osdMaxRoll", 40, 5, 90);
        BUILDER.pop();

        // The p1sun section reuses the INTERCEPTOR_ prefix. INTERCEPTOR_HITPOINTS is documented as
        // shared with other drones, even though it sits in this section.
        BUILDER.push("p1sun");
        INTERCEPTOR_TOP_SPEED = BUILDER.comment("Top speed, km/h.")
                .defineInRange("topSpeed", 210.0, 1.0, 1000.0);
        INTERCEPTOR_HITPOINTS = BUILDER.comment("Hit points. Also used by the FPV drone and the KVN.")
                .defineInRange("hitpoints", 4.0, 1.0, 10000.0);
        INTERCEPTOR_BLAST = BUILDER.comment(
                        "Warhead explosion power (TNT is 4). Made to bring down Shaheds, not to break armour.",
                        "Its blast does not touch Superb Warfare vehicles: they take only the damage below.")
                .defineInRange("warheadPower", 4.5, 0.0, 100.0);
        INTERCEPTOR_VEHICLE_DAMAGE = BUILDER.comment("Warhead damage to Superb Warfare vehicles, at the centre. Ramming one does no more.")
                .defineInRange("vehicleDamage", 20.0, 0.0, 100000.0);
        INTERCEPTOR_VEHICLE_RADIUS = BUILDER.comment("Radius of that vehicle damage, blocks.")
                .defineInRange("vehicleRadius", 5.0, 0.0, 100.0);
        BUILDER.pop();

        BUILDER.push("molniya");
        MOLNIYA_HITPOINTS = BUILDER.comment("Hit points.")
                .defineInRange("hitpoints", 30.0, 1.0, 10000.0);
        MOLNIYA_BLAST = BUILDER.comment("Warhead explosion power (TNT is 4).")
                .defineInRange("warheadBlast", 9.0, 0.0, 100.0);
        MOLNIYA_VEHICLE_DAMAGE = BUILDER.comment("Warhead damage to Superb Warfare vehicles.")
                .defineInRange("warheadVehicleDamage", 300.0, 0.0, 100000.0);
        MOLNIYA_VEHICLE_RADIUS = BUILDER.comment("Radius of that vehicle damage, blocks.")
                .defineInRange("warheadVehicleRadius", 10.0, 0.0, 100.0);
        BUILDER.pop();

        // As with the mavic3Pro and fpvFlight sections, the comment comes before push and so
        // describes the section.
        BUILDER.comment(
                        "The hand-held drone detector, which picks up FPV, Molniya and P1-SUN video and hears Mavics",
                        "(not the fibre KVN, which sends nothing over the air).")
                .push("detector");
        DETECTOR_RANGE = BUILDER.comment("Distance a detector hears a drone from, blocks.")
                .defineInRange("range", 500, 16, 4000);
        DETECTOR_FEED_RADIUS = BUILDER.comment(
                        "Chunks around the received drone sent to the detector's holder for its picture, radius.",
                        "Only chunks the holder does not have already are sent, and only ones already loaded.")
                .defineInRange("feedChunkRadius", 6, 1, 12);
        DETECTOR_LOD_RADIUS = BUILDER.comment(
                        "Chunks around the received drone drawn as simplified far ground beyond that, radius; 0 for none.",
                        "Each chunk is a hundred bytes or so, read off the disk without loading it where it is not loaded.")
                .defineInRange("farGroundRadius", 16, 0, 32);
        BUILDER.pop();

        // Runs after the final pop, so the built spec's value tree has one level per section,
        // which is the shape reloadInto walks.
        SPEC = BUILDER.build();
    }

    /**
     * Accepts only a String that parses to four integers. "1,2,3" fails the part count, and
     * "a,b,c,d" makes parse catch a NumberFormatException and return null, so the entry is
     * invalid.
     */
    private static boolean isZone(Object value) {
        return value instanceof String text && ForbiddenZone.parse(text) != null;
    }

    /**
     * The spec range already limits the value to 1 to 15. The min keeps the result at or below 15
     * even if a value outside the range were held.
     */
    public static int getMaxWaypoints() {
        return Math.min(MAX_ROUTE_WAYPOINTS.get(), WAYPOINT_HARD_CAP);
    }

    /**
     * Example: with the value at 50 this returns 50. A held value of 40 would still give 50,
     * because of the floor.
     */
    public static int getMinWaypointDistance() {
        return Math.max(MIN_WAYPOINT_DISTANCE.get(), WAYPOINT_MIN_SPACING_FLOOR);
    }

    /**
     * Least spacing between consecutive waypoints: {@code true} for the jet Shahed's, which turns wider, otherwise
     * the ordinary one.
     */
    public static int getMinWaypointDistance(boolean jet) {
        // Example: jet true with jetMinWaypointDistance 150 gives max(150, 120) = 150. Jet false
        // falls back to the ordinary spacing, 50 by default.
        return jet
                ? Math.max(JET_MIN_WAYPOINT_DISTANCE.get(), JET_WAYPOINT_MIN_SPACING_FLOOR)
                : getMinWaypointDistance();
    }

    /**
     * Example: a held value of 320 returns 320. Anything below 70 comes back as 70.
     */
    public static int getMaxAltitude() {
        return Math.max(MAX_ALTITUDE.get(), MIN_ALTITUDE);
    }

    /**
     * Both lists are reparsed and packed on every call, so hand edits picked up by reloadFromFile
     * take effect at the next check without a cache to refresh.
     */
    public static boolean isInForbiddenZone(int x, int z) {
        return isBlocked(x, z,
                WHITELIST_ENABLED.get(), packZones(ALLOWED_ZONES.get()),
                BLACKLIST_ENABLED.get(), packZones(FORBIDDEN_ZONES.get()));
    }

    /**
     * The rule itself, independent of NeoForge's {@code ModConfigSpec}.
     * A point is blocked once the whitelist is on and no allowed zone holds it, OR the blacklist is on and a forbidden
     * zone does. Each zone is four consecutive ints {@code x1, z1, x2, z2}.
     */
    public static boolean isBlocked(int x, int z, boolean whitelistEnabled, int[] whitelist,
                                    boolean blacklistEnabled, int[] blacklist) {
        // The whitelist is tested first and wins on its own. If it is enabled with an empty list,
        // isInsideAny finds no zone, so every point is blocked.
        if (whitelistEnabled && !isInsideAny(x, z, whitelist)) {
            return true;
        }
        // Reached only when the whitelist passes. Example: blacklist on with zone 0,0,100,100
        // blocks (50, 50) and (100, 100), since bounds are inclusive, but not (101, 50).
        return blacklistEnabled && isInsideAny(x, z, blacklist);
    }

    private static boolean isInsideAny(int x, int z, int[] zones) {
        // The i + 3 test skips a trailing group of fewer than four ints. An array of length 6 is
        // read as one zone, and its last two values are ignored.
        for (int i = 0; i + 3 < zones.length; i += 4) {
            // Corners are sorted again here because isBlocked is public and may get arrays that
            // packZones did not produce. packZones output is already ordered by the ForbiddenZone
            // constructor.
            int minX = Math.min(zones[i], zones[i + 2]);
            int maxX = Math.max(zones[i], zones[i + 2]);
            int minZ = Math.min(zones[i + 1], zones[i + 3]);
            int maxZ = Math.max(zones[i + 1], zones[i + 3]);
            // Edges count as inside. Zone 10,10,0,0 normalises to x 0..10 and z 0..10, so (10, 0)
            // is inside.
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries that fail to parse are dropped without notice, and the order of the rest is kept.
     * Example: ["0,0,100,100", "bad"] gives [0, 0, 100, 100].
     */
    public static int[] packZones(List<? extends String> zones) {
        List<Integer> out = new ArrayList<>();
        for (String text : zones) {
            ForbiddenZone zone = ForbiddenZone.parse(text);
            if (zone != null) {
                out.add(zone.x1);
                out.add(zone.z1);
                out.add(zone.x2);
                out.add(zone.z2);
            }
        }
        // Unboxes the collected Integers into the primitive array, four ints per zone, that
        // isInsideAny steps through.
        int[] packed = new int[out.size()];
        for (int i = 0; i < out.size(); i++) {
            packed[i] = out.get(i);
        }
        return packed;
    }

    /** Sets a value and saves the config file at once. */
    private static <T> void store(ModConfigSpec.ConfigValue<T> value, T newValue) {
        value.set(newValue);
        SPEC.save();
    }

    /** The outcome of a reload. */
    public record ReloadResult(int changed, List<String> rejected, boolean fileFound) {}

    /**
     * Read the config file back into the live values, so edits made to the file by hand take effect.
     *
     * <p>A value that fails its spec is left as it is and reported in {@code rejected}.
     */
    public static ReloadResult reloadFromFile() {
        // The file is looked up in the game's config directory by FILE_NAME. If it is absent, the
        // result reports no changes and fileFound false, and no value is touched.
        Path path = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        if (!Files.exists(path)) {
            return new ReloadResult(0, List.of(), false);
        }
        // A one-element array, so the recursive reloadInto calls can all add to the same counter.
        int[] changed = {0};
        List<String> rejected = new ArrayList<>();
        // try-with-resources closes the file config once the values have been copied. The file
        // object is used only to read.
        try (CommentedFileConfig file = CommentedFileConfig.builder(path).sync().build()) {
            file.load();
            // SPEC.getValues() holds ConfigValue objects nested by section, mirroring the push and
            // pop structure of the static block.
            reloadInto(SPEC.getValues(), file, changed, rejected);
        }
        return new ReloadResult(changed[0], rejected, true);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void reloadInto(com.electronwill.nightconfig.core.UnmodifiableConfig values,
                                   CommentedFileConfig file, int[] changed, List<String> rejected) {
        // A nested config is a section, so recursion continues into it with the same counter and
        // rejected list.
        for (Object node : values.valueMap().values()) {
            if (node instanceof com.electronwill.nightconfig.core.UnmodifiableConfig section) {
                reloadInto(section, file, changed, rejected);
                continue;
            }
            // Nodes that are neither a section nor a ConfigValue are passed over.
            if (!(node instanceof ModConfigSpec.ConfigValue<?> setting)) {
                continue;
            }
            // A key missing from the file gives null. The current value is then kept, and the key
            // is neither counted nor rejected.
            Object raw = file.get(setting.getPath());
            if (raw == null) {
                continue;
            }
            Object current = setting.get();
            Object value = raw;
            // Numbers from the file are converted to the type the setting already holds.
            if (raw instanceof Number number) {
                // Example: a whole number written for a Double setting becomes 4.0, so equals and
                // the range test compare like types. For an Integer setting, 2.5 truncates to 2
                // through intValue.
                if (current instanceof Integer) {
                    value = number.intValue();
                } else if (current instanceof Long) {
                    value = number.longValue();
                } else if (current instanceof Double) {
                    value = number.doubleValue();
                }
            }
            // The ValueSpec at the same path applies that value's range or validator. A
            // maxAltitude of 50 fails, and "shahed.maxAltitude" is added to rejected while the old
            // value stays.
            Object spec = SPEC.getSpec().get(setting.getPath());
            if (spec instanceof ModConfigSpec.ValueSpec valueSpec && !valueSpec.test(value)) {
                rejected.add(String.join(".", setting.getPath()));
                continue;
            }
            // Only a real difference is set and counted. set is not followed by SPEC.save here,
            // unlike store.
            if (!value.equals(current)) {
                ((ModConfigSpec.ConfigValue) setting).set(value);
                changed[0]++;
            }
        }
    }

    /**
     * These getters read live values, which the setters and reloadFromFile change.
     */
    public static boolean areExplosionParticlesEnabled() {
        return EXPLOSION_PARTICLES_ENABLED.get();
    }

    public static void setExplosionParticlesEnabled(boolean enabled) {
        store(EXPLOSION_PARTICLES_ENABLED, enabled);
    }

    public static int getParticleMultiplier() {
        return EXPLOSION_PARTICLE_MULTIPLIER.get();
    }

    public static void setParticleMultiplier(int multiplier) {
        // Clamped to the spec's 0 to 500 range before storing, so 800 becomes 500 and -5 becomes
        // 0.
        store(EXPLOSION_PARTICLE_MULTIPLIER, Math.max(0, Math.min(500, multiplier)));
    }

    public static boolean doStrikeDronesBreakBlocks() {
        return STRIKE_BREAKS_BLOCKS.get();
    }

    public static void setStrikeDronesBreakBlocks(boolean breaks) {
        store(STRIKE_BREAKS_BLOCKS, breaks);
    }

    /** Whether drone batteries run down in flight. */
    public static boolean doBatteriesDrain() {
        return BATTERY_DRAIN.get();
    }

    public static void setBatteriesDrain(boolean drain) {
        store(BATTERY_DRAIN, drain);
    }

    public static boolean doPilotedDronesBreakBlocks() {
        return PILOTED_BREAKS_BLOCKS.get();
    }

    public static void setPilotedDronesBreakBlocks(boolean breaks) {
        store(PILOTED_BREAKS_BLOCKS, breaks);
    }

    public static boolean areCustomExplosionSoundsEnabled() {
        return CUSTOM_EXPLOSION_SOUNDS.get();
    }

    public static void setCustomExplosionSoundsEnabled(boolean enabled) {
        store(CUSTOM_EXPLOSION_SOUNDS, enabled);
    }

    public static boolean isBlacklistEnabled() {
        return BLACKLIST_ENABLED.get();
    }

    public static void setBlacklistEnabled(boolean enabled) {
        store(BLACKLIST_ENABLED, enabled);
    }

    public static boolean isWhitelistEnabled() {
        return WHITELIST_ENABLED.get();
    }

    public static void setWhitelistEnabled(boolean enabled) {
        store(WHITELIST_ENABLED, enabled);
    }

    /**
     * Used for entries in both the forbidden list and the allowed list. The constructor sorts the
     * corners, so x1 <= x2 and z1 <= z2 always hold after construction.
     */
    public static class ForbiddenZone {
        public final int x1, z1, x2, z2;

        public ForbiddenZone(int x1, int z1, int x2, int z2) {
            // Example: new ForbiddenZone(100, 0, 0, 50) stores x1 0, z1 0, x2 100, z2 50.
            this.x1 = Math.min(x1, x2);
            this.z1 = Math.min(z1, z2);
            this.x2 = Math.max(x1, x2);
            this.z2 = Math.max(z1, z2);
        }

        /**
         * Inclusive on all four edges, which matches isInsideAny.
         */
        public boolean contains(int x, int z) {
            return x >= x1 && x <= x2 && z >= z1 && z <= z2;
        }

        /**
         * Returns null when the part count is wrong or any part is not an integer, and isZone and
         * packZones both rely on that null. Example: " 10, 20,0 ,5 " trims to a zone with x 0..10
         * and z 5..20.
         */
        public static ForbiddenZone parse(String text) {
            try {
                // split drops trailing empty strings, so "1,2,3,4," still yields four parts and
                // parses. "1,2,,4" has an empty part, and parseInt throws, which makes the result
                // null.
                String[] parts = text.split(",");
                if (parts.length != 4) {
                    return null;
                }
                return new ForbiddenZone(
                        Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()),
                        Integer.parseInt(parts[3].trim()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}

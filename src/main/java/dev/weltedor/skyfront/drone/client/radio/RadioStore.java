/*
 * Keeps the radio setup as pretty-printed UTF-8 JSON in the game's config directory. load parses
 * the file with Gson and passes the result through repaired, so callers get a profile with its
 * null fields filled in, while save writes a profile back. I/O and parse failures are logged
 * rather than thrown; load then falls back to a fresh default profile.
 */
package dev.weltedor.skyfront.drone.client.radio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import dev.weltedor.skyfront.drone.DroneMod;
import dev.weltedor.skyfront.drone.radio.RadioProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Radyo kurulumunu ({@link RadioProfile}) config klasöründe JSON olarak saklar.
 */
final class RadioStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("skyfront-radio.json");
    }

    /**
     * Kayıtlı kurulumu yükler; hiç yoksa ya da okunamazsa varsayılanlarla başlar.
     * Eksik alanlar varsayılanlarla onarılır.
     */
    static RadioProfile load() {
        Path path = file();
        // A missing file is the normal first-run case, so it returns defaults without logging a
        // warning.
        if (!Files.exists(path)) return new RadioProfile();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // Gson yields null for an empty file; repaired turns that null into a default profile.
            RadioProfile loaded = GSON.fromJson(reader, RadioProfile.class);
            return repaired(loaded);
        } catch (IOException | JsonParseException e) {
            DroneMod.LOGGER.warn("Could not read {}, starting the radio from scratch", path, e);
            return new RadioProfile();
        }
    }

    /** Geçerli kurulumu diske yazar. */
    static void save(RadioProfile profile) {
        Path path = file();
        try {
            // Creating the config directory first lets the write succeed even when the directory
            // does not exist yet.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(profile, writer);
            }
        } catch (IOException e) {
            DroneMod.LOGGER.error("Could not save the radio setup to {}", path, e);
        }
    }

    /** Dosyada eksik kalan (null) alanları varsayılanlarla doldurur. */
    private static RadioProfile repaired(RadioProfile p) {
        if (p == null) return new RadioProfile();
        // A single fresh default instance supplies the value for every missing object field below.
        RadioProfile defaults = new RadioProfile();
        // The device fields get an empty string rather than a value copied from the defaults.
        if (p.deviceGuid == null) p.deviceGuid = "";
        if (p.deviceName == null) p.deviceName = "";
        if (p.roll == null) p.roll = defaults.roll;
        if (p.pitch == null) p.pitch = defaults.pitch;
        if (p.throttle == null) p.throttle = defaults.throttle;
        if (p.yaw == null) p.yaw = defaults.yaw;
        if (p.arm == null) p.arm = defaults.arm;
        if (p.thermal == null) p.thermal = defaults.thermal;
        if (p.camera == null) p.camera = defaults.camera;
        if (p.selfDestruct == null) p.selfDestruct = defaults.selfDestruct;
        if (p.calibration == null) p.calibration = defaults.calibration;
        if (p.cameraTilt == null) p.cameraTilt = defaults.cameraTilt;
        if (p.gimbalUp == null) p.gimbalUp = defaults.gimbalUp;
        if (p.gimbalDown == null) p.gimbalDown = defaults.gimbalDown;
        if (p.zoomIn == null) p.zoomIn = defaults.zoomIn;
        if (p.zoomOut == null) p.zoomOut = defaults.zoomOut;
        // The eight Aux fields were made non-null just above, so the loop can dereference them
        // safely; the axis fields, calibration and cameraTilt are not part of this pass.
        for (RadioProfile.Aux aux : new RadioProfile.Aux[]{p.arm, p.thermal, p.camera,
                p.selfDestruct, p.gimbalUp, p.gimbalDown, p.zoomIn, p.zoomOut}) {
            if (aux.source == null) aux.source = RadioProfile.Source.NONE;
            if (aux.mode == null) aux.mode = RadioProfile.AuxMode.SWITCH;
        }
        return p;
    }

    private RadioStore() {
    }
}

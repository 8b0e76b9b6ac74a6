// Stand-in for Firebase Remote Config's FirebaseRemoteConfig: local values, see stubs/ in README.
package com.google.firebase.remoteconfig;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Values come from the JSON object file named by the system property "firebase.remoteconfig.seed". */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private JsonObject values = new JsonObject();

    private FirebaseRemoteConfig() {
    }

    /** Reads the seed file again on every call. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        instance.values = load();
        return instance;
    }

    public boolean getBoolean(@NonNull String key) {
        // Only "true", in any letter case, gives true here. Firebase Remote Config also reads
        // values such as "1", "yes" or "on" as true.
        return Boolean.parseBoolean(getString(key));
    }

    public String getString(@NonNull String key) {
        JsonElement value = values.get(key);
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static JsonObject load() {
        String file = System.getProperty("firebase.remoteconfig.seed");
        if (file == null || file.isEmpty()) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read remote config seed " + file, e);
        }
    }
}

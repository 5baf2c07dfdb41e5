package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The stand-in's reference data (stubs/server/seed.json) and its seed pictures (stubs/server/files). */
public class Seed {
    static final File DIR = new File(System.getProperty("backend.dir", "stubs/server"));
    static JsonObject data;

    static void load() {
        try {
            data = JsonParser.parseString(new String(Files.readAllBytes(new File(DIR, "seed.json").toPath()),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            File[] pictures = new File(DIR, "files").listFiles();
            if (pictures != null) {
                for (File picture : pictures) {
                    Uploads.FILES.put(picture.getName(), Files.readAllBytes(picture.toPath()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed data", e);
        }
    }

    public static JsonArray array(String name) {
        return data.getAsJsonArray(name);
    }

    public static JsonObject object(String name) {
        return data.getAsJsonObject(name);
    }
}

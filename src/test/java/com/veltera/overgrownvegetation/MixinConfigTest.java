/*
 * For each of two mixin config files on the class path, reads the config's package and its
 * "mixins", "client" and "server" arrays into fully qualified class names. It then asserts that
 * each named class has a compiled class file and that no name repeats. Finally the sorted names
 * must equal every top-level class file under that package's directory. listed hands back the
 * package through a one-element array, so one read of the JSON yields both the names and the
 * package.
 */
package com.veltera.overgrownvegetation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** The mixin configs the jar manifest names list every mixin class of their packages, once. */
class MixinConfigTest {

    /**
     * packageOut needs at least one element; element 0 receives the config's "package" value.
     */
    private static List<String> listed(String config, String[] packageOut) throws Exception {
        try (var in = MixinConfigTest.class.getResourceAsStream("/" + config)) {
            assertNotNull(in, config + " is on the class path");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            packageOut[0] = json.get("package").getAsString();
            List<String> names = new ArrayList<>();
            // A missing side is skipped, and names from all three sides are merged into one list,
            // so a class listed under two sides counts twice and fails the once-only check.
            for (String side : new String[] {"mixins", "client", "server"}) {
                if (!json.has(side)) continue;
                for (JsonElement e : json.getAsJsonArray(side)) names.add(packageOut[0] + "." + e.getAsString());
            }
            return names;
        }
    }

    private static List<String> classesUnder(String pkg) throws Exception {
        URL dir = MixinConfigTest.class.getClassLoader().getResource(pkg.replace('.', '/'));
        assertNotNull(dir, pkg + " is built");
        // The package is walked as a directory of compiled class files on the default file system.
        Path root = Paths.get(dir.toURI());
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(p -> root.relativize(p).toString())
                    .filter(p -> p.endsWith(".class") && !p.contains("$"))
                    .map(p -> pkg + "." + p.substring(0, p.length() - ".class".length()).replace('/', '.').replace('\\', '.'))
                    .sorted().toList();
        }
    }

    @Test
    void eachConfigListsExactlyTheMixinsOfItsPackage() throws Exception {
        for (String config : new String[] {"overgrown_vegetation.mixins.json", "overgrown_vegetation.port.mixins.json"}) {
            String[] pkg = new String[1];
            List<String> listed = listed(config, pkg);
            for (String name : listed) {
                assertNotNull(getClass().getClassLoader().getResource(name.replace('.', '/') + ".class"), name + " exists");
            }
            assertEquals(listed.size(), listed.stream().distinct().count(), config + " lists each mixin once");
            // Both sides are sorted, so the order of the config's entries does not matter; an
            // extra or missing class fails the test.
            assertEquals(classesUnder(pkg[0]), listed.stream().sorted().toList(), config + " lists every mixin of " + pkg[0]);
        }
    }
}

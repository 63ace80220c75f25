/*
 * Checks getMinimumJavaVersion against a table that covers old betas, releases and snapshot ids on
 * both sides of each boundary, e.g. 21w18a needs 8 while 21w20a needs 16, and 24w13a needs 17
 * while 24w14a needs 21.
 */
package beldavex.rebase.java;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaManagerTest {
    @Test
    void minimumJavaIsWhatEachMinecraftVersionNeeds() throws Exception {
        JavaManager java = new JavaManager(Files.createTempDirectory("rebase-test"));
        Map<String, Integer> needs = Map.ofEntries(Map.entry("b1.7.3", 8), Map.entry("1.16.5", 8), Map.entry("21w18a", 8),
                Map.entry("21w20a", 16), Map.entry("1.17.1", 16), Map.entry("21w40a", 17), Map.entry("1.18.2", 17),
                Map.entry("1.20.4", 17), Map.entry("24w13a", 17), Map.entry("24w14a", 21), Map.entry("1.20.5", 21),
                Map.entry("1.20.6", 21), Map.entry("1.21.4", 21), Map.entry("25w02a", 21), Map.entry("26.1", 25));
        // The game version is the assertion message, so a failure names the version that got the
        // wrong answer.
        needs.forEach((mc, javaVersion) -> assertEquals(javaVersion, java.getMinimumJavaVersion(mc), mc));
    }
}

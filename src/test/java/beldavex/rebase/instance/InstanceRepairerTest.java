/*
 * Checks that the home screen's "Start script" action writes a start.sh that runs an instance's
 * server jar with its configured memory on a managed Java new enough for the instance's game
 * version. The test builds an app folder with one instance description, a small compiled jar whose
 * main prints its JVM arguments, and two scripts under java-runtimes that answer -version and
 * otherwise print their folder name and hand over to a real JDK 17. It then starts Rebase on that
 * folder and clicks the action. Once the notification naming the folder appears, it runs the
 * script and checks which runtime ran and which flags the server got.
 */
package beldavex.rebase.instance;

import beldavex.rebase.Rebase;
import beldavex.rebase.ui.screens.HomeScreen;
import beldavex.rescreen.util.Notification;
import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import static beldavex.rebase.UiDriver.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstanceRepairerTest {
    /** A JDK 17 of the machine (the Java a 1.17-1.20.4 server gets), else the one running the test. */
    static Path java17() throws Exception {
        // Lists /usr/lib/jvm for a directory whose name contains "-17-" and holds an executable
        // bin/java. If none matches, the running JDK is used. If the folder cannot be listed at
        // all, the catch falls back to the running JDK in the same way.
        try (Stream<Path> homes = Files.list(Path.of("/usr/lib/jvm"))) {
            return homes.filter(h -> Files.isExecutable(h.resolve("bin/java")) && h.getFileName().toString().matches(".*-17-.*"))
                    .findFirst().orElse(Path.of(System.getProperty("java.home"))).resolve("bin/java");
        } catch (Exception e) {
            return Path.of(System.getProperty("java.home"), "bin/java");
        }
    }

    /** A stand-in for a server jar: prints a start banner with the JVM options it got. */
    static void serverJar(Path jar) throws Exception {
        Path src = Files.createTempDirectory("server-src");
        Files.writeString(src.resolve("Server.java"), "public class Server { public static void main(String[] a) { System.out.println(\"Server started \""
                + " + java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()); } }");
        // Compiles with --release 8 so the class file loads on any JDK a script might hand over
        // to. The class file lands in the same temp folder the jar step reads it from.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-nowarn", "-d", src.toString(), src.resolve("Server.java").toString());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "Server");
        // The Main-Class attribute lets the jar start without naming a class.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("Server.class"));
            out.write(Files.readAllBytes(src.resolve("Server.class")));
        }
    }

    @Test
    void startScriptFromHomeStartsTheServerWithItsMemoryOnAFittingJava() throws Exception {
        Path app = Files.createTempDirectory("rebase-test");
        Path folder = Files.createDirectories(app.resolve("instances/survival"));
        Files.writeString(folder.resolve(Instance.FILE_NAME), """
                {"name": "Survival", "server": true, "versionId": "1.20.4", "serverSoftwareType": "PAPER", "settings": {"memory": "256M"}}""");
        serverJar(folder.resolve("paper-1.20.4-89.jar"));
        // Each script prints its own folder name first, so the output shows which of the two
        // runtimes the start script chose.
        for (String jdk : new String[]{"jdk-11.0.2", "jdk-17.0.9"}) { // managed runtimes; 11 is too old for 1.20.4
            Path java = Files.createDirectories(app.resolve("java-runtimes/" + jdk + "/bin")).resolve("java");
            // A call with -version prints an openjdk version line to stderr and exits 0;
            // jdk.substring(4) drops "jdk-", giving e.g. "17.0.9". Any other call echoes the name
            // and execs the real JDK with all arguments.
            Files.writeString(java, "#!/bin/sh\n[ \"$1\" = -version ] && { echo 'openjdk version \"" + jdk.substring(4) + "\"' >&2; exit 0; }\n"
                    + "echo " + jdk + "; exec '" + java17() + "' \"$@\"\n");
            java.toFile().setExecutable(true);
        }
        new Rebase(app);
        show(new HomeScreen());
        click(labelled("Survival", "Start script"));
        // The script is run only after the notification whose message is "Written in " plus the
        // instance folder has appeared.
        until(() -> Notification.getActive().stream().anyMatch(n -> ("Written in " + folder).equals(field(n, "message"))));

        // Starting from / shows the script does not depend on the caller's working directory.
        // stderr is merged so that all output is read as one stream.
        Process run = new ProcessBuilder(folder.resolve("start.sh").toString()).directory(new File("/")).redirectErrorStream(true).start();
        String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // Expected: the line jdk-17.0.9 from the chosen script, then the banner whose JVM
        // arguments begin with -Xmx256M (from the settings memory) followed by -XX:+UseZGC.
        assertTrue(output.startsWith("jdk-17.0.9\nServer started [-Xmx256M, -XX:+UseZGC"), output); // the flags on, as by default
    }
}

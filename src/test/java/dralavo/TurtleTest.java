/*
 * Tests the hosts-file builder end to end by starting dralavo.Main in a separate JVM whose working
 * directory is a JUnit temporary directory. Each test writes .env files under envs, runs the
 * program with a directory and an OS name, then checks the exit code, the console text and the
 * generated hosts_new file. The helpers ids and id read block numbers back out of the "# n /
 * Project /" header lines, so tests do not depend on the order in which files were processed.
 */
package dralavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dralavo.objects.EnvFile;

/** Runs dralavo.Main in a child JVM, as a user would, in a temporary working directory. */
class TurtleTest {

    /**
     * JUnit gives each test a fresh temporary directory, so env files and hosts_new never carry
     * over between tests.
     */
    @TempDir
    Path work;

    /**
     * The exit code, plus everything the child printed, with stderr merged into stdout.
     */
    record Run(int exit, String out) {}

    private Run run(String... args) throws IOException, InterruptedException {
        // Uses the test JVM's own java binary and classpath, so the child sees the same compiled
        // Main and EnvFile as the test.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "dralavo.Main"));
        command.addAll(List.of(args));
        // Merging stderr lets error messages be compared against the single out string.
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // test waits for it to exit.
        String out = new String(process.getInputStream().readAllBytes());
        return new Run(process.waitFor(), out);
    }

    private void env(String name, String project, String environment, String internalIp, String domains, String backOfficeDomains) throws IOException {
        Path dir = Files.createDirectories(work.resolve("envs"));
        // For example, env("noip.env", "NoIp", "Staging", null, ...) writes a file with no
        // INTERNAL_IP line at all.
        String text = (project == null ? "" : "PROJECTNAME=" + project + "\n") + (environment == null ? "" : "ENVIRONMENTTYPE=" + environment + "\n")
                + (internalIp == null ? "" : "INTERNAL_IP=" + internalIp + "\n") + "INTERNAL_FE_IP=10.0.9.9\n"
                + (domains == null ? "" : "DOMAINS=" + domains + "\n") + (backOfficeDomains == null ? "" : "BACKOFFICE_DOMAINS=" + backOfficeDomains + "\n");
        Files.writeString(dir.resolve(name), text);
    }

    private void twoValidEnvs() throws IOException {
        env("alpha.env", "Alpha", "Staging", "10.0.0.5", "alpha.example,www.alpha.example", "admin.alpha.example");
        env("beta.env", "Beta", "Production", "10.0.1.5", "beta.example", "admin.beta.example,cms.beta.example");
    }

    private String hosts() throws IOException {
        return Files.readString(work.resolve("hosts_new"));
    }

    /** The block ids in the hosts file, sorted. */
    private List<String> ids(String hosts) {
        // Ids are sorted as strings, so the expected lists hold strings and "10" would sort before
        // "2".
        return Pattern.compile("(?m)^# (\\d+) / ").matcher(hosts).results().map(match -> match.group(1)).sorted().toList();
    }

    private String id(String hosts, String project) {
        // Finds the first header for the project and fails the test, naming that project, when
        // there is none.
        Matcher matcher = Pattern.compile("(?m)^# (\\d+) / " + project + " /").matcher(hosts);
        assertTrue(matcher.find(), project);
        return matcher.group(1);
    }

    @Test
    void argumentsAreChecked() throws Exception {
        // A single argument gives the usage message and exit code 1.
        Run usage = run("envs");
        assertEquals(1, usage.exit());
        assertEquals("[Turtle] Usage: <env_directory> {mac|windows|linux}", usage.out().trim());

        // Valid env files exist here, so the failure comes from the OS check alone, and no
        // hosts_new must appear.
        twoValidEnvs();
        Run badOs = run("envs", "solaris");
        assertEquals(1, badOs.exit());
        assertEquals("[Turtle] Error: Please select a valid OS (mac, windows or linux).", badOs.out().trim());
        assertFalse(Files.exists(work.resolve("hosts_new")));
    }

    @Test
    void writesHostsFile() throws Exception {
        twoValidEnvs();
        Run run = run("envs", "linux");
        assertEquals(0, run.exit());
        assertEquals("[Turtle] Build completed successfully!", run.out().trim());

        String hosts = hosts();
        assertTrue(hosts.startsWith("### dralaVo Generated Hosts File "));
        // The fixed preamble must appear exactly, with LF endings on linux.
        assertTrue(hosts.contains(" ###\n\n127.0.0.1 localhost\n255.255.255.255 broadcasthost\n::1 localhost \nfe80::1%lo0 localhost\n\n"
                + "# TYO jump server fake alias\n203.0.113.14 jump-host.example\n\n"));
        assertEquals(List.of("1", "2"), ids(hosts));
        // The block number is looked up instead of assumed, since Alpha and Beta may get either 1
        // or 2.
        assertTrue(hosts.contains("# " + id(hosts, "Alpha") + " / Alpha / Staging / alpha.env\n# Frontend\n10.0.0.5 alpha.example www.alpha.example\n"
                + "# Backend\n10.0.9.9 admin.alpha.example\n\n"));
        assertTrue(hosts.contains("# " + id(hosts, "Beta") + " / Beta / Production / beta.env\n# Frontend\n10.0.1.5 beta.example\n"
                + "# Backend\n10.0.9.9 admin.beta.example cms.beta.example\n\n"));
        assertFalse(hosts.contains("\r"));
    }

    @Test
    void windowsGetsCrlfThroughout() throws Exception {
        twoValidEnvs();
        // A trailing slash on the directory and a capitalised OS name are both accepted.
        assertEquals(0, run("envs/", "Windows").exit());
        String hosts = hosts();
        assertTrue(hosts.contains("# Frontend\r\n10.0.0.5 alpha.example www.alpha.example\r\n"));
        assertTrue(hosts.endsWith("\r\n"));
        // Once every CRLF pair is removed, no bare LF may remain, so every line ends in CRLF.
        assertFalse(hosts.replace("\r\n", "").contains("\n"));
    }

    @Test
    void skipsInvalidFilesAndCountsOnlyWrittenBlocks() throws Exception {
        twoValidEnvs();
        // Of the ten files, only Alpha, Beta and noname.env are expected to become blocks,
        // numbered 1 to 3 with no gaps left by the skipped ones.
        env("alpha.env.old", "Old", "Staging", "10.0.2.1", "old.example", "old.example");
        env("migration.env", "Migration", "Staging", "10.0.2.2", "m.example", "m.example");
        env("blank.env", "Blank", "Staging", " ", "b.example", "b.example");
        env("noip.env", "NoIp", "Staging", null, "n.example", "n.example");
        env("noenv.env", "NoEnv", null, "10.0.2.3", "e.example", "e.example");
        env("integration.env", "Integration", "Integration", "10.0.2.4", "i.example", "i.example");
        env("test.env", "Gamma Test", "Staging", "10.0.2.5", "t.example", "t.example");
        env("noname.env", null, "Staging", "10.0.2.6", "x.example", "x.example");

        Run run = run("envs", "mac");
        assertEquals(0, run.exit());
        assertEquals("[Turtle] Build completed successfully!", run.out().trim());
        String hosts = hosts();
        assertEquals(List.of("1", "2", "3"), ids(hosts));
        // A missing PROJECTNAME still gives a block, with the literal text null as its project.
        assertTrue(hosts.contains(" / Alpha / ") && hosts.contains(" / Beta / ") && hosts.contains(" / null / Staging / noname.env\n"));
    }

    @Test
    void missingDomainListsAreReported() throws Exception {
        env("alpha.env", "Alpha", "Staging", "10.0.0.5", "alpha.example", "admin.alpha.example");
        env("eta.env", "Eta", "Staging", "10.0.5.5", null, "admin.eta.example");
        env("theta.env", "Theta", "Staging", "10.0.6.5", "theta.example", null);

        Run run = run("envs", "linux");
        assertEquals(0, run.exit());
        String hosts = hosts();
        String eta = id(hosts, "Eta");
        String theta = id(hosts, "Theta");
        // The reported ids are listed in string order, for example "2, 3".
        String lines = eta.compareTo(theta) < 0 ? eta + ", " + theta : theta + ", " + eta;
        assertTrue(run.out().contains("Front End Domains Problem when trying Eta.\n"));
        assertTrue(run.out().contains("Back End Domains Problem when trying Theta.\n"));
        // The exit code stays 0 even though the build is reported as unsuccessful.
        assertTrue(run.out().endsWith("[Turtle] Build was not successful. See lines " + lines + ". Aborting.\n"));
        assertTrue(hosts.contains("# Frontend\n10.0.0.5 alpha.example\n"));
        // A missing DOMAINS key leaves the Frontend header with no address line beneath it.
        assertTrue(hosts.contains("/ Eta / Staging / eta.env\n# Frontend\n# Backend\n10.0.9.9 admin.eta.example\n"));
    }

    @Test
    void missingOrEmptyDirectoryAborts() throws Exception {
        Files.createDirectories(work.resolve("empty"));
        // A missing directory and an empty one give the same message, including its double space.
        for (String dir : List.of("nowhere", "empty")) {
            Run run = run(dir, "linux");
            assertEquals(1, run.exit());
            assertEquals("[Turtle]  Error: Path not found - aborting.", run.out().trim());
        }
    }

    @Test
    void envFilePrintsItsFields() {
        // EnvFile.print runs in this JVM, so System.out is swapped for a buffer and restored in
        // finally, even if print throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            new EnvFile("Alpha", "Staging", "10.0.0.5", "10.0.0.6", "a.example,b.example", "admin.example", "alpha.env").print();
        } finally {
            System.setOut(stdout);
        }
        // The %n gives the platform line separator, so the expected text matches on any OS.
        assertEquals(String.format("Project Name: Alpha%nEnvironment: Staging%nInternal IP: 10.0.0.5%n"
                + "Frontend Domains: a.example,b.example%nBackend Domains: admin.example%n"), buffer.toString());
    }
}

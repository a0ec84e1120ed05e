/*
 * Checks the two command-line arguments, then passes the environment directory and the lowercased
 * OS name to a Builder and runs it. The Builder is kept in a static field because EnvFile reaches
 * it through getBuilder to report failures, so it must be set before build runs.
 */
package dralavo;

import java.io.IOException;
import java.net.URISyntaxException;

import dralavo.builder.Builder;

public class Main {

    private final static String app = "[Turtle] ";

    private static Builder builder;

    public static void main(String[] args) throws IOException, URISyntaxException {
        // Fewer than two arguments prints usage and exits with status 1; any arguments after the
        // second are ignored.
        if (args.length < 2) {
            System.out.printf("%sUsage: <env_directory> {mac|windows|linux}%n", app);
            System.exit(1);
        } else if (invalidOsSupplied(args[1].toLowerCase())) {
            System.out.printf("%sError: Please select a valid OS (mac, windows or linux).%n", app);
            System.exit(1);
        }
        String envDirectory = args[0];      // Get path to the environment files
        String operatingSystem = args[1].toLowerCase();   // Get operating system line ending type (mac, windows or linux)

        // The assignment must come before build, since getHostsEntry calls Main.getBuilder during
        // the build.
        builder = new Builder(envDirectory, operatingSystem);
        builder.build();
    }

    /**
     * True only when the name is none of the three lowercase names; the caller lowercases first,
     * so "Windows" passes.
     */
    private static boolean invalidOsSupplied(String suppliedOs) {
        return (! suppliedOs.equals("mac")) && (! suppliedOs.equals("windows")) && (! suppliedOs.equals("linux"));
    }

    public static Builder getBuilder() {
        return builder;
    }

    public static void setBuilder(Builder aBuilder) {
        builder = aBuilder;
    }

    public static String getApp() { return app; }

}

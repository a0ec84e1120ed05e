/*
 * Reads each file in the environment directory as a properties file, turns each into an EnvFile,
 * filters them, and appends their hosts blocks after a fixed header into hosts_new in the working
 * directory. build lists the directory, calls loadCustomerFromEnvFile per name, filters with
 * envIsValid, numbers the kept entries and writes the result. success and errorLines are shared
 * state: EnvFile updates them through Main.getBuilder while entries are generated, and
 * printSuccess reads them at the end.
 */
package dralavo.builder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import dralavo.Main;
import dralavo.objects.EnvFile;

public class Builder {

    /**
     * Starts true and is turned false only by setSuccess, which EnvFile calls when a domain line
     * fails.
     */
    private boolean success = true;
    private LinkedList<EnvFile> envfiles = new LinkedList<>();
    /**
     * Ids of failed entries; the same id is added twice when both its frontend and backend lines
     * fail.
     */
    private LinkedList<Integer> errorLines = new LinkedList<>();
    /**
     * The header is built when the Builder is constructed, so its timestamp is the construction
     * time, not the write time.
     */
    private String hostsFileToWrite = getHostsStart();
    private String envDirectory;
    private String operatingSystem;

    public Builder(String envDirectory, String operatingSystem) {
        this.envDirectory = envDirectory;
        this.operatingSystem = operatingSystem;
    }

    public void build() throws IOException, URISyntaxException {

        // Attempt to list all files in provided path
        File envDirectoryFile = new File(envDirectory);
        // File.list returns null when the path is not a readable directory; it gives bare names,
        // not full paths.
        String[] envFilePaths = envDirectoryFile.list(); // Populate string array with env file paths/names

        if (envFilePaths == null || envFilePaths.length == 0) {
            System.out.printf("%s Error: Path not found - aborting.%n",Main.getApp());
            System.exit(1);
        }

        // For every env file found
        for (String envFile : envFilePaths) {
            // Every listed name is loaded here; invalid files are only dropped later by
            // envIsValid.
            loadCustomerFromEnvFile(envFile);
        }

        // Populate the hosts file
        if (envfiles.size() > 0) {
            // idCount rises only for valid files, so written ids are consecutive: for A valid, B
            // ending ".old", C valid, A gets 1 and C gets 2.
            int idCount = 0;
            for (EnvFile file : envfiles) {
                if (envIsValid(file)) {
                    idCount++;
                    hostsFileToWrite += file.getHostsEntry(idCount);
                }
            }

            // The output goes to the process working directory, not to the environment directory.
            String workingDir = System.getProperty("user.dir") + File.separatorChar;
            String hostsFilePath = workingDir + "hosts_new";

            Files.deleteIfExists(Paths.get(hostsFilePath));

            // The file ends with one more line break, added before the conversion below.
            hostsFileToWrite += String.format("%n");

            // \R matches any line-break sequence, including an existing \r\n, so every break
            // becomes \r\n. For mac and linux the %n separator of the running JVM is kept.
            if (operatingSystem.equals("windows")) {
                hostsFileToWrite = hostsFileToWrite.replaceAll("\\R", "\r\n");    // Convert the line-endings to Windows-friendly format
            }

            // Write the hosts file
            PrintWriter out = new PrintWriter(hostsFilePath);
            out.print(hostsFileToWrite);
            out.close();
        } else {
            // This checks loaded files, not valid ones, so a directory holding only excluded files
            // still writes a header-only file.
            System.out.printf("%s Error: No customers found - aborting.%n", Main.getApp());
            System.exit(1);
        }

        // Must run after the loop above, because success is only set while getHostsEntry runs.
        printSuccess();
    }

    private void loadCustomerFromEnvFile(String envFile) throws IOException {
        Properties properties = new Properties();
        // Each file is opened inside envDirectory, with or without a trailing separator. Keys that
        // are absent become null fields.
        properties.load(new FileInputStream(new File(envDirectory, envFile)));

        String tempProjectName = properties.getProperty("PROJECTNAME");
        String tempEnvironment = properties.getProperty("ENVIRONMENTTYPE");
        String tempInternalIp = properties.getProperty("INTERNAL_IP");
        String tempInternalFeIp = properties.getProperty("INTERNAL_FE_IP");
        String tempFrontEndDomains = properties.getProperty("DOMAINS");
        String tempBackEndDomains = properties.getProperty("BACKOFFICE_DOMAINS");
        EnvFile tempEnvFile = new EnvFile(tempProjectName, tempEnvironment, tempInternalIp, tempInternalFeIp, tempFrontEndDomains, tempBackEndDomains, envFile);
        envfiles.add(tempEnvFile);
    }

    /**
     * Joins the ids with ", " and cuts the final two characters, so [3, 5] gives "3, 5".
     */
    public String getErrorLinesString() {
        String errorLineString = "";
        for (Integer line : errorLines) {
            errorLineString += line + ", ";
        }
        return errorLineString.substring(0, errorLineString.length() - 2);
    }

    public void printSuccess() {
        if (success) {
            System.out.printf(Main.getApp() + "Build completed successfully!%n");
        } else {
            System.out.printf(Main.getApp() + "Build was not successful. See lines %s. Aborting.%n", getErrorLinesString());
        }
    }

    /**
     * Excludes a file when its name ends in ".old" or "migration.env", when INTERNAL_IP is missing
     * or blank, or when ENVIRONMENTTYPE is missing or exactly "Integration" (case-sensitive). It
     * also excludes one whose PROJECTNAME contains " Test" with a leading space; a missing
     * PROJECTNAME passes.
     */
    private boolean envIsValid(EnvFile envFile) {
        return !envFile.getFileName().endsWith(".old") && envFile.getInternalIp() != null && !envFile.getInternalIp().trim().isEmpty() && envFile.getEnvironment() != null && !envFile.getEnvironment().equals("Integration") && !envFile.getFileName().endsWith("migration.env") && (envFile.getProjectName() == null || !envFile.getProjectName().contains(" Test"));
    }

    /**
     * "%%" is the format escape for a literal percent sign. The trailing %n%n leaves a blank line
     * before the first entry.
     */
    private String getHostsStart() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        return String.format("### dralaVo Generated Hosts File " + dateFormat.format(date) + " ###%n%n" + "127.0.0.1 localhost%n" + "255.255.255.255 broadcasthost%n" + "::1 localhost %n" + "fe80::1%%lo0 localhost%n%n" + "# TYO jump server fake alias%n" + "203.0.113.14 jump-host.example%n%n");
    }

    public void addErrorLine(int id) {
        errorLines.add(id);
    }

    // Getters/Setters ------------------------------------------------------------------------------------------------
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public LinkedList<Integer> getErrorLines() {
        return errorLines;
    }

    public void setErrorLines(LinkedList<Integer> errorLines) {
        this.errorLines = errorLines;
    }

}

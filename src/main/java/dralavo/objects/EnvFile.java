/*
 * Holds the values read from one env file and renders them as one hosts-file block. getHostsEntry
 * writes a comment line, then a frontend line pairing internalIp with the DOMAINS value, and a
 * backend line pairing internalFeIp with the BACKOFFICE_DOMAINS value, with commas turned into
 * spaces. Failures are reported to the Builder stored in Main, so that Builder must be set before
 * this is called.
 */
package dralavo.objects;

import dralavo.Main;

public class EnvFile {
    private String projectName;
    private String environment;
    private String internalIp;
    private String internalFeIp;
    private String frontEndDomains;
    private String backEndDomains;
    private String fileName;

    public EnvFile() {}

    public EnvFile(String projectName, String environment, String internalIp, String internalFeIp, String frontEndDomains, String backEndDomains, String fileName) {
        this.projectName = projectName;
        this.environment = environment;
        this.internalIp = internalIp;
        this.internalFeIp = internalFeIp;
        this.frontEndDomains = frontEndDomains;
        this.backEndDomains = backEndDomains;
        this.fileName = fileName;
    }

    /**
     * id appears in the comment header and is the value recorded by addErrorLine on failure.
     */
    public String getHostsEntry(int id) {
        String hostsEntry = "";

        hostsEntry += String.format("# %s / %s / %s / %s%n", id, projectName, environment, getFileName());
        hostsEntry += String.format("# Frontend%n");

        try {
            // A null frontEndDomains makes replaceAll throw NullPointerException, which is caught.
            // The line is then left out, the "# Frontend" header stays, and the build is marked
            // failed. A null internalIp just prints "null". For example, "a,b" becomes "a b".
            hostsEntry += String.format("%s %s%n", internalIp, frontEndDomains.replaceAll(",", " "));
        } catch (Exception ex) {
            System.out.printf("Front End Domains Problem when trying %s.%n", projectName);
            Main.getBuilder().setSuccess(false);
            Main.getBuilder().addErrorLine(id);
        }

        hostsEntry += String.format("# Backend%n");

        try {
            // Same handling as the frontend line, but this one uses internalFeIp and
            // backEndDomains.
            hostsEntry += String.format("%s %s%n", internalFeIp, backEndDomains.replaceAll(",", " "));
        } catch (Exception ex) {
            System.out.printf("Back End Domains Problem when trying %s.%n", projectName);
            Main.getBuilder().setSuccess(false);
            Main.getBuilder().addErrorLine(id);
        }

        // A blank line separates this block from the next.
        hostsEntry += String.format("%n");
        return hostsEntry;
    }

    /**
     * Leaves out internalFeIp and fileName.
     */
    public void print() {
        System.out.printf("Project Name: %s%nEnvironment: %s%nInternal IP: %s%nFrontend Domains: %s%nBackend Domains: %s%n",
                projectName, environment, internalIp, frontEndDomains, backEndDomains);
    }

    // Getters/Setters
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getInternalIp() {
        return internalIp;
    }

    public void setInternalIp(String internalIp) {
        this.internalIp = internalIp;
    }

    public String getInternalFeIp() { return internalFeIp; }

    public void setInternalFeIp(String internalFeIp) { this.internalFeIp = internalFeIp; }

    public String getFrontEndDomains() {
        return frontEndDomains;
    }

    public void setFrontEndDomains(String frontEndDomains) {
        this.frontEndDomains = frontEndDomains;
    }

    public String getBackEndDomains() {
        return backEndDomains;
    }

    public void setBackEndDomains(String backEndDomains) { this.backEndDomains = backEndDomains; }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}

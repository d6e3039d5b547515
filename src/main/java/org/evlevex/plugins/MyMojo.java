package org.evlevex.plugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Writes a EvleVex project file for this Maven project and runs the EvleVex console on it.
 *
 * @goal hi
 *
 * @phase process-sources
 */
public class MyMojo extends AbstractMojo {
    /**
     * @parameter expression="${session}"
     */
    private MavenSession session;

    /**
     * @parameter expression="${project}"
     */
    private MavenProject project;
    /**
     * Directory containing the generated output files.
     *
     * @parameter expression="${project.build.directory}"
     */
    private File outputDirectory;

    /**
     * Directory containing EvleVex.Console.exe.
     * @parameter
     */
    private String jarchitectpath;

    /**
     * Template EvleVex project file.
     * @parameter
     * @required
     */
    private File jdprojpath;

    /**
     * @parameter
     */
    private String templateproject;

    /**
     * @parameter
     */
    private String outputdir;

    /**
     * @parameter
     */
    private Boolean verbose;

    /**
     * @parameter
     */
    private Boolean stopIfCirticalErrors;

    public void execute() throws MojoExecutionException {
        StringBuilder sb = new StringBuilder();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(jdprojpath));
        } catch (FileNotFoundException e) {
            throw new MojoExecutionException("Template project file not found: " + jdprojpath, e);
        }
        Boolean insideassemblies = false;
        Boolean nameadded = false;
        try {
            String str = br.readLine();

            // Copy the template, replacing the contents of <Assemblies> with this project's pom.xml
           while (str != null) {

                // Runs on the first line after the <Assemblies> line, before that line is handled,
                // so the pom.xml entry comes right after the opening tag and only once. A template
                // without <Assemblies> is copied unchanged with no entry.
                if(insideassemblies && !nameadded){
                       // The path is joined with a backslash and lines end in CRLF.
                       sb.append("<Name>"+project.getBasedir().getAbsolutePath()+"\\pom.xml</Name>");
                       sb.append("\r\n");
                       nameadded = true;
                   }

                // The opening-tag line is appended here, and the flag it sets keeps the check
                // below from appending it again.
                if (str.contains("<Assemblies>") && !str.contains("</Assemblies>")){
                    sb.append(str);
                    sb.append("\r\n");
                    insideassemblies = true;
                }
                else if (str.contains("</Assemblies>")){
                    // Clearing the flag before the check below keeps the closing-tag line. Only
                    // the lines between the tags are dropped.
                    insideassemblies = false;
                }


                if(!insideassemblies){
                    sb.append(str);
                    sb.append("\r\n");

                }

                str = br.readLine();
            }
            br.close();
        } catch (IOException e) {
                     e.printStackTrace();
        }
        final String template = sb.toString();

        File directory = new File(outputDirectory.getAbsolutePath());
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // Fixed name, so each run overwrites the previous file.
        final File projectFile = new File(directory,"project.jdproj");
        System.out.println(projectFile.getAbsolutePath());
        FileWriter writer = null;
        try {
            writer = new FileWriter(projectFile);
            writer.write(template);
            // The console reads the file, so it must be on disk before the process starts
            writer.flush();
            // An argument array keeps paths with spaces as single arguments.
            String[] command = {jarchitectpath + "/EvleVex.Console.exe", projectFile.getAbsolutePath(), "/OutDir", outputDirectory.getAbsolutePath()};
            try {
                // Waits for the console, its output going to the build's output.
                new ProcessBuilder(command).inheritIO().start().waitFor();

            } catch (IOException e) {

                e.printStackTrace();

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

        } catch (IOException e) {
            // Only write errors fail the build. Launch errors are just printed.
            throw new MojoExecutionException("Error creating file " + projectFile, e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
	}
}

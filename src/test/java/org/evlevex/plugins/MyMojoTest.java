/*
 * Tests a Maven goal by creating it directly, injecting its private fields by reflection and
 * running it against a template and output folder in a per-test temporary directory. The execute
 * helper writes the template, sets four fields through set, runs the goal and returns the expected
 * project file, which read loads as UTF-8. The tests check the rewritten Assemblies block and log,
 * waiting for a slow console, an unchanged copy, and failure on a missing template or a file used
 * as the output directory.
 */
package org.evlevex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyMojoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Sets MyMojo's fields as Maven does, runs the goal and returns the project file it writes. */
    private File execute(String template, String jarchitectpath, File outputDirectory) throws Exception {
        // The fixed name means execute can run only once per test, since newFile throws if the
        // file already exists.
        File jdprojpath = tmp.newFile("template.jdproj");
        Files.write(jdprojpath.toPath(), template.getBytes(StandardCharsets.UTF_8));
        MavenProject project = new MavenProject();
        // The goal's output is expected to name this pom.xml path, so the first test derives its
        // expected text from it.
        project.setFile(new File(tmp.getRoot(), "pom.xml"));
        MyMojo mojo = new MyMojo();
        set(mojo, "project", project);
        set(mojo, "jdprojpath", jdprojpath);
        set(mojo, "jarchitectpath", jarchitectpath);
        set(mojo, "outputDirectory", outputDirectory);
        mojo.execute();
        return new File(outputDirectory, "project.jdproj");
    }

    private static void set(MyMojo mojo, String name, Object value) throws Exception {
        Field field = MyMojo.class.getDeclaredField(name);
        // getDeclaredField also finds private fields, but setting them needs this access change.
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void replacesAssembliesWithThePomAndStartsTheConsoleOnTheFile() throws Exception {
        File out = new File(tmp.getRoot(), "target/evlevex");
        File written = execute("<Project>\n  <Assemblies>\n    <Name>a.dll</Name>\n    <Name>b.dll</Name>\n"
                + "  </Assemblies>\n  <Rules />\n</Project>\n", new File("stubs").getAbsolutePath(), out);
        String pom = tmp.getRoot().getAbsolutePath() + "\\pom.xml";
        // Both Name entries collapse into one unindented entry for the pom, and every line ends in
        // CRLF although the template used LF.
        assertEquals("<Project>\r\n  <Assemblies>\r\n<Name>" + pom + "</Name>\r\n  </Assemblies>\r\n"
                + "  <Rules />\r\n</Project>\r\n", read(written));

        // The goal waits for the console, so its log is complete when the goal returns.
        assertEquals("Project: " + written.getAbsolutePath() + "\nAssembly: " + pom + "\n", read(new File(out, "EvleVex.log")));
    }

    @Test
    public void waitsForAConsoleThatTakesTime() throws Exception {
        File console = tmp.newFile("EvleVex.Console.exe");
        // The script writes to its third argument, so the assertion holds only if the goal passes
        // the output directory there and waits out the one-second sleep.
        Files.write(console.toPath(), "#!/bin/sh\nsleep 1\necho done > \"$3/done\"\n".getBytes(StandardCharsets.UTF_8));
        console.setExecutable(true);
        File out = tmp.newFolder("out");
        execute("<Project />\r\n", tmp.getRoot().getAbsolutePath(), out);
        assertTrue(new File(out, "done").exists());
    }

    @Test
    public void copiesATemplateWithoutAssembliesUnchangedWhenNoConsoleIsThere() throws Exception {
        String template = "<Project>\r\n  <Rules />\r\n</Project>\r\n";
        // The temporary root holds no console here, and with no Assemblies element the copy must
        // match byte for byte.
        assertEquals(template, read(execute(template, tmp.getRoot().getAbsolutePath(), tmp.newFolder("out"))));
    }

    @Test(expected = MojoExecutionException.class)
    public void failsWhenTheTemplateIsMissing() throws Exception {
        // Only the template field is set, so the exception has to come from the missing template
        // before the other fields are used.
        MyMojo mojo = new MyMojo();
        set(mojo, "jdprojpath", new File(tmp.getRoot(), "missing.jdproj"));
        mojo.execute();
    }

    @Test(expected = MojoExecutionException.class)
    public void failsWhenTheOutputDirectoryIsAFile() throws Exception {
        execute("<Project />\r\n", tmp.getRoot().getAbsolutePath(), tmp.newFile("out"));
    }
}

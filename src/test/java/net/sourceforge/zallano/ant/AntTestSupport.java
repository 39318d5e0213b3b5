package net.sourceforge.zallano.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a task as Ant does: a build file in a temporary folder defines both tasks by taskdef and
 * runs the given task element in its one target.
 */
public abstract class AntTestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the build logged at info level. */
    protected String log;

    protected File write(String name, String content) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()),
                StandardCharsets.UTF_8);
    }

    protected void run(String task) throws IOException {
        File build = write("build.xml", "<project default='t'>"
                + "<taskdef name='format' classname='" + FormatTask.class.getName() + "'/>"
                + "<taskdef name='formatxml' classname='" + FormatXmlTask.class.getName() + "'/>"
                + "<target name='t'>" + task + "</target></project>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true, "UTF-8");
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(ps);
        logger.setErrorPrintStream(ps);
        logger.setMessageOutputLevel(Project.MSG_INFO);
        Project project = new Project();
        project.addBuildListener(logger);
        project.init();
        // Surefire sets a basedir system property, which init() copied in.
        project.setBasedir(tmp.getRoot().getAbsolutePath());
        try {
            ProjectHelper.configureProject(project, build);
            project.executeTarget("t");
        } finally {
            log = out.toString("UTF-8");
        }
    }

    /** Runs the task, expects the build to fail with a message holding the text, file unchanged. */
    protected void assertFails(String task, String message, String name) throws IOException {
        String before = read(name);
        try {
            run(task);
            fail("build should fail");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
        assertEquals(before, read(name));
    }
}

/*
 * Checks the Java and XML formatters through their own methods, without a build. One test formats
 * a Java string and an XML stream in memory. The other runs validate and format on a properties
 * file in a temporary folder and expects its bytes to stay exactly as written, line terminator
 * included.
 */
package net.sourceforge.zallano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The formatters called directly, without Ant.
 */
public class LibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formatsJavaAndXmlText() throws Exception {
        JavaFormatter java = new JavaFormatter();
        // With the order java,org, the java.util import moves ahead of org.w3c and a blank line
        // separates the two groups. The class body is expected back re-indented with a tab.
        java.setSortOrder("java,org");
        assertEquals("import java.util.List;\n\nimport org.w3c.dom.Node;\nclass A {\n\tint x;\n}\n",
                java.format("import org.w3c.dom.Node;\nimport java.util.List;\nclass A {int x;}\n"));

        XmlFormatter xml = new XmlFormatter();
        // Indent size 1 gives one space before b. The expected text also gains a declaration with
        // lowercase utf-8 and a final newline, though the input had neither.
        xml.setIndentSize(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.reformat(new ByteArrayInputStream("<a><b>t</b></a>".getBytes(StandardCharsets.UTF_8)), out);
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<a>\n <b>t</b>\n</a>\n",
                out.toString("UTF-8"));
    }

    @Test
    public void leavesPropertiesWhenNotIncluded() throws Exception {
        File file = tmp.newFile("a.properties");
        Files.write(file.toPath(), "a=1\r\n".getBytes(StandardCharsets.UTF_8));
        JavaFormatter java = new JavaFormatter();
        // With properties excluded, validate and format must both return true while the CRLF
        // terminator survives.
        java.setIncludePropertiesFile(false);
        assertTrue(java.validate(file));
        assertTrue(java.format(file));
        assertEquals("a=1\r\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}

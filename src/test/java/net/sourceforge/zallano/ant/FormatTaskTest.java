/*
 * Runs the format task through a real Ant build on files in a temporary folder and compares the
 * results with exact expected text. The tests cover import sorting and grouping, code indentation
 * and spacing, and line separators for Java and properties files. They also check that verify-only
 * runs fail the build and leave files alone, how failonerror changes that, that a second run
 * changes nothing, and that settings are read from a conventions profile.
 */
package net.sourceforge.zallano.ant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatTaskTest extends AntTestSupport {

    /**
     * Mixes out-of-order imports, an import with leading spaces, trailing spaces and a one-line
     * method, so each default rule has something to change.
     */
    private static final String UNFORMATTED = "package demo;\n"
            + "import org.w3c.dom.Node;\n"
            + "import java.util.List;\n"
            + "  import javax.swing.JFrame;\n"
            + "import java.io.File;\n"
            + "class A {   \n"
            + "int x; // note   \n"
            + "      void f(){if(x>0){x=1;}}\n"
            + "}\n";

    /**
     * Expected result for sortOrder java,javax,org. Imports are grouped in that order with a blank
     * line between groups, but none after the package line or before the class. Indentation uses
     * tabs, and spaces surround operators and braces.
     */
    private static final String FORMATTED = "package demo;\n"
            + "import java.io.File;\n"
            + "import java.util.List;\n"
            + "\n"
            + "import javax.swing.JFrame;\n"
            + "\n"
            + "import org.w3c.dom.Node;\n"
            + "class A {\n"
            + "\tint x; // note\n"
            + "\tvoid f() {\n"
            + "\t\tif (x > 0) {\n"
            + "\t\t\tx = 1;\n"
            + "\t\t}\n"
            + "\t}\n"
            + "}\n";

    @Test
    public void formatsJavaInPlace() throws Exception {
        write("A.java", UNFORMATTED);
        run("<format sortOrder='java,javax,org'><fileset dir='.' includes='*.java'/></format>");
        assertEquals(FORMATTED, read("A.java"));
    }

    @Test
    public void rewritesPropertiesWithChosenSeparator() throws Exception {
        // The three lines end in LF, CRLF and a lone CR. The Windows setting must turn each into
        // CRLF, and the last line must end with one too.
        write("a.properties", "a=1\nb = two\r\n# c\r");
        run("<format lineSeparator='Windows'><fileset dir='.' includes='*.properties'/></format>");
        assertEquals("a=1\r\nb = two\r\n# c\r\n", read("a.properties"));
    }

    @Test
    public void verifyOnlyPassesFormattedAndFailsUnformatted() throws Exception {
        write("A.java", FORMATTED);
        String task = "<format sortOrder='java,javax,org' verifyOnly='true'>"
                + "<fileset dir='.' includes='*.java'/></format>";
        run(task);
        write("A.java", UNFORMATTED);
        // With UNFORMATTED written back, verify-only must fail, and assertFails also checks that
        // the file is untouched.
        assertFails(task, "Coding convention validation failed.", "A.java");
    }

    @Test
    public void failonerrorFalseTriesEveryFile() throws Exception {
        write("A.java", UNFORMATTED);
        write("B.java", UNFORMATTED);
        String files = "<fileset dir='.' includes='*.java'/></format>";
        assertFails("<format verifyOnly='true'>" + files,
                "Coding convention validation failed.", "A.java");
        // Splitting the log on the message gives one more piece than there are hits. One hit means
        // the default failonerror stops at the first failing file. With failonerror false both
        // files are reported, and B.java still stays unformatted.
        assertEquals(1, log.split("Coding convention not comply").length - 1);
        run("<format verifyOnly='true' failonerror='false'>" + files);
        assertEquals(2, log.split("Coding convention not comply").length - 1);
        assertEquals(UNFORMATTED, read("B.java"));
    }

    @Test
    public void groupsImportsByLevelWithStaticsLast() throws Exception {
        write("A.java", "import org.xml.sax.Parser;\n"
                + "import static java.util.Collections.sort;\n"
                + "import java.util.Map;\n"
                + "import org.w3c.dom.Node;\n"
                + "import java.io.File;\n"
                + "import java.util.List;\n"
                + "class A {\n}\n");
        // With groupImportLevel 2, imports group on their first two name parts. The listed
        // java.util and org.w3c groups come first in sortOrder order, the unlisted java.io and
        // org.xml follow, and the static import goes last in a group of its own.
        String task = "<format sortOrder='java.util,org.w3c' groupImportLevel='2'>"
                + "<fileset dir='.' includes='*.java'/></format>";
        run(task);
        String once = read("A.java");
        // A second run finds blank lines between imports that start at the first line.
        run(task);
        // Equality with the first result shows that the second pass changes nothing.
        assertEquals(once, read("A.java"));
        assertEquals("import java.util.List;\n"
                + "import java.util.Map;\n"
                + "\n"
                + "import org.w3c.dom.Node;\n"
                + "\n"
                + "import java.io.File;\n"
                + "\n"
                + "import org.xml.sax.Parser;\n"
                + "\n"
                + "import static java.util.Collections.sort;\n"
                + "class A {\n}\n", read("A.java"));
    }

    @Test
    public void keepsTrailingSpaceAndWritesMacSeparator() throws Exception {
        write("A.java", "class A {\nint x; // note   \n}\n");
        run("<format lineSeparator='MAC' removeTrailingSpace='false'>"
                + "<fileset dir='.' includes='*.java'/></format>");
        // MAC means a lone CR ends each line. With removeTrailingSpace false the three spaces
        // after the comment stay, while the indentation still becomes a tab.
        assertEquals("class A {\r\tint x; // note   \r}\r", read("A.java"));
    }

    @Test
    public void readsConventionsProfile() throws Exception {
        // The profile sets space indentation of size 2, so the field is expected indented by two
        // spaces instead of a tab.
        String profile = write("profile.xml", "<profiles version='1'><profile kind='CodeFormatterProfile'>"
                + "<setting id='org.eclipse.jdt.core.formatter.tabulation.char' value='space'/>"
                + "<setting id='org.eclipse.jdt.core.formatter.tabulation.size' value='2'/>"
                + "</profile></profiles>").getAbsolutePath();
        write("A.java", "class A {\nint x;\n}\n");
        run("<format conventions='" + profile + "'><fileset dir='.' includes='*.java'/></format>");
        assertEquals("class A {\n  int x;\n}\n", read("A.java"));
        // A profile path that does not exist must fail the build, name the path in the message and
        // leave A.java as it was.
        assertFails("<format conventions='" + profile + ".missing'><fileset dir='.'/></format>",
                "Can't find convention file: " + profile + ".missing", "A.java");
    }
}

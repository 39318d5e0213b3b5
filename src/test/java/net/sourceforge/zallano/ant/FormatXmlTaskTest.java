/*
 * Runs the XML format task through Ant on files in a temporary folder and checks the exact text it
 * writes. The tests cover indentation, attribute wrapping modes at a line width of 30, verify-only
 * with failonerror, DTD validation, and keeping the original declaration under another line
 * separator. withAttributes builds variants of one task string, and wrap uses it to format a
 * single element and cut out its lines.
 */
package net.sourceforge.zallano.ant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatXmlTaskTest extends AntTestSupport {

    /**
     * Holds a processing instruction, a comment, an element with three attributes, an empty
     * element, CDATA and text, so the formatter has to place each kind of node.
     */
    private static final String UNFORMATTED = "<?xml-stylesheet href=\"a.xsl\"?><root><!-- note --><item id=\"1\" name=\"first\""
            + " type=\"plain\"/><list><e></e><c><![CDATA[x<y]]></c><t>text</t></list></root>";

    /**
     * Expected with indent 2 and width 30: item's attributes wrap one per line under the first,
     * the empty e becomes self-closing, CDATA gets its own line and short text stays inline.
     */
    private static final String FORMATTED = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<?xml-stylesheet href=\"a.xsl\"?>\n"
            + "<root>\n"
            + "  <!-- note -->\n"
            + "  <item id=\"1\"\n"
            + "        name=\"first\"\n"
            + "        type=\"plain\"/>\n"
            + "  <list>\n"
            + "    <e/>\n"
            + "    <c>\n"
            + "      <![CDATA[x<y]]>\n"
            + "    </c>\n"
            + "    <t>text</t>\n"
            + "  </list>\n"
            + "</root>\n";

    /**
     * The fileset excludes build.xml because run writes the build file into the same folder under
     * an .xml name.
     */
    private static final String TASK = "<formatxml indentSize='2' lineWidth='30'>"
            + "<fileset dir='.' includes='*.xml' excludes='build.xml'/></formatxml>";

    @Test
    public void formatsXmlInPlace() throws Exception {
        write("a.xml", UNFORMATTED);
        run(TASK);
        assertEquals(FORMATTED, read("a.xml"));
    }

    @Test
    public void verifyOnlyPassesFormattedAndFailsUnformatted() throws Exception {
        String task = withAttributes("verifyOnly='true'");
        write("a.xml", FORMATTED);
        run(task);
        write("a.xml", UNFORMATTED);
        assertFails(task, "Xml format validation failed.", "a.xml");
        // With failonerror false the same failing check must not fail the build, and the file
        // still stays unformatted.
        run(withAttributes("verifyOnly='true' failonerror='false'"));
        assertEquals(UNFORMATTED, read("a.xml"));
    }

    /** Writes the element with the attributes, formats it with the task's attributes. */
    private String wrap(String attributes) throws Exception {
        write("a.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><r>"
                + "<item zeta=\"z\" id=\"1\" name=\"first\" alpha=\"aaaaaaaa\"/></r>");
        run(withAttributes(attributes));
        String result = read("a.xml");
        // Cuts from the two-space indented item through its end, dropping the declaration and the
        // r element lines.
        return result.substring(result.indexOf("  <item"), result.indexOf("</r>"));
    }

    private static String withAttributes(String attributes) {
        // Inserts the attributes right after the element name, which TASK holds only once.
        return TASK.replace("<formatxml ", "<formatxml " + attributes + " ");
    }

    @Test
    public void wrapsAttributesByMode() throws Exception {
        // By default each attribute after the first gets its own line, aligned eight spaces in,
        // which is two for indent plus six for the item tag and its space.
        assertEquals("  <item zeta=\"z\"\n        id=\"1\"\n        name=\"first\"\n"
                + "        alpha=\"aaaaaaaa\"/>\n", wrap(""));
        // WRAP_AS_NEED keeps zeta and id on the first line, which is 23 characters long. Adding
        // name="first" would reach 36, past the 30 width, so it wraps there.
        assertEquals("  <item zeta=\"z\" id=\"1\"\n        name=\"first\"\n"
                + "        alpha=\"aaaaaaaa\"/>\n", wrap("attrIndentMode='WRAP_AS_NEED'"));
        assertEquals("  <item zeta=\"z\" id=\"1\" name=\"first\" alpha=\"aaaaaaaa\"/>\n",
                wrap("attrIndentMode='NO_WRAP'"));
        // sortAttribute puts id and name first, and the unlisted zeta and alpha follow as alpha,
        // zeta. The two wrap flags move the first attribute and the closing bracket onto lines of
        // their own.
        assertEquals("  <item\n        id=\"1\"\n        name=\"first\"\n"
                + "        alpha=\"aaaaaaaa\"\n        zeta=\"z\"\n        />\n",
                wrap("attrIndentMode='ALWAYS_WRAP' wrapFirstAttribute='true'"
                        + " wrapClosingBracket='true' sortAttribute='id,name'"));
        // An unknown mode name must fail the build with the enum lookup message and leave a.xml
        // unchanged.
        assertFails(withAttributes("attrIndentMode='WRAP'"), "No enum constant", "a.xml");
    }

    @Test
    public void validatesAgainstDtd() throws Exception {
        String valid = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!DOCTYPE r [\n<!ELEMENT r (e*)>\n<!ELEMENT e EMPTY>\n]>\n"
                + "<r>\n  <e/>\n</r>\n";
        String task = "<formatxml indentSize='2' validateSchema='true'>"
                + "<fileset dir='.' includes='a.xml'/></formatxml>";
        // Removing the indented line break before e gives input the task must restore to the valid
        // text, internal DTD subset included.
        write("a.xml", valid.replace("\n  ", ""));
        run(task);
        assertEquals(valid, read("a.xml"));
        write("a.xml", valid.replace("<e/>", "<x/>"));
        // An undeclared element fails validation, and the parser's message is passed on in the
        // build failure.
        assertFails(task, "Element type \"x\" must be declared", "a.xml");
    }

    @Test
    public void normalizeFalseKeepsDeclarationAndSeparatorApplies() throws Exception {
        write("a.xml", "<?xml version=\"1.0\"?><r><e/></r>");
        // With normalize false the original declaration without an encoding is kept. The default
        // indent is expected as four spaces, and every line must end with CRLF.
        run("<formatxml normalize='false' lineSeparator='Windows'>"
                + "<fileset dir='.' includes='a.xml'/></formatxml>");
        assertEquals("<?xml version=\"1.0\"?>\r\n<r>\r\n    <e/>\r\n</r>\r\n", read("a.xml"));
    }
}

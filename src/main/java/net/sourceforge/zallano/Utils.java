package net.sourceforge.zallano;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Static helpers shared by the formatters and the Ant tasks.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Get the part of the file name after its last dot.
     * 
     * @param file File.
     * @return The extension without the dot, or "" if the name has none.
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        return index < 0 ? "" : name.substring(index + 1);
    }

    /**
     * Close without throwing. Null is ignored.
     * 
     * @param closeable Stream, reader or writer to close.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Read all lines, each without its line terminator (\n, \r\n or \r).
     * 
     * @param reader Reader to read from. It is not closed.
     * @return The lines.
     * @throws IOException if reading fails.
     */
    public static ArrayList<String> listLines(Reader reader) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Read all bytes left in the stream. The stream is not closed.
     * 
     * @param is Stream to read from.
     * @return The bytes read.
     * @throws IOException if reading fails.
     */
    public static byte[] readFully(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }

    /**
     * Parse XML into a DOM that keeps comments, CDATA sections and the document type.
     * 
     * @param is Stream to parse.
     * @param validating True to validate against the DTD. A validation error fails the parse.
     * @return The document.
     * @throws IOException if reading fails.
     * @throws SAXException if the XML is not well formed or not valid.
     * @throws ParserConfigurationException if no parser can be created.
     */
    public static Document parse(InputStream is, boolean validating)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(validating);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        builder.setErrorHandler(new ErrorHandler() {
            @Override
            public void warning(SAXParseException e) {
            }

            @Override
            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            @Override
            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        return builder.parse(is);
    }

    /**
     * Check for null, empty or whitespace only.
     * 
     * @param str String to check.
     * @return True if there is nothing but whitespace.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Write n spaces.
     */
    public static void indent(XMLStreamWriter writer, int n) throws XMLStreamException {
        StringBuilder sb = new StringBuilder();
        indent(sb, n);
        writer.writeCharacters(sb.toString());
    }

    /**
     * Write n spaces.
     */
    public static void indent(OutputStream os, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            os.write(' ');
        }
    }

    /**
     * Append n spaces.
     */
    public static void indent(StringBuilder sb, int n) {
        for (int i = 0; i < n; i++) {
            sb.append(' ');
        }
    }

    /**
     * Remove trailing whitespace.
     * 
     * @param str String to trim.
     * @return The string without trailing whitespace.
     */
    public static String trimRight(String str) {
        int end = str.length();
        while (end > 0 && Character.isWhitespace(str.charAt(end - 1))) {
            end--;
        }
        return str.substring(0, end);
    }
}

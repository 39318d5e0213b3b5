/*
 * Reformats an XML file in place by renaming it to a .bak backup, reading its bytes, and parsing
 * them twice: once into a DOM Document for content, and once with SAX to record the original
 * attribute order of every element with more than one attribute. The DOM is then written back
 * through an XMLStreamWriter with indentation, comment and text cleanup, and attribute wrapping.
 * Line breaks inside start tags and the DOCTYPE are written as raw bytes to the same OutputStream
 * the writer targets, so the writer is flushed before each raw write to keep the output in order.
 * writeAttribute consumes the SAX queue in the same start-tag order that writeElement walks the
 * DOM. Settings live in mutable fields set before formatting, and the SAX pass can switch
 * normalize on for the rest of the instance's life.
 */
package net.sourceforge.zallano;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XmlFormatter extends Formatter {
    
    /**
     * Charset used to turn line separators, DOCTYPE parts and the internal subset into raw bytes
     * for the output stream.
     */
    public static final String US_ASCII = "US-ASCII";
    
    /**
     * Controls line breaks between attributes in writeAttribute. WRAP_AS_NEED breaks only before
     * an attribute that would pass lineWidth. WRAP_ALL_IF_LONG puts every attribute on its own
     * line once the whole tag is too long. ALWAYS_WRAP does that for every tag, and NO_WRAP never
     * breaks.
     */
    public static enum AttrIndentMode {
        WRAP_AS_NEED,
        WRAP_ALL_IF_LONG,
        ALWAYS_WRAP,
        NO_WRAP,
        ;
        
        /**
         * Linear scan over values(), so an ordinal outside 0..3, such as 4 or -1, ends in
         * IllegalArgumentException.
         */
        public static AttrIndentMode fromOrdinal(int ordinal) {
            for (AttrIndentMode mode : AttrIndentMode.values()) {
                if (mode.ordinal() == ordinal) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Invalid ordinal form AttrIndentMode: " + ordinal);
        }
    }
    
    private String lineSeparator = "\n";
    private boolean validating;
    /**
     * Spaces per nesting level; multiplied by the depth to get each line's indent.
     */
    private int indentSize = 4;
    /**
     * Column limit checked when wrapping attributes and DOCTYPE identifiers; element text is never
     * wrapped.
     */
    private int lineWidth = 100;
    private AttrIndentMode attrIndentMode = AttrIndentMode.WRAP_ALL_IF_LONG;
    private boolean wrapFirstAttribute;
    /**
     * minAttrIndent and maxAttrIndent bound the continuation indent of wrapped attributes,
     * measured from the element's own indent.
     */
    private int minAttrIndent = 4;
    private int maxAttrIndent = 8;
    private boolean wrapClosingBracket;
    /**
     * When true, a missing encoding or version in the declaration becomes utf-8 or 1.0.
     */
    private boolean normalize = true;
    /**
     * Comma-separated list of attribute-name prefixes giving the preferred order; empty or null
     * keeps the source order.
     */
    private String sortAttribute;

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    public void setIndentSize(int indentSize) {
        this.indentSize = indentSize;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setAttrIndentMode(AttrIndentMode attrIndentMode) {
        this.attrIndentMode = attrIndentMode;
    }

    public void setWrapFirstAttribute(boolean wrapFirstAttribute) {
        this.wrapFirstAttribute = wrapFirstAttribute;
    }

    public void setMinAttrIndent(int minAttrIndent) {
        this.minAttrIndent = minAttrIndent;
    }

    public void setMaxAttrIndent(int maxAttrIndent) {
        this.maxAttrIndent = maxAttrIndent;
    }

    public void setWrapClosingBracket(boolean wrapClosingBracket) {
        this.wrapClosingBracket = wrapClosingBracket;
    }
    
    public void setNormalize(boolean normalize) {
        this.normalize = normalize;
    }
    
    public void setSortAttribute(String sortAttribute) {
        this.sortAttribute = sortAttribute;
    }

    @Override
    public boolean format(File file) throws IOException {
        // The original is renamed first; if the rename fails, false is returned and nothing is
        // touched.
        File bak = new File(file.getAbsolutePath() + ".bak");
        if (!file.renameTo(bak)) {
            return false;
        }
        
        InputStream is = null;
        OutputStream os = null;
        
        try {
            is = new FileInputStream(bak);
            // The whole file is loaded into memory and re-wrapped as a ByteArrayInputStream
            // because reformat needs mark/reset to read the input twice.
            byte[] content = Utils.readFully(is);
            is.close();
            is = new ByteArrayInputStream(content);
            os = new FileOutputStream(file);
            reformat(is, os);
            os.close();
            os = null;
            // The backup is deleted only after the output is fully written and closed; if parsing
            // or writing throws, the .bak file still holds the original content.
            if (!bak.delete()) { // remove backup file after formatting.
                throw new IOException("Failed to remove backup file: " + bak.getAbsolutePath());
            }
            return true;
        } catch (SAXException e) {
            throw new IOException(e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        } finally {
            Utils.closeQuietly(is);
            Utils.closeQuietly(os);
        }
    }
    
    public void reformat(InputStream is, OutputStream os)
            throws IOException, SAXException, ParserConfigurationException, XMLStreamException {
        if (is.markSupported()) {
            // The mark limit of Integer.MAX_VALUE lets reset() rewind across the whole document
            // after the DOM parse has consumed it.
            is.mark(Integer.MAX_VALUE);
        } else {
            throw new IllegalArgumentException("InputStream must support mark().");
        }
        Document doc = Utils.parse(is, validating);
        is.reset();
        // The SAX pass must run before writeDocument, because it may force normalize on and it
        // builds the attribute-order queue the writer consumes.
        Deque<AttrInfo> queue = getAttrOrder(is);
        writeDocument(doc, os, queue);
    }
    
    private Deque<AttrInfo> getAttrOrder(InputStream is) throws IOException, SAXException {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        // Reporting namespace-prefix attributes makes xmlns declarations appear in the SAX
        // attribute list, so the recorded count can match the DOM attribute count that
        // writeAttribute checks against.
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        FormatContentHandler handler = new FormatContentHandler();
        reader.setContentHandler(handler);
        // The handler resolves every external entity to an empty source, so the SAX pass does not
        // load external DTDs or entities.
        reader.setEntityResolver(handler);
        InputSource inputSource = new InputSource(is);
        reader.parse(inputSource);
        
        // Any character above 0x7F in character data forces normalize on, so a document without a
        // declared encoding gets utf-8. The flag stays set for later calls on this instance.
        if (handler.needEncoding()) {
            normalize = true;
        }
        
        return handler.getElements();
    }
    
    private void writeDocument(Document doc, OutputStream os, Deque<AttrInfo> queue)
            throws IOException, XMLStreamException {
        String encoding = doc.getXmlEncoding();
        String version = doc.getXmlVersion();
        if (normalize) {
            if (encoding == null) {
                encoding = "utf-8";
            }
            if (version == null) {
                version = "1.0";
            }
        }
        
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        // The encoding given here also goes into the XML declaration; with normalize off and no
        // declared encoding, the value is null.
        XMLStreamWriter writer = factory.createXMLStreamWriter(os, encoding);
        writer.writeStartDocument(encoding, version);
        NodeList nl = doc.getChildNodes();
        boolean needIndent = true;
        // needIndent is threaded through the siblings: each writeNode result tells the next
        // sibling whether to start on a new indented line.
        for (int i = 0, len = nl.getLength(); i < len; i++) {
            needIndent = writeNode(writer, os, nl.item(i), needIndent, 0, queue);
        }
        // Ends the output with a line break after the last top-level node.
        writer.writeCharacters(lineSeparator);
        writer.writeEndDocument();
        writer.flush();
    }
    
    /**
     * True when every child is a text node that Utils.isEmpty accepts, and also when there are no
     * children. Such an element is written as an empty-element tag and its text is dropped. A
     * child comment or element makes it non-empty.
     */
    private boolean isEmpty(NodeList nodeList) {
        for (int i = 0, len = nodeList.getLength(); i < len; i++) {
            Node node = nodeList.item(i);
            if ((node.getNodeType() != Node.TEXT_NODE)
                    || (!Utils.isEmpty(node.getNodeValue()))) {
                return false;
            }
        }
        return true;
    }
    
    private boolean writeNode(XMLStreamWriter writer, OutputStream os, Node node,
            boolean needIndent, int indent, Deque<AttrInfo> queue)
            throws XMLStreamException, IOException {
        int nodeType = node.getNodeType();
        // Text decides its own line breaks and returns whether the following node needs a new
        // line. Every other node kind starts on a fresh indented line when asked to.
        if (nodeType == Node.TEXT_NODE) {
            return writeText(writer, node, indent);
        } else {
            if (needIndent) {
                writer.writeCharacters(lineSeparator);
                Utils.indent(writer, indent * indentSize);
            }
        }
        switch(nodeType) {
            case Node.ATTRIBUTE_NODE:
                throw new IllegalStateException("Should not happen.");
            case Node.ELEMENT_NODE:
                writeElement(writer, os, (Element) node, indent, queue);
                break;
            case Node.TEXT_NODE:
                throw new IllegalStateException("Should not happen.");
            case Node.CDATA_SECTION_NODE:
                writer.writeCData(node.getNodeValue());
                // This and every other handled non-text case return true, so the node after them
                // always begins on a new line.
                return true;
            case Node.ENTITY_REFERENCE_NODE:
                writer.writeEntityRef(node.getNodeName());
                break;
            case Node.ENTITY_NODE:
                writeEntity(writer, (Entity) node);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                writer.writeProcessingInstruction(node.getNodeName(), node.getNodeValue());
                break;
            case Node.COMMENT_NODE:
                writeComment(writer, (Comment)node, indent);
                break;
            case Node.DOCUMENT_NODE:
                throw new IllegalStateException("Should not happen.");
            case Node.DOCUMENT_TYPE_NODE:
                writeDocumentType(writer, os, (DocumentType)node);
                break;
            case Node.DOCUMENT_FRAGMENT_NODE:
                throw new IllegalStateException("Not supported.");
            case Node.NOTATION_NODE:
                throw new IllegalStateException("Should not happen.");
            default:
                throw new IllegalStateException("Unkown node type: " + nodeType);
        }
        return true;
    }
    
    /**
     * Wraps attributes by writing line breaks and spaces straight to os between writer calls. pos
     * estimates the current column so the code can decide where to break.
     */
    private void writeAttribute(XMLStreamWriter writer, OutputStream os,
            Element element, int indent, Deque<AttrInfo> queue)
            throws XMLStreamException, IOException {
        // write out anything we have so far.
        writer.flush();
        String tagName = element.getTagName();
        NamedNodeMap nnm = element.getAttributes();
        int size = nnm.getLength();
        if (size == 0) {
            return;
        }
        byte[] lf = lineSeparator.getBytes(US_ASCII);
        // position of '<tagname ...'
        int pos = (indent * indentSize) + tagName.length() + 1;
        int attrIndent;
        // Continuation indent: with the defaults min 4 and max 8, "bean" (4 + 1 = 5, between 3 and
        // 7) aligns under its first attribute at base + 5. "a" is raised to base + 3, and
        // "property" (9 > 7) is capped at base + 7.
        if (tagName.length() + 1 > maxAttrIndent - 1) {
            attrIndent = indent * indentSize + maxAttrIndent - 1;
        } else {
            if (tagName.length() + 1 < minAttrIndent - 1) {
                attrIndent = indent * indentSize + minAttrIndent - 1;
            } else {
                attrIndent = indent * indentSize + tagName.length() + 1;
            }
        }
        boolean needWrap;
        if (attrIndentMode == AttrIndentMode.ALWAYS_WRAP) {
            needWrap = true;
        } else if (attrIndentMode == AttrIndentMode.NO_WRAP) {
            needWrap = false;
        } else {
            int total = 0;
            for (int i = 0; i < size; i++) {
                Attr attr = (Attr) nnm.item(i);
                // Each attribute is estimated as name + value + 4 for the leading space, '=' and
                // two quotes. Escaping is not counted.
                total += attr.getName().length() + attr.getValue().length() + 4;
            }
            needWrap = pos + total > lineWidth;
        }
        if (needWrap) {
            if (wrapFirstAttribute) {
                os.write(lf);
                Utils.indent(os, attrIndent);
                // Setting pos to attrIndent + 1 marks a freshly started continuation line, which
                // the wrap test below uses to avoid breaking before the first attribute on it.
                pos = attrIndent + 1;
            }
        }
        if (size > 1) {
            // The handler records only elements with more than one attribute, so the queue is
            // polled only here. A tag name or attribute count that differs from the DOM ends in
            // IllegalStateException.
            AttrInfo ai = queue.pollFirst();
            if (!tagName.equals(ai.getTagName())) {
                throw new IllegalStateException("Unexpected element: " + ai.getTagName());
            }
            ArrayList<String> orders = ai.getAttrs();
            if (orders.size() != size) {
                throw new IllegalStateException("Attribute size: " + tagName + ", "
                        + orders.size() + ", need: " + size);
            }
            if (!Utils.isEmpty(sortAttribute)) {
                // Sorts the name list held by the AttrInfo in place, and attributes are then
                // fetched from the DOM by name in that order.
                Collections.sort(orders, new AttrComparator(sortAttribute));
            }
            for (int i = 0; i < size; i++) {
                Attr attr = (Attr) nnm.getNamedItem(orders.get(i));
                int len = attr.getName().length() + attr.getValue().length() + 4;
                // No wrap happens in NO_WRAP mode or when the line was just started, so one
                // attribute longer than lineWidth never produces an empty line.
                if (attrIndentMode != AttrIndentMode.NO_WRAP
                        && pos != attrIndent + 1 && pos + len > lineWidth) {
                    os.write(lf);
                    Utils.indent(os, attrIndent);
                    pos = attrIndent + 1;
                }
                // Raw line breaks go out before the writer emits the attribute, and the writer is
                // flushed after it, so both paths stay in order on os.
                os.flush();
                writer.writeAttribute(attr.getName(), attr.getValue());

                writer.flush();
                pos += len;
                if ((needWrap && attrIndentMode == AttrIndentMode.WRAP_ALL_IF_LONG)
                        || attrIndentMode == AttrIndentMode.ALWAYS_WRAP) {
                    // Adding lineWidth pushes pos past the limit, so the next attribute always
                    // wraps and each attribute ends up on its own line.
                    pos += lineWidth;
                } else if (attrIndentMode == AttrIndentMode.NO_WRAP) {
                    // Resetting to 0 keeps pos small. NO_WRAP is already excluded from the wrap
                    // test above.
                    pos = 0;
                }
            }
            // Moves the closing bracket onto its own line, one column right of the attribute
            // indent.
            if (needWrap && wrapClosingBracket) {
                writer.flush();
                os.write(lf);
                Utils.indent(os, attrIndent + 1);
            }
        } else {
            // A single attribute is written as-is with no wrapping and no queue lookup, matching
            // the handler, which records nothing for it.
            if (size == 1) {
                Attr attr = (Attr) nnm.item(0);
                writer.writeAttribute(attr.getName(), attr.getValue());
            }
        }
    }
    
    private void writeElement(XMLStreamWriter writer, OutputStream os,
            Element element, int indent, Deque<AttrInfo> queue)
            throws XMLStreamException, IOException {
        String tagName = element.getTagName();
        NodeList nl = element.getChildNodes();
        boolean empty = isEmpty(nl);
        // The choice between an empty-element and a start tag must be made before writeAttribute,
        // since attributes attach to the tag just opened.
        if (empty) {
            writer.writeEmptyElement(tagName);
        } else {
            writer.writeStartElement(tagName);
        }
        writeAttribute(writer, os, element, indent, queue);
        
        if (!empty) {
            int len = nl.getLength();
            boolean needIndent = true;
            for (int i = 0; i < len; i++) {
                Node node = nl.item(i);
                // Children go one level deeper, and each child's result sets whether the next
                // child starts on a new line.
                needIndent = writeNode(writer, os, node, needIndent, indent + 1, queue);
            }
            // The end tag gets its own indented line only if the last child asked for one. Text
            // that ends inline keeps the end tag on the same line.
            if (needIndent) {
                writer.writeCharacters(lineSeparator);
                Utils.indent(writer, indent * indentSize);
            }
            writer.writeEndElement();
        }
    }
    
    /**
     * Writes the DOCTYPE as raw ASCII bytes while tracking the column in pos, and moves an
     * identifier to a new line indented by indentSize when it would pass lineWidth.
     */
    private void writeDocumentType(XMLStreamWriter writer, OutputStream os,
            DocumentType docType) throws XMLStreamException, IOException {
        writer.flush();
        int pos = "<!DOCTYPE ".length();
        os.write("<!DOCTYPE ".getBytes(US_ASCII));
        pos += docType.getName().length();
        os.write(docType.getName().getBytes(US_ASCII));
        String publicId = docType.getPublicId();
        String systemId = docType.getSystemId();
        byte[] lf = lineSeparator.getBytes(US_ASCII);
        // Example: name "html" gives pos 10 + 4 = 14, and " PUBLIC" makes it 21. A quoted id of 40
        // characters fits (40 + 21 + 1 = 62 ≤ 100), so it follows a space and pos becomes 62.
        if (publicId != null) {
            publicId = '"' + publicId + '"';
            //<!DOCTYPE ...     SYSTEM "..."     PUBLIC "..."
            pos += " PUBLIC".length();
            os.write(" PUBLIC".getBytes(US_ASCII));
           
            int len = publicId.length();
            if (len + pos + 1 > lineWidth) {
                os.write(lf);
                Utils.indent(os, indentSize);
                pos = indentSize + len;
            } else {
                os.write(' ');
                pos += len + 1;
            }
            os.write(publicId.getBytes(US_ASCII));
        }
        if (systemId != null) {
            systemId = '"' + systemId + '"';
            // After a public id, the system id follows without a keyword, as the PUBLIC form of
            // the declaration requires. Only a lone system id gets " SYSTEM".
            if (publicId == null) {
                pos += " SYSTEM".length();
                os.write(" SYSTEM".getBytes(US_ASCII));
            }
            int len = systemId.length();
            if (len + pos + 1 > lineWidth) {
                os.write(lf);
                Utils.indent(os, indentSize);
            } else {
                os.write(' ');
            }
            os.write(systemId.getBytes(US_ASCII));
        }
        String subset = docType.getInternalSubset();
        // The internal subset is written verbatim on the line after " [", and the closing ']'
        // follows it directly.
        if (!Utils.isEmpty(subset)) {
            os.write(" [".getBytes(US_ASCII));
            os.write(lf);
            os.write(subset.getBytes(US_ASCII));
            os.write(']');
        }
        os.write('>');
        os.flush();
    }
    
    /**
     * Cleans up multi-line comments and writes single-line comments unchanged.
     */
    private void writeComment(XMLStreamWriter writer, Comment comment, int indent)
            throws XMLStreamException, IOException {
        String text = comment.getNodeValue();
        ArrayList<String> lines = Utils.listLines(new StringReader(text));
        StringBuilder sb = new StringBuilder(text.length() + indent * indentSize + 6);
        int size = lines.size();
        // Drops trailing lines that are blank after trimming, scanning backwards until the first
        // line with content.
        for (int i = size - 1; i >= 0; i--) {
            String line = lines.get(i).trim();
            if (line.length() == 0) {
                lines.remove(i);
            } else {
                break;
            }
        }
        size = lines.size();
        // Runs of blank lines collapse to one, and each line loses trailing whitespace. The indent
        // appended at the end lines "-->" up with the surrounding element.
        if (size > 1) {
            boolean empty = false;
            for (String line : lines) {
                if (Utils.isEmpty(line)) {
                    if (!empty) {
                        empty = true;
                        sb.append(lineSeparator);
                    }
                } else {
                    empty = false;
                    sb.append(Utils.trimRight(line));
                    sb.append(lineSeparator);
                }
            }
            Utils.indent(sb, indent * indentSize);
        } else {
            sb.append(text);
        }
        
        writer.writeComment(sb.toString());
    }
    
    private boolean writeText(XMLStreamWriter writer, Node node, int indent)
            throws XMLStreamException, IOException {
        // An Element node, for example, always has children that are Text nodes,
        // and an Attr node is always a parent to a Text node.
        String text = node.getNodeValue();
        ArrayList<String> lines = Utils.listLines(new StringReader(text));
        // if the last char of the text is '\r' or '\n'.
        if (text.length() > 0) {
            char c = text.charAt(text.length() - 1);
            if (c == '\r' || c == '\n') {
                lines.add("");
            }
        }
        int size = lines.size();
        boolean emptyLine = false;
        // For text that Utils.isEmpty accepts, a single line break is kept when there are more
        // than two lines, so one blank line between siblings survives. True always tells the
        // caller to indent the next node.
        if (Utils.isEmpty(text)) {
            // add at most one empty line.
            if (size > 2) {
                writer.writeCharacters(lineSeparator);
            }
            return true;
        } else {
            for (int i = 0; i < size; i++) {
                String line = lines.get(i);
                // Blank lines inside the text are dropped: a run of them produces the same single
                // line break as two adjacent lines. Lines are written without re-indenting.
                if (Utils.isEmpty(line)) {
                    emptyLine = true;
                    continue;
                } else {
                    if (emptyLine) {
                        writer.writeCharacters(lineSeparator);
                        emptyLine = false;
                    } else {
                        if (i > 0) {
                            writer.writeCharacters(lineSeparator);
                        }
                    }
                }
                writer.writeCharacters(line);
            }
        }
        // True only when the text ended in a blank line or line break; otherwise the next node
        // continues on the same line.
        return emptyLine;
    }
    
    private void writeEntity(XMLStreamWriter writer, Entity entity)
            throws XMLStreamException {
        // An Entity node is written as an empty element named after the entity.
        writer.writeEmptyElement(entity.getNodeName());
    }
    
    /**
     * SAX handler that records, in start-tag order, the qualified attribute names of each element
     * with more than one attribute. It also notes whether any character data holds a non-ASCII
     * character. A recorded element is held as pending and added to the queue on the next event,
     * using the locator's position at that point.
     */
    private static class FormatContentHandler implements ContentHandler, EntityResolver {
        
        private Deque<AttrInfo> elements = new ArrayDeque<AttrInfo>();
        
        private Locator documentLocator;
        
        private AttrInfo pendingElement;
        
        private boolean needEncoding;
        
        public FormatContentHandler() {
        }
        
        @Override
        public void setDocumentLocator(Locator documentLocator) {
            this.documentLocator = documentLocator;
        }
        
        @Override
        public void characters(char[] ch, int start, int length) {
            if (!needEncoding) { // check if need change encoding
                for (int i = start; i < start + length; i++) {
                    // One character above 0x7F is enough to set the flag, and scanning stops once
                    // it is set.
                    if (ch[i] > '\u007f') {
                        needEncoding = true;
                        break;
                    }
                }
            }
            addPendingElement();
        }

        @Override
        public void endDocument() {
            addPendingElement();
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            addPendingElement();
        }

        @Override
        public void endPrefixMapping(String prefix) {
            addPendingElement();
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) {
            addPendingElement();
        }

        @Override
        public void processingInstruction(String target, String data) {
            addPendingElement();
        }

        @Override
        public void skippedEntity(String name) {
            addPendingElement();
        }

        @Override
        public void startDocument() {
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes atts) {
            addPendingElement();
            int size = atts.getLength();
            // Elements with zero or one attribute are not recorded, which matches the size > 1
            // check in writeAttribute.
            if (size > 1) {
                pendingElement = new AttrInfo(qName, atts);
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            addPendingElement();
        }
        
        private void addPendingElement() {
            if (pendingElement != null) {
                // The locator position at the next event marks where the start tag ended, and that
                // is stored before queueing.
                pendingElement.setEndLine(documentLocator.getLineNumber());
                pendingElement.setEndColumn(documentLocator.getColumnNumber());
                elements.add(pendingElement);
                pendingElement = null;
            }
        }

        public Deque<AttrInfo> getElements() {
            return elements;
        }

        public boolean needEncoding() {
            return needEncoding;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // An empty reader stands in for every external entity or DTD, so such references
            // resolve to no content.
            return new InputSource(new StringReader(""));
        }
    }
    
    /**
     * Per-element record of the tag name and attribute qualified names in source order.
     * writeAttribute looks these names up in the DOM with getNamedItem.
     */
    private static final class AttrInfo {
      
        private String tagName;
        
        private ArrayList<String> attrs; // attribute names
       
        private int startLine;
        
        private int endLine;
        
        private int startColumn;
        
        private int endColumn;
        
        public AttrInfo(String tagName, Attributes attributes) {
            this.tagName = tagName;
            int size = attributes.getLength();
            attrs = new ArrayList<String>(size);
            for (int i = 0; i < size; i++) {
                attrs.add(attributes.getQName(i));
            }
        }

        public void setStartLine(int startLine) {
            this.startLine = startLine;
        }

        public void setEndLine(int endLine) {
            this.endLine = endLine;
        }

        public void setStartColumn(int startColumn) {
            this.startColumn = startColumn;
        }

        public void setEndColumn(int endColumn) {
            this.endColumn = endColumn;
        }

        public ArrayList<String> getAttrs() {
            return attrs;
        }

        public String getTagName() {
            return tagName;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getEndLine() {
            return endLine;
        }

        public int getStartColumn() {
            return startColumn;
        }

        public int getEndColumn() {
            return endColumn;
        }
    }
    
    /**
     * Ranks each attribute by the position of the longest matching prefix in the comma-separated
     * order string. Names that match no prefix get Integer.MAX_VALUE and sort last, and equal
     * ranks fall back to alphabetical order. For "id,name,xmlns", the names class, xmlns:a and id
     * sort as id, xmlns:a, class.
     */
    private static final class AttrComparator implements Comparator<String>, Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String[] orders;
        
        public AttrComparator(String order) {
            // Entries are not trimmed, so in "id, name" the second entry includes a leading space
            // and matches only names starting with a space.
            orders = order.split(",");
        }

        @Override
        public int compare(String o1, String o2) {
            int index1 = getIndex(o1);
            int index2 = getIndex(o2);
            if (index1 < index2) {
                return -1;
            } else if (index1 > index2) {
                return 1;
            }
            return o1.compareTo(o2);
        }
        
        private int getIndex(String attr) {
            int index = Integer.MAX_VALUE;
            for (int i = 0; i < orders.length; i++) {
                if (attr.startsWith(orders[i])) {
                    // For prefixes "x,xmlns", the name "xmlns:a" matches both, and the longer
                    // "xmlns" wins with index 1. Between matching prefixes of equal length, the
                    // earlier one is kept.
                    if (index == Integer.MAX_VALUE
                            || orders[i].length() > orders[index].length()) {
                        index = i;
                    }
                }
            }
            return index;
        }
    }
}

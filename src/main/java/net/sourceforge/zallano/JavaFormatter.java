/*
 * Formats Java sources with the Eclipse JDT code formatter and then post-processes the result. The
 * post-processing rewrites line delimiters to one separator, strips trailing whitespace, and sorts
 * the import block into groups separated by blank lines. Properties files get only the delimiter
 * rewrite. Settings live in mutable fields, and format writes into the options map it shares with
 * the caller, so they carry over between calls until reset. format(File) rewrites files in place
 * behind a .bak rename, while validate only reports whether a file already matches its formatted
 * form.
 */
package net.sourceforge.zallano;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.internal.compiler.util.Util;
import org.eclipse.jdt.internal.formatter.DefaultCodeFormatter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class JavaFormatter extends Formatter {

	private static final String JAVA_COMPILER_VERSION = "org.eclipse.jdt.core.compiler.source";
	
	private static final String DEFAULT_JAVA_VERSION = "1.7";
	
	/**
	 * Passed to DefaultCodeFormatter and held by reference, so format and reset change the
	 * caller's map too.
	 */
	private Map<String, String> options;
	
	private String charset;
	
	private String javaSourceVersion;
	
	private boolean removeTrailingSpace = true;
	
	private boolean includePropertiesFile = true;
	
	/**
	 * Number of leading package segments that name an import group; with 1, java.util.List falls
	 * in group java.
	 */
	private int groupImportLevel = 1;
	
	private String lineSeparator = "\n";
	
	/**
	 * Group name to rank from setSortOrder; a group that is not listed sorts after every listed
	 * group.
	 */
	private Map<String, Integer> sortOrder;
	
	public JavaFormatter() {
		this(new HashMap<String, String>());
	}
	
	public JavaFormatter(Map<String, String> options) {
		this.options = options;
		this.charset = Charset.defaultCharset().name();
		this.sortOrder = new HashMap<String, Integer>();
	}
	
	public void setOptions(Map<String, String> options) {
		this.options = options;
	}
	
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	public void setLineSeparator(String lineSeparator) {
		this.lineSeparator = lineSeparator;
	}
	
	/**
	 * Empties both maps, including the caller's options map; lineSeparator keeps whatever was last
	 * set.
	 */
	public void reset() {
		this.charset = Charset.defaultCharset().name();
		this.removeTrailingSpace = true;
		this.includePropertiesFile = true;
		this.groupImportLevel = 1;
		this.sortOrder.clear();
		this.javaSourceVersion = null;
		this.options.clear();
	}
	
	public void setJavaSourceVersion(String javaSourceVersion) {
		this.javaSourceVersion = javaSourceVersion;
	}
	
	public void setRemoveTrailingSpace(boolean removeTrailingSpace) {
		this.removeTrailingSpace = removeTrailingSpace;
	}
	
	public void setIncludePropertiesFile(boolean includePropertiesFile) {
		this.includePropertiesFile = includePropertiesFile;
	}
	
	/**
	 * Values outside 1..9 are ignored and the previous level stays.
	 */
	public void setGroupImportLevel(int groupImportLevel) {
		if (groupImportLevel > 0 && groupImportLevel < 10) {
			this.groupImportLevel = groupImportLevel;
		}
	}
	
	/**
	 * Tokens are used as given, so a space after a comma becomes part of the key, and a repeated
	 * token keeps its last index. Entries from earlier calls stay until reset.
	 */
	public void setSortOrder(String order) {
		if (order != null && !order.isEmpty()) {
			String[] tokens = order.split(",");
			for (int i = 0; i < tokens.length; ++i) {
				sortOrder.put(tokens[i], i);
			}
		} 
	}
	
	public String format(String source) throws BadLocationException {
		Document doc = new Document();
		doc.set(source);
		
		// An explicit javaSourceVersion overwrites the option; otherwise 1.7 is used only when no
		// source level is present. The value stays in options for later calls.
		if (javaSourceVersion != null && javaSourceVersion.length() > 0) {
			options.put(JAVA_COMPILER_VERSION, javaSourceVersion);			
		}
		if (!options.containsKey(JAVA_COMPILER_VERSION)) {
			options.put(JAVA_COMPILER_VERSION, DEFAULT_JAVA_VERSION);
		}
		
		DefaultCodeFormatter formatter = new DefaultCodeFormatter(options);
		
		TextEdit edit = formatter.format(CodeFormatter.K_COMPILATION_UNIT, source, 0, source.length(), 0, null);
		// A null edit means the formatter rejected the source; callers treat the null result as
		// failure.
		if (edit != null) {
			edit.apply(doc);
		} else {	
			return null;
		}
		
		final int numberOfLines = doc.getNumberOfLines();
		
		int importStart = -1, importEnd = -1;
		boolean readingImport = false;
		ArrayList<ImportLine> imports = new ArrayList<ImportLine>();
		
		// Group 1 is the statement without its delimiter, group 2 marks static, group 3 is the
		// qualified name and group 4 holds up to groupImportLevel leading segments with their
		// dots. With level 2, import java.util.List; gives group 4 java.util. The trailing [\r\n]+
		// requires the delimiter, which is why each line is read with it.
		String regex = "^(import (static )?(((\\w+\\.){0," + groupImportLevel + "}).+);)[\\r\\n]+$";
				
		Pattern pattern = Pattern.compile(regex);
		// Lines are walked bottom-up so each replace only shifts text below the current line,
		// keeping offsets of lines not yet visited valid.
		for (int i = numberOfLines - 1; i >= 0; --i) {
			int startPos = doc.getLineOffset(i);
			int endPos = startPos + doc.getLineLength(i);
			String delimiter = doc.getLineDelimiter(i);
			String line = doc.get(startPos, endPos - startPos);
			
			if (line.startsWith("import ")) {
				// Scanning upward, importStart is the last import line, and importEnd ends up as
				// the line just above the topmost import. It is -1 when imports start at line 0,
				// so importEnd + 1 is still the first import line.
				if (importStart == -1) {
					importStart = i;
				}
				importEnd = i - 1;
				readingImport = true;
				imports.add(new ImportLine(sortOrder, pattern, line));
			} else if (readingImport) {
				importEnd = i;
				readingImport = false;
			}
			
			// Only the delimiter is replaced, so the content before it keeps its offsets and the
			// trailing-space step below can still use endPos minus the old delimiter length.
			if (delimiter != null && !lineSeparator.equals(delimiter)) {
				int len = delimiter.length();
				doc.replace(endPos - len, len, lineSeparator);
			}
			
			if (removeTrailingSpace) {				
				if (delimiter != null) {
					endPos -= delimiter.length();
				}
				// Walks back while characters are whitespace; trailing < endPos means some were
				// found. E.g. "int x;  " at startPos 0 gives endPos 8 and trailing 6, so two
				// characters are removed.
				int trailing = endPos;
				for (; trailing > startPos; --trailing) {
					char c = doc.getChar(trailing - 1);
					if (!Character.isWhitespace(c)) {
						break;
					}
				}
				if (trailing >= startPos && trailing < endPos) {
					doc.replace(trailing, endPos - trailing, "");
				}
			}
		}
		
		// Sorting is by group rank, then by class name. A blank line goes in wherever getGroup
		// changes, so static and non-static imports of one package form separate groups.
		if (imports.size() > 1) {
			Collections.sort(imports);
			StringBuilder sb = new StringBuilder();
			String group = imports.get(0).getGroup();
			for (ImportLine line : imports) {
				String currentGroup = line.getGroup();
				if (!currentGroup.equals(group)) {
					sb.append(lineSeparator);
					group = currentGroup;
				}
				sb.append(line.getLine()).append(lineSeparator);
			}
			// The range runs from the first import line to the start of the line after the last
			// import, so blank lines between old groups are replaced too.
			int startPos = doc.getLineOffset(importEnd + 1);
			int endPos = doc.getLineOffset(importStart + 1);
			doc.replace(startPos, endPos - startPos, sb.toString());
		}
				
		return doc.get();
	}
	
	@Override
	public boolean format(File file) throws IOException {
		// Any extension other than properties takes the Java path.
		String ext = Utils.getFileExtension(file);
		
		if ("properties".equals(ext)) {
			// With includePropertiesFile off, properties files are left as they are.
			return includePropertiesFile ? formatPropertiesFile(file) : true;
		} else {
			return formatJavaFile(file);
		}
	}
	
	public boolean validate(File file) throws BadLocationException, IOException {
		String content = new String(Util.getFileCharContent(file, charset));
		String newContent;
		String ext = Utils.getFileExtension(file);
		
		// Only java is formatted as source; every other extension is handled as a properties file.
		// The result is true when the file already matches its formatted form.
		if ("java".equals(ext)) {
			newContent = format(content);
		} else {
			newContent = includePropertiesFile ? formatProperties(file) : content;
		}
		if (newContent == null) {
			throw new IOException("Failed to format file " + file.getAbsolutePath());
		}
		return content.equals(newContent);		
	}
	
	public static Map<String, String> readConfig(File file) throws IOException, SAXException, ParserConfigurationException {
	    Map<String, String> map = new HashMap<String, String>();

	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // do not resolve external entities or DTDs from the config file
	    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    dbf.setExpandEntityReferences(false);
	    org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(file);
	     
	    // Each setting element adds its id and value; a repeated id keeps the last value.
	    NodeList nl = doc.getElementsByTagName("setting");
	    int size = nl.getLength();
	    for (int i = 0; i < size; ++i) {
	        Element element = (Element) nl.item(i);

	        String id = element.getAttribute("id");
	        String value = element.getAttribute("value");
	        
	        map.put(id, value);
	    }
	     
	    return map;
	}
	
	/**
	 * Returns false only when format yields null, and an unchanged file is not rewritten. The
	 * original is renamed to .bak before writing, and the backup is deleted after a successful
	 * write or marked for deletion at exit.
	 */
	private boolean formatJavaFile(File file) throws IOException {
		String content = new String(Util.getFileCharContent(file, charset));
		try {
			String result = format(content);
			if (result == null)
				return false;
			if (!result.equals(content)) {
				File bak = new File(file.getAbsolutePath() + ".bak");
				if (!file.renameTo(bak)) {
					throw new IOException("Failed create back file " + bak.getAbsolutePath());
				}
				
				Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset);
				try {
					writer.write(result);
					// Closed here, so a failed flush throws and the backup is kept.
					writer.close();
				} finally {
					Utils.closeQuietly(writer);
				}
		
				if (!bak.delete()) {
					bak.deleteOnExit();
				}
			}
		} catch (BadLocationException e) {
			throw new IOException(e);
		}
		
		return true;
	}
	
	private String formatProperties(File file) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(file), charset);
		try {
			StringBuilder sb = new StringBuilder();
			// lineSeparator follows every line from Utils.listLines, the last one included, which
			// normalizes the delimiters.
			for (String line : Utils.listLines(reader)) {
				sb.append(line).append(lineSeparator);
			}
			return sb.toString();
		} finally {
			Utils.closeQuietly(reader);
		}
	}
	
	/**
	 * Unlike formatJavaFile, this rewrites the file even when the content would not change.
	 */
	private boolean formatPropertiesFile(File file) throws IOException {
		String result = formatProperties(file);
		
		File bak = new File(file.getAbsolutePath() + ".bak");
		if (!file.renameTo(bak)) {
			throw new IOException("Failed create back file " + bak.getAbsolutePath());
		}
		
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset);
		try {
			writer.write(result);
			writer.close();
		} finally {
			Utils.closeQuietly(writer);
		}
		
		if (!bak.delete()) {
			bak.deleteOnExit();
		}
		
		return true;
	}
	
	/**
	 * Parses one import line with the pattern built in format and orders imports for regrouping,
	 * ranking groups by the shared sortOrder map.
	 */
	private final static class ImportLine implements Comparable<ImportLine> {
		
		private Map<String, Integer> sortOrder;
		
		private String line;
		private boolean isStatic;
		private String className;
		private String group;
		
		public ImportLine(Map<String, Integer> sortOrder, Pattern pattern, String line) {
			this.sortOrder = sortOrder;
			Matcher m = pattern.matcher(line);
			// An import line the pattern rejects aborts the whole format call.
			if (! m.matches()) {
				throw new IllegalStateException("Invalid import line: " + line);
			}
			this.line = m.group(1);
			this.isStatic = m.group(2) != null;
			this.className = m.group(3);
			String groupName = m.group(4);
			// Drops the trailing dot, so java. becomes the group java.
			this.group = groupName == null ? "" :groupName.substring(0, groupName.length() - 1);
		}
		
		@Override
		public int compareTo(ImportLine o) {
			// Ranks are at most 65535, so the subtraction cannot overflow. With sort order
			// java,org, java.util.List ranks 0, org.x.Y ranks 1 and a static java import ranks
			// 32768.
			int ret = getIndex() - o.getIndex();
			if (ret == 0) {
				return className.compareTo(o.className);
			}
			return ret;
		}
		
		public String getLine() {
			return line;
		}
		
		public String getGroup() {
			// Appends the static flag, giving e.g. javafalse or javatrue, so static imports start
			// their own group.
			return group + isStatic;
		}
		
		/**
		 * Listed groups rank 0..n and unlisted ones rank 32767. A static import adds 32768, so
		 * static imports come after all non-static ones, in the same group order.
		 */
		private int getIndex() {
			Integer index = sortOrder.get(group);
			int ret = (index == null) ? Short.MAX_VALUE : index;
			if (isStatic) {
				ret += Short.MAX_VALUE + 1;
			}
			return ret;
		}
	}
}

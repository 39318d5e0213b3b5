package net.sourceforge.zallano.ant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import net.sourceforge.zallano.Utils;
import net.sourceforge.zallano.XmlFormatter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Ant Task used to format xml files automatically.
 * 
 */
public class FormatXmlTask extends Task {

    private ArrayList<FileSet> fileSets = new ArrayList<FileSet>();
    private boolean failOnError = true;
    private boolean verifyOnly;
    private XmlFormatter formatter;

    /**
     * Constructor.
     */
    public FormatXmlTask() {
        super();
        formatter = new XmlFormatter();
    }

    public void init() throws BuildException {
        super.init();
        fileSets.clear();
    }

    /**
     * Execute this task.
     * 
     * @throws BuildException if any exception occurs.
     */
    public void execute() throws BuildException {
        boolean hasError = false;
        try {
            HashSet<File> set = new HashSet<File>();
            for (FileSet fileSet : fileSets) {
                Iterator<?> it = fileSet.iterator();
                while (it.hasNext()) {
                    FileResource fr = (FileResource) it.next();
                    File file = fr.getFile();
                    // Only names ending exactly in ".xml" are processed. "a.XML" is skipped.
                    if (!file.getName().endsWith(".xml")) {
                        continue;
                    }
                    if (!file.exists()) {
                        throw new BuildException("file does not exists: " + file.getAbsolutePath());
                    }
                    set.add(file);
                }
            }

            for (File file : set) {
                log("Processing: " + file.getAbsolutePath() + " ...", Project.MSG_DEBUG);
                // Opened outside the try, so a failure to open is wrapped by the outer handler and
                // stops the remaining files.
                FileInputStream fis = new FileInputStream(file);
                FileOutputStream fos = null;
                try {
                    byte[] content = Utils.readFully(fis);
                    // The input is closed before the file is renamed and rewritten. Nulling it
                    // keeps the finally block from closing it a second time.
                    fis.close();
                    fis = null;
                    ByteArrayInputStream bis = new ByteArrayInputStream(content);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The whole file is formatted in memory, so memory use grows with file size.
                    formatter.reformat(bis, bos);
                    byte[] result = bos.toByteArray();
                    // Compared byte for byte. Unchanged files are never rewritten, and in verify
                    // mode any difference counts as non-compliance, line separators included.
                    if (!Arrays.equals(result, content)) {
                        if (verifyOnly) {
                            log("Coding convention not comply: " + file.getAbsolutePath());
                            hasError = true;
                            if (failOnError) {
                                // Leaves the loop. The finally block still closes the streams.
                                break;
                            }
                        } else {
                            // Backup
                            File bak = new File(file.getAbsolutePath() + ".bak");
                            // The original is moved aside before writing, so if the write fails
                            // its content survives in the ".bak" file. A failed rename throws and
                            // aborts the whole task.
                            if (!file.renameTo(bak)) {
                                throw new IOException("Failed create back file " + bak.getAbsolutePath());
                            }
                            fos = new FileOutputStream(file);
                            fos.write(result);
                            fos.flush();
                            // The backup is removed only after the new content was written and
                            // flushed. If deletion fails now, it is retried when the JVM exits.
                            if (!bak.delete()) {
                                bak.deleteOnExit();
                            }
                        }
                    }
                } finally {
                    Utils.closeQuietly(fis);
                    Utils.closeQuietly(fos);
                }
            }
        } catch (BuildException e) {
            throw e;
        } catch (Exception e) {
            // I/O failures from reading, renaming or writing end up here and stop all remaining
            // files.
            throw new BuildException(e);
        }
        // Only the verify branch sets hasError. In format mode, failures arrive as exceptions
        // instead. With failOnError false they are only logged.
        if (hasError && failOnError) {
            if (verifyOnly) {
                throw new BuildException("Xml format validation failed.");
            } else {
                throw new BuildException("Format xml code failed.");
            }
        }
    }

    /**
     * Add a FileSet child element.
     * 
     * @param fileset to add.
     */
    public void addFileset(FileSet fileset) {
        fileSets.add(fileset);
    }

    /**
     * Set whether verify only.
     * 
     * @param verifyOnly If true verify instead of format.
     */
    public void setVerifyOnly(boolean verifyOnly) {
        this.verifyOnly = verifyOnly;
    }

    /**
     * Set whether fail on error.
     * 
     * @param failOnError If true fail on error.
     */
    public void setFailonerror(boolean failOnError) {
        this.failOnError = failOnError;
    }

    /**
     * Set line separator to use in formatting.
     * 
     * @param lf the line separator to use: MAC, Windows or others for Unix.
     */
    public void setLineSeparator(String lf) {
        // Comparison ignores case. Null or any other value selects "\n".
        if ("MAC".equalsIgnoreCase(lf)) {
            formatter.setLineSeparator("\r");
        } else {
            if ("Windows".equalsIgnoreCase(lf)) {
                formatter.setLineSeparator("\r\n");
            } else {
                formatter.setLineSeparator("\n");
            }
        }
    }

    /**
     * Set indent size.
     * 
     * @param indentSize Indent size.
     */
    public void setIndentSize(int indentSize) {
        formatter.setIndentSize(indentSize);
    }

    /**
     * Set column of line wrap.
     * 
     * @param lineWrap Column.
     */
    public void setLineWidth(int lineWrap) {
        formatter.setLineWidth(lineWrap);
    }

    /**
     * Set whether wrap first attribute.
     * 
     * @param wrapFirstAttribute True if wrap first attribute to a new line.
     * @see XmlFormatter#setWrapFirstAttribute(boolean)
     */
    public void setWrapFirstAttribute(boolean wrapFirstAttribute) {
        formatter.setWrapFirstAttribute(wrapFirstAttribute);
    }

    /**
     * Set whether put closing bracket on next line.
     * 
     * @param wrapClosingBracket True if closing bracket is on next line.
     * @see XmlFormatter#setWrapClosingBracket(boolean)
     */
    public void setWrapClosingBracket(boolean wrapClosingBracket) {
        formatter.setWrapClosingBracket(wrapClosingBracket);
    }

    /**
     * Set attribute indent mode.
     * 
     * @param mode Mode.
     * @see XmlFormatter.AttrIndentMode
     */
    public void setAttrIndentMode(String mode) {
        // valueOf needs the exact constant name. An unknown name throws IllegalArgumentException
        // and null throws NullPointerException.
        formatter.setAttrIndentMode(XmlFormatter.AttrIndentMode.valueOf(mode));
    }

    /**
     * Set minimum attribute indent.
     * 
     * @param minAttrIndent Indent column.
     * @see XmlFormatter#setMinAttrIndent(int)
     */
    public void setMinAttrIndent(int minAttrIndent) {
        formatter.setMinAttrIndent(minAttrIndent);
    }

    /**
     * Set maximum attribute indent.
     * 
     * @param maxAttrIndent Indent column.
     * @see XmlFormatter#setMaxAttrIndent(int)
     */
    public void setMaxAttrIndent(int maxAttrIndent) {
        formatter.setMaxAttrIndent(maxAttrIndent);
    }

    /**
     * Set to true to normalize white space within element.
     * 
     * @param normalize True if normalizing.
     */
    public void setNormalize(boolean normalize) {
        formatter.setNormalize(normalize);
    }

    /**
     * Set true to validate.
     * 
     * @param validateSchema True if validate schema.
     */
    public void setValidateSchema(boolean validateSchema) {
        formatter.setValidating(validateSchema);
    }

    /**
     * Set how attributes are sorted.
     * 
     * @param sortAttribute Attribute sort setting.
     */
    public void setSortAttribute(String sortAttribute) {
        formatter.setSortAttribute(sortAttribute);
    }
}

package net.sourceforge.zallano.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.zallano.JavaFormatter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.resources.FileResource;
import org.xml.sax.SAXException;

/**
 * Ant Task used to format java source code automatically.
 * 
 */
public class FormatTask extends Task {

    private ArrayList<FileSet> fileSets = new ArrayList<FileSet>();
    private JavaFormatter formatter;
    private boolean failOnError = true;
    private boolean verifyOnly;

    /**
     * Constructor.
     */
    public FormatTask() {
        formatter = new JavaFormatter();
    }

    public void init() throws BuildException {
        super.init();
        // Ant calls init() before it applies attributes and nested elements, so clearing the
        // formatter and file sets here does not undo options set through the setters below.
        formatter.reset();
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
            // A set, so a file matched by several file sets is processed only once. Iteration
            // order is unspecified.
            HashSet<File> set = new HashSet<File>();
            for (FileSet fileSet : fileSets) {
                Iterator<?> it = fileSet.iterator();
                while (it.hasNext()) {
                    // Assumes every resource is file based. Any other resource type fails the cast
                    // and is wrapped into a BuildException below.
                    FileResource fr = (FileResource) it.next();
                    File file = fr.getFile();
                    String fileName = file.getName();
                    // Suffix matching is case-sensitive, so "A.JAVA" is skipped silently.
                    if (!fileName.endsWith(".java") && !fileName.endsWith(".properties")) {
                        continue;
                    }
                    // All files are collected and checked before any is processed, so a missing
                    // file aborts the task before anything is modified.
                    if (!file.exists()) {
                        throw new BuildException("file does not exists: " + file.getAbsolutePath());
                    }
                    set.add(file);
                }
            }
            for (File file : set) {
                log("Processing: " + file.getAbsolutePath() + " ...", Project.MSG_DEBUG);
                if (verifyOnly) {
                    if (!formatter.validate(file)) {
                        log("Coding convention not comply: " + file.getAbsolutePath());
                        hasError = true;
                        // With failOnError the first failure stops the task and fails the build.
                        // Without it every file is tried, and failures are only logged.
                        if (failOnError) {
                            break;
                        }
                    }
                } else {
                    if (!formatter.format(file)) {
                        log("Format failed: " + file.getAbsolutePath());
                        hasError = true;
                        if (failOnError) {
                            break;
                        }
                    }
                }
            }
        } catch (BuildException e) {
            // Rethrown as is so the message is not wrapped a second time by the generic handler
            // below.
            throw e;
        } catch (Exception e) {
            throw new BuildException(e);
        }
        if (hasError && failOnError) {
            if (verifyOnly) {
                throw new BuildException("Coding convention validation failed.");
            } else {
                throw new BuildException("Format java code failed.");
            }
        }
    }

    /**
     * Set charset for source files.
     * 
     * @param charset
     */
    public void setCharset(String charset) {
        formatter.setCharset(charset);
    }

    /**
     * Set Java source version.
     * 
     * @param javaSourceVersion Java source version.
     */
    public void setJavaSourceVersion(String javaSourceVersion) {
        formatter.setJavaSourceVersion(javaSourceVersion);
    }

    /**
     * Set whether remove line trailing spaces.
     * 
     * @param removeTrailingSpace True to remove line trailing spaces.
     */
    public void setRemoveTrailingSpace(boolean removeTrailingSpace) {
        formatter.setRemoveTrailingSpace(removeTrailingSpace);
    }

    /**
     * Set group import level.
     * 
     * @param groupImportLevel The level to group imports.
     */
    public void setGroupImportLevel(int groupImportLevel) {
        formatter.setGroupImportLevel(groupImportLevel);
    }

    /**
     * Set import sort order.
     * 
     * @param order Sort order.
     * @see JavaFormatter#setSortOrder(String)
     */
    public void setSortOrder(String order) {
        formatter.setSortOrder(order);
    }

    /**
     * Set line separator to use in formatting.
     * 
     * @param lf the line separator to use: MAC, Windows, or others to Unix.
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
     * Add a FileSet child element.
     * 
     * @param fileset to add.
     */
    public void addFileset(FileSet fileset) {
        fileSets.add(fileset);
    }

    /**
     * Set convention configuration file.
     * 
     * @param conventions Path of convention file.
     */
    public void setConventions(String conventions) {
        // A relative path resolves against the JVM working directory, not the project base
        // directory.
        File file = new File(conventions);
        if (!file.exists()) {
            throw new BuildException("Can't find convention file: " + conventions);
        }
        try {
            Map<String, String> options = JavaFormatter.readConfig(file);
            formatter.setOptions(options);
        } catch (IOException e) {
            throw new BuildException(e);
        } catch (SAXException e) {
            throw new BuildException(e);
        } catch (ParserConfigurationException e) {
            throw new BuildException(e);
        }
    }
}

package net.sourceforge.zallano;

import java.io.File;
import java.io.IOException;

/**
 * Base class of the formatters that rewrite a file in place.
 */
public abstract class Formatter {

    /**
     * Format the file in place.
     * 
     * @param file File to format.
     * @return False if the file could not be formatted.
     * @throws IOException if the file can't be read or written.
     */
    public abstract boolean format(File file) throws IOException;
}

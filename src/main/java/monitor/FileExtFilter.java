package monitor;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Generic filter class for a File object.
 * Allows for any number of file extensions to be given.
 */
public class FileExtFilter implements FilenameFilter {
    private final String[] fileExts;
    
    /**
     * Extensions are given without the dot, e.g. "txt". The array passed in is lowercased in place
     * and kept.
     */
    public FileExtFilter(String... fileExts) {
        this.fileExts = fileExts;
        
        for (int i = 0; i < fileExts.length; i++) {
            fileExts[i] = fileExts[i].toLowerCase();
        }
    }
    
    @Override
    public boolean accept(File dir, String name) {
        // Directories are never accepted
        if ((new File(dir, name)).isDirectory()) {
            return false;
        }
        
        // Lowercasing both sides lets "A.TXT" match "txt".
        name = name.toLowerCase();
        
        boolean ok = false;
        
        for (int i = 0; i < fileExts.length; i++) {
            if (name.endsWith('.' + fileExts[i])) {
                ok = true;
                break;
            }
        }
        
        return ok;
    }
}

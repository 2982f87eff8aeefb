/*
 * Swing file-chooser filter that shows every directory and any file whose text after the last dot
 * matches one of the given extensions, ignoring case; the extensions are lowercased once at
 * construction.
 */
package monitor.misc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileExtensionFilter extends FileFilter
{
	private final String[] fileExts;
	private final String desc;
	
	public FileExtensionFilter(String desc, String... fileExts)
	{
		this.fileExts = fileExts;
		this.desc = desc;
		
		// The varargs array is stored as is and lowercased in place, so an array passed in by the
		// caller is changed too, and getFileExtensions returns that same array.
		for(int i = 0; i < fileExts.length; ++i)
			fileExts[i] = fileExts[i].toLowerCase();
	}
	
	// inherited from FileFilter
	
	@Override
	public boolean accept(File f)
	{
		if(f.isDirectory())
			return true;
		
		String name = f.getName();
		
		int i = name.lastIndexOf('.');
		
		String fileExt = name.substring(i + 1).toLowerCase();
		
		// A name with no dot gives i of -1, so the substring is the whole name, but the i != -1
		// test rejects it; "notes.TXT" yields "txt".
		return i != -1 && testExtension(fileExt);
	}
	
	private boolean testExtension(String fileExtension)
	{
		for(int i = 0; i < fileExts.length; ++i)
		{
			if(fileExtension.equalsIgnoreCase(fileExts[i]))
				return true;
		}
		
		return false;
	}

	@Override
	public String getDescription()
	{
		return desc;
	}
	
	public String[] getFileExtensions()
	{
		return fileExts;
	}
}

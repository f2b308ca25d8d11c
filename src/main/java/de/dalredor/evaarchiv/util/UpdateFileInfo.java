/*
 * Mutable holder that pairs a file with a directory and two Boolean flags, all set by the
 * constructor, with getters and setters for the file, the directory and the direct-replace flag.
 */
package de.dalredor.evaarchiv.util;

import java.io.File;

public class UpdateFileInfo {

	private File file;
	private File directory;
	/**
	 * Boxed, so it may be null and is returned as such.
	 */
	private Boolean directReplace;
	private Boolean isObsolete;

	public UpdateFileInfo(File file, File directory, Boolean directReplace, Boolean isObsolete) {
		this.file = file;
		this.directory = directory;
		this.directReplace = directReplace;
		this.isObsolete = isObsolete;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public File getDir() {
		return directory;
	}

	public void setDir(File directory) {
		this.directory = directory;
	}

	public Boolean isDirectReplace() {
		return this.directReplace;
	}

	public void setDirectReplace(Boolean directReplace) {
		this.directReplace = directReplace;
	}

}

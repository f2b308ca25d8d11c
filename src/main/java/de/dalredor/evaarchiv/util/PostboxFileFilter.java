package de.dalredor.evaarchiv.util;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;

/**
 * FileFilter that hides the postbox directory and the files directly inside it
 */
public class PostboxFileFilter extends FileFilter {

	private File doNotAccept;

	/**
	 * constructor
	 *
	 * @param doNotAccept directory do not accept by FileFilter
	 */
	public PostboxFileFilter(File doNotAccept) {
		this.doNotAccept = doNotAccept;
	}

	/**
	 * File can accept if it's not the postbox or inside it
	 *
	 * @param file The File to filter
	 *
	 * @return true if the file is accepted
	 */
	@Override
	public boolean accept(File file) {
		// doNotAccept must not be null.
		if (file.equals(doNotAccept)) {
			return false;
		}
		try {
			// The canonical comparison catches other spellings of the same directory. If it fails,
			// the check falls through to the next rule.
			if (file.getCanonicalPath().equals(doNotAccept.getCanonicalPath())) {
				return false;
			}
		} catch (IOException e) {
			// ignore
		}
		// Only direct children are hidden, and the parent path is compared case-insensitively.
		// Deeper descendants are still accepted.
		if (file.getParent() != null && file.getParent().equalsIgnoreCase(doNotAccept.getAbsolutePath())) {
			return false;
		}
		return true;
	}

	/**
	 * getDescription
	 *
	 * @return explaining description
	 */
	@Override
	public String getDescription() {
		return "Postbox-Ordner";
	}
}

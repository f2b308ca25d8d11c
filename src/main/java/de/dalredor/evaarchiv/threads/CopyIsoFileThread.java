package de.dalredor.evaarchiv.threads;

import static de.dalredor.evaarchiv.Constants.LOGGER;

import de.dalredor.evaarchiv.util.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Use from the AWT Event Dispatch Thread.
 * <p>
 * Copies a ISO9660 file from an optical medium to a file on the hard drive.
 * </p>
 */
public class CopyIsoFileThread extends SwingWorker<String, Void> {
	private String simpleThreadName;

	private File src;
	private File dst;

	/**
	 * Copies the source file to the destination file.
	 * 
	 * @param src
	 *            The source must be a directory or file on an optical medium.
	 * @param dst
	 *            The destination must be a file or directory on a local file system.
	 */
	public CopyIsoFileThread(File src, File dst) {
		simpleThreadName = this.getClass().getSimpleName();
		this.src = src;
		this.dst = dst;
		LOGGER.finer(simpleThreadName + " - " + getState());
	}

	@Override
	public String doInBackground() {
		if (src != null && dst != null) { // paranoid
			if (!src.canRead()) {
				LOGGER.warning(simpleThreadName + " - Kein Zugriff auf die Datei " + src.getAbsolutePath());
				return ""; // nix kopiert
			}
			// Rebuilds src from its absolute path; srcLen is read here and is later used for
			// progress and for checking the copy.
			src = new File(src.getAbsolutePath());
			srcLen = src.length();
			if (dst.isDirectory()) {
				// A directory destination gets the source file name appended, e.g. dir "/arch" and
				// "a.iso" give "/arch/a.iso".
				dst = new File(dst + "/" + src.getName());
			} else {
				dst = new File(dst.getAbsolutePath());
				if (dst.isFile() && !dst.canWrite()){
					// make an existing read-only destination writable
					dst.setWritable(true, true);
				}
			}
			if (isCancelled()) {
				return ""; // nix kopiert
			}
			return copyFile();
		}
		return "";
	}

	@Override
	public void done() {
		String sha1sum = "";
		try {
			sha1sum = get();
		} catch (CancellationException e) {
			// cancelled: result stays empty
		} catch (InterruptedException e) {
			LOGGER.fine(simpleThreadName + " - " + e.toString());
		} catch (ExecutionException e) {
			LOGGER.severe(simpleThreadName + " - " + e.toString());
		}
		// Listeners get "" rather than null after a cancellation or failure.
		firePropertyChange("RESULT", null, sha1sum);
	}

	private long srcLen = 0;

	/**
	 * Copies the source file to the destination file.
	 * 
	 * @return Returns the file's digest when the copying succeeded, otherwise
	 *         an empty string.
	 */
	private String copyFile() {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel ifc = null, ofc = null;
		Boolean ok = false;
		int progress = 0, oldProgress = 0;
		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(dst);
			ifc = fis.getChannel();
			ofc = fos.getChannel();
			long bytesTransfered = 0;
			// transferTo may move fewer bytes than asked, so the loop continues until srcLen is
			// reached or the task is cancelled. A zero-length source skips the loop.
			while (bytesTransfered < srcLen && !isCancelled()) {
				bytesTransfered += ifc.transferTo(bytesTransfered, 1024 * 1024, ofc);
				// 1 MB = 1.048.576 Byte
				progress = (int) Math.round(((double) bytesTransfered / srcLen) * 80);
				// copying covers 80 %, the digest the remaining 20 %
				if (progress > oldProgress) {
					firePropertyChange("PROGRESS", oldProgress, progress);
					oldProgress = progress;
				}
			}
			// ok is also set after a cancelled loop; the length check below rejects such a partial
			// copy.
			ok = true;
		} catch (FileNotFoundException e) {
			LOGGER.warning(e.toString());
		} catch (IOException e) {
			LOGGER.warning(e.toString());
		} finally {
			if (ofc != null) {
				try {
					ofc.close();
				} catch (IOException e) {
					LOGGER.warning(e.toString());
				}
			}
			if (ifc != null) {
				try {
					ifc.close();
				} catch (IOException e) {
					LOGGER.warning(e.toString());
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					LOGGER.warning(e.toString());
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					LOGGER.warning(e.toString());
				}
			}
		}// try
		// The copy only counts when the destination length equals srcLen; otherwise the
		// destination is deleted and "" returned.
		if (ok && (dst.length() == srcLen)) {
			long time = src.lastModified();
			if (time > 0) // zB auf einer CD: not initialized is 0.
				dst.setLastModified(time);

			String s = "";
			fis = null;
			try {
				fis = new FileInputStream(dst);
				MessageDigest md = MessageDigest.getInstance("SHA");

				byte[] buffer = new byte[8192];
				long bytes = 0;
				int n = 0;
				while ((n = fis.read(buffer)) > -1 && !isCancelled()) {
					md.update(buffer, 0, n);
					bytes += n;
					// SHA1 dauert 1/4
					int subProgress = (int) Math.round(((double) bytes / srcLen) * 20);
					if (progress + subProgress > oldProgress) {
						firePropertyChange("PROGRESS", oldProgress, progress + subProgress);
						oldProgress = progress + subProgress;
					}
				}
				if (!isCancelled()) {
					byte[] byteArray = md.digest();
					s = Misc.toHexString(byteArray);
				}
			} catch (InterruptedIOException e) {
				LOGGER.warning(e.toString());
				return s;
			} catch (FileNotFoundException | NoSuchAlgorithmException e) {
				LOGGER.warning(e.toString());
				return s;
			} catch (IOException e) {
				LOGGER.warning(e.toString());
				return s;
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						LOGGER.warning(e.toString());
					}
				}
				// An empty digest, whether from an error or a cancellation, always removes the
				// copied file.
				if (s.isEmpty()) {
					dst.delete();
				}
			}
			return s;
		} // if ok
		dst.delete();
		return "";
	}// copyFile //

}

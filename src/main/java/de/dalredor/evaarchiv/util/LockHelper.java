package de.dalredor.evaarchiv.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * class for handling lock-files in the "lock" directory
 */
public class LockHelper {

	/**
	 * These hold this process's own lock. They are static, so there is one lock per JVM.
	 */
	private static RandomAccessFile lockRandomAccessFile;
	private static FileLock lock;
	private static File lockFile;

	/**
	 * Resolved against the working directory.
	 */
	private static final File lockDir = new File("lock");

	/**Präfix für Lock-Dateien*/
	public static String  prefix = "evaarchiv-";

	static {
		// When enabled, the prefix becomes "evaarchiv-<user>-", lowercased on Windows, so lock
		// files and stale-lock cleanup are per user.
		if (ConfigurationSettings.useUsernameForIdentification(null)){
			String username = System.getProperty("user.name", "");
			if (!username.isBlank()) {
				if (System.getProperty("os.name").toLowerCase().contains("windows")) {
					username = username.toLowerCase();
				}
				prefix += username + "-";
			}
		}
	}

	/**
	 * generate a lock-file
	 *
	 * @param logger logger to use
	 *
	 * @throws IOException
	 */
	public static void generateLock(Logger logger) throws IOException {
		if (!lockDir.exists()) {
			if (!lockDir.mkdirs()) {
				throw new IOException("Error creating lock-directory");
			}
		} else if (!lockDir.isDirectory()) {
			throw new IOException(lockDir.getAbsolutePath() + " exists, but is no directory");
		}
		File[] fileList = lockDir.listFiles();
		if (fileList != null) {
			// Versuchen, veraltete Locks zu entfernen
			for (File f : fileList) {
				// Nur Locks mit eigenem Präfix entfernen
				if (f.getName().startsWith(prefix) && f.getName().endsWith(".lck")) {
					// A file with this prefix that can be locked is held by no running process, so
					// it is deleted. An IOException from hasLock aborts generateLock.
					if (!hasLock(f, logger)) {
						if (!f.delete()) {
							logger.log(Level.FINER, "Error removing unlocked lock-file " + f.getAbsolutePath());
						}
					}
				}
			}
		}
		lock = null;
		Random rnd = new Random(System.nanoTime());
		// Tries random hex names until a file that did not exist yet is created and locked.
		do {
			//noinspection SpellCheckingInspection
			lockFile = new File("lock/" + prefix + Integer.toHexString(rnd.nextInt()) + ".lck");
			if (!lockFile.exists()) {
				// Mode "rws" creates the file if it is absent.
				lockRandomAccessFile = new RandomAccessFile(lockFile, "rws"); //"s" statt "d"!
				FileChannel channel = lockRandomAccessFile.getChannel();
				lock = channel.tryLock();
			}
		} while (lock == null);
	}

	/**
	 * ist eine andere Instanz mit derselben ID am Laufen?
	 *
	 * @param logger Logger
	 * @param prefix Präfix der zu prüfenden Lock-Dateien
	 * @return true|false: ist eine andere Instanz mit derselben ID am Laufen?
	 * Anhand der Lock-Datei wird festgestellt, ob eine weitere Instanz mit
	 * derselben ID gestartet wurde.
	 */
	public static boolean existsActiveLock(Logger logger, String prefix) {
		if (lockDir.exists() && lockDir.isDirectory()) {
			File[] fileList = lockDir.listFiles();
			if (fileList != null) {
				for (File f : fileList) {
					// The parameter prefix shadows the field. A lock-state error is logged and
					// counts as not active.
					if (f.isFile() && f.getName().startsWith(prefix)) {
						// Eigene Lockdatei soll nicht mit einbezogen werden
						if ((lockFile == null) || (!lockFile.getAbsolutePath().equals(f.getAbsolutePath()))) {
							try {
								if (hasLock(f, logger)) {
									return true;
								}
							} catch (IOException e) {
								logger.log(Level.WARNING, "Error determining lock-state of " + f.getAbsolutePath(), e);
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * determine if a file has a lock
	 *
	 * @param f      file to check for generate-lock
	 * @param logger logger to use
	 *
	 * @return true - has lock <br>
	 * false - has no lock
	 *
	 * @throws IOException
	 */
	private static boolean hasLock(File f, Logger logger) throws IOException {
		RandomAccessFile raf = null;
		FileLock myLock = null;
		try {
			raf = new RandomAccessFile(f, "rws"); //"s" statt "d"!
			FileChannel channel = raf.getChannel();
			// A lock that can be acquired means no other process holds it. It is released again
			// right away in finally.
			myLock = channel.tryLock();
			if (myLock != null) {
				return false;
			} else {
				return true;
			}
		} finally {
			if (myLock != null) {
				try {
					myLock.release();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Error releasing lock " + f.getAbsolutePath(), e);
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "Error closing lockfile " + f.getAbsolutePath(), e);
				}
			}
		}
	}

	/**
	 * get lock-file
	 *
	 * @return the lock-file
	 */
	public static File getLockFile() {
		return lockFile;
	}

	/**
	 * release the lock
	 *
	 * @param logger to use
	 */
	public static void releaseLock(Logger logger) {
		// Does nothing unless generateLock has completed.
		if ((lockFile != null) && (lock != null) && (lockRandomAccessFile != null)) {
			try {
				lock.release();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Error releasing lock", e);
			}
			try {
				lockRandomAccessFile.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Error closing lockfile", e);
			}
			if (!lockFile.delete()) {
				// If the file cannot be deleted now, it is removed when the JVM exits.
				lockFile.deleteOnExit();
			}
		}
	}
}

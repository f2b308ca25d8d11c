/*
 * Launches the real application in a separate JVM, unless another instance already holds the lock
 * and only one instance is allowed. In that case it forwards a command to the running instance
 * through a remote connection and stops. That command is either one read from a command file
 * written within the last minute or a request to bring the window to the front. For a normal start
 * it caps the heap size, reads the bundled Java version to choose JVM options, and starts Main
 * with the same arguments. The static logger must be created first in main, because the version
 * lookup and systemExit both log through it.
 */
package de.dalredor.evaarchiv;

import com.sun.management.OperatingSystemMXBean;

import de.dalredor.EVAJavaCouplingInterface.ConnectionResult;
import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.evaarchiv.logging.MyLogger;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.LockHelper;
import de.dalredor.evaarchiv.util.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.JOptionPane;

public class Starter {

	/**
	 * Created at the start of main. getJavaVersionFromReleaseFile and systemExit dereference it,
	 * so they must not run before that.
	 */
	private static MyLogger myLogger;

	public static void main(String[] args) {

		boolean consoleLogging = false;
		// Positional arguments: args[0] is the server IP, args[3] the EIO value and args[4] the
		// console-logging flag.
		if (args.length > 4) {
			consoleLogging = Boolean.parseBoolean(args[4]);
		}
		// Console logging is also switched on when there are no arguments and the class was not
		// loaded from a .jar, for example when run from a class directory.
		if (args.length < 1 && !Starter.class.getProtectionDomain().getCodeSource().getLocation().toString().toLowerCase().endsWith(".jar")) {
			consoleLogging = true;
		}
		myLogger = new MyLogger(Constants.LOGGER_NAME + ".starter", "starter", consoleLogging, false);
		final Logger logger = myLogger.getLogger();


		logger.log(Level.INFO, "Start", new Object[] { Constants.PROG_NAME_1, "(Starter)", Version.getVersion(),  System.getProperty("user.dir") });
		logger.log(Level.INFO, "Pr\u00fcfe, ob " + Constants.PROG_NAME_1 + " bereits l\u00e4uft ...");

		// Both conditions must hold, and the lock check runs first; if either fails, control falls
		// through to a normal start.
		if (LockHelper.existsActiveLock(logger, LockHelper.prefix) && ConfigurationSettings.oneApplicationInstance(null)) {
			String dir = new File("").getAbsolutePath();
			logger.info("Der Parameter \"" + Constants.PROG_NAME_1 + " kann nur einmal gestartet werden" + "\" ist aktiv");
			logger.info("Eine Instanz von " + Constants.PROG_NAME_1 + " ist aktiv" + (dir != null && !dir.isEmpty() ? " in " + dir : "") + ", setze dessen Fenster in den Vordergrund");
			String serverIP = "";
			if (args.length > 0) {
				serverIP = args[0];
			}
			if (serverIP.isEmpty()) {
				serverIP = ConfigurationSettings.serverIP();
			}
			String eio = "";
			if (args.length > 3) {
				eio = args[3];
			}
			if (eio.isEmpty()) {
				eio = ConfigurationSettings.EIO();
			}
			EVADirectInterface evaDirect;
			try {
				File patCommandFile = new File(Constants.PAT_COMMAND_FILE_NAME);
				String bef = "ARCHIV_TO_FRONT"; // lege das Fenster der laufenden Instanz in den Vordergrund
				// Only a readable file modified within the last 60 * 1000 ms counts. An older file
				// is ignored, left on disk, and replaced by the plain bring-to-front command.
				if (patCommandFile.canRead() && patCommandFile.lastModified() > System.currentTimeMillis() - 60 * 1000) {
					String cmd = "ARCHIV";
					String uci = Constants.USER_PREFS.get("default_uci", "EVA");
					String pnr = "0";
					String did = "0";
					String ekd = " ";
					String[] cmdFields = null;
					try (FileInputStream fis = new FileInputStream(patCommandFile);
							InputStreamReader isr = new InputStreamReader(fis, "ISO-8859-1")) {
						// With ISO-8859-1 each byte decodes to exactly one char, so a buffer sized
						// by the byte count holds the whole text.
						int numBytes = fis.available();
						if (numBytes > 0) {
							final CharBuffer charBuffer = CharBuffer.allocate(numBytes);
							isr.read(charBuffer.array(), 0, numBytes);
							// The caret is escaped because split takes a regex. "ARCHIV^EVA^123^0^
							// ^" gives cmd ARCHIV, uci EVA, pnr 123, did 0 and ekd " ". Fields
							// that are absent keep their defaults.
							cmdFields = charBuffer.toString().split("\\" + "^");
							logger.log(Level.INFO, "Lese Kommando-Datei:", new Object[] { patCommandFile,  charBuffer.toString() });
							if (cmdFields.length > 0) {
								cmd = cmdFields[0];
							}
							if (cmdFields.length > 1) {
								uci = cmdFields[1];
							}
							if (cmdFields.length > 2) {
								pnr = cmdFields[2];
							}
							if (cmdFields.length > 3) {
								did = cmdFields[3];
							}
							if (cmdFields.length > 4) {
								ekd = cmdFields[4];
							}
						}
					} catch (IOException e) {
						logger.warning(e.toString());
					} finally {
						// The file is removed even after a read error, so the same command is not
						// acted on twice; if deletion fails, it is scheduled for removal when the
						// JVM exits.
						if (!patCommandFile.delete()) {
							patCommandFile.deleteOnExit();
						}
					}
					// Rebuilds the command in the same caret-separated form with a trailing caret,
					// including any defaults that were filled in.
					bef = cmd + "^" + uci + "^" + pnr + "^" + did + "^" + ekd + "^";
				}

				logger.log(Level.INFO, "Verbinde mit EJC@" + serverIP + ":21000/EVADIRECT");
				ConnectionResult connectionResult = EVAConnector.doConnect(serverIP, 21000, "EVADIRECT");
				evaDirect = (EVADirectInterface) connectionResult.getConnection();

				if (evaDirect != null) {
					// Example: with EIO "A1" and user "Admin" on Windows, the listener becomes
					// "EVAArchiv-A1-admin.*". Lower-casing on Windows means that differences in
					// the case of the user name do not change the prefix.
					String prefix = "EVAArchiv-" + eio;
					if (ConfigurationSettings.useUsernameForIdentification(null)) {
						String username = System.getProperty("user.name", "");
						if (!username.isBlank()) {
							if (System.getProperty("os.name").toLowerCase().contains("windows")) {
						        username = username.toLowerCase();
							}
					        prefix = prefix + "-" + username;
						}
					}
					String listener = prefix + ".*";
					logger.log(Level.INFO, "Sende Befehl '" + bef + "' an " + listener);
					evaDirect.sendCommandToListener(listener, bef);
				} else {
					Throwable exception = null;
					if (!connectionResult.getExceptions().isEmpty()) {
						// getFirst is the List method added with sequenced collections; the first
						// recorded exception becomes the cause of the RemoteException.
						exception = connectionResult.getExceptions().getFirst();
					}
					throw new RemoteException("Die Verbindung zum Java-Service " + serverIP + ":21000/EVADIRECT konnte nicht hergestellt werden", exception);
				}

			} catch (RemoteException re) {
				logger.log(Level.INFO, re.getLocalizedMessage());
				JOptionPane.showMessageDialog(null, Constants.PROG_NAME_1 + " kann nicht aufgerufen werden.\n" + re.getLocalizedMessage(), "Fehler beim Aufruf von " + Constants.PROG_NAME_1, JOptionPane.ERROR_MESSAGE);
			}
			// Exit status 2 follows both successful forwarding and the error dialog, so no second
			// instance is started in either case.
			systemExit(2);
		}

		int mibConfigured = ConfigurationSettings.maxMemory(null);
		
		// The cast to the com.sun.management bean gives access to getTotalMemorySize, the
		// machine's total physical memory in bytes.
		long bytesAvailable = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
		int mibAvailable = (int)(bytesAvailable / 1024 / 1024);
		logger.info(mibAvailable + " MiB Arbeitsspeicher verf\u00fcgbar");

		// The setter form of maxMemory returns the value that is used from then on. Example:
		// configured 2000 becomes 1250.
		if (mibConfigured > Constants.MAX_MEMORY) {
			mibConfigured = ConfigurationSettings.maxMemory(Constants.MAX_MEMORY);
		}

		// The second cap uses half of physical memory. Example: with 1000 MiB available and 1250
		// configured, the heap becomes 500 MiB.
		if (mibAvailable < mibConfigured) {
			mibConfigured = ConfigurationSettings.maxMemory(mibAvailable / 2);
		}
		
		String javaVersion = getJavaVersionFromReleaseFile();

		// Order matters: JVM options must come before -cp and the main class, and everything after
		// Main is passed to the application instead of the JVM.
		ArrayList<String> argumentList = new ArrayList<>(10);
		argumentList.add(Misc.getJavaBin(false));
	
		final String logo = "logo.png";
		if (ConfigurationSettings.showSplashScreen(null) && new File(logo).exists()) {
			// The splash option is added only when it is enabled and logo.png exists in the
			// working directory.
			argumentList.add("-splash:" + logo);
		}
		if (Constants.OS_NAME.toLowerCase().contains("windows") && ConfigurationSettings.disableD3D(null)) {
			argumentList.add("-Dsun.java2d.d3d=false");
		}
		argumentList.add("-Dorg.apache.pdfbox.rendering.UsePureJavaCMYKConversion=true");
		// These --add-exports options are omitted for a 1.8 runtime, whose java launcher does not
		// recognize them; this includes the 1.8 fallback used when the version cannot be read.
		if (!javaVersion.startsWith("1.8")) {
			argumentList.add("--add-exports=java.desktop/sun.awt.shell=ALL-UNNAMED");
			if (Constants.OS_NAME.toLowerCase().contains("windows")) {
				argumentList.add("--add-exports=java.desktop/com.sun.java.swing.plaf.windows=ALL-UNNAMED");
			}
		}
		argumentList.add("-Xmx" + mibConfigured + "m");
		argumentList.add("-cp"); 
		argumentList.add("evaarchiv.jar");
		argumentList.add("de.dalredor.evaarchiv.Main");
		argumentList.addAll(Arrays.asList(args));

		// ProcessBuilder receives each list element as one argument, without a shell; the
		// space-joined string below is used only for the log.
		ProcessBuilder processBuilder = new ProcessBuilder(argumentList);
		
		StringBuilder arguments = new StringBuilder();
		for (String arg : argumentList) {
			arguments.append(arg).append(" ");
		}
		logger.log(Level.INFO, "Starte " + Constants.PROG_NAME_1 + ":", new Object[] { arguments.toString() });
		
		try {
			// The child is started and not waited for, so the launcher exits right away while the
			// application keeps running.
			processBuilder.start();
		} catch (IOException e) {
			logger.log(Level.WARNING, Constants.PROG_NAME_1 + " konnte nicht gestartet werden", e.getLocalizedMessage());
			JOptionPane.showMessageDialog(null, Constants.PROG_NAME_1 + " konnte nicht gestartet werden.\n" + e.getLocalizedMessage(), "Fehler beim Starten eines Prozesses", JOptionPane.ERROR_MESSAGE);
			systemExit(1);
		}

		systemExit(0);
	}

	/**
	 * Prefers jre/evaarchiv/release under the working directory and otherwise uses
	 * jre/evaclient/release. The line JAVA_VERSION="17.0.2" yields 17.0.2. A missing line gives
	 * "", and a missing or unreadable file is logged; both end in the "1.8" fallback.
	 */
	private static String getJavaVersionFromReleaseFile() {
		
		String javaVersion = "";
		
		Path path = Paths.get(System.getProperty("user.dir"));
		if (Files.exists(Paths.get(path.toString(), "jre", "evaarchiv", "release"))) {
			path = Paths.get(path.toString(), "jre", "evaarchiv", "release");
		} else {
			path = Paths.get(path.toString(), "jre", "evaclient", "release");
		}

		try (Stream<String> stream = Files.lines(path)) {
			javaVersion = stream
				.filter(s -> s.startsWith("JAVA_VERSION="))
				.findFirst()
				.orElse("JAVA_VERSION=")
				.substring("JAVA_VERSION=".length())
				.replaceAll("\"", "");
		} catch (IOException | RuntimeException e) {
			myLogger.getLogger().log(Level.WARNING, "Die Java-Version konnte nicht ermittelt werden", e.getLocalizedMessage());
		}
		
		if (javaVersion.trim().isEmpty()) {
			javaVersion = "1.8";
			myLogger.getLogger().log(Level.WARNING, "Die Java-Version konnte nicht ermittelt werden, Fallback auf Version 1.8");
		} else {
			myLogger.getLogger().log(Level.INFO, "Java Version " + javaVersion + " in " + path.getParent());
		}
				
		return javaVersion;
	}
	
	/**
	 * Logs the status and disposes the logger before System.exit, so buffered log output is
	 * handled before the JVM stops; this method never returns.
	 */
	private static void systemExit(int status) {
		myLogger.getLogger().log(Level.INFO, "SystemExit", status);
		myLogger.dispose();
		System.exit(status);
	}

}

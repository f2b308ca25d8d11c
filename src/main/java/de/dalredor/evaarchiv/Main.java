/*
 * Starts the program. It creates the working directories, then sets up logging and sends standard
 * output, standard error and uncaught exceptions into it. A splash screen then tracks the lock
 * file, the settings, the network and the window start, always in that order. Settings and network
 * are set up on this thread before startGUI runs on the event dispatch thread. If the window
 * cannot be built, the lock is released, the logger is disposed and the JVM exits with status 1.
 */
package de.dalredor.evaarchiv;

import de.dalredor.evaarchiv.logging.LoggerOutputStream;
import de.dalredor.evaarchiv.logging.MyLogger;
import de.dalredor.evaarchiv.splashscreen.SplashScreenHelper;
import de.dalredor.evaarchiv.threads.ThreadUncaughtExceptionHandler;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.Ghostscript;
import de.dalredor.evaarchiv.util.LockHelper;
import de.dalredor.evaarchiv.util.Misc;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Einstiegspunkt von EVA Archiv, wird vom Starter in einer eigenen JVM mit dessen Argumenten
 * aufgerufen (IP, Port 1, Port 2, EIO, Konsolenausgabe).
 */
public class Main {

	public static void main(String[] args) {
		// Taken first so the last log line can report the whole startup time, and the splash
		// screen gets the same start time.
		long startupTimestamp = System.currentTimeMillis();

		// Arbeitsverzeichnisse des Programms (tmp für Export, Bildimport und Reparatur)
		for (String dir : new String[] { Constants.LOG_DIR, Constants.BAK_DIR, Constants.TMP_DIR, Constants.LCK_DIR, Constants.CAC_DIR }) {
			// mkdirs also returns false for a folder that already exists, and its result is
			// ignored here, so a folder that could not be made only shows up later when it is
			// used.
			new File(dir).mkdirs();
		}

		// Konsolenausgabe wie in Globals.initGlobals: das fünfte Argument, sonst die Einstellung
		boolean consoleLogging = args.length > 4 ? Boolean.parseBoolean(args[4]) : ConfigurationSettings.consoleLogging();
		MyLogger myLogger = new MyLogger(Constants.LOGGER_NAME, "evaarchiv", consoleLogging, true);
		Logger logger = myLogger.getLogger();
		logger.info("Start " + Constants.PROG_NAME_1 + " " + Version.getVersion() + " in " + System.getProperty("user.dir"));
		try {
			// If setLevel rejects the configured value with IllegalArgumentException, only a
			// warning is logged and startup goes on.
			myLogger.setLevel(ConfigurationSettings.loglevel());
		} catch (IllegalArgumentException e) {
			logger.warning(e.toString());
		}

		// Nicht abgefangene Ausnahmen sowie System.out und System.err ins Protokoll leiten
		Thread.setDefaultUncaughtExceptionHandler(new ThreadUncaughtExceptionHandler(logger));
		// From here on, output printed to System.out is logged at INFO and System.err at SEVERE.
		// The true argument turns on PrintStream autoflush, so printed lines reach the logger at
		// once.
		System.setOut(new PrintStream(new LoggerOutputStream(logger, Level.INFO, "stdout"), true));
		System.setErr(new PrintStream(new LoggerOutputStream(logger, Level.SEVERE, "stderr"), true));

		// The splash screen gets the start timestamp and is moved on in steps of 10, 20, 40, 70
		// and 100 percent below.
		SplashScreenHelper splashScreenHelper = new SplashScreenHelper(logger, ConfigurationSettings.showSplashScreen(null), startupTimestamp);

		splashScreenHelper.setMessage(10, "Sperrdatei anlegen");
		try {
			// A lock file that cannot be created is only logged as a warning; the start goes on
			// without it.
			LockHelper.generateLock(logger);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Die Sperrdatei konnte nicht angelegt werden", e);
		}

		splashScreenHelper.setMessage(20, "Einstellungen laden");
		// Gets the raw command line arguments and runs before startNetwork and startGUI, matching
		// the order of the splash steps.
		Globals.initGlobals(myLogger, args);
		Misc.setArgumentFile();

		splashScreenHelper.setMessage(40, "Verbindung zum EVA Server herstellen");
		Globals.startNetwork();
		// Sonst setzt erst der Einstellungsdialog den Schalter
		Globals.useGhostscript = Ghostscript.useGhostscript();

		splashScreenHelper.setMessage(70, "Benutzeroberfläche starten");
		try {
			// invokeAndWait blocks the main thread until startGUI has finished on the event
			// dispatch thread, so the splash screen is only closed once the window exists. An
			// exception thrown inside startGUI arrives wrapped in InvocationTargetException.
			SwingUtilities.invokeAndWait(Globals::startGUI);
		} catch (InterruptedException | InvocationTargetException e) {
			// getCause unwraps the InvocationTargetException so the log shows the real failure; an
			// exception without a cause is logged as itself.
			logger.log(Level.SEVERE, "Die Benutzeroberfläche konnte nicht gestartet werden", e.getCause() != null ? e.getCause() : e);
			JOptionPane.showMessageDialog(null, Constants.PROG_NAME_1 + " konnte nicht gestartet werden.\n" + e.getCause(),
					"Fehler beim Starten von " + Constants.PROG_NAME_1, JOptionPane.ERROR_MESSAGE);
			// The lock and the logger are cleaned up before System.exit(1), because exit ends the
			// JVM and control never comes back here.
			LockHelper.releaseLock(logger);
			myLogger.dispose();
			System.exit(1);
		}
		splashScreenHelper.setMessage(100, "Fertig");
		splashScreenHelper.dispose();
		// E.g. a start at 1000 and this line at 3500 logs 2500 ms.
		logger.info(Constants.PROG_NAME_1 + " nach " + (System.currentTimeMillis() - startupTimestamp) + " ms gestartet");
	}
}

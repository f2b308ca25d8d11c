package de.dalredor.evaarchiv.logging;

import de.dalredor.evaarchiv.Constants;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;

import javax.swing.JScrollPane;

/**
 * Provides a Logger instance with configurable handler. Default: File Handler, optional Memory Handler, optional Console Handler
 * 
 */
public class MyLogger {

	private TextPaneHandler textPaneHandler;
	private MemoryHandler memoryHandler;

	private Level level;
	private Logger logger;

	/**
	 * 
	 * @param name  logger name used as parameter for Logger.getLogger(name)
	 * @param file  name of the log file under the log/ subdirectory
	 * @param logToConsole logger outout to Console
	 * @param useDefaultGuiMemoryHandler writes logger output into textPaneHandler
	 */
	public MyLogger(String name, String file, boolean logToConsole, boolean useDefaultGuiMemoryHandler) {
		initLogger(name, file, logToConsole, useDefaultGuiMemoryHandler);
	}

	public Logger getLogger() {
		return logger;
	}
	
	public void dispose() {
	  // getHandlers() returns a copy of the array, so removing handlers inside the loop is
	  // allowed.
	  for(Handler handler: logger.getHandlers()) {
	    if (handler != null) {
	      handler.flush();
	      logger.removeHandler(handler);
	      handler.close();
	      handler = null;
	    }
	  }
	}

	public TextPaneHandler getTextPaneHandler() {
		return textPaneHandler;
	}

	public JScrollPane getScrollPane() {
		if (textPaneHandler != null) {
			return textPaneHandler.getScrollPane();
		}
		return null;
	}

	/** Sets a new log level. All handler are automatically adapted and the old and the new level written into the protocol text area. */
	public void setLevel(Level level) {
		if (level.equals(logger.getLevel())) {
			return;
		}
		// Logged before anything changes, so it appears only if CONFIG passes the old levels.
		logger.config(getClass().getSimpleName() + " Loglevel: " + logger.getLevel() + " -> " + level);
		for (Handler handler : logger.getHandlers()) {
			// The memory handler stays at ALL so it buffers everything; only its push level
			// follows.
			if (memoryHandler == null || !handler.equals(memoryHandler)) {
				handler.setLevel(level);
			}
		}
		if (memoryHandler != null) {
			memoryHandler.setPushLevel(level);
			memoryHandler.flush();
			// push() hands every buffered record to the text pane, including ones collected before
			// the change.
			memoryHandler.push();
		}
		this.level = level;
		logger.setLevel(level);
	}

	private void initLogger(String name, String file, boolean logToConsole, boolean useDefaultGuiMemoryHandler) {
		level = Level.INFO;

		// get application logger
		logger = Logger.getLogger(name);
		// Prevents each record from also going through the root logger's handlers.
		logger.setUseParentHandlers(false);

		// Set Console handler
		ConsoleHandler consoleHandler = null;
		// Logger.getLogger returns the same instance for the same name. An existing console
		// handler is reused or removed rather than duplicated.
		for (Handler handler : logger.getHandlers()) {
			if (handler instanceof ConsoleHandler) {
				consoleHandler = (ConsoleHandler) handler;
			}
		}
		if (logToConsole && consoleHandler == null) {
			consoleHandler = new ConsoleHandler();
			consoleHandler.setFormatter(new LogFormatter(true, true));
			consoleHandler.setLevel(level);
			logger.addHandler(consoleHandler);
		}
		if (!logToConsole && consoleHandler != null) {
			logger.removeHandler(consoleHandler);
			consoleHandler = null;
		}
		logger.setLevel(level);

		// Set Memory handler
		if (useDefaultGuiMemoryHandler) {
			textPaneHandler = new TextPaneHandler();
			// Buffers up to 1000 records and publishes them all once a record at or above the
			// level arrives.
			memoryHandler = new MemoryHandler(textPaneHandler, 1000, level);
			memoryHandler.setLevel(Level.ALL);
			logger.addHandler(memoryHandler);
		}

		// Set File handler
		File logDir = new File("log");
		// A failed mkdir only warns. The FileHandler below may then fail and be skipped.
		if (!logDir.isDirectory() && !logDir.mkdir()) {
			Constants.LOGGER.log(Level.WARNING, "Das Verzeichnis " + logDir.getAbsolutePath() + " konnte nicht erstellt werden.");
		}
		try {
			// Rotates through 9 files of 500,000 bytes each in append mode. For example, "app"
			// gives log/app_0.log up to log/app_8.log.
			FileHandler fileHandler = new FileHandler("log/" + file + "_%g.log", 500_000, 9, true);
			fileHandler.setLevel(level);
			fileHandler.setFormatter(new LogFormatter(false, true));
			logger.addHandler(fileHandler);
		} catch (IOException e) { // logging continues without file handler
		}
	}
}

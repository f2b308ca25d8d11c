package de.dalredor.evaarchiv.logging;

import de.dalredor.evaarchiv.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Leitet die Ausgabe auf z.B. java System.out oder System.err an die übergebene Logger Instanz weiter.
 */
public class LoggerOutputStream extends ByteArrayOutputStream {

	public LoggerOutputStream(Logger logger, Level level, String prefix) {
		this.logger = logger;
		this.level = level;
		this.prefix = prefix;
		// The prefix is compared case-insensitively. Only prefixes starting with "stdout" or
		// "stderr" echo output to the console.
		writeToStdOut = prefix.toLowerCase().startsWith("stdout");
		writeToStrErr = prefix.toLowerCase().startsWith("stderr");
	}

	@Override
	public void flush() throws IOException {
		IOException e = null;
		// Holding the lock keeps writes from landing between toString() and reset().
		synchronized (this) {
			try {
				super.flush();
			} catch (IOException e1) { // Normally not at byte array stream
				e = e1;
			}
			String record = toString();
			super.reset();

			if (record.length() == 0 || record.equals(Constants.LINE_SEP)) {
				return; // skip empty lines
			}
			// The prefix is the message and the buffer is the parameter. LogFormatter therefore
			// prints "prefix text".
			logger.log(level, prefix, record);
		}
		if (e != null) {
			throw e;
		}
	}

	/**
	 * Write buffer into the ByteArrayOutputStream log buffer and, depending on the prefix, also into System.out or System.err.
	 */
	@Override
	public void write(byte[] b) throws IOException {
		// Only this overload echoes to the console. The other write methods just fill the buffer.
		super.write(b);
		if (writeToStdOut) {
			System.out.write(b);
		} else if (writeToStrErr) {
			System.err.write(b);
		}
	}

	private Logger logger;
	private Level level;
	private String prefix;
	private boolean writeToStdOut, writeToStrErr;
}

/*
 * Turns each java.util.logging record into one or two lines of text: a timestamp, the level, an
 * optional source class and method, the message with its parameters, and the thrown exception as a
 * full stack trace or only its class name. The two flags set at construction decide whether the
 * source and the stack trace appear, and the no-argument constructor leaves both off. One Date
 * object is reused for every record, which is why format is synchronized.
 */
package de.dalredor.evaarchiv.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	/***************************************************************************/
	/******************************* Fields ************************************/
	/***************************************************************************/
	private boolean logSourceClassName, printStackTrace;

	/***************************************************************************/
	/****************************** Methods ************************************/
	/***************************************************************************/
	public LogFormatter() {}

	public LogFormatter(boolean logSourceClassName, boolean printStackTrace) {
		super();
		this.logSourceClassName = logSourceClassName;
		this.printStackTrace = printStackTrace;
	}

	/**
	 * This method is called for every log record.
	 * 
	 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
	 */
	@Override
	public synchronized String format(LogRecord record) {
		// The shared Date is set to the record's time rather than allocating a new one;
		// synchronized keeps concurrent calls from mixing up each other's time.
		evtTime.setTime(record.getMillis());

		String source = "";
		if (logSourceClassName && record.getSourceClassName() != null) {
			source = record.getSourceClassName();
			if (record.getSourceMethodName() != null) {
				source += " " + record.getSourceMethodName();
			}
		}
		String message = record.getMessage() != null ? record.getMessage() : "";
		// Only the patterns {0 to {3 send the message through formatMessage; a message such as
		// "Wert {4}" takes the else branch and gets its parameters appended instead.
		if (message.contains("{0") || message.contains("{1") || message.contains("{2") || message.contains("{3")) {
			message = formatMessage(record); // message contains placeholders for the parameters
		} else {
			// Without placeholders each non-null parameter is appended after a space, e.g. "Saved"
			// with parameters "a", null, 3 becomes "Saved a 3".
			Object logParameters[] = record.getParameters();
			if (logParameters != null) {
				for (Object logParameter : logParameters) {
					if (logParameter != null) {
						message += " " + logParameter.toString();
					}
				}
			}
		}

		String throwable = "";
		if (record.getThrown() != null) {
			if (printStackTrace) {
				StringWriter sw = new StringWriter();
				try (PrintWriter pw = new PrintWriter(sw)) {
					// The leading line break puts the stack trace on its own lines below the
					// message.
					pw.println();
					record.getThrown().printStackTrace(pw);
				}
				throwable = sw.toString();
			} else {
				throwable = record.getThrown().getClass().getName();
			}
		}
		// The timestamp has 17 characters, followed by two spaces and the level padded to 9, which
		// adds up to 28. With a source, the source ends the first line and the message plus
		// throwable follow on a second line indented by those 28 spaces. Without a source,
		// everything stays on one line with two spaces before the throwable.
		return String.format(source.isEmpty() ? "%1$td.%1$tm.%1$ty %1$tH:%1$tM:%1$tS  %2$-9s%4$s  %5$s%n"
				: "%1$td.%1$tm.%1$ty %1$tH:%1$tM:%1$tS  %2$-9s%3$s%n                            %4$s%5$s%n", evtTime, record
				.getLevel(), source, message, throwable);
	}

	/**************************************************************************/
	/******************************* Fields ***********************************/
	/**************************************************************************/
	private Date evtTime = new Date();
}

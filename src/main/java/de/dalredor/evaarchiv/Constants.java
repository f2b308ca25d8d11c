/*
 * Holds application-wide constants: program names, separators read from system properties,
 * directory and file names, logging setup, heap limits, a shared thread pool, user preference
 * nodes, Swing borders and colours, and small enums. As interface fields they are all implicitly
 * public static final and are evaluated once, when the interface is first initialized, so values
 * taken from system properties or the clock reflect that moment. Several values are built from
 * others: NEWLINE from LINE_SEP, UPDATE_INFO_FILE_NAME from TMP_DIR and COLOR_BLUE_L from
 * COLOR_BLUE. Each such pair must change together.
 */
package de.dalredor.evaarchiv;

import java.awt.Color;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public interface Constants {

	String PROG_NAME_1 = "EVA Archiv";
	String PROG_NAME_2 = "Archiv";
	
	String J2PRINTER_SERIAL = "<J2PRINTER_SERIAL>";
	/**
	 * The empty default means a missing property yields "" rather than null, so callers can use
	 * these strings without a null check.
	 */
	String OS_NAME = System.getProperty("os.name", "");
	String OS_VERSION = System.getProperty("os.version", "");
	String OS_ARCH = System.getProperty("os.arch", "");
	String PATH_SEP = System.getProperty("path.separator");
	String FILE_SEP = System.getProperty("file.separator");
	String LINE_SEP = System.getProperty("line.separator");
	/**
	 * A two-character separator is kept as is; otherwise a carriage return is prepended, so a "\n"
	 * separator becomes "\r\n" and the result always has two characters.
	 */
	String NEWLINE = LINE_SEP.length() == 2 ? LINE_SEP : "\r" + LINE_SEP;
	
	String LOG_DIR = "log";
	String BAK_DIR = "bak";
	String TMP_DIR = "tmp";
	String LCK_DIR = "lock";
	String CAC_DIR = "cache";
	
	String LOGGER_NAME = "de.dalredor.evaarchiv";
	/**
	 * Logger.getLogger returns the same named logger on every call; Starter names its own logger
	 * LOGGER_NAME + ".starter", which places it below this one in the logger hierarchy.
	 */
	Logger LOGGER = Logger.getLogger(LOGGER_NAME);
	/**
	 * Ordered from least to most verbose, so index 0 is OFF and index 8 is ALL; reordering changes
	 * what any index selects.
	 */
	Level[] LOG_LEVEL = new Level[] { Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST, Level.ALL };
	
	int MIN_MEMORY = 250;
	/**
	 * Heap limit in MiB; Starter lowers any larger configured -Xmx value to this number.
	 */
	int MAX_MEMORY = 1250;

	/**
	 * A single pool shared by the whole program; it reuses idle threads and creates new ones
	 * without a bound when none are free.
	 */
	ExecutorService SW_EXECUTOR = Executors.newCachedThreadPool();
	
	/**
	 * Absolute node paths under the user root, so the nodes that follow are children of this node;
	 * Starter reads the key "default_uci" from this node.
	 */
	Preferences USER_PREFS = Preferences.userRoot().node("/de/dalredor/evaarchiv");
	Preferences USER_PREFS_DOCUMENT_SEARCH = Preferences.userRoot().node("/de/dalredor/evaarchiv/DocumentSearch");
	Preferences USER_PREFS_VIEWER_DOCUMENT = Preferences.userRoot().node("/de/dalredor/evaarchiv/viewer/document");
	Preferences USER_PREFS_VIEWER_DOCUMENT_SEARCH = Preferences.userRoot().node("/de/dalredor/evaarchiv/viewer/documentsearch");
	Preferences USER_PREFS_VIEWER_POSTBOX = Preferences.userRoot().node("/de/dalredor/evaarchiv/viewer/postbox");
	Preferences USER_PREFS_VIEWER_IMAGEIMPORT = Preferences.userRoot().node("/de/dalredor/evaarchiv/viewer/imageimport");
	Preferences USER_PREFS_FALCON = Preferences.userRoot().node("/de/dalredor/evaarchiv/falcon");
	Preferences USER_PREFS_RXTX = Preferences.userRoot().node("/de/dalredor/evaarchiv/rxtx");
	Preferences THREAD_FLAGS = Preferences.userRoot().node("/de/dalredor/evaarchiv/threads");
	
	List<String> UMLAUTE1 = Arrays.asList("\u00e4", "\u00f6", "\u00fc", "\u00c4", "\u00d6", "\u00dc", "\u00df");
	List<String> UMLAUTE2 = Arrays.asList("ae", "oe", "ue", "AE", "OE", "UE", "ss");

	String ZEROS = "000000000000000000000000000000";
	String HORIZONTAL_ELLIPSIS = "\u2026";
	String PAT_COMMAND_FILE_NAME = "evaarchivpat.cmd";
	String VERSION_INFO_FILE_NAME = "evaarchiv.ver";
	/**
	 * Built with "/" rather than FILE_SEP, giving a relative path below the tmp directory.
	 */
	String UPDATE_INFO_FILE_NAME = TMP_DIR + "/" + "evaarchiv.uif";
	String ARGUMENT_FILE_NAME = "evaarchiv.arg";

	String ABA_NAM = "Beispiel Software GmbH";
	String ABA_STR = "Musterweg 1";
	String ABA_ORT = "12345 Musterstadt";
	String ABA_WWW = "www.beispiel-software.example";
	String ABA_EMZ = "info@beispiel-software.example";
	String ABA_EMS = "support@beispiel-software.example";
	String ABA_EMV = "vertrieb@beispiel-software.example";
	/**
	 * Digit groups are separated by U+202F, a narrow no-break space, so a number is not split
	 * across lines.
	 */
	String ABA_TEL = "01234\u202f56789\u202f0";
	String ABA_HOT = "01234\u202f56789\u202f20";
	String ABA_FAX = "01234\u202f56789\u202f25";
	String ABA_TEC = "01234\u202f56789\u202f30";
	String ABA_VER = "01234\u202f56789\u202f40";
	String ABA_ZE1 = "Montag bis Freitag";
	String ABA_ZE2 = "08:00\u202fUhr - 18:00\u202fUhr";
	String ABA_CPR = "\u00a9 2008 - 2026 " + ABA_NAM;

	int SENDER_MRU_MAX = 50;
	int IMPORT_DIR_MRU_MAX = 10;
	int PATIENT_MRU_MAX = 10;
	
	Border EMPTY_BORDER_1 = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	Border EMPTY_BORDER_2 = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	Border EMPTY_BORDER_3 = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	Border EMPTY_BORDER_5 = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	Border EMPTY_BORDER_10 = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	Border EMPTY_BORDER_20 = BorderFactory.createEmptyBorder(20, 20, 20, 20);

	Border LINE_BORDER_NIMBUS_FOCUS_2 = BorderFactory.createLineBorder(new Color(115, 164, 209), 2);
	/**
	 * Uses the same RGB value as COLOR_NIMBUS_DEFAULT.
	 */
	Border LINE_BORDER_NIMBUS_SELECTED_2 = BorderFactory.createLineBorder(new Color(57, 105, 138), 2);
	Border LINE_BORDER_GREY_2 = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 2);
	Border LINE_BORDER_BLACK_2 = BorderFactory.createLineBorder(Color.BLACK, 2);

	Color ABASOFT_ROT = new Color(217, 58, 26);
	Color ABASOFT_BLAU = new Color(93, 181, 255);
	Color COLOR_NIMBUS_DEFAULT = new Color(57, 105, 138);
	Color COLOR_RED = new Color(255, 0, 0);
	Color COLOR_RED_L = new Color(255, 50, 50);
	Color COLOR_RED_ABA = new Color(233, 28, 0);
	Color COLOR_YELLOW = new Color(255, 255, 0);
	Color COLOR_YELLOW_L = new Color(255, 255, 160);
	Color COLOR_GREEN = new Color(0, 255, 0);
	Color COLOR_GREEN_L = new Color(128, 255, 128);
	Color COLOR_GREY = new Color(192, 192, 192);
	Color COLOR_GREY_L = new Color(242, 242, 242);
	Color COLOR_BLUE = new Color(240, 240, 255);
	/**
	 * Each channel is scaled by 0.9 and truncated: (240, 240, 255) becomes (216, 216, 229),
	 * because 229.5 truncates to 229.
	 */
	Color COLOR_BLUE_L = new Color((int) (COLOR_BLUE.getRed() * 0.9), (int) (COLOR_BLUE.getGreen() * 0.9), (int) (COLOR_BLUE.getBlue() * 0.9));

	Color COLOR_SELECTION_FOREGROUND = Color.WHITE;
	Color COLOR_SELECTION_BACKGROUND = COLOR_NIMBUS_DEFAULT;

	/**
	 * Holds the same two colours as TABLE_ROW_COLORS in reverse order, so combo-box rows start
	 * white and table rows start light grey.
	 */
	Color[] COMBO_BOX_ROW_COLORS = { Color.WHITE, COLOR_GREY_L };
	Color[] TABLE_ROW_COLORS = { COLOR_GREY_L, Color.WHITE };

	/**
	 * Whole days of the current time plus a fixed millisecond offset, truncated toward zero. It is
	 * computed only once, at initialization, so it keeps its value if a run goes past midnight.
	 */
	int DAILY_CODE = (int) TimeUnit.MILLISECONDS.toDays(new Date().getTime() + 4070912400000L);
	
	/**
	 * Charset.forName throws if the runtime does not support ISO-8859-15, and that would make
	 * initialization of this interface fail.
	 */
	Charset evaCharset = Charset.forName("ISO-8859-15");

	
	public static enum THUMBNAIL_POSITION { 
		TOP, 
		BOTTOM, 
		LEFT, 
		RIGHT; 

		/**
		 * The default branch is needed so the final local is definitely assigned for the compiler;
		 * for the four constants it is never reached.
		 */
		public String toGermanString() {
			final String s;
			switch (this) {
				case TOP:
					s = "Oben";
					break;
				case BOTTOM:
					s = "Unten";
					break;
				case LEFT:
					s = "Links";
					break;
				case RIGHT:
					s = "Rechts";
					break;
				default:
					 s = this.toString();
					 break;
			}
			return s;
		}

	}
	
	public static enum SERIAL_PORT { 
		COM1, 
		COM2,
		COM3,
		COM4,
		COM5,
		COM6,
		COM7,
		COM8,
		COM9
	} 

	public static enum SERIAL_SIGNAL_LINE { 
		CTS, 
		DCD, 
		DSR, 
		RI 
	}

	/**
	 * The underscore is needed because a Java identifier cannot start with a digit; _90 stands for
	 * 90 degrees.
	 */
	public static enum ROTATION {
		_0,
		_90,
		_180,
		_270;
	}

	public static enum CLI_REQUEST {
		PING,
		
		GET_ARCHIVIST_OBJECT,
		GET_ARCHIVIST_PRM,
		GET_EVA_EIO,
		GET_SRV_EVAEXT,
		GET_SRV_INFO,
		GET_SRV_SHARE,
		GET_UCI_LIST,

		GET_PAT_OBJECT,
		GET_PAT_OBJECT_MAIN,
		GET_PAT_SEARCH,

		GET_ARC_JOB_NUM,
		GET_ARC_USER, 
		SET_ARC_USER,
		GET_ARC_DOCTYPE, 
		SET_ARC_DOCTYPE,
		GET_ARC_SENDER, 
		SET_ARC_SENDER,
		SET_ARC_DOCUMENT, 
		GET_ARC_DOCUMENT,
		SET_ARC_DOCUMENT_ENTRYS,
		SET_ARC_DOCUMENT_PAGES,
		GET_ARC_ISO_IMAGE,
		SET_ARC_ISO_IMAGE
	}

}

package de.dalredor.evaarchiv.util;

import de.dalredor.evaarchiv.Constants;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * class for the configuration settings from the Constants.USER_PREFS
 */
public class ConfigurationSettings {

    /**
     * synchronize the settings in this program with the file from the operating system
     */
    public static void syncSettings() {
        try {
            // sync writes pending changes of USER_PREFS to the backing store and loads changes
            // made there by other programs. A failure is only logged, so callers cannot tell
            // whether it took effect.
            Constants.USER_PREFS.sync();
        } catch (BackingStoreException e) {
            Constants.LOGGER.warning(e.toString());
        }
    }

    /**
     * Gets the EIO value
     *
     * @return The EIO value.
     */
    public static String EIO() {
        // Any non-empty stored string is returned unchanged, without validation. Only an absent or
        // empty entry gets "999", which is then stored.
        final String KEY = "eva_eio";

        // Read from properties file.
        String result = Constants.USER_PREFS.get(KEY, "");

        // not existing? Use default and save it to preferences
        if (result.isEmpty()) {
            result = "999";
            Constants.USER_PREFS.put(KEY, result);
        }
        return result;
    }

    /**
     * get the serverIp from the properties
     *
     * @return the serverIp
     */
    public static String serverIP() {
        final String KEY = "server_ip";

        // Read from properties file.
        String result = Constants.USER_PREFS.get(KEY, "");

        // not existing? Use default and save it to preferences
        if (result.isEmpty()) {
            // Fallback order is the stored preference, then Socket.host from defaults.opt (a
            // relative path, so resolved against the working directory), then the literal address.
            // Whichever wins is stored, so defaults.opt is read only while the key is still empty.
            final Properties EVAJTA_PROPERTIES = Misc.getProperties(new File("defaults.opt"));
            // A null result from Misc.getProperties is skipped. A missing or empty Socket.host
            // also falls through to the literal address below.
            if (EVAJTA_PROPERTIES != null) {
                result = EVAJTA_PROPERTIES.getProperty("Socket.host", "");
            }
            if (result.isEmpty()) {
                result = "192.168.1.50";
            }
            Constants.USER_PREFS.put(KEY, result);
        }

        return result;
    }

    /**
     * get the serverPort1 from the properties
     *
     * @return the serverPort1
     */
    public static int serverPort1() {
        // getInt returns the fallback 0 both when the key is absent and when its text is not a
        // valid int. Both cases are replaced by 49152 and written back, so a stored 0 is never
        // kept.
        final String KEY = "server_port_1";

        // Read from properties file.
        int result = Constants.USER_PREFS.getInt(KEY, 0);

        // not existing? Use default and save it to preferences
        if (result == 0) {
            result = 49152;
            Constants.USER_PREFS.putInt(KEY, result);
        }

        return result;
    }

    /**
     * get the serverPort2 from the properties
     *
     * @return the serverPort2
     */
    public static int serverPort2() {
        // Same rule as server_port_1: an absent, 0 or non-int entry becomes 49153 and is written
        // back.
        final String KEY = "server_port_2";

        // Read from properties file.
        int result = Constants.USER_PREFS.getInt(KEY, 0);

        // not existing? Use default and save it to preferences
        if (result == 0) {
            result = 49153;
            Constants.USER_PREFS.putInt(KEY, result);
        }

        return result;
    }

    /**
     * get the connectTimeout from the properties
     *
     * @return the connectTimeout
     */
    public static int connectTimeout() {
        // An absent, 0 or non-int entry becomes 50 and is written back. Negative values are
        // returned unchanged.
        final String KEY = "connect_timeout";

        // Read from properties file.
        int result = Constants.USER_PREFS.getInt(KEY, 0);

        // not existing? Use default and save it to preferences
        if (result == 0) {
            result = 50;
            Constants.USER_PREFS.putInt(KEY, result);
        }

        return result;
    }

    /**
     * get the max count of connection attempts of the properties
     *
     * @return the max count of connection attempts
     */
    public static int maxConnectAttempts() {
        // An absent, 0 or non-int entry becomes 5 and is written back.
        final String KEY = "max_connect_attempts";

        // Read from properties file.
        int result = Constants.USER_PREFS.getInt(KEY, 0);

        // not existing? Use default and save it to preferences
        if (result == 0) {
            result = 5;
            Constants.USER_PREFS.putInt(KEY, result);
        }

        return result;
    }

    /**
     * get the useRmiStreamCompression from the properties and/or write it into the properties
     *
     * @param newValue new Value to write into the properties
     * @return the useRmiStreamCompression
     */
    public static boolean useRmiStreamCompression(Boolean newValue) {
        final String KEY = "use_rmi_stream_compression";

        // A null argument means read. Any non-null argument is stored and returned as given,
        // without reading it back.
        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS.get(KEY, "");
            // The key is tested through get() so that an absent or empty entry is written with its
            // default. The value returned then comes from getBoolean, which yields the default for
            // any text other than true or false (case ignored).
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, false);
            }
            return Constants.USER_PREFS.getBoolean(KEY, false);

        } else {
            // write into properties file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * get the consoleLogging enabled value en/disable from the properties
     *
     * @return true if the logging in console enabled, otherwise false
     */
    public static boolean consoleLogging() {
        // Unlike most boolean settings here, this one has no write path; it can only be read,
        // creating the key with false when absent.
        final String KEY = "console_logging";

        // Read from properties file
        String result = Constants.USER_PREFS.get(KEY, "");
        if (result.isEmpty()) {
            Constants.USER_PREFS.putBoolean(KEY, false);
        }
        return Constants.USER_PREFS.getBoolean(KEY, false);
    }

    /**
     * get the concrete loglevel from the properties
     *
     * @return the loglevel
     */
    public static Level loglevel() {
        final String KEY = "log_level";

        // Read from users preferences file.
        String result = Constants.USER_PREFS.get(KEY, "");

        // not existing? Use default and save it to properties
        if (result.isEmpty()) {
            // The default is written back, so after the first call the key always holds a level
            // name or whatever was stored before.
            result = "WARNING";
            Constants.USER_PREFS.put(KEY, result);
        }

        // Level.parse accepts a level name such as WARNING or an integer value such as 900. Any
        // other stored text makes it throw IllegalArgumentException to the caller.
        return Level.parse(result);
    }

    /**
     * get the isShowSmallIcons from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the small Icons true be displayed, otherwise false
     */
    public static boolean showSmallIcons(Boolean newValue) {
        final String KEY = "show_small_icons";

        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                // Defaults to true when the key is absent or empty.
                Constants.USER_PREFS.putBoolean(KEY, true);
            }
            return Constants.USER_PREFS.getBoolean(KEY, true);

        } else {
            // write into users preferences file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * get the OneApplicationInstance enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if only one instance of the application is allowed
     */
    public static boolean oneApplicationInstance(Boolean newValue) {
        final String KEY = "one_application_instance";

        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, true);
            }
            return Constants.USER_PREFS.getBoolean(KEY, true);

        } else {
            // write into properties file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * get the showSplashScreen enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the splash screen have to be shown
     */
    public static boolean showSplashScreen(Boolean newValue) {
        final String KEY = "show_splash_screen";

        // Defaults to true when the key is absent or empty.
        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, true);
            }
            return Constants.USER_PREFS.getBoolean(KEY, true);

        } else {
            // write into properties file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * get the viewerScaleHQ enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the viewer shall scale in high quality
     */
    public static boolean viewerScaleHQ(Boolean newValue) {
        final String KEY = "viewer_scale_hq";

        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, true);
            }
            return Constants.USER_PREFS.getBoolean(KEY, true);

        } else {
            // write into properties file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * get the minimizeByEsc enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the window shall be minimized by the Esc key
     */
    public static boolean minimizeByEsc(Boolean newValue) {
        final String KEY = "minimize_by_esc";

        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, false);
            }
            return Constants.USER_PREFS.getBoolean(KEY, false);

        } else {
            // write into properties file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * get the useSerialPort enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the serial port shall be used
     */
    public static boolean useSerialPort(Boolean newValue) {
        final String KEY = "use_serial_port";

        // The serial-port settings here and below are kept in USER_PREFS_RXTX, not in USER_PREFS.
        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS_RXTX.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS_RXTX.putBoolean(KEY, false);
            }
            return Constants.USER_PREFS_RXTX.getBoolean(KEY, false);

        } else {
            // write into properties file
            Constants.USER_PREFS_RXTX.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * get the serialPort value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the serial port
     */
    public static Constants.SERIAL_PORT serialPort(Constants.SERIAL_PORT newValue) {
        final String KEY = "serial_port";

        // A null argument means read. A non-null argument is stored by its toString() and returned
        // as given.
        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS_RXTX.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS_RXTX.put(KEY, "COM1");
            }
            // valueOf needs the exact constant name. A stored string that names no SERIAL_PORT
            // constant throws IllegalArgumentException to the caller.
            return Constants.SERIAL_PORT.valueOf(Constants.USER_PREFS_RXTX.get(KEY, "COM1"));

        } else {
            // write into properties file
            Constants.USER_PREFS_RXTX.put(KEY, newValue.toString());
            return newValue;
        }
    }

    /**
     * get the serialSignalLine value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the serial signal line
     */
    public static Constants.SERIAL_SIGNAL_LINE serialSignalLine(Constants.SERIAL_SIGNAL_LINE newValue) {
        final String KEY = "serial_signal_line";

        // A null argument means read. A non-null argument is stored by its toString() and returned
        // as given.
        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS_RXTX.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS_RXTX.put(KEY, "CTS");
            }
            // valueOf needs the exact constant name. A stored string that names no
            // SERIAL_SIGNAL_LINE constant throws IllegalArgumentException to the caller.
            return Constants.SERIAL_SIGNAL_LINE.valueOf(Constants.USER_PREFS_RXTX.get(KEY, "CTS"));

        } else {
            // write into properties file
            Constants.USER_PREFS_RXTX.put(KEY, newValue.toString());
            return newValue;
        }
    }

    /**
     * get the triggerSignalHighToLow enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the trigger signal goes from high to low
     */
    public static boolean triggerSignalHighToLow(Boolean newValue) {
        final String KEY = "trigger_signal_high_to_low";

        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS_RXTX.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS_RXTX.putBoolean(KEY, false);
            }
            return Constants.USER_PREFS_RXTX.getBoolean(KEY, false);

        } else {
            // write into properties file
            Constants.USER_PREFS_RXTX.put(KEY, newValue.toString());
            return newValue;
        }
    }

    /**
     * get the useAlternativeJSerialComm enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the alternative jSerialComm shall be used
     */
    public static boolean useAlternativeJSerialComm(Boolean newValue) {
        final String KEY = "use_alternative_jserialcomm";

        if (newValue == null) {
            // Read from properties file
            String result = Constants.USER_PREFS_RXTX.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS_RXTX.putBoolean(KEY, false);
            }
            return Constants.USER_PREFS_RXTX.getBoolean(KEY, false);

        } else {
            // write into properties file
            Constants.USER_PREFS_RXTX.put(KEY, newValue.toString());
            return newValue;
        }
    }

    /**
     * get the thumbnail position from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the position of the thumbnail
     */
    public static Constants.THUMBNAIL_POSITION thumbnailPosition(Preferences preferences, Constants.THUMBNAIL_POSITION newValue) {
        // The Preferences node comes from the caller, so the same key can hold different values in
        // different nodes.
        final String KEY = "thumbnail_position";
        final Constants.THUMBNAIL_POSITION DEFAULT = Constants.THUMBNAIL_POSITION.BOTTOM;

        if (newValue == null) {
            // Read from properties file
            String result = preferences.get(KEY, "");
            if (result.isEmpty()) {
                preferences.put(KEY, DEFAULT.name());
            }
            // A stored name that is no THUMBNAIL_POSITION constant is caught here and BOTTOM is
            // returned. The stored text is left as it is.
            try {
                return Constants.THUMBNAIL_POSITION.valueOf(preferences.get(KEY, DEFAULT.name()));
            } catch (RuntimeException ignore) {
                return DEFAULT;
            }

        } else {
            // write into properties file
            preferences.put(KEY, newValue.toString());
            return newValue;
        }
    }

    /**
     * get the thumbnail size from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the size of the thumbnail
     */
    public static Dimension thumbnailSize(Preferences preferences, Dimension newValue) {
        final String KEY_W = "thumbnail_width";
        final String KEY_H = "thumbnail_height";
        final int DEFAULT_W = 100;
        final int DEFAULT_H = 100;

        if (newValue == null) {
            // Read from properties file
            int w = preferences.getInt(KEY_W, 0);
            // Width and height are defaulted independently. A stored 0 or a non-int entry reads as
            // 100, e.g. a stored width 0 with height 80 gives 100x80.
            if (w == 0) {
                preferences.putInt(KEY_W, DEFAULT_W);
                w = DEFAULT_W;
            }
            int h = preferences.getInt(KEY_H, 0);
            if (h == 0) {
                preferences.putInt(KEY_H, DEFAULT_H);
                h = DEFAULT_H;
            }
            return new Dimension(w, h);

        } else {
            // write into user preferences file
            preferences.putInt(KEY_W, newValue.width);
            preferences.putInt(KEY_H, newValue.height);
            return newValue;
        }
    }

    /**
     * get the showThumbnail enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the thumbnail have to be shown
     */
    public static boolean showThumbnail(Preferences preferences, Boolean newValue) {
        // The Preferences node comes from the caller, as with the other thumbnail settings.
        final String KEY = "show_thumbnail";
        final boolean DEFAULT = true;

        if (newValue == null) {
            // Read from properties file
            String result = preferences.get(KEY, "");
            if (result.isEmpty()) {
                preferences.putBoolean(KEY, DEFAULT);
            }
            return preferences.getBoolean(KEY, DEFAULT);

        } else {
            // write into properties file
            preferences.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * sets/gets the evaarchiv window boundaries from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the boundaries of the main application window
     */
    public static Rectangle windowBoundsEvaArchiv(Preferences preferences, Rectangle newValue) {
        // The Preferences node comes from the caller, so each node keeps its own bounds.
        final String KEY = "evaarchiv_window_bounds";
        final Rectangle DEFAULT = new Rectangle(20, 10, 1000, 750);
        final String DEFAULT_STRING = DEFAULT.x + "," + DEFAULT.y + "," + DEFAULT.width + "," + DEFAULT.height;

        if (newValue == null) {
            // Read from properties file
            String result = preferences.get(KEY, "");
            if (result.isEmpty()) {
                preferences.put(KEY, DEFAULT_STRING);
            }

            // The value is stored as "x,y,width,height", so the default text "20,10,1000,750"
            // gives Rectangle(20, 10, 1000, 750).
            String[] s = preferences.get(KEY, DEFAULT_STRING).split(",");

            // Text that parseInt rejects, including a part with spaces around it, logs a warning
            // and returns DEFAULT. The stored entry is not rewritten.
            try {
                int x = Integer.parseInt(s[0]);
                int y = Integer.parseInt(s[1]);
                int w = Integer.parseInt(s[2]);
                int h = Integer.parseInt(s[3]);

                return new Rectangle(x, y, w, h);
            } catch (NumberFormatException e) {
                Constants.LOGGER.warning(e.toString());
                return DEFAULT;
            }

        } else {
            // write into user preferences file
            preferences.put(KEY, newValue.x + "," + newValue.y + "," + newValue.width + "," + newValue.height);
            return newValue;
        }
    }

    /**
     * sets/gets the evaarchiv window state from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the state of the main application window
     */
    public static int windowStateEvaArchiv(Integer newValue) {
        final String KEY = "evaarchiv_window_state";
        final int DEFAULT = 0;

        if (newValue == null) {
            // Read from user preferences file
            int result = Constants.USER_PREFS.getInt(KEY, 0);
            // DEFAULT equals the 0 used to detect a missing key, so this branch only creates the
            // key with 0. Negative values are returned unchanged.
            if (result == 0) {
                Constants.USER_PREFS.putInt(KEY, DEFAULT);
                result = DEFAULT;
            }
            return result;

        } else {
            // write into properties file
            Constants.USER_PREFS.putInt(KEY, newValue);
            return newValue;
        }
    }


    /**
     * sets/gets the guiFontScalePercent depending on the parameter
     *
     * @param newValue new Value to write into the user preferences
     * @return the int with percent for the scaling of the gui font
     */
    public static int guiFontScalePercent(Integer newValue) {
        final String KEY = "gui_font_scale_percent";
        final int DEFAULT = 100;

        if (newValue == null) {
            // Read from user preferences file
            int result = Constants.USER_PREFS.getInt(KEY, 0);
            // Because 0 marks a missing value, guiFontScalePercent(0) is stored but reads back as
            // 100. No range is enforced on write.
            if (result == 0) {
                Constants.USER_PREFS.putInt(KEY, DEFAULT);
                result = DEFAULT;
            }
            return result;

        } else {
            // write into user preferences file
            Constants.USER_PREFS.putInt(KEY, newValue);
            return newValue;
        }
    }

    /**
     * sets/gets the maxMemory depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the maximum Memory the Java will use
     */
    public static int maxMemory(Integer newValue) {
        final String KEY = "max_memory";
        final int MIN = Constants.MIN_MEMORY;
        final int DEFAULT = 1000;
        final int MAX = Constants.MAX_MEMORY;

        if (newValue == null) {
            // Read from properties file
            int result = Constants.USER_PREFS.getInt(KEY, 0);
            if (result == 0) {
                result = DEFAULT;
                Constants.USER_PREFS.putInt(KEY, result);
            } else if (result < MIN) {
                result = MIN;
                Constants.USER_PREFS.putInt(KEY, result);
            } else if (result > MAX) {
                result = MAX;
                Constants.USER_PREFS.putInt(KEY, result);
            }
            return result;

        } else {
            // write into users preferences file
            if (newValue < MIN) {
                newValue = MIN;
            } else if (newValue > MAX) {
                newValue = MAX;
            }
            Constants.USER_PREFS.putInt(KEY, newValue);
            return newValue;
        }
    }

    /**
     * sets/gets the pageViewDpi depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the dpi for the page view
     */
    public static int pageViewDpi(Integer newValue) {
        final String KEY = "page_view_dpi";
        final int DEFAULT = 108;

        if (newValue == null) {
            // Read from properties file
            int result = Constants.USER_PREFS.getInt(KEY, 0);
            // As elsewhere, 0 marks a missing value, so a stored 0 reads as 108. Any other int,
            // including a negative one, is returned unchanged.
            if (result == 0) {
                Constants.USER_PREFS.putInt(KEY, DEFAULT);
                result = DEFAULT;
            }
            return result;

        } else {
            // write into properties file
            Constants.USER_PREFS.putInt(KEY, newValue);
            return newValue;
        }
    }


    /**
     * sets/gets the useDocumentCache enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the use documentCache have to be used
     */
    public static boolean useDocumentCache(Boolean newValue) {
        final String KEY = "use_document_cache";
        final boolean DEFAULT = true;

        if (newValue == null) {
            // Read from user preferences file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, DEFAULT);
            }
            return Constants.USER_PREFS.getBoolean(KEY, DEFAULT);

        } else {
            // write into user preferences file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * sets/gets the maxDocumentCacheSize from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the maximum size of the document cache
     */
    public static int maxDocumentCacheSize(Integer newValue) {
        final String KEY = "max_document_cache_size";
        final int DEFAULT = 1;

        if (newValue == null) {
            // Read from properties file
            int result = Constants.USER_PREFS.getInt(KEY, 0);
            // A stored 0 reads as 1. Any other int, including a negative one, is returned
            // unchanged.
            if (result == 0) {
                Constants.USER_PREFS.putInt(KEY, DEFAULT);
                result = DEFAULT;
            }
            return result;

        } else {
            // write into users preferences file
            Constants.USER_PREFS.putInt(KEY, newValue);
            return newValue;
        }
    }

    /**
     * sets/gets the useGhostscript enabled value from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the Ghostscript shall be used
     */
    public static boolean useGhostscript(Boolean newValue) {
        final String KEY = "use_ghostscript";
        final boolean DEFAULT = true;

        if (newValue == null) {
            // Read from user preferences file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, DEFAULT);
            }
            return Constants.USER_PREFS.getBoolean(KEY, DEFAULT);

        } else {
            // write into user preferences file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * sets/gets the pathToGhostscript from the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return the path to the Ghostscript as String
     */
    public static String pathToGhostscript(String newValue) {
        final String KEY = "path_to_ghostscript";
        // An absent or empty stored path is returned as the empty DEFAULT.
        final String DEFAULT = "";

        if (newValue == null) {
            // Read from user preferences file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.put(KEY, DEFAULT);
            }
            return Constants.USER_PREFS.get(KEY, DEFAULT);

        } else {
            // write into users preferences file
            Constants.USER_PREFS.put(KEY, newValue);
            return newValue;
        }
    }

    /**
     * set/get the postboxAutoMarkRead in the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the postbox elements shall be marked as read automatically
     */
    public static boolean postboxAutoMarkRead(Boolean newValue) {
        final String KEY = "postbox_auto_mark_read";
        final boolean DEFAULT = false;

        if (newValue == null) {
            // Read from users preferences file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, DEFAULT);
            }
            return Constants.USER_PREFS.getBoolean(KEY, DEFAULT);

        } else {
            // write into user preferences file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * set/get the disableD3D in the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if Direct3D shall be disabled
     */
    public static boolean disableD3D(Boolean newValue) {
        final String KEY = "disable_d3d";
        final boolean DEFAULT = false;

        if (newValue == null) {
            // Read from users preferences file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, DEFAULT);
            }
            return Constants.USER_PREFS.getBoolean(KEY, DEFAULT);

        } else {
            // write into users preferences file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * set/get the overlayPatientInfo in the properties depending on the parameter
     *
     * @param newValue new Value to write into the properties
     * @return true if the patient info shall be indicated as overlay
     */
    public static boolean overlayPatientInfo(Boolean newValue) {
        final String KEY = "overlay_patient_info";
        final boolean DEFAULT = false;

        if (newValue == null) {
            // Read from users preferences file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, DEFAULT);
            }
            return Constants.USER_PREFS.getBoolean(KEY, DEFAULT);

        } else {
            // write into user preferences file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }

    /**
     * set/get the useUsernameForIdentification from the properties
     *
     * @param newValue new Value to write into the properties
     * @return true if the username of the OS shall be used for the client identification, otherwise false
     */
    public static boolean useUsernameForIdentification(Boolean newValue) {
        final String KEY = "use_username_for_identification";
        final boolean DEFAULT = false;

        if (newValue == null) {
            // Read from users preferences file
            String result = Constants.USER_PREFS.get(KEY, "");
            if (result.isEmpty()) {
                Constants.USER_PREFS.putBoolean(KEY, DEFAULT);
            }
            return Constants.USER_PREFS.getBoolean(KEY, DEFAULT);

        } else {
            // write into user preferences file
            Constants.USER_PREFS.putBoolean(KEY, newValue);
            return newValue;
        }
    }
}

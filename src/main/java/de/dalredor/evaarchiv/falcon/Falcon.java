/*
 * Drives an IDS Falcon frame grabber through a native library loaded with JNA, on Windows only,
 * and offers a live-video window and a modal settings dialog. getInstance creates the single
 * instance, loads the library and reads the image settings from user preferences into static
 * fields. initBoard then opens the board, allocates image memory at the resolution of the chosen
 * video mode, applies those settings and starts capture. saveImage freezes a frame into a file,
 * while exitBoard and dispose stop capture and release the memory, the board and the library. The
 * dialog writes its changes straight into the shared static fields and pushes them to the running
 * board, and setSettings stores them back into preferences.
 */
package de.dalredor.evaarchiv.falcon;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.logging.MyLogger;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * Falcon-Klasse für die Kommunikation mit der IDS-Falcon-Schnittstelle (DFG)<br>
 * <em>Achtung: Nur unter Windows 32/64-Bit verfügbar</em>
 */
@SuppressWarnings({"PublicMethodWithoutLogging", "NumericCastThatLosesPrecision"})
public class Falcon {

    // Returns the shared instance, building it on the first call. It returns null when the OS name
    // lacks "WINDOWS" or when the library fails to load. Because the field stays null after a
    // failure, each later call tries to load again. Being static synchronized, it keeps two
    // threads from loading the library at the same time.
    public static synchronized Falcon getInstance() {
        if (falcon == null && Constants.OS_NAME.toUpperCase().contains("WINDOWS")) {

            // The logger is created before anything else so that the load attempt below can be
            // logged.
            myLogger = new MyLogger("de.dalredor.evaarchiv.falcon", "falcon", Globals.consoleLogging, false);
            falconLogger = myLogger.getLogger();
            falconLogger.log(Level.INFO, "Start");
            falconLogger.setLevel(ConfigurationSettings.loglevel());

            // The instance exists before loading so that it can be dropped again if loading fails.
            falcon = new Falcon();

            falconLogger.log(Level.INFO, "Native register", FALCON_DLL);
            try {
                // Native.load binds the FalconLib interface to the DLL named by FALCON_DLL. A
                // missing or unusable DLL raises UnsatisfiedLinkError, which is turned into a null
                // library so that both failure paths share the check below.
                falconLib = Native.load(FALCON_DLL, FalconLib.class);
            } catch (UnsatisfiedLinkError e) {
                falconLib = null;
            }

            if (falconLib == null) {
                falconLogger.log(Level.WARNING, "Native loadLibrary", "fehlgeschlagen");
                // On failure the instance is dropped and its logger disposed, so the method
                // returns null.
                falcon = null;
                myLogger.dispose();
            }
            // Reads video mode, input, filters and image parameters from preferences. This also
            // sets sizeX and sizeY, which initBoard needs to allocate image memory.
            getSettings();
        }
        return falcon;
    }

    /**
     * Gibt Ressourcen frei und entfernt die Referenz auf das FalconLib-Objekt.<br>
     * Speichert die aktuellen Einstellungen in den Benutzereinstellungen
     */
    public synchronized void dispose() {
        // Teardown order matters: the board is released first, then the current settings are
        // stored, and only then the library binding is removed, because exitBoard still calls into
        // the library.
        if (falconLib != null) {
            exitBoard();
            setSettings();
            falconLogger.log(Level.INFO, "Native unregister", FALCON_DLL);
            Native.unregister(FalconLib.class);
            falconLib = null;
        }
        // Clearing the singleton lets a later getInstance build a new instance and reload the
        // library.
        falcon = null;
        // Removes a temporary bitmap below "tmp", relative to the working directory. The boolean
        // result of delete is ignored, so a missing file raises no error.
        new File("tmp" + Constants.FILE_SEP + "falconacquire.bmp").delete();
        // The level is reset to INFO so that the closing entry is logged whatever level was
        // configured at start.
        falconLogger.setLevel(Level.INFO);
        falconLogger.log(Level.INFO, "Dispose");
        myLogger.dispose();
    }

    /**
     * Initialisiert das Board, Speicher wird allokiert und das Bild wird gestartet
     * @return true, wenn Board-Initialisierung erfolgreich
     */
    public synchronized boolean initBoard() {
        // Without a loaded library there is nothing to open, so false is returned before any state
        // is touched.
        if (falconLib == null) {
            return false;
        }
        // Tears down any earlier board, image memory and live frame first. This way a repeated
        // initBoard, as the settings dialog triggers after a video-mode change, starts from a
        // fresh board and a new live frame.
        exitBoard();
        // The native call writes the board handle into the memory behind this reference, which
        // starts out holding a null pointer.
        pHandleFalcon = new PointerByReference(Pointer.createConstant(0));

        Pointer handleLiveFrame = null;
        // The live window exists only when the "show_live_video" preference is true; the default
        // is false. Its native window pointer is handed to is_InitBoard, and without a window null
        // is passed.
        boolean showLiveFrame = Constants.USER_PREFS_FALCON.getBoolean("show_live_video", false);
        if (showLiveFrame) {
            liveFrame = new LiveFrame();
            handleLiveFrame = Native.getWindowPointer(liveFrame);
        }

        // Most native calls here report failure as -1. A failure in any step below returns false,
        // except the video-mode, scaling and capture-start calls, which are only logged.
        if (falconLib.is_InitBoard(pHandleFalcon.getPointer(), handleLiveFrame) == -1) {
            falconLogger.log(Level.WARNING, "is_InitBoard", new Object[]{"IS_NO_SUCCESS"});
            return false;
        }

        // Reads back the handle written by is_InitBoard; all later calls and exitBoard use it. A
        // null handle counts as failure.
        handleFalcon = pHandleFalcon.getValue();
        if (handleFalcon == null) {
            falconLogger.log(Level.WARNING, "handleFalcon", "null");
            return false;
        }

        // The video mode comes from preferences or from the dialog. A failure is logged but does
        // not stop initialization.
        if (falconLib.is_SetVideoMode(handleFalcon, videoMode) == -1) {
            falconLogger.log(Level.WARNING, "is_SetVideoMode", new Object[]{videoMode, "IS_NO_SUCCESS"});
        }

        // A first display mode is set before memory allocation. When a live window is used, the
        // mode is switched further down.
        if (falconLib.is_SetDisplayMode(handleFalcon, 1) == -1) {
            falconLogger.log(Level.WARNING, "is_SetDisplayMode", new Object[]{"IS_SET_DM_DIB", "IS_NO_SUCCESS"});
            return false;
        }

        // Only when a live window is used, a result of 169 from this first is_DirectRenderer call
        // aborts initialization; any other result continues.
        if (showLiveFrame &&
                (falconLib.is_DirectRenderer(handleFalcon, 16, null, 0) == 169)) {
            falconLogger.log(Level.WARNING, "is_DirectRenderer", new Object[]{"DR_CHECK_COMPATIBILITY", "IS_DR_DEVICE_CAPS_INSUFFICIENT"});
            return false;
        }

        // Fresh references receive the address and id of the image buffer allocated by the next
        // call. exitBoard later frees the buffer through them.
        pImgMem = new PointerByReference();
        pIdImgMem = new IntByReference();

        // The buffer size follows sizeX by sizeY at BIT_COLOR bits per pixel. For example, PAL
        // gives 768 x 576 pixels at 32 bits each, which is 1,769,472 bytes.
        if (falconLib.is_AllocImageMem(handleFalcon, sizeX, sizeY, BIT_COLOR, pImgMem, pIdImgMem) == -1) {
            falconLogger.log(Level.WARNING, "is_AllocImageMem", new Object[]{sizeX, sizeY, BIT_COLOR, "IS_NO_SUCCESS"});
            return false;
        }
        // The allocated buffer becomes the active image memory. The image size is then set to the
        // same dimensions so that captured frames fit the buffer.
        if (falconLib.is_SetImageMem(handleFalcon, pImgMem.getValue(), pIdImgMem.getValue()) == -1) {
            falconLogger.log(Level.WARNING, "is_SetImageMem", new Object[]{"IS_NO_SUCCESS"});
            return false;
        }
        if (falconLib.is_SetImageSize(handleFalcon, sizeX, sizeY) == -1) {
            falconLogger.log(Level.WARNING, "is_SetImageSize", new Object[]{sizeX, sizeY, "IS_NO_SUCCESS"});
            return false;
        }
        // The capture mode, colour mode and scaler settings each abort initialization when their
        // call fails.
        if (falconLib.is_SetCaptureMode(handleFalcon, 4) == -1) {
            falconLogger.log(Level.WARNING, "is_SetCaptureMode", new Object[]{"IS_SET_CM_FRAME", "IS_NO_SUCCESS"});
            return false;
        }
        if (falconLib.is_SetColorMode(handleFalcon, 0) == -1) {
            falconLogger.log(Level.WARNING, "is_SetColorMode", new Object[]{0, "IS_NO_SUCCESS"});
            return false;
        }

        if (falconLib.is_SetScaler(handleFalcon, 0, 0) == -1) {
            falconLogger.log(Level.WARNING, "is_SetScaler", new Object[]{"IS_SET_SCALER_OFF", "IS_NO_SUCCESS"});
            return false;
        }

        // With a live window, the display mode is switched only after memory setup. Renderer
        // scaling is then requested, and a failure there is only logged.
        if (showLiveFrame) {
            if (falconLib.is_SetDisplayMode(handleFalcon, 4) == -1) {
                falconLogger.log(Level.WARNING, "is_SetDisplayMode", new Object[]{"IS_SET_DM_DIRECT3D", "IS_NO_SUCCESS"});
                return false;
            } else
            if (falconLib.is_DirectRenderer(handleFalcon, 11, null, 0) == -1) {
                falconLogger.log(Level.WARNING, "is_DirectRenderer", new Object[]{"DR_ENABLE_SCALING", "IS_NO_SUCCESS"});
            }
        }

        // Pushes the stored input and image parameters to the freshly opened board. setVideoInput
        // also restarts capture and updates the live window title; passing false leaves the
        // preference untouched.
        setVideoInput(videoInput, false);
        setFilter();
        setBrightness();
        setContrast();
        setSaturation();
        setGamma();

        // Capture is started once more. A failure is logged, but initBoard still reports success
        // because the board itself is open.
        if (falconLib.is_CaptureVideo(handleFalcon, 16384) == -1) {
            falconLogger.log(Level.WARNING, "is_CaptureVideo", new Object[]{"IS_DONT_WAIT", "IS_NO_SUCCESS"});
        }
        return true;
    }

    /**
     * Beendet das Livebild und gibt den Speicher frei
     */
    public synchronized void exitBoard() {
        // Native teardown runs only while a board handle exists. The live frame below is closed in
        // every case, so a repeated call only closes a remaining window.
        if (falconLib != null && handleFalcon != null) {
            if (falconLib.is_StopLiveVideo(handleFalcon, 16384) == -1) {
                falconLogger.log(Level.WARNING, "is_StopLiveVideo", new Object[]{"IS_FORCE_VIDEO_STOP", "IS_NO_SUCCESS"});
            }
            if (liveFrame != null) {
                liveFrame.repaint();
            }
            // The buffer is freed only while both references are set. They are cleared afterwards
            // so that a second exitBoard does not free the same buffer again.
            if (pImgMem != null && pIdImgMem != null) {
                if (falconLib.is_FreeImageMem(handleFalcon, pImgMem.getValue(), pIdImgMem.getValue()) == -1) {
                    falconLogger.log(Level.WARNING, "is_FreeImageMem", new Object[]{"IS_NO_SUCCESS"});
                }
                pImgMem = null;
                pIdImgMem = null;
            }
            // The handle is cleared only when is_ExitBoard succeeds. After a failure it is kept,
            // and the next exitBoard tries to close the board again.
            if (falconLib.is_ExitBoard(handleFalcon) == -1) {
                falconLogger.log(Level.WARNING, "is_ExitBoard", new Object[]{"IS_NO_SUCCESS"});
            } else {
                handleFalcon = null;
            }
        }
        // The live frame stores its window bounds in preferences and is disposed, even when the
        // library or the handle was missing.
        if (liveFrame != null) {
            liveFrame.disableFrame();
            liveFrame = null;
        }
    }

    /**
     * Friert das Livebild ein und speichert es als Datei. Anschließend wird das Livebild wieder aufgenommen
     * @param file Datei für das Livebild
     * @return true, wenn picture erfolgreich gespeichert wurde
     */
    public synchronized boolean saveImage(File file) {
        // Returns false when no board is open or when freezing fails; in the freeze-failure case
        // capture is not restarted.
        if (falconLib != null&& handleFalcon != null) {
            if (falconLib.is_FreezeVideo(handleFalcon, 1) == -1) {
                falconLogger.log(Level.WARNING, "is_FreezeVideo", new Object[]{"IS_WAIT", "IS_NO_SUCCESS"});
            } else {
                // Once the video is frozen, the current frame is written to the file's absolute
                // path. Capture is restarted whether or not saving worked, and the result reflects
                // only the save step.
                boolean result = true;
                if (falconLib.is_SaveImage(handleFalcon, file.getAbsolutePath()) == -1) {
                    falconLogger.log(Level.WARNING, "is_SaveImage", new Object[]{file.getAbsolutePath(), "IS_NO_SUCCESS"});
                    result = false;
                }
                if (falconLib.is_CaptureVideo(handleFalcon, 16384) == -1) {
                    falconLogger.log(Level.WARNING, "is_CaptureVideo", new Object[]{"IS_FORCE_VIDEO_START", "IS_NO_SUCCESS"});
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Setzt einen Videoeingang
     * @param input Eingang
     * @param setPrefs kann 'true' sein, wenn die Nutzer-Einstellungen mit dem neuen Wert überschrieben werden sollen.<br>
     *                 - 'false', wenn der Eingang nur ausgetauscht werden soll
     */
    public synchronized void setVideoInput(int input, boolean setPrefs) {
        if (falconLib != null && handleFalcon != null) {
            // The input is stored in the shared field before the native switch. The dialog, the
            // window title and setSettings therefore see the new value even if is_SetVideoInput
            // fails.
            videoInput = input;
            // Live video is stopped around the input switch and restarted afterwards.
            if (falconLib.is_StopLiveVideo(handleFalcon, 16384) == -1) {
                falconLogger.log(Level.WARNING, "is_StopLiveVideo", new Object[]{"IS_WAIT", "IS_NO_SUCCESS"});
            }
            if (falconLib.is_SetVideoInput(handleFalcon, videoInput) == -1) {
                falconLogger.log(Level.WARNING, "is_SetVideoInput", new Object[]{videoInput, "IS_NO_SUCCESS"});
            }
            // The title shows the input name, so it is refreshed after the switch.
            if (liveFrame != null) {
                liveFrame.repaint();
                liveFrame.setTitle();
            }
            if (falconLib.is_CaptureVideo(handleFalcon, 16384) == -1) {
                falconLogger.log(Level.WARNING, "is_CaptureVideo", new Object[]{"IS_FORCE_VIDEO_START", "IS_NO_SUCCESS"});
            }
            // Only with setPrefs true is the preference written at once. Otherwise the value
            // reaches preferences through setSettings, on dispose or when the dialog saves.
            if (setPrefs) {
                Constants.USER_PREFS_FALCON.putInt("is_set_video_in", videoInput);
            }
        }
    }

    /**
     * Öffnet den Einstellungen-Dialog
     * @param caller Aufrufende Komponente, kann null sein
     */
    public void showSettingsDialog(final Component caller) {
        // The dialog is modal and becomes visible inside its constructor, so this call returns
        // only after the dialog is closed.
        new SettingsDialog(caller);
    }

    /**
     * Legt fest, ob das Live-Bild immer im Vordergrund angezeigt wird.
     * @param alwaysOnTop true, wenn das Live-Bild im Vordergrund bleiben soll
     */
    public void setLiveFrameAlwayOnTop(boolean alwaysOnTop) {
        // Does nothing while no live window exists. When top mode is turned off, the window is
        // also sent behind other windows.
        if (liveFrame != null) {
            liveFrame.setAlwaysOnTop(alwaysOnTop);
            if (!alwaysOnTop) {
                liveFrame.toBack();
            }
        }
    }


    // Uses the 64-bit library name when the JVM architecture string contains "64", and the plain
    // name otherwise.
    private static final String FALCON_DLL = Constants.OS_ARCH.contains("64") ? "falcon_64" : "falcon";
    // Bits per pixel for the allocated image memory.
    private static final int BIT_COLOR = 32;

    // Capture resolution used for the image memory, the image size and the live window's native
    // size. getSettings and the video-mode radio buttons overwrite both values together: PAL gives
    // 768 x 576 and NTSC gives 640 x 480.
    private static int sizeX = 640;     // Auflösung für NTSC, sonst Videoformat PAL: 768;
    private static int sizeY = 480;     // Auflösung für NTSC, sonst Videoformat PAL: 576;

    private static MyLogger myLogger;
    private static Logger falconLogger;
    private static Falcon falcon;
    private static FalconLib falconLib;

    // Static device settings shared by the instance, the live frame and the dialog. getSettings
    // loads them, the dialog edits them, the private setters send them to the board and
    // setSettings stores them. Being static, they outlive dispose.
    private static int videoMode;
    private static int videoInput;
    private static int brightness;
    private static int contrast;
    private static int saturationU;
    private static int saturationV;
    private static int gamma;
    private static int lbFilter;
    private static int ccFilter;

    // Native state of the board. handleFalcon is set once is_InitBoard succeeds and is cleared
    // only by a successful is_ExitBoard.
    private PointerByReference pHandleFalcon;
    private Pointer handleFalcon;
    private IntByReference pIdImgMem = new IntByReference();
    private PointerByReference pImgMem = new PointerByReference();

    // Live window, present only while a board was initialized with the live-video preference on.
    private LiveFrame liveFrame;

    /**
     * @return Videoeingangs-String
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private String getSelectedVideoInputString() {
        // Values 0 to 2 map to the same texts as the dialog's input radio buttons; any other value
        // gives "???".
        if (videoInput == 0) {
            return "Eingang 1  (Composite)";
        } else if (videoInput == 1) {
            return "Eingang 2  (Composite)";
        } else if (videoInput == 2) {
            return "Eingang 3  (SVHS)";
        }
        return "???";
    }

    /**
     * @return Videomodus-String
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private String getSelectedVideoModeString() {
        // 0 means PAL and 1 means NTSC, matching getSettings and the dialog; other values give
        // "???".
        if (videoMode == 0) {
            return "PAL";
        } else if (videoMode == 1) {
            return "NTSC";
        }
        return "???";
    }

    /**
     * Setzt die Filter Luma Bandwidth Filter + Chroma Comb Filter
     */
    private void setFilter() {
        // Both filters are set through is_BoardStatus with different selectors. Each one receives
        // the stored 0 or 1 from the dialog's check boxes, and the whole step is skipped while no
        // board handle exists.
        if (handleFalcon != null) {
            if (falconLib.is_BoardStatus(handleFalcon, 8, lbFilter) == -1L) {
                falconLogger.log(Level.WARNING, "is_BoardStatus", new Object[]{8, lbFilter, "IS_NO_SUCCESS"});
            }
            if (falconLib.is_BoardStatus(handleFalcon, 14, ccFilter) == -1L) {
                falconLogger.log(Level.WARNING, "is_BoardStatus", new Object[]{14, ccFilter, "IS_NO_SUCCESS"});
            }
        }
    }

    /**
     * Setzt die Helligkeit
     */
    private void setBrightness() {
        // The image-parameter setters share this pattern: they do nothing without an open board
        // and only log a failed native call. The dialog can therefore change values whether or not
        // a board is open.
        if (handleFalcon != null) {
            if (falconLib.is_SetBrightness(handleFalcon, brightness) == -1) {
                falconLogger.log(Level.WARNING, "is_SetBrightness", new Object[]{brightness, "IS_NO_SUCCESS"});
            }
        }
    }

    /**
     * Setzt den Kontrast
     */
    private void setContrast() {
        if (handleFalcon != null) {
            if (falconLib.is_SetContrast(handleFalcon, contrast) == -1) {
                falconLogger.log(Level.WARNING, "is_SetContrast", new Object[]{contrast, "IS_NO_SUCCESS"});
            }
        }
    }

    /**
     * Setzt die Farbsättigung für U + V
     */
    private void setSaturation() {
        if (handleFalcon != null) {
            // Both colour components are sent together, so moving either slider also resends the
            // other one's current value.
            if (falconLib.is_SetSaturation(handleFalcon, saturationU, saturationV) == -1) {
                falconLogger.log(Level.WARNING, "is_SetSaturation", new Object[]{saturationU, saturationV, "IS_NO_SUCCESS"});
            }
        }
    }

    /**
     * Setzt Gammakorrektur
     */
    private void setGamma() {
        // gamma holds 0 or 1, as set by the dialog's check box.
        if (handleFalcon != null) {
            if (falconLib.is_SetGamma(handleFalcon, gamma) == -1) {
                falconLogger.log(Level.WARNING, "is_SetGamma", new Object[]{gamma, "IS_NO_SUCCESS"});
            }
        }
    }

    /**
     * Benutzereinstellungen lesen
     */
    private static void getSettings() {
        // Video mode 0, the default, selects 768 x 576; any other value selects 640 x 480.
        videoMode = Constants.USER_PREFS_FALCON.getInt("is_set_video_mode", 0);
        sizeX = videoMode == 0 ? 768 : 640;
        sizeY = videoMode == 0 ? 576 : 480;
        videoInput = Constants.USER_PREFS_FALCON.getInt("is_set_video_in", 0);
        // Defaults apply when a key is missing: filters on (1), brightness 0x80 = 128, contrast
        // 0xD8 = 216, saturation U 0xFE = 254, V 0xB4 = 180 and gamma off. The same defaults
        // appear in settingsHasChanged and in the reset button, so all three places must change
        // together.
        lbFilter = Constants.USER_PREFS_FALCON.getInt("is_luma_bandwidth_filter", 1);
        ccFilter = Constants.USER_PREFS_FALCON.getInt("is_chroma_comb_filter", 1);
        brightness = Constants.USER_PREFS_FALCON.getInt("is_set_brightness", 0x80);
        contrast = Constants.USER_PREFS_FALCON.getInt("is_set_contrast", 0xD8);
        saturationU = Constants.USER_PREFS_FALCON.getInt("is_set_saturation_u", 0xFE);
        saturationV = Constants.USER_PREFS_FALCON.getInt("is_set_saturation_v", 0xB4);
        gamma = Constants.USER_PREFS_FALCON.getInt("is_set_gamma", 0);
    }

    /**
     * Benutzereinstellungen setzen
     */
    private static void setSettings() {
        // Writes each static setting under the key getSettings reads, so a later getSettings
        // restores exactly these values.
        Constants.USER_PREFS_FALCON.putInt("is_set_video_mode", videoMode);
        Constants.USER_PREFS_FALCON.putInt("is_set_video_in", videoInput);
        Constants.USER_PREFS_FALCON.putInt("is_luma_bandwidth_filter", lbFilter);
        Constants.USER_PREFS_FALCON.putInt("is_chroma_comb_filter", ccFilter);
        Constants.USER_PREFS_FALCON.putInt("is_set_brightness", brightness);
        Constants.USER_PREFS_FALCON.putInt("is_set_contrast", contrast);
        Constants.USER_PREFS_FALCON.putInt("is_set_saturation_u", saturationU);
        Constants.USER_PREFS_FALCON.putInt("is_set_saturation_v", saturationV);
        Constants.USER_PREFS_FALCON.putInt("is_set_gamma", gamma);
    }


    /**
     * Klasse für das Live-Bild des Falcon
     */
    @SuppressWarnings("WeakerAccess")
    private class LiveFrame extends JFrame implements ComponentListener {

        /**
         * Window title prefix; setTitle appends the input, the mode and the content size.
         */
        private String windowTitle = Globals.getWindowTitle() + "- Falcon-Schnittstelle - Live-Bild";
        /**
         * Last accepted content size, which componentResized uses to tell which dimension the user
         * changed.
         */
        private int width;
        private int height;
        /**
         * Extra width and height taken by the window decorations, measured once the frame is
         * visible. Adding them to a content size gives the frame size.
         */
        private int diffWidth;
        private int diffHeight;
        /**
         * Kept so that disableFrame can remove this same listener instance.
         */
        private WindowEventListener windowEventListener;

        public LiveFrame() {
            setIconImages(Icons.getWindowIconImages());
            // Closing is handled by WindowEventListener, and the frame never takes focus.
            // APPLICATION_EXCLUDE keeps it usable while the modal settings dialog is open.
            setAlwaysOnTop(true);
            setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            setFocusableWindowState(false);
            setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
            getContentPane().setBackground(Color.DARK_GRAY);
            getContentPane().setLayout(new BorderLayout());

            JLabel noVideoSignalLabel = new JLabel(Icons.getImageIcon("128", "status", "image-missing"), SwingConstants.CENTER);
            noVideoSignalLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
            noVideoSignalLabel.setHorizontalTextPosition(SwingConstants.CENTER);
            getContentPane().add(noVideoSignalLabel, BorderLayout.CENTER);

            // pack lays the frame out so that frame and content sizes differ by the decoration.
            // The minimum content size is then 240 x 180 plus that difference.
            pack();
            setMinimumSize(new Dimension(240  + getWidth() - getContentPane().getWidth(),
                                           180 + getHeight() - getContentPane().getHeight()));
            try {
                // Bounds are stored as "x,y,width,height". The default places the frame at 100,100
                // with a content area of sizeX by sizeY, for example 768 x 576 for PAL, plus the
                // decoration.
                String[] s = Constants.USER_PREFS_FALCON.get("liveframe_window_bounds",
                        "100,100," + (sizeX + getWidth() - getContentPane().getWidth()) + "," + (sizeY + getHeight() - getContentPane().getHeight())).split(",");
                int x = Integer.parseInt(s[0]);
                int y = Integer.parseInt(s[1]);
                int w = Integer.parseInt(s[2]);
                int h = Integer.parseInt(s[3]);
                setBounds(new Rectangle(x, y, w, h));
            } catch (RuntimeException e) {
                Constants.LOGGER.log(Level.WARNING, "", e);
            }

            windowEventListener = new WindowEventListener();
            addWindowListener(windowEventListener);

            // Sizes are measured only after the frame is shown, when the content pane has its
            // final size.
            setVisible(true);

            // The content size as first shown becomes the reference for componentResized.
            width = getContentPane().getWidth();
            height = getContentPane().getHeight();

            diffWidth = getWidth() - width;
            diffHeight = getHeight() - height;

            setTitle();
            // The component listener is added only after the reference sizes are recorded, because
            // componentResized compares against them.
            addComponentListener(this);
        }

        /**
         * Speichert die Fenstergröße, entfernt Listener und gibt Speicher frei
         */
        public void disableFrame() {
            // Listeners are removed first so that hiding and disposing trigger no resize
            // correction.
            removeComponentListener(this);
            removeWindowListener(windowEventListener);
            Rectangle r = getBounds();
            // Saved in the format the constructor parses.
            Constants.USER_PREFS_FALCON.put("liveframe_window_bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
            setVisible(false);
            dispose();
        }

        /**
         * Setzt den Fenstertitel
         */
        public final void setTitle() {
            //noinspection HardCodedStringLiteral
            setTitle(windowTitle + " - " + getSelectedVideoInputString() + " - " + getSelectedVideoModeString() + " - " +
                    getContentPane().getWidth() + "x" + getContentPane().getHeight());
        }

        /**
         * Setzt die native Fenstergröße
         */
        public final void setNativeSize() {
            // Resizes the frame so that the content equals the capture resolution. The resulting
            // resize event keeps that size: 768 * 3 / 4 = 576, and 576 * 4 / 3 = 768.
            setSize(sizeX + diffWidth, sizeY + diffHeight);
        }

        /**
         * Keeps the content area at 4:3 by recomputing both sides from whichever side changed,
         * with width taking priority. Integer division rounds down: width 801 gives height 600 and
         * width 800, while height 500 gives width 666 and height 499. The setSize that follows
         * leaves both sides equal to their references, so the next event returns without resizing
         * again.
         */
        @Override
        public void componentResized(ComponentEvent e) {
            int w, h;
            if (getContentPane().getWidth() != width) {
                h = getContentPane().getWidth() * 3 / 4;
                w = h * 4 / 3;
            } else if (getContentPane().getHeight() != height) {
                w = getContentPane().getHeight() * 4 / 3;
                h = w * 3 / 4;
            } else {
                return;
            }
            width = w;
            height = h;
            setSize(width + diffWidth, height + diffHeight);
            setTitle();
        }

        /**
         * Moving, showing and hiding need no handling; the position is read when the frame is
         * disabled.
         */
        @Override
        public void componentMoved(ComponentEvent e) {
        }

        @Override
        public void componentShown(ComponentEvent e) {
        }

        @Override
        public void componentHidden(ComponentEvent e) {
        }

        /**
         * With DO_NOTHING_ON_CLOSE set, the close button only minimizes the frame; the frame is
         * removed only through disableFrame.
         */
        private class WindowEventListener extends WindowAdapter {
            @Override
            public void windowClosing(WindowEvent e) {
                setExtendedState(ICONIFIED);
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }
        }
    }

    /**
     * Dialog für erweiterte Einstellungen
     */
    @SuppressWarnings({"SuspiciousNameCombination", "WeakerAccess"})
    private class SettingsDialog extends JDialog implements ItemListener, ChangeListener, ActionListener {

        // Controls of the dialog. The listener methods identify the event source by comparing it
        // against these fields.
        private JRadioButton videoModePALRadioButton;
        private JRadioButton videoModeNTSCRadioButton;
        private JRadioButton videoIn1RadioButton;
        private JRadioButton videoIn2RadioButton;
        private JRadioButton videoIn3RadioButton;
        private ButtonGroup videoModeButtonGroup;
        private ButtonGroup videoInputButtonGroup;
        private JLabel brightnessLabel;
        private JLabel contrastLabel;
        private JLabel uSaturationLabel;
        private JLabel vSaturationLabel;
        private JSlider brightnessSlider;
        private JSlider contrastSlider;
        private JSlider uSaturationSlider;
        private JSlider vSaturationSlider;
        private JTextField brightnessField;
        private JTextField contrastField;
        private JTextField uSaturationField;
        private JTextField vSaturationField;
        private JCheckBox lumaBandwidthFilterCheckBox;
        private JCheckBox chromaCombFilterCheckBox;
        private JCheckBox gammaCheckBox;
        private JButton imageParamResetButton;
        private JButton liveFrameNativeResolutionButton;
        private JButton idsInfoButton;
        private JButton okButton;
        private JButton cancelButton;
        private JPanel videoModePanel;
        private JPanel videoInputPanel;
        private JPanel filterPanel;
        private JPanel imageParameterPanel;
        private JPanel buttonPanel;

        /**
         * Konstruktor für SettingsDialog
         * @param caller Komponente, für die Positionierung des Dialogs (kann null sein)
         */
        public SettingsDialog(final Component caller) {
            initComponents(caller);
        }

        private void initComponents(Component caller) {
            //<editor-fold defaultstate="collapsed" desc="Initialisierung der GUI-Komponenten">
            Border etchedBorder = BorderFactory.createEtchedBorder(BevelBorder.LOWERED);

            // Initial selections and values mirror the shared static settings that are currently
            // in effect.
            videoModePALRadioButton = new JRadioButton("PAL", videoMode == 0);
            videoModePALRadioButton.setMnemonic(KeyEvent.VK_P);
            videoModePALRadioButton.addActionListener(this);

            videoModeNTSCRadioButton = new JRadioButton("NTSC", videoMode == 1);
            videoModeNTSCRadioButton.setMnemonic(KeyEvent.VK_N);
            videoModeNTSCRadioButton.addActionListener(this);

            videoModeButtonGroup = new ButtonGroup();
            videoModeButtonGroup.add(videoModePALRadioButton);
            videoModeButtonGroup.add(videoModeNTSCRadioButton);

            videoModePanel = new JPanel(new MigLayout());
            TitledBorder border = BorderFactory.createTitledBorder(etchedBorder, "Videoformat");
            // The preferred width is the title text plus one "@" character, measured in the
            // border's title font, so the narrow panel does not clip its title. The height keeps
            // the panel's current preferred height.
            videoModePanel.setPreferredSize(new Dimension(
                    getFontMetrics(border.getTitleFont()).stringWidth(border.getTitle() + "@"),
                    videoModePanel.getPreferredSize().height)
            );
            videoModePanel.setBorder(border);
            videoModePanel.add(videoModePALRadioButton, "wrap");
            videoModePanel.add(videoModeNTSCRadioButton, "wrap");

            videoIn1RadioButton = new JRadioButton("Eingang 1  (Composite)", videoInput == 0);
            videoIn1RadioButton.setMnemonic(KeyEvent.VK_1);
            videoIn1RadioButton.addActionListener(this);

            videoIn2RadioButton = new JRadioButton("Eingang 2  (Composite)", videoInput == 1);
            videoIn2RadioButton.setMnemonic(KeyEvent.VK_2);
            videoIn2RadioButton.addActionListener(this);

            videoIn3RadioButton = new JRadioButton("Eingang 3  (SVHS)", videoInput == 2);
            videoIn3RadioButton.setMnemonic(KeyEvent.VK_3);
            videoIn3RadioButton.addActionListener(this);

            videoInputButtonGroup = new ButtonGroup();
            videoInputButtonGroup.add(videoIn1RadioButton);
            videoInputButtonGroup.add(videoIn2RadioButton);
            videoInputButtonGroup.add(videoIn3RadioButton);

            videoInputPanel = new JPanel(new MigLayout());
            videoInputPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Videoeingang"));
            videoInputPanel.add(videoIn1RadioButton, "wrap");
            videoInputPanel.add(videoIn2RadioButton, "wrap");
            videoInputPanel.add(videoIn3RadioButton);

            // For the filter and gamma check boxes, itemStateChanged maps selected to 1 and
            // cleared to 0.
            lumaBandwidthFilterCheckBox = new JCheckBox("Luma Bandwidth Filter", lbFilter == 1);
            lumaBandwidthFilterCheckBox.setMnemonic(KeyEvent.VK_L);
            lumaBandwidthFilterCheckBox.addItemListener(this);

            chromaCombFilterCheckBox = new JCheckBox("Chroma Comb Filter", ccFilter == 1);
            chromaCombFilterCheckBox.setMnemonic(KeyEvent.VK_R);
            chromaCombFilterCheckBox.addItemListener(this);

            filterPanel = new JPanel(new MigLayout());
            filterPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Filter"));
            filterPanel.add(lumaBandwidthFilterCheckBox, "wrap");
            filterPanel.add(chromaCombFilterCheckBox);

            // Brightness ranges from 0 to 255, and the other three sliders from 0 to 511. The
            // read-only field next to each slider shows the value last applied.
            brightnessSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 255, brightness);
            brightnessSlider.addChangeListener(this);
            brightnessSlider.setMinorTickSpacing(25);
            brightnessSlider.setMajorTickSpacing(50);
            brightnessSlider.setPaintTicks(true);
            brightnessSlider.setPaintLabels(true);
            brightnessSlider.setLabelTable(brightnessSlider.createStandardLabels(50));

            brightnessLabel = new JLabel("Helligkeit:");
            brightnessLabel.setDisplayedMnemonic(KeyEvent.VK_H);
            brightnessLabel.setLabelFor(brightnessSlider);

            brightnessField = new JTextField(brightness + "", 3);
            brightnessField.setEditable(false);

            contrastSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 511, contrast);
            contrastSlider.addChangeListener(this);
            contrastSlider.setMinorTickSpacing(25);
            contrastSlider.setMajorTickSpacing(50);
            contrastSlider.setPaintTicks(true);
            contrastSlider.setPaintLabels(true);
            contrastSlider.setLabelTable(contrastSlider.createStandardLabels(100));

            contrastLabel = new JLabel("Kontrast:");
            contrastLabel.setDisplayedMnemonic(KeyEvent.VK_K);
            contrastLabel.setLabelFor(contrastSlider);

            contrastField = new JTextField(contrast + "", 3);
            contrastField.setEditable(false);

            uSaturationSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 511, saturationU);
            uSaturationSlider.addChangeListener(this);
            uSaturationSlider.setMinorTickSpacing(25);
            uSaturationSlider.setMajorTickSpacing(50);
            uSaturationSlider.setPaintTicks(true);
            uSaturationSlider.setPaintLabels(true);
            uSaturationSlider.setLabelTable(uSaturationSlider.createStandardLabels(100));

            uSaturationLabel = new JLabel("Farbs\u00e4ttigung (U):");
            uSaturationLabel.setDisplayedMnemonic(KeyEvent.VK_U);
            // Index 15 of the label text is the "U" in parentheses, so that letter is underlined
            // instead of an earlier "u".
            uSaturationLabel.setDisplayedMnemonicIndex(15);
            uSaturationLabel.setLabelFor(uSaturationSlider);

            uSaturationField = new JTextField(saturationU + "", 3);
            uSaturationField.setEditable(false);

            vSaturationSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 511, saturationV);
            vSaturationSlider.addChangeListener(this);
            vSaturationSlider.setMinorTickSpacing(25);
            vSaturationSlider.setMajorTickSpacing(50);
            vSaturationSlider.setPaintTicks(true);
            vSaturationSlider.setPaintLabels(true);
            vSaturationSlider.setLabelTable(vSaturationSlider.createStandardLabels(100));

            vSaturationLabel = new JLabel("Farbs\u00e4ttigung (V):");
            vSaturationLabel.setDisplayedMnemonic(KeyEvent.VK_V);
            vSaturationLabel.setDisplayedMnemonicIndex(15);
            vSaturationLabel.setLabelFor(vSaturationSlider);

            vSaturationField = new JTextField(saturationV + "", 3);
            vSaturationField.setEditable(false);

            imageParamResetButton = new JButton("Zur\u00fccksetzen");
            imageParamResetButton.setToolTipText("Setzt die Werte auf die Voreinstellung zur\u00fcck");
            imageParamResetButton.addActionListener(this);
            imageParamResetButton.setMnemonic(KeyEvent.VK_Z);

            gammaCheckBox = new JCheckBox("Gammakorrektur", gamma == 1);
            gammaCheckBox.setMnemonic(KeyEvent.VK_G);
            gammaCheckBox.addItemListener(this);

            liveFrameNativeResolutionButton = new JButton("Live-Bild: Native Fenstergr\u00f6\u00dfe");
            liveFrameNativeResolutionButton.setToolTipText("Setzt die Fenstergr\u00f6\u00dfe des Live-Bilds auf 768 x 576 (PAL) bzw. 640 x 480 (NTSC)");
            liveFrameNativeResolutionButton.addActionListener(this);
            liveFrameNativeResolutionButton.setMnemonic(KeyEvent.VK_B);

            imageParameterPanel = new JPanel(new MigLayout("", "[grow,fill]", ""));
            imageParameterPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Bildparameter"));
            imageParameterPanel.add(brightnessLabel);
            imageParameterPanel.add(brightnessSlider);
            imageParameterPanel.add(brightnessField, "gapleft 20,wrap");
            imageParameterPanel.add(contrastLabel);
            imageParameterPanel.add(contrastSlider);
            imageParameterPanel.add(contrastField, "gapleft 20,wrap");
            imageParameterPanel.add(uSaturationLabel);
            imageParameterPanel.add(uSaturationSlider);
            imageParameterPanel.add(uSaturationField, "gapleft 20,wrap");
            imageParameterPanel.add(vSaturationLabel);
            imageParameterPanel.add(vSaturationSlider);
            imageParameterPanel.add(vSaturationField, "gapleft 20,wrap 10");
            imageParameterPanel.add(imageParamResetButton, "span 3, gap push, wrap");
            imageParameterPanel.add(new JSeparator(), "span,wrap,gapbottom 5");
            imageParameterPanel.add(gammaCheckBox);
            imageParameterPanel.add(liveFrameNativeResolutionButton, "span,gap push,wrap");

            idsInfoButton = new JButton("IDS-Info");
            idsInfoButton.addActionListener(this);
            idsInfoButton.setMnemonic(KeyEvent.VK_I);

            okButton = new JButton("OK", Icons.getLargeImageIcon("actions", "dialog-ok"));
            okButton.addActionListener(this);
            okButton.setMnemonic(KeyEvent.VK_O);

            cancelButton = new JButton("Abbrechen", Icons.getLargeImageIcon("actions", "dialog-cancel"));
            cancelButton.addActionListener(this);
            cancelButton.setMnemonic(KeyEvent.VK_C);

            buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
            buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
            buttonPanel.add(idsInfoButton, "sg");
            buttonPanel.add(okButton, "sg,gap push");
            buttonPanel.add(cancelButton, "sg");
            //</editor-fold>

            setTitle("EVA Archiv - Falcon Frame Grabber - Einstellungen");
            // Being modal, the dialog's setVisible at the end blocks the caller until dispose. The
            // close button is routed to exit(true) instead of closing the dialog directly.
            setModal(true);
            setIconImages(Icons.getWindowIconImages());
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setResizable(false);

            setLayout(new MigLayout("", "[grow,fill]", ""));
            add(videoInputPanel, "split 3");
            add(videoModePanel, "growy");
            add(filterPanel, "growy, wrap");
            add(imageParameterPanel, "wrap");
            add(buttonPanel, "dock south");

            Icons.setContainerSizeVariant(this);
            SwingUtilities.updateComponentTreeUI(this);

            addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    exit(true);
                }

                @Override
                public void windowClosed(WindowEvent e) {
                }
            });

            // Enter triggers OK, and Escape acts as Cancel, like the window close button.
            rootPane.setDefaultButton(okButton);

            rootPane.setBorder(Constants.EMPTY_BORDER_5);
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
            rootPane.getActionMap().put("ESC", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    exit(true);
                }
            });

            pack();

            // Without a caller, the dialog keeps its default location.
            if (caller != null) {
                setLocationRelativeTo(caller);
            }

            setVisible(true);
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Each change is sent to the board immediately; the preferences change only in exit.
            Object source = e.getItemSelectable();
            if (source.equals(lumaBandwidthFilterCheckBox)) {
                // setFilter sends both filter values on every change.
                lbFilter = lumaBandwidthFilterCheckBox.isSelected() ? 1 : 0;
                setFilter();
            }
            if (source.equals(chromaCombFilterCheckBox)) {
                ccFilter = chromaCombFilterCheckBox.isSelected() ? 1 : 0;
                setFilter();
            }
            if (source.equals(gammaCheckBox)) {
                gamma = gammaCheckBox.isSelected() ? 1 : 0;
                setGamma();
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            Object source = e.getSource();
            // Values are taken only once the slider stops adjusting, so a drag sends one native
            // call on release instead of one per step. Programmatic setValue calls, such as those
            // from the reset button, are not adjusting and apply at once.
            if (source.equals(brightnessSlider)) {
                JSlider slider = (JSlider) source;
                if (!slider.getValueIsAdjusting()) {
                    brightness = slider.getValue();
                    brightnessField.setText(brightness + "");
                    setBrightness();
                }
            } else if (source.equals(contrastSlider)) {
                JSlider slider = (JSlider) source;
                if (!slider.getValueIsAdjusting()) {
                    contrast = slider.getValue();
                    contrastField.setText(contrast + "");
                    setContrast();
                }
            } else if (source.equals(uSaturationSlider)) {
                JSlider slider = (JSlider) source;
                if (!slider.getValueIsAdjusting()) {
                    saturationU = slider.getValue();
                    uSaturationField.setText(saturationU + "");
                    setSaturation();
                }
            } else if (source.equals(vSaturationSlider)) {
                JSlider slider = (JSlider) source;
                if (!slider.getValueIsAdjusting()) {
                    saturationV = slider.getValue();
                    vSaturationField.setText(saturationV + "");
                    setSaturation();
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Object source = e.getSource();
            // OK saves without asking and Cancel asks first; both paths go through exit.
            if (source.equals(okButton)) {
                exit(false);
            } else if (source.equals(cancelButton)) {
                exit(true);
            } else if (source.equals(liveFrameNativeResolutionButton)) {
                if (liveFrame != null) {
                    liveFrame.setNativeSize();
                }
            } else if (source.equals(imageParamResetButton)) {
                int option = SimpleDialog.show(this,
                        "Best\u00e4tigung erforderlich",
                        "M\u00f6chten Sie die Bildparameter auf die Standardwerte zur\u00fccksetzen?",
                        JOptionPane.QUESTION_MESSAGE,
                        JOptionPane.YES_NO_OPTION,
                        null);
                // On yes, each slider is set to its default. The resulting change events push the
                // values to the board and update the fields.
                if (option == JOptionPane.YES_OPTION) {
                    brightnessSlider.setValue(0x80);
                    contrastSlider.setValue(0xD8);
                    uSaturationSlider.setValue(0xFE);
                    vSaturationSlider.setValue(0xB4);
                }
            } else if (source.equals(videoModePALRadioButton)) {
                // A video-mode change alters the capture resolution, so the board is reinitialized
                // to allocate memory of the new size. initBoard also rebuilds the live frame.
                videoMode = 0;
                sizeX = 768;
                sizeY = 576;
                initBoard();
            } else if (source.equals(videoModeNTSCRadioButton)) {
                videoMode = 1;
                sizeX = 640;
                sizeY = 480;
                initBoard();
            } else if (source.equals(videoIn1RadioButton)) {
                // An input change only switches the input on the open board; passing false leaves
                // saving to exit.
                setVideoInput(0, false);
            } else if (source.equals(videoIn2RadioButton)) {
                setVideoInput(1, false);
            } else if (source.equals(videoIn3RadioButton)) {
                setVideoInput(2, false);
            } else if (source.equals(idsInfoButton)) {
                // The board is released before the external program is launched, and the finally
                // block reopens it whether or not the launch worked.
                exitBoard();
                // The path is built from the ProgramFiles environment variable. If that file is
                // not executable, including when the variable is unset and the prefix becomes
                // "null", a fixed path under C:\Program Files is tried instead.
                String path = System.getenv("ProgramFiles") + "\\IDS\\FALCON\\Program\\IdsInfo.exe";
                if (!new File(path).canExecute()) {
                    path = "C:\\Program Files\\IDS\\FALCON\\Program\\IdsInfo.exe";
                }
                ProcessBuilder processBuilder = new ProcessBuilder(path);
                try {
                    // start throws IOException when the program cannot be launched, which leads to
                    // the error message below.
                    Process idsInfo = processBuilder.start();
                    // waitFor blocks the event thread until the program exits, so the dialog does
                    // not respond in the meantime.
                    idsInfo.waitFor();
                } catch (IOException ioe) {
                    JOptionPane.showMessageDialog(this, "Das Programm\n'" + path + "'\nkonnte nicht gestartet werden.",
                            "Fehler beim Starten eines Programms", JOptionPane.ERROR_MESSAGE);
                } catch (InterruptedException ignored) {
                } finally {
                    initBoard();
                }
            }
        }

        /**
         * Prüft, ob Einstellungen geändert wurden
         * @return true, falls die Einstellungen von den gespeicherten Benutzereinstellungen abweichen
         */
        private boolean settingsHasChanged() {
            // Compares each shared value with its stored preference, using the same defaults as
            // getSettings; the first difference returns true.
            if (videoMode != Constants.USER_PREFS_FALCON.getInt("is_set_video_mode", 0)) {
                return true;
            }
            if (videoInput != Constants.USER_PREFS_FALCON.getInt("is_set_video_in", 0)) {
                return true;
            }
            if (lbFilter != Constants.USER_PREFS_FALCON.getInt("is_luma_bandwidth_filter", 1)) {
                return true;
            }
            if (ccFilter != Constants.USER_PREFS_FALCON.getInt("is_chroma_comb_filter", 1)) {
                return true;
            }
            if (brightness != Constants.USER_PREFS_FALCON.getInt("is_set_brightness", 0x80)) {
                return true;
            }
            if (contrast != Constants.USER_PREFS_FALCON.getInt("is_set_contrast", 0xD8)) {
                return true;
            }
            if (saturationU != Constants.USER_PREFS_FALCON.getInt("is_set_saturation_u", 0xFE)) {
                return true;
            }
            if (saturationV != Constants.USER_PREFS_FALCON.getInt("is_set_saturation_v", 0xB4)) {
                return true;
            }
            if (gamma != Constants.USER_PREFS_FALCON.getInt("is_set_gamma", 0)) {
                return true;
            }
            return false;
        }

        /**
         * Schließt den Dialog. Ggf. geänderte Einstellungen können gespeichert werden
         * @param exitWithCancel kann 'true' - Abbrechen, oder 'false' - OK, sein
         */
        private void exit(boolean exitWithCancel) {
            // Closing without changes just disposes the dialog.
            if (settingsHasChanged()) {
                // Bei OK ohne Nachfrage speichern
                int option = 0;
                // On Cancel the user chooses what to do. The answers 0 and 1 match
                // JOptionPane.YES_OPTION and NO_OPTION.
                if (exitWithCancel) {
                    option = SimpleDialog.show(this,
                            "Best\u00e4tigung erforderlich",
                            "Die Einstellungen wurden ge\u00e4ndert.\nSollen die \u00c4nderungen gespeichert werden?",
                            JOptionPane.QUESTION_MESSAGE,
                            JOptionPane.YES_NO_CANCEL_OPTION,
                            null);
                }
                // Yes, or OK, stores the values. No reloads the stored preferences and
                // reinitializes the board, which drops the unsaved changes. Any other answer, such
                // as cancelling the question, keeps the dialog open.
                if (option == 0) {
                    setSettings();
                } else if (option == 1) {
                    getSettings();
                    initBoard();
                } else {
                    return;
                }
            }
            // Disposing ends the modal wait, so showSettingsDialog returns to its caller.
            dispose();
        }
    }
}

/*
 * Holds the program's shared static state and drives its startup, command handling and shutdown.
 * The shared state covers server settings, the current patient, user and archivist, lookup maps,
 * MRU lists and extension lists. initGlobals must run first: it reads the arguments and
 * configuration, creates the DB event thread and builds the listener for server messages.
 * startNetwork and startGUI then use that listener and start that thread. Commands from the server
 * listener and from a local command file both pass through handleCmd to the Swing event thread,
 * where changePatient, changePatientPlusDocument and changeArchivist rewrite the shared fields and
 * refresh the window. shutDown saves preferences, may launch a follow-up program and always ends
 * the JVM.
 */
package de.dalredor.evaarchiv;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.converter.ObjectConverterManager;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellEditorFactory;
import com.jidesoft.grid.CellEditorManager;
import com.jidesoft.grid.CellRendererManager;
import com.jidesoft.grid.ContextSensitiveCellRenderer;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.ListComboBoxCellEditor;
import com.jidesoft.plaf.LookAndFeelFactory;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.ArchivistHashMap;
import de.dalredor.evaarchiv.dbobject.ArchivistPrm;
import de.dalredor.evaarchiv.dbobject.DocTypeHashMap;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.dbobject.SenderHashMap;
import de.dalredor.evaarchiv.dbobject.User;
import de.dalredor.evaarchiv.dbobject.UserHashMap;
import de.dalredor.evaarchiv.gui.ArchivistDialog;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.IsoImageManagementDialog;
import de.dalredor.evaarchiv.gui.PatientPasswordDialog;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.gui.SysTray;
import de.dalredor.evaarchiv.gui.UpdateDialog;
import de.dalredor.evaarchiv.logging.MyLogger;
import de.dalredor.evaarchiv.logging.ProtocolPane;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.threads.CleanCacheThread;
import de.dalredor.evaarchiv.threads.DBEventThread;
import de.dalredor.evaarchiv.threads.SearchForUpdateThread;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.ConfigurationSettingsPrint;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.LockHelper;
import de.dalredor.evaarchiv.util.MRUCache;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.UpdateFileInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.TrayIcon;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.CellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import net.miginfocom.layout.PlatformDefaults;
import net.miginfocom.layout.UnitValue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Container-Klasse für globale Variablen.
 **/
public class Globals {

    /**
     * Read once when the class loads. setLookAndFeel scales fonts only when this value is above
     * 100; for example, 125 turns a 12-point default font into 15 points.
     */
    public static int fontSizeInPercent = Icons.getFontSizeInPercent();

    /**
     * Clientspezifisches J2Printer Objekt. Wird bei Bedarf mit der Methode {@link Globals#getJ2Printer()} synchronisiert erzeugt.
     **/
    public static volatile J2Printer14 j2Printer;

    /**
     * Erzeugt das Objekt myLogger, das alle Logmeldungen protokolliert
     **/
    public static volatile MyLogger myLogger;

    /**
     * Soll die Ausgabe auf der Konsole auch erfolgen?
     **/
    public static volatile Boolean consoleLogging;

    /**
     * Wird EIO nicht über die Befehlszeile übergeben, wird es in
     * {@link Globals#initGlobals(MyLogger, String[])} aus der Konfiguration gelesen.
     **/
    public static String EIO = "";

    /**
     * Arbeitseinheit für Unterlagen und Patienten
     **/
    public static String UCI;

    /**
     * Objekt für das Systemtray
     **/
    public static SysTray sysTray;

    /**
     * GUI-Objekt für Archive
     **/
    public static EvaArchiv evaArchiv;

    /**
     * Thread zum Überprüfen der Datenbank auf Ereignisse
     **/
    public static DBEventThread dbEventThread;

    /**
     * Erzeugt das Objekt random, das überall in EVA Archiv benutzt wird
     **/
    public static Random random = new Random();

    /**
     * RandomId zur Identifikation gesendeter Befehle
     **/
    public static String randomId = Integer.toHexString(Globals.random.nextInt());

    /**
     * IP-Adresse des EVA Servers
     **/
    public static String serverIP = "";

    /**
     * primärer Port des EVA Servers
     **/
    public static volatile int serverPort1 = 0;

    /**
     * sekundärer Port des EVA Servers
     **/
    public static volatile int serverPort2 = 0;

    /**
     * Timeout für Socket-Operationen. Default: 9000ms
     **/
    public static volatile int socketTimeout = 9000;

    /**
     * Timeout für Verbindungsaufbau in ms
     **/
    public static volatile int connectTimeout = ConfigurationSettings.connectTimeout();

    /**
     * Maximale Anzahl an Versuchen für den Verbindungsaufbau
     **/
    public static volatile int maxConnectAttempts = ConfigurationSettings.maxConnectAttempts();

    /**
     * serverConnect Objekt für die Verbindung zum EVA_DB Server
     **/
    public static volatile ServerConnect serverConnect;

    /**
     * Objekt der EVAConnector Klasse bzw. seines Proxys.
     **/
    public static volatile EVAConnector evaConnector;

    /**
     * Verbindungsstatus zum EVA Server ( offline | online)
     **/
    public static volatile boolean serverIsOnline;

    /**
     * Objekt des aktuellen Benutzers
     **/
    public static volatile User user = new User(0, "NN", "Nomen nescio", "", false, false, false);

    /**
     * Objekt des aktuellen Archivars
     **/
    public static volatile Archivist archivist = new Archivist(UCI, "", "", "", "", "", "", false, false);

    /**
     * Ist das Kürzel vom Frontend übernommen worden?
     **/
    public static volatile boolean acronymFromV2;

    /**
     * Dokumenten-Cache im lokalen Arbeitsverzeichnis verwenden?
     **/
    public static volatile boolean useDocumentCache = ConfigurationSettings.useDocumentCache(null);

    /**
     * clearDocumentCache holds this lock for the whole time it deletes the cache subdirectories,
     * so code that locks it sees the cache either before or after the deletion.
     */
    public static final Lock documentCacheLock = new ReentrantLock();
    /**
     * Ghostscript für die PDF-Anzeige verwenden?
     **/
    public static volatile boolean useGhostscript;

    /**
     * Freigabeverzeichnis auf dem Server
     **/
    public static File serverShareDir;

    /**
     * evaext-Verzeichnis auf dem Server
     **/
    public static String serverEvaext = "";

    /**
     * Pfad von EVA Archiv auf dem Server
     **/
    public static String serverEvaarc = "";

    /**
     * Benutzername auf diesem PC
     **/
    public static String computerUserName = System.getProperty("user.name", "*");

    /**
     * IP-Adresse dieses PCs
     **/
    public static String computerIPAddress = "*";

    /**
     * 128 × 1024 × 1024 = 134,217,728 bytes.
     */
    public static final int EVA_DIRECT_MAX_FILE_SIZE = 128 * 1024 * 1024;

    /**
     * Objekt des aktuellen Patienten
     **/
    public static volatile Patient patient = new Patient("");

    /**
     * The UCIs the current EIO may switch to. loadUciList rebuilds it and always leaves at least
     * the current UCI in it. changePatient and changePatientPlusDocument refuse a UI-driven switch
     * to any UCI that is not listed.
     */
    public static Vector<String> uciList = new Vector<>();

    /**
     * HashMap für alle Archivare, mit "UCI^Kürzel" als Schlüssel
     **/
    public static ArchivistHashMap archivistHashMap = new ArchivistHashMap();
    /**
     * HashMap für die Archivarparameter, mit {@link ArchivistPrm#uci} als Schlüssel
     */
    public static HashMap<String, ArchivistPrm> archivistPrmHashMap = new HashMap<>();
    /**
     * HashMap für alle User, mit der Benutzernummer als Schlüssel
     **/
    public static final UserHashMap userHashMap = new UserHashMap();

    /**
     * HashMap für alle Dokumenttypen
     **/
    public static final DocTypeHashMap docTypeHashMap = new DocTypeHashMap();

    /**
     * HashMap für alle Sender
     **/
    public static final SenderHashMap senderHashMap = new SenderHashMap();

    /**
     * Speicherung des Importverzeichnises
     **/
    public static MRUCache<String, File> importDirMRU = new MRUCache<>(Constants.IMPORT_DIR_MRU_MAX);

    /**
     * MRU-Liste mit den zuletzt ausgewählten Patienten
     **/
    public static MRUCache<String, Patient> patientMRU = new MRUCache<>(Constants.PATIENT_MRU_MAX);

    /**
     * Filled in initGlobals with the ImageIO reader suffixes in upper case plus a fixed set of
     * further extensions. Being a TreeSet, it stays sorted and holds each extension once, even
     * when several readers report the same suffix.
     */
    public static TreeSet<String> imageIOReaderFileSuffixes = new TreeSet<>();
    /**
     * Computed when the class loads, so it reflects the ImageIO readers registered at that moment.
     * It adds "pdf" and, unlike imageIOReaderFileSuffixes, keeps the suffixes in the case ImageIO
     * reports them.
     */
    public static final ArrayList<String> epaSupportedFileExtensions = new ArrayList<>(Arrays.asList(ArrayUtils.add(ImageIO.getReaderFileSuffixes(), "pdf")));
    /**
     * A fixed list of seven lower-case extensions that does not depend on the ImageIO readers
     * present at runtime.
     */
    public static final ArrayList<String> automedicDirectlySupportedFileExtensions = new ArrayList<>(Arrays.asList("bmp", "jpeg", "jpg", "pdf", "png", "tif", "tiff"));

    /**
     * Bei Export: Über alle Patienten einen Indexbereich erzeugen? Default: false
     */
    public static boolean fileExportCreateIndexOverall;

    /**
     * Created and started in initGlobals only when useDocumentCache is true. shutDown interrupts
     * it if it exists but does not wait for it to end.
     */
    private static CleanCacheThread cleanCacheThread;

    /**
     * The command-line arguments kept by initGlobals. shutDown appends them unchanged to the
     * restart, update or import command, so the child process gets the same server, port and EIO
     * arguments.
     */
    private static String[] args;

    /**
     * Created once in initGlobals. startNetwork removes it from an old connector and adds it to
     * each new one, and shutDown removes it before disconnecting.
     */
    private static EVADirectListener evaDirectListener;

    /**
     * Starts as true, so server messages and commands are ignored while another instance holds the
     * lock. startGUI or the first listener call that finds no active lock sets it to false.
     * Nothing in this class sets it back to true, so later calls skip the lock check entirely.
     */
    private static volatile boolean dontHandleEjcCommands = true;

    /**
     * Set only by startNetwork. It stays false when the program is offline, when no connector is
     * available, or when the license query throws.
     */
    private static volatile boolean isLicensed;

    /**
     * startNetwork sets it to the negation of isLicensed each time it runs.
     */
    public static boolean isDemoMode;

    /**
     * Initialisiert das Package und die globalen Objekte
     *
     * @param myLogger MyLogger Objekt
     * @param args
     *            String-Array mit Befehlszeilenargumenten; die Reihenfolge
     *            erfordert nach dem Programmaufruf( java -jar evaarchiv.jar )
     *            <ol>
     *            <li>IP des EVA Servers</li>
     *            <li>primären Port des EVA Servers</li>
     *            <li>sekundären Port des EVA Servers</li>
     *            <li>EIO</li>
     *            <li>Konsolenausgabe (true/false)</li>
     *            </ol>
     */
    public static void initGlobals(MyLogger myLogger, String[] args) {
        // The arguments are positional, and each slot has its own acceptance test, so the index
        // decides how each argument is interpreted.
        int i = 0;

        for (String arg : args) {
            // Only text containing a dot is taken as the server address; otherwise serverIP stays
            // empty and the configured value is used below.
            if (i == 0 && arg.contains(".")) {
                serverIP = arg;
            }
            // A port must be four or five characters long. "8080" is accepted; "80" is skipped, so
            // the port stays 0 and falls back to the configuration. Non-numeric text of the right
            // length is logged and also left at 0.
            if (i == 1 && arg.length() > 3 && arg.length() < 6) {
                try {
                    serverPort1 = Integer.parseInt(arg);
                } catch (NumberFormatException e) {
                    Constants.LOGGER.warning(e.getLocalizedMessage());
                }
            }
            if (i == 2 && arg.length() > 3 && arg.length() < 6) {
                try {
                    serverPort2 = Integer.parseInt(arg);
                } catch (NumberFormatException e) {
                    Constants.LOGGER.warning(e.getLocalizedMessage());
                }
            }
            // The EIO is accepted only when it is exactly three characters long; any other length
            // falls back to the configuration.
            if (i == 3 && arg.length() == 3) {
                EIO = arg;
            }
            // Boolean.valueOf gives true only for "true" in any letter case and false for anything
            // else, never null. A fifth argument that is present therefore always overrides the
            // configured console setting.
            if (i == 4) {
                consoleLogging = Boolean.valueOf(arg);
            }

            i++;
        }

        // Konfigurationseinstellungen aktualisieren
        if (serverIP.isEmpty()) {
            // Command-line values take priority; ConfigurationSettings is consulted only for
            // values still empty, zero or null after the loop.
            serverIP = ConfigurationSettings.serverIP();
        }
        if (serverPort1 == 0) {
            serverPort1 = ConfigurationSettings.serverPort1();
        }
        if (serverPort2 == 0) {
            serverPort2 = ConfigurationSettings.serverPort2();
        }
        if (EIO.isEmpty()) {
            EIO = ConfigurationSettings.EIO();
        }
        if (consoleLogging == null) {
            consoleLogging = ConfigurationSettings.consoleLogging();
        }

        // myLogger speichern
        Globals.myLogger = myLogger;
        // Kept so that shutDown can pass the same arguments on to a restarted or follow-up
        // program.
        Globals.args = args;

        // When the configuration does not ask for printers at startup, the printer object is
        // created lazily by the first call to getJ2Printer instead.
        if (ConfigurationSettingsPrint.loadPrintersOnStartup(null)) {
            // Standarddrucker erkennen
            j2Printer = getJ2Printer();
        }

        // Liste der von Java gelesenen Dateiendungen
        String[] imageIoFileSuffixes = ImageIO.getReaderFileSuffixes();
        // Empty suffixes are skipped and all others are upper-cased, so "jpg" and "JPG" from
        // different readers become one entry.
        for (String fileSuffix : imageIoFileSuffixes) {
            if (!fileSuffix.isEmpty()) {
                imageIOReaderFileSuffixes.add(fileSuffix.toUpperCase());
            }
        }
        // These fixed extensions are added on top of whatever ImageIO reports; the TreeSet ignores
        // any that are already present.
        imageIOReaderFileSuffixes.add("PDF");
        imageIOReaderFileSuffixes.add("RTF");
        imageIOReaderFileSuffixes.add("DOC");
        imageIOReaderFileSuffixes.add("DOCX");
        imageIOReaderFileSuffixes.add("XLS");
        imageIOReaderFileSuffixes.add("XLSX");
        imageIOReaderFileSuffixes.add("HTM");
        imageIOReaderFileSuffixes.add("HTML");
        imageIOReaderFileSuffixes.add("MHT");
        imageIOReaderFileSuffixes.add("MHTM");
        imageIOReaderFileSuffixes.add("EML");
        imageIOReaderFileSuffixes.add("MSG");
        imageIOReaderFileSuffixes.add("MP4");
        imageIOReaderFileSuffixes.add("DCM");
        imageIOReaderFileSuffixes.add("LJP");

        // Restores the UCI saved by shutDown under the same preference key. "EVA" is the default
        // on first start.
        UCI = Constants.USER_PREFS.get("default_uci", "EVA");

        // Assigns the initial empty patient to the current UCI, so later UCI comparisons in
        // changePatient start out equal.
        patient.uci = UCI;

        // MRU der Importverzeichnisse laden
        i = 0;
        // Import directories are stored under numbered keys import_dir_mru_0, import_dir_mru_1 and
        // so on. Reading stops at the first missing or empty key, so a gap ends the list. A path
        // already in the cache by its absolute form is not added again. shutDown rewrites the keys
        // without gaps.
        String dir = Constants.USER_PREFS.get("import_dir_mru_" + i, "");
        while (!dir.isEmpty()) {
            File file = new File(dir);
            if (!importDirMRU.keyList(false).contains(file.getAbsolutePath())) {
                importDirMRU.put(file.getAbsolutePath(), file);
            }
            dir = Constants.USER_PREFS.get("import_dir_mru_" + ++i, "");
        }

        // Only created here; startGUI starts it, and shutDown interrupts it and waits for it to
        // end.
        dbEventThread = new DBEventThread();

        // Thread zum Aufräumen des Dokumenten-Caches starten
        if (useDocumentCache) {
            // cleanCacheThread starten
            cleanCacheThread = new CleanCacheThread();
            // isAlive is checked right after start only so that a thread that failed to run is
            // logged as severe.
            cleanCacheThread.start();
            if (!cleanCacheThread.isAlive()) {
                Constants.LOGGER.severe(cleanCacheThread + ": Nicht aktiv");
            }
        }

        // Listener für Nachrichten und Befehle, die der Server über EVA Direct sendet
        evaDirectListener = new EVADirectListener() {

            @Override
            public void showMessage(String message) {
                Constants.LOGGER.fine("Nachricht vom Server empfangen: " + message);
                // While a primary instance holds the lock and this instance has not yet taken
                // over, the message is dropped. The first call that finds no lock clears the flag
                // permanently.
                if (dontHandleEjcCommands && LockHelper.existsActiveLock(Constants.LOGGER, LockHelper.prefix)) {
                    Constants.LOGGER.fine("Es läuft eine primäre Programminstanz, die Nachricht wird ignoriert");
                    return;
                } else {
                    dontHandleEjcCommands = false;
                }

                // invokeLater moves the dialog onto the Swing event thread, whichever thread
                // delivered the message.
                SwingUtilities.invokeLater(() -> SimpleDialog.show(Globals.evaArchiv, "Nachricht vom EVA-Server", message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null));
            }

            @Override
            public void informAboutShutdown() {
                // Only logs and warns the user; nothing is saved or closed here.
                Constants.LOGGER.info("Der EVA-Server wird heruntergefahren");
                SwingUtilities.invokeLater(() -> SimpleDialog.show(Globals.evaArchiv, "Nachricht vom EVA-Server",
                        "Der EVA-Server fährt herunter, bitte sofort die Daten speichern und das Programm beenden", JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null));

            }

            @Override
            public void sendCommand(String command) {
                // Befehle, die nicht für das Archiv bestimmt sind, ignorieren
                if (!command.toUpperCase().startsWith("ARCHIV")) {
                    // The prefix test ignores letter case, but every later comparison is
                    // case-sensitive. For example, "archivd^EVA^12" passes this test, matches none
                    // of the special prefixes and, because "archivd" is not "ARCHIVD", ends in a
                    // plain patient switch in handleCmdEdt.
                    return;
                }

                /*
                 * Strukturbeispiel für den Befehl:
                 *
                 * <Befehl>^<UCI>^<PatNr>^<DokNr>^<Archivist>^<RandomId>
                 * ARCHIV_TO_FRONT^<UCI>^<PatNr>^<DokNr>^<Archivist>
                 */
                Constants.LOGGER.fine("Befehl vom Server empfangen: " + command);

                if (command.startsWith("ARCHIV^SSD")) {
                    // shutDown(0) exits the JVM unless the window refuses to close, in which case
                    // it returns and processing continues with the checks below.
                    shutDown(0);
                }

                // Every command below needs the server, so nothing further is done while offline.
                if (!serverIsOnline) {
                    Constants.LOGGER.log(Level.FINE, "Der Befehl wird nicht ausgeführt, es besteht keine Verbindung zum Server");
                    return;
                }

                // String.split drops trailing empty fields. "ARCHIVD^EVA^12^^" yields only three
                // fields, and the defaults below fill in the missing document, acronym and random
                // id.
                String[] cmdFields = command.split("\\^");
                // ARCHIV_TO_FRONT never changes the patient. It only brings the window forward,
                // optionally switching the archivist by the acronym in field 4, which is looked up
                // under the current UCI rather than the UCI in field 1.
                if (command.startsWith("ARCHIV_TO_FRONT")) {
                    if (evaArchiv != null) {
                        if (cmdFields.length > 4) {
                            String ekd = cmdFields[4];
                            if (!ekd.isEmpty()) {
                                // An unknown acronym yields null, which changeArchivist either
                                // ignores or turns into an empty-acronym archivist. acronymFromV2
                                // is set in either case.
                                changeArchivist(archivistHashMap.get(UCI + "^" + ekd));
                                acronymFromV2 = true;
                            }
                        }
                        evaArchiv.windowToFront();
                    }
                    return;
                } else {
                    // Standardwerte für fehlende Felder
                    String cmd = "ARCHIV";
                    // The defaults used when fields are missing: the UCI stored in preferences,
                    // patient and document "0", and a single-space acronym.
                    String uci = Constants.USER_PREFS.get("default_uci", "EVA");
                    String pnr = "0", did = "0";
                    String ekd = " "; // Es ist unklar, ob Leerzeichen gesendet wird
                    String randId = "";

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
                    if (cmdFields.length > 5) {
                        randId = cmdFields[5];
                    }

                    // Both cases ignore echoes of commands sent by this instance, which are
                    // recognised by the random id in field 5. For RELOAD_SENDER, cmd is "ARCHIV",
                    // so the test relies on the second field.
                    if (command.startsWith("ARCHIV^RELOAD_SENDER") || Objects.equals(cmd, "ARCHIVU")) {
                        // Den Import-Befehl nicht sofort bearbeiten, da der Import ggf. noch nicht abgeschlossen ist
                        if (Objects.equals(randId, randomId)) {
                            Constants.LOGGER.log(Level.FINE, "Der Befehl wird nicht ausgeführt, er wurde an sich selbst gesendet");
                            return;
                        }
                        if (Objects.equals(cmd, "ARCHIVU")) {
                            // Zu aktualisierenden Patienten überprüfen
                            if (!Objects.equals(patient.uci, uci) || !Objects.equals(patient.nummer, pnr)) {
                                // ARCHIVU is acted on only when its UCI and patient number match
                                // the patient currently shown.
                                Constants.LOGGER.log(Level.FINE, "Der Befehl wird nicht ausgeführt, das UCI und/oder die PNR sind ungleich den Werten beim aufgerufenen Patient");
                                return;
                            }
                        }
                        try {
                            // Waits a random 0 to 2999 ms on the listener's calling thread before
                            // acting. A command without its id fields falls back to patient "0",
                            // which matches only when the shown patient also has number "0".
                            Thread.sleep(random.nextInt(3000));
                        } catch (InterruptedException ex) {
                        }
                        // A sender reload ends here: the map is refreshed and the list is updated
                        // on the event thread. ARCHIVU instead continues to handleCmd.
                        if (command.startsWith("ARCHIV^RELOAD_SENDER")) {
                            // Liste aller Sender neu laden
                            senderHashMap.reload(serverConnect);
                            if (EvaArchiv.archivePanel != null) {
                                SwingUtilities.invokeLater(() -> EvaArchiv.archivePanel.updateSenderList());
                            }
                            return;
                        }
                    } else if (!Objects.equals(cmd, "ARCHIVU")) {
                        // All other commands follow the same single-instance rule as showMessage.
                        if (dontHandleEjcCommands && LockHelper.existsActiveLock(Constants.LOGGER, LockHelper.prefix)) {
                            Constants.LOGGER.log(Level.FINE, "Es läuft eine primäre Programminstanz, der Befehl wird ignoriert");
                            return;
                        } else {
                            dontHandleEjcCommands = false;
                        }

                        // Kommandomodus überprüfen
                        if (!EvaArchiv.switchModeAllowed) {
                            // While switchModeAllowed is false, such commands are dropped rather
                            // than queued.
                            Constants.LOGGER.log(Level.FINE, "Der Befehl wird nicht ausgeführt, der Kommadomodus ist temporär deaktiviert");
                            return;
                        }
                    }
                    // Reached by ARCHIVU for the current patient and by every other command that
                    // passed the checks above.
                    handleCmd(cmd, uci, pnr, did, ekd);
                }
            }
        };
    }

    /**
     * Runs handleCmdEdt on the Swing event thread: directly if the caller is already on it,
     * otherwise queued with invokeLater without waiting for the result.
     */
    private static void handleCmd(String cmd, String uci, String pnr, String did, String ekd) {
        if (SwingUtilities.isEventDispatchThread()) {
            handleCmdEdt(cmd, uci, pnr, did, ekd);
        } else {
            SwingUtilities.invokeLater(() -> handleCmdEdt(cmd, uci, pnr, did, ekd));
        }
    }

    /**
     * Loads the target patient from the server by "UCI number", then chooses one of three paths by
     * the command name. All three pass fromV2 = true, so they act even if that patient is already
     * shown.
     */
    private static void handleCmdEdt(String cmd, String uci, String pnr, String did, String ekd) {
        if (!serverIsOnline) {
            return;
        }

        Vector<String> srvReply = new Vector<>();
        // A status above 0 means the request failed; on success, sendRequest puts the patient
        // record into srvReply.
        int status = serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_PAT_OBJECT, uci + " " + pnr);
        if (status > 0) {
            Constants.LOGGER.warning("Fehler bei der Patientenabfrage vom Server");
            return;
        }
        // Only the first reply line is used to build the Patient.
        Patient pat = new Patient(srvReply.firstElement());
        Integer dbIndex = null;
        try {
            // A non-numeric document id leaves dbIndex null, meaning no document to select or
            // search for.
            dbIndex = Integer.valueOf(did);
        } catch (NumberFormatException ex) {
        }

        // ARCHIVD goes through changePatientPlusDocument, so the window is always brought forward
        // and switched to document display.
        if (Objects.equals(cmd, "ARCHIVD")) {
            // Zum Patienten des Befehls wechseln und ihn im Vordergrund anzeigen (das Dokument ist ebenfalls selektiert)
            changePatientPlusDocument(pat, true, dbIndex, ekd, true);
        } else if (Objects.equals(cmd, "ARCHIVU")) {
            // Die Liste der Dokumente des aktuellen Patienten aktualisieren und ggf. nach einem Dokument suchen
            if (Objects.equals(pat.uci + pat.nummer, patient.uci + patient.nummer)) {
                // Values below 1, such as the default "0", are treated as no document; for
                // example, "ARCHIVU^EVA^12^0" only reloads the list of patient 12.
                if (dbIndex != null && dbIndex < 1) {
                    dbIndex = null;
                }
                EvaArchiv.documentTable.listDocumentPat(patient.uci + "^" + patient.nummer, dbIndex);
            }
        } else {
            // Zum Patienten des Befehls wechseln und ihn im Vordergrund anzeigen
            changePatient(pat, true, false, ekd, true);
        }
    }

    /**
     * Uses the current UCI; the overload below builds the text.
     */
    public static String getWindowTitle() {
        return getWindowTitle(Globals.UCI);
    }

    /**
     * With acronym "AB", UCI "EVA" and EIO "123", the result is "AB - EVA Archiv 123 ". With a
     * blank acronym it is " EVA Archiv 123 ".
     */
    public static String getWindowTitle(String uci) {
        if (archivist != null && !Globals.archivist.getAcronym().trim().isEmpty()) {
            return Globals.archivist.getAcronym() + " - " + uci + " Archiv " + EIO + " ";
        }
        return " " + uci + " Archiv " + EIO + " ";
    }

    /**
     * A non-null archivist always replaces the current one and notifies the window. Null is turned
     * into an empty-acronym archivist keyed "UCI^ " only when the current acronym is empty and the
     * UCI's parameters have dok set and nieohne not set. Otherwise null leaves the current
     * archivist unchanged.
     */
    public static void changeArchivist(Archivist archivist) {
        if (archivist == null && Globals.archivist.getAcronym().isEmpty()
                && archivistPrmHashMap.get(UCI) != null
                && archivistPrmHashMap.get(UCI).dok
                && !archivistPrmHashMap.get(UCI).nieohne) {

            // Es wurde kein Archivist ausgewählt - Archivist mit leerem Kürzel anlegen
            archivist = new Archivist(Globals.UCI + "^ ");
        }
        if (archivist != null) {
            Globals.archivist = archivist;
            if (evaArchiv != null) {
                evaArchiv.archivistHasChanged();
            }
        }
    }

    /**
     * Returns true only when the switch happened. A UI switch to the patient already shown (equal
     * object, or same UCI and number) is refused. With fromV2 it is repeated anyway, so server
     * commands always refresh and raise the window.
     */
    public static boolean changePatient(Patient pat, boolean updateList, boolean checkPassword, String acronym, boolean fromV2) {
        if (pat == null) {
            return false;
        } else if (patient != null && pat.equals(patient) && !fromV2) {
            return false;
        } else if (patient != null && pat.uci.equals(patient.uci) && pat.nummer.equals(patient.nummer) && !fromV2) {
            return false;
        }

        // Kennwort abfragen
        if (checkPassword && !pat.passwort.isEmpty() && !new PatientPasswordDialog(evaArchiv, pat).isOK()) {
            return false;
        }

        // newArchivist stays null when the UCI does not change and the call did not come from the
        // server; changeArchivist then keeps the current archivist or applies its empty-acronym
        // default.
        Archivist newArchivist = null;
        // A UI-driven change to another UCI must be allowed by uciList and needs an archivist for
        // the new UCI.
        if (!Objects.equals(pat.uci, UCI) && !fromV2) {
            if (!uciList.contains(pat.uci)) {
                SimpleDialog.show(evaArchiv, "UCI-Wechsel", "<html>Der Wechsel nach <b>" + pat.uci + "</b> ist nicht erlaubt.</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return false;
            }

            // Archivist Dialog öffnen
            // Archivar anhand der ARCHIVPRM ermitteln
            if (acronym.isEmpty() && archivistPrmHashMap.get(pat.uci) != null) {
                // The default acronym comes from the UCI's parameters. A blank acronym with dok
                // set becomes a single space, which matches the "UCI^ " key of the empty-acronym
                // archivist.
                acronym = archivistPrmHashMap.get(pat.uci).eio_dokkue;
                if (archivistPrmHashMap.get(pat.uci).dok && acronym.isEmpty()) {
                    acronym = " ";
                }
            }
            ArchivistPrm archivistPrm = archivistPrmHashMap.get(pat.uci);
            // The default archivist is taken without asking only when logindef is set, eio_fra is
            // not set and that archivist exists; in every other case the dialog decides.
            if (archivistPrm != null && archivistPrm.logindef && !archivistPrm.eio_fra && archivistHashMap.get(pat.uci + "^" + acronym) != null) {
                newArchivist = archivistHashMap.get(pat.uci + "^" + acronym);
            } else {
                newArchivist = ArchivistDialog.getInstance()
                        .enableDialog(pat.uci, acronym, serverConnect, archivistPrmHashMap, false, !archivist.getAcronym().trim().isEmpty(), false, false);
            }
        } else if (fromV2) {
            // A server command names its archivist directly. An unknown acronym gives null, which
            // changeArchivist handles as described there.
            newArchivist = archivistHashMap.get(pat.uci + "^" + acronym);
        }

        // Patient in die globale Variable patient schreiben und Patient der MRU-Liste hinzufügen (außer bei der PNR 0)
        patient = pat;
        // patient is already replaced, so this compares the new patient's UCI. On a UCI change,
        // both search tables are cleared and the allowed UCIs are reloaded for the new UCI.
        if (!Objects.equals(patient.uci, UCI)) {
            EvaArchiv.documentSearchPanel.clearTable();
            if (EvaArchiv.exhaustedDocumentDialog != null) {
                EvaArchiv.exhaustedDocumentDialog.clearTable();
            }
            UCI = patient.uci;
            loadUciList();
        }
        // Patient number "0" is kept out of the MRU list. Entries are keyed "UCI number", for
        // example "EVA 4711", so re-selecting a patient updates its entry.
        if (!patient.nummer.equals("0")) {
            patientMRU.put(patient.uci + " " + patient.nummer, patient);
        }

        // The archivist is changed after the patient, so archivistHasChanged already sees the new
        // patient; patientHasChanged follows below.
        changeArchivist(newArchivist);

        // Records whether the most recent switch came from a server command.
        acronymFromV2 = fromV2;

        if (evaArchiv != null) {
            if (fromV2) {
                evaArchiv.windowToFront();
            }
            evaArchiv.patientHasChanged(); // Patientenanzeige aktualisieren
        }
        if (updateList) {
            EvaArchiv.patientPanel.updateList(); // Patientenliste aktualisieren
        }

        // Außerhalb des Archivmodus die Dokumentenliste neu aufbauen
        if (!EvaArchiv.archiveMode) {
            // In archive mode the document list is left as it is. Otherwise it is reloaded for the
            // new patient with nothing preselected.
            EvaArchiv.documentTable.listDocumentPat(patient.uci + "^" + patient.nummer, null);
        }

        return true;
    }

    /**
     * Works like changePatient but skips the same-patient check and the password prompt, and does
     * not clear the search tables. It always raises the window, switches it to document display
     * and lists the documents with dbIndex passed along for selection.
     */
    public static void changePatientPlusDocument(Patient pat, boolean updateList, Integer dbIndex, String acronym, boolean fromV2) {
        if (pat == null) {
            return;
        }

        Archivist newArchivist = null;
        // The UCI and archivist handling is the same as in changePatient.
        if (!Objects.equals(pat.uci, UCI) && !fromV2) {
            if (!uciList.contains(pat.uci)) {
                SimpleDialog.show(evaArchiv, "UCI-Wechsel", "<html>Der Wechsel nach <b>" + pat.uci + "</b> ist nicht erlaubt.</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }

            // Archivist Dialog öffnen
            // Archivar anhand der ARCHIVPRM ermitteln
            if (acronym.isEmpty() && archivistPrmHashMap.get(pat.uci) != null) {
                acronym = archivistPrmHashMap.get(pat.uci).eio_dokkue;
                if (archivistPrmHashMap.get(pat.uci).dok && acronym.isEmpty()) {
                    acronym = " ";
                }
            }
            ArchivistPrm archivistPrm = archivistPrmHashMap.get(pat.uci);
            if (archivistPrm != null && archivistPrm.logindef && !archivistPrm.eio_fra && archivistHashMap.get(pat.uci + "^" + acronym) != null) {
                newArchivist = archivistHashMap.get(pat.uci + "^" + acronym);
            } else {
                newArchivist = ArchivistDialog.getInstance()
                        .enableDialog(pat.uci, acronym, serverConnect, archivistPrmHashMap, false, !archivist.getAcronym().trim().isEmpty(), false, false);
            }
        } else if (fromV2) {
            newArchivist = archivistHashMap.get(pat.uci + "^" + acronym);
        }

        // From here on, the new patient and UCI are in place before any window update below.
        patient = pat;
        if (!Objects.equals(patient.uci, UCI)) {
            UCI = patient.uci;
            loadUciList();
        }
        if (!Objects.equals(patient.nummer, "0")) {
            // Patient der MRU-Liste hinzufügen
            patientMRU.put(patient.uci + " " + patient.nummer, patient);
        }

        changeArchivist(newArchivist);

        acronymFromV2 = fromV2;

        if (updateList) {
            EvaArchiv.patientPanel.updateList();
        } // Patientenliste aktualisieren

        if (evaArchiv != null) {
            evaArchiv.windowToFront();
            evaArchiv.setWindowTitle();
            evaArchiv.switchToShowDocumentMode();
            evaArchiv.patientHasChanged(); // Patientenanzeige aktualisieren
        }
        // dbIndex is the document number from the command, or null when that field was not
        // numeric.
        EvaArchiv.documentTable.listDocumentPat(patient.uci + "^" + patient.nummer, dbIndex);
    }

    /**
     * Zeigt eine Nachricht in Form einer Popup-Notification des
     * zugrundeliegenden Betriebssystems an.
     *
     * @param message
     *            Text der Nachricht
     * @param messageType
     *            Typ der Nachricht
     */
    public static void sysTrayDisplayMessage(String message, TrayIcon.MessageType messageType) {
        // Without a tray icon, the message is silently dropped.
        if (sysTray != null) {
            sysTray.displayMessage("EVA Archiv", message, messageType);
        }
    }

    /**
     * Liefert den Standarddrucker und erzeugt ihn ggf.
     *
     * @return j2Printer
     */
    public static J2Printer14 getJ2Printer() {
        // Double-checked locking. The volatile field is read once into a local variable, creation
        // happens only inside the class lock after a second check, and the field is written only
        // after the printer is fully configured. Concurrent callers therefore get one instance and
        // never a half-configured one.
        J2Printer14 j2Printer = Globals.j2Printer; // Lesezugriff auf volatile Variable
        if (j2Printer == null) {
            synchronized (Globals.class) { // Double-Checked Locking auf null mit synchronized
                j2Printer = Globals.j2Printer;
                if (j2Printer == null) {
                    j2Printer = new J2Printer14("YOUR-J2PRINTER-LICENSE-KEY");
                    // The printer is set up to print in the caller's thread and without its own
                    // print dialog.
                    j2Printer.setSeparatePrintThread(false);
                    j2Printer.setPrintDialogUsed(false);
                    j2Printer.setParentFrame(evaArchiv);
                    Globals.j2Printer = j2Printer; // Schreibzugriff auf volatile Variable
                }
            }
        }

        return j2Printer;
    }

    /**
     * Der Befehl löscht alle Unterverzeichnisse im Verzeichnis "cache"
     */
    public static void clearDocumentCache() {
        // The path is relative to the working directory. Only subdirectories are deleted, and
        // files lying directly in "cache" remain. The lock is taken only when there is something
        // to delete, and deleteQuietly skips entries it cannot remove.
        File cacDir = new File("cache");
        if (cacDir.exists()) {
            File[] files = cacDir.listFiles((java.io.FileFilter) DirectoryFileFilter.DIRECTORY);
            if (files != null && files.length > 0) {
                Globals.documentCacheLock.lock();
                try {
                    for (File file : files) {
                        FileUtils.deleteQuietly(file);
                    }
                } finally {
                    Globals.documentCacheLock.unlock();
                }
            }
        }
    }

    /**
     * Beendet das Programm ordentlich und räumt auf
     *
     * @param shutDownParam
     *            <ul>
     *            <li>0: Nur beenden
     *            <li>1: EVA Archiv neu starten
     *            <li>2: Update ausführen
     *            <li>sonst: Fremdimport starten
     *            </ul>
     */
    public static void shutDown(int shutDownParam) {
        // If the window refuses to close, shutdown is abandoned before anything is stopped or
        // saved.
        if (evaArchiv != null && !evaArchiv.disableFrame()) {
            return; // Fenster darf nicht geschlossen werden
        }
        if (dbEventThread != null) {
            dbEventThread.interrupt();
            // Waits at most 5 × 200 ms = 1 s for the DB event thread to end, then continues
            // whether or not it has stopped.
            for (int waitCount = 0; waitCount < 5 && dbEventThread.isAlive(); waitCount++) {
                try {
                    Constants.LOGGER.info("Warte 200ms auf Shutdown von " + dbEventThread.getName());
                    Thread.sleep(200L);
                } catch (InterruptedException ex) {
                    Constants.LOGGER.warning(ex.toString());
                }
            }
        }
        if (cleanCacheThread != null) {
            cleanCacheThread.interrupt();
        }
        // Tells the server this client is leaving; no reply is collected.
        if (serverIsOnline) {
            serverConnect.sendRequest(null, Constants.CLI_REQUEST.GET_SRV_INFO, "SHUTDOWN");
        }
        // Objekt der EVAConnector Klasse bzw. seines Proxys beenden
        if (evaConnector != null) {
            // The listener is removed before disconnecting so that no further server calls reach
            // it. A RemoteException is logged and does not stop the shutdown.
            try {
                evaConnector.removeListener(evaDirectListener);
                evaConnector.disconnect();
                evaConnector = null;
            } catch (RemoteException ex) {
                Constants.LOGGER.warning(ex.getLocalizedMessage());
            }
        }

        // Programmeinstellungen speichern
        Constants.USER_PREFS.put("last_patient", patient.uci + " " + patient.nummer);
        // The patient keys are joined with "^", for example "EVA 12^EVA 7^". startNetwork sends
        // this string back to the server to rebuild the MRU list.
        StringBuilder mru = new StringBuilder();
        for (String key : patientMRU.keyList(true)) {
            mru.append(key).append("^");
        }
        Constants.USER_PREFS.put("patient_mru", mru.toString());

        // Das MRU der Importverzeichnisse speichern
        int i = 0;
        // Writes the import directories without gaps, starting at import_dir_mru_0.
        for (String key : importDirMRU.keyList(true)) {
            Constants.USER_PREFS.put("import_dir_mru_" + i, key);
            i++;
        }
        // Removes the stale keys from the first unused index up to IMPORT_DIR_MRU_MAX inclusive.
        // With a limit of 10 and three directories, keys 3 to 10 are removed. The do-while removes
        // at least one key, even when the list is full.
        do {
            Constants.USER_PREFS.remove("import_dir_mru_" + i);
        } while (++i < (Constants.IMPORT_DIR_MRU_MAX + 1));

        Constants.USER_PREFS.put("default_uci", UCI);

        if (sysTray != null) {
            sysTray.disable();
        }
        // Only a level stricter than INFO, such as WARNING, is lowered, so the closing messages
        // below reach the log.
        if (myLogger.getLogger().getLevel().intValue() > Level.INFO.intValue()) {
            // Logger-Level INFO erzwingen, damit die folgenden Nachrichten protokolliert werden
            myLogger.setLevel(Level.INFO);
        }

        // shutdownNow stops accepting tasks and interrupts running ones, such as the update search
        // or the certificate import.
        Constants.SW_EXECUTOR.shutdownNow();

        // Values above 0 start a follow-up process; 0 and negative values only exit. 1 restarts, 2
        // updates, and 3 or higher starts the foreign import.
        if (shutDownParam > 0) {
            // Programm beenden und Neustart, Update oder Fremdimport starten
            String progName = "";
            Process process = null;
            List<String> argumentList = new ArrayList<>(10);
            if (shutDownParam == 1) {
                progName = "EVA Archiv";
                // Direkten Aufruf der evaarchiv.jar durchführen
                argumentList.add(Misc.getJavaBin(false));
                argumentList.add("-jar");
                argumentList.add("evaarchiv.jar");
            } else if (shutDownParam == 2) {
                // Update ausführen
                progName = "EVA Update";
                // Direkten Aufruf der evaupdate.jar durchführen
                argumentList.add(Misc.getJavaBin(true));
                argumentList.add("-jar");
                argumentList.add("evaupdate.jar");
                // The update program receives the update info file and the console flag before the
                // original arguments.
                argumentList.add("tmp/evaarchiv.uif");
                argumentList.add("" + consoleLogging);
            } else {
                // Fremdimport starten
                argumentList.add(Misc.getJavaBin(false));
                argumentList.add("-jar");
                progName = "EVA Archiv Fremdimport";
                argumentList.add("evaarchivfi.jar");
            }
            // The original arguments are appended to every variant, so the child process starts
            // with the same server, ports, EIO and console setting.
            argumentList.addAll(Arrays.asList(args));

            StringBuilder msg = new StringBuilder("Starte ").append(progName).append(":");
            for (String s : argumentList) {
                msg.append(" ").append(s);
            }
            Constants.LOGGER.info(msg.toString());

            // The child is started without waiting for it. If start fails, the error is logged and
            // shown, but the exit still continues.
            ProcessBuilder processBuilder = new ProcessBuilder(argumentList);
            try {
                process = processBuilder.start();
            } catch (IOException e) {
                Constants.LOGGER.severe(e.toString());
            }
            if (process == null) {
                SimpleDialog.show(null, "", "Das Programm " + progName + " konnte nicht gestartet werden.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            }
        }

        // The lock is released before exit, so a restarted or newly started instance finds no
        // active lock and handles server commands.
        LockHelper.releaseLock(Constants.LOGGER);

        Constants.LOGGER.info("Ende EVA Archiv " + Version.getVersion());

        // Logger schließen und Programm beenden
        myLogger.dispose();
        // The exit status is 0 on every path, including a failed launch of the follow-up program.
        System.exit(0);
    }

    /**
     * Initialisiert die Netzwerkkommunikation
     */
    public static void startNetwork() {
        /* Schritt 1: Verbindung zum Server aufbauen */
        try {
            // Any earlier connector is detached and disconnected first, so calling this method
            // again does not leave two registrations with the server.
            if (evaConnector != null) {
                evaConnector.removeListener(evaDirectListener);
                evaConnector.disconnect();
                evaConnector = null;
            }
            evaConnector = new EVAConnector(Constants.LOGGER); // neue Instanz anfordern
            evaConnector.connect(serverIP); // mit Server verbinden
            // The registration name is "EVAArchiv-" plus the EIO, optionally followed by "-" and
            // the OS user name, which is lowercased on Windows. For example, EIO "123" and user
            // "User1" give "EVAArchiv-123-user1".
            String prefix = "EVAArchiv-" + Globals.EIO;
            if (ConfigurationSettings.useUsernameForIdentification(null)) {
                // Benutzernamen zur Identifizierung anhängen
                String username = System.getProperty("user.name", "");
                if (!username.isBlank()) {
                    if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                        username = username.toLowerCase();
                    }
                    prefix += "-" + username;
                }
            }
            evaConnector.register(prefix); // Archiv-Programm registrieren
            /* Schritt 2: Listener für die Kommandos vom Server bei dem Connector hinterlegen */
            evaConnector.addListener(evaDirectListener);
            serverEvaarc = evaConnector.getPathToEvaarcOnServer(); // Verzeichnis von EVA Archiv auf dem Server ermitteln
            Constants.LOGGER.config("Pfad von EVA Archiv auf dem Server: " + serverEvaarc);
        } catch (RemoteException ex) {
            // A RemoteException anywhere in steps 1 and 2 leaves evaConnector null; the socket
            // connection below is still tried.
            Constants.LOGGER.warning(ex.getLocalizedMessage());
            evaConnector = null;
        }

        /* Schritt 3: Verbindung zum Socket des EVA Servers aufbauen */
        // Die serverConnect-Instanz von ServerConnect.java wird angelegt und der Verbindungsstatus serverIsOnline abgefragt:
        serverConnect = new ServerConnect(Constants.LOGGER, EIO, serverIP, serverPort1, socketTimeout);
        // The program counts as online exactly when the socket connection returned a non-empty
        // server string.
        serverIsOnline = !serverConnect.getServerString().isEmpty(); // Verbindungsstatus auslesen

        // Runs even when offline; in that case loadUciList falls back to the current UCI.
        loadUciList();

        isLicensed = false;
        // The license is queried and custom certificates are imported only with a working socket
        // and connector. Only the exact reply "1" counts as licensed. The certificate import runs
        // on SW_EXECUTOR, so startup does not wait for it.
        if (serverIsOnline && evaConnector != null) {
            try {
                isLicensed = Objects.equals("1", evaConnector.executeCommand(Globals.UCI, "W $$isLicenseActive^LIZVER(\"Archiv Programm\")!$$isLicenseActive^LIZVER(\"Archiv-Program mit Dicom-Erweiterung\")"));
            } catch (RemoteException | MumpsExecuteException ex) {
                Constants.LOGGER.warning(ex.getLocalizedMessage());
            }

            // Lade ggf. selbstsignierte SSL-Zertifikate
            Constants.SW_EXECUTOR.submit(() -> trustCustomSSLCertificates());
        }

        // With no server or connector, the program starts in demo mode.
        isDemoMode = !isLicensed;
        Constants.LOGGER.config("EVA Archiv ist " + (isLicensed ? "lizenziert" : "NICHT lizenziert, der Demomodus ist aktiv"));

        if (serverIsOnline) {
            Vector<String> srvReply = new Vector<>();
            serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_SRV_SHARE, "");
            // An empty reply gives a share directory of new File(""), which is the same value as
            // in offline mode.
            if (!srvReply.isEmpty() && !srvReply.firstElement().isEmpty()) {
                serverShareDir = new File(srvReply.firstElement());
            } else {
                serverShareDir = new File("");
            }
            serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_SRV_EVAEXT, "");
            if (!srvReply.isEmpty() && !srvReply.firstElement().isEmpty()) {
                serverEvaext = srvReply.firstElement();
            } else {
                serverEvaext = "";
            }

            // Listen aktualisieren
            docTypeHashMap.reload(serverConnect);
            // The three lookup maps are refreshed from the server before the user is matched
            // below.
            senderHashMap.reload(serverConnect);
            userHashMap.reload(serverConnect);

            // Eigenen Benutzers bestimmen
            for (User u : userHashMap.values()) {
                // The first non-deleted user whose identifier equals the EIO is chosen. If none
                // matches, the default "NN" user with number 0 stays.
                if (!u.isDeleted() && u.getIdentifier().equals(EIO)) {
                    user = u;
                    break;
                }
            }

            // Falls der Pseudobenutzer mit der Kennung 599 gefunden wurde,
            // verwenden wir den Benutzer mit der Nummer 0
            if (user.getIdentifier().equals("599")) {
                user = userHashMap.get(0);
            }

            // MRU-Liste mit den zuletzt ausgewählten Patienten laden
            serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_PAT_OBJECT, Constants.USER_PREFS.get("patient_mru", "EVA 0"));
            // Each reply line is parsed into a patient. Entries with number 0 or an empty name are
            // skipped, so the default "EVA 0" adds nothing.
            for (String s : srvReply) {
                Patient p = new Patient(s);
                if (!p.nummer.equals("0") && !p.name.isEmpty()) {
                    patientMRU.put(p.uci + " " + p.nummer, p);
                }
            }

            archivistHashMap.reload(serverConnect);

            // ArchivistPrms laden
            archivistPrmHashMap.clear();
            serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_ARCHIVIST_PRM, "");
            String acronym = "";
            // Each parameter line is stored under its UCI, and a later line for the same UCI
            // replaces an earlier one. For the current UCI, the default acronym is chosen by the
            // same rule as in changePatient.
            for (String s : srvReply) {
                ArchivistPrm archivistPrm = new ArchivistPrm(s);
                archivistPrmHashMap.put(archivistPrm.uci, archivistPrm);
                if (archivistPrm.uci.equals(Globals.UCI) && archivistPrm.logindef && !archivistPrm.eio_fra) {
                    acronym = archivistPrm.eio_dokkue;
                    if (acronym.isEmpty() && archivistPrm.dok) {
                        acronym = " ";
                    }
                }
            }
            // The startup archivist is replaced only when "UCI^acronym" exists. Without matching
            // parameters, the acronym stays "" and the lookup key is "UCI^".
            if (archivistHashMap.get(Globals.UCI + "^" + acronym) != null) {
                archivist = archivistHashMap.get(Globals.UCI + "^" + acronym);
            }
        } else {
            // Offline-Modus
            serverShareDir = new File("");
            // Offline, only the current UCI is offered, and the current patient is placed in the
            // MRU list unless its number is "0".
            if (!uciList.contains(UCI)) {
                uciList.add(UCI);
            }
            if (!patient.nummer.equals("0")) {
                patientMRU.put(patient.uci + " " + patient.nummer, patient);
            }
        }

        Constants.LOGGER.config("Freigabe auf dem Server: " + serverShareDir.getAbsolutePath());

        // Eigene IP-Adresse ermitteln
        try {
            // The address is kept for later use; if it cannot be found, computerIPAddress stays
            // "*".
            computerIPAddress = InetAddress.getLocalHost().getHostAddress();
            Constants.LOGGER.config("Eigene IP-Adresse: " + computerIPAddress);
        } catch (UnknownHostException ex) {
            Constants.LOGGER.log(Level.INFO, "Die eigene IP-Adresse konnte nicht ermittelt werden", ex);
        }
    }

    /**
     * Initialisiert die Benutzerschnittstelle
     */
    public static void startGUI() {
        // The look and feel is set before any component is created, so all windows pick up its
        // defaults.
        setLookAndFeel();

        // SysTray vorm evaArchiv erzeugen
        sysTray = new SysTray();

        // Created after the tray so the window finds it already in place.
        evaArchiv = new EvaArchiv();

        // If no other instance holds the lock, this instance handles server commands and messages
        // from now on.
        if (!LockHelper.existsActiveLock(Constants.LOGGER, LockHelper.prefix)) {
            dontHandleEjcCommands = false;
        }

        // A recent, valid command file decides which patient is shown first. Otherwise the
        // documents of the restored patient are listed.
        if (!readPatCmdFile()) {
            EvaArchiv.documentTable.listDocumentPat(patient.uci + "^" + patient.nummer, null);
        }

        if (serverIsOnline) {
            // Ggf. eine SysTray-Notification öffnen
            if (Constants.USER_PREFS.getBoolean("show_iso_management_messages", false) && IsoImageManagementDialog.searchForNonArchivedIsoImages(serverConnect)) {
                // Shown only when the user opted in and the server reports ISO images that have
                // not been archived.
                String msg = "Mindestens ein automatisch erstelltes ISO-Abbild wurde nicht auf einem externen Speichermedium archiviert.";
                sysTrayDisplayMessage(msg, TrayIcon.MessageType.INFO);
            }

            // The update search runs only when online and is enabled by default.
            if (Constants.USER_PREFS.getBoolean("search_for_updates_on_startup", true)) {
                // Starte den Hintergrundthread für die Überprüfung auf Updates
                searchForUpdate();
            }
        }

        // Thread für die Datenbankereignisse starten
        dbEventThread.start();

        // Checked right after start only to log a thread that failed to run.
        if (!dbEventThread.isAlive()) {
            Constants.LOGGER.severe(dbEventThread + ": Nicht aktiv");
        }

        // The frame is enabled last, after the background thread is running.
        evaArchiv.enableFrame();
    }

    /**
     * Rebuilds uciList. The first source is a connector command that returns the id of a temporary
     * ^K200 node whose subscripts are the allowed UCIs; the node is read and then killed. A remote
     * or MUMPS failure falls back to GET_UCI_LIST over the socket when online. If the list is
     * still empty, it holds just the current UCI.
     */
    private static void loadUciList() {
        uciList.clear();
        try {
            // Liste der zugelassenen UCIs lesen
            Constants.LOGGER.fine("Lade Liste der zulässigen UCIs für " + UCI + " " + EIO);
            if (evaConnector == null || evaConnector.getEVADirect() == null) {
                // Throwing here sends the offline-connector case into the same fallback as a
                // failed remote call.
                throw new RemoteException("Die Datenbankschnittstelle EJC ist offline");
            }

            String globalID = evaConnector.executeCommand(UCI, "W $$permittedUciList^UTIL4(\"" + EIO + "\")").trim();
            if (!globalID.isEmpty()) {
                de.dalredor.EVAJavaCouplingInterface.Globals globalsTmp = evaConnector.getGlobals(UCI, "K200", 1, new String[]{globalID});
                // The node is deleted right after reading, so the server does not keep it; the
                // UCIs are taken from the copy already read.
                evaConnector.killGlobal(UCI, "^K200", new String[]{globalID});
                globalsTmp.getGlobalMap().getGlobalMap().forEach((k, v) -> {
                    uciList.add(k);
                });
            }

        } catch (RemoteException | MumpsExecuteException ex) {
            Constants.LOGGER.warning(ex.getLocalizedMessage());
            if (serverIsOnline) {
                // Liste der zugelassenen UCIs lesen
                Vector<String> srvReply = new Vector<>();
                serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_UCI_LIST, "");
                // The socket reply is used only when its first line is non-empty.
                if (!srvReply.isEmpty() && !srvReply.firstElement().isEmpty()) {
                    srvReply.forEach((el) -> {
                        uciList.add(el);
                    });
                }
            }
        }

        if (uciList.isEmpty()) {
            uciList.add(UCI);
        }
        Constants.LOGGER.config("Zulässige UCIs für " + UCI + " " + EIO + " -> " + uciList);
    }

    /**
     * The update thread fills updateFileList and reports progress. When progress reaches 100 and
     * at least one update was found, the update dialog opens and the tray's update item is
     * enabled. The task runs on SW_EXECUTOR, which shutDown stops.
     */
    private static void searchForUpdate() {
        LinkedList<UpdateFileInfo> updateFileList = new LinkedList<>();
        SearchForUpdateThread searchForUpdateThread = new SearchForUpdateThread(updateFileList, new ProtocolPane(), serverEvaext);
        searchForUpdateThread.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent e) {
                if (e.getPropertyName().equals("progress")) {
                    int progress = (Integer) e.getNewValue();
                    if (progress == 100 && !updateFileList.isEmpty()) {
                        new UpdateDialog();

                        if (Globals.sysTray != null) {
                            Globals.sysTray.enableUpdateItem();
                        }
                    }
                }
            }
        });
        Constants.SW_EXECUTOR.execute(searchForUpdateThread);
    }

    /**
     * Reads a one-time command file from the working directory. It returns true only when the
     * command was passed to handleCmd, and the file is deleted whenever it could be read.
     */
    private static boolean readPatCmdFile() {
        File patCommandFile = new File("evaarchivpat.cmd");
        if (!patCommandFile.canRead()) {
            return false;
        }

        // Files older than 60 s are deleted and ignored; for example, a file written 90 s ago is
        // removed and false is returned.
        if (patCommandFile.lastModified() < (System.currentTimeMillis() - 60000L)) {
            // Zu alt, die Datei wird nicht mehr berücksichtigt
            if (!patCommandFile.delete()) {
                patCommandFile.deleteOnExit();
            }
            return false;
        }

        String[] cmdFields = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        try {
            fis = new FileInputStream(patCommandFile);
            // available() is used as the file size. ISO-8859-1 decodes one byte to one character,
            // so the buffer exactly fits the text.
            int numBytes = fis.available();
            if (numBytes > 0) {
                CharBuffer charBuffer = CharBuffer.allocate(numBytes);
                isr = new InputStreamReader(fis, "ISO-8859-1");
                isr.read(charBuffer.array(), 0, numBytes);

                // Uses the same field layout as server commands, without the random-id field.
                cmdFields = charBuffer.toString().split("\\^");

                Constants.LOGGER.fine("Lese Kommando-Datei: " + charBuffer.toString());
            }
        } catch (IOException ioe) {
            Constants.LOGGER.warning(ioe.toString());
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException ex) {
                    Constants.LOGGER.warning(ex.toString());
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Constants.LOGGER.warning(ex.toString());
                }
            }
            // The file is deleted in finally even when reading failed, so each file is used at
            // most once; if deletion fails, it is deleted when the JVM exits.
            if (!patCommandFile.delete()) {
                patCommandFile.deleteOnExit();
            }
        }
        // When switching is not allowed, the command is discarded because the file is already
        // gone, and the caller lists the current patient instead.
        if (EvaArchiv.switchModeAllowed && cmdFields != null) {
            // Standardwerte für fehlende Felder
            String cmd = "ARCHIV";
            // Here the default UCI is the fixed "EVA", whereas server commands default to the UCI
            // stored in preferences.
            String uci = "EVA";
            String pnr = "0", did = "0";
            String ekd = " "; // Leerzeichen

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

            handleCmd(cmd, uci, pnr, did, ekd);
            return true;
        }

        return false;
    }

    /**
     * Nimbus is used when installed. Otherwise the current look and feel stays, and errors are
     * only logged. The scaling, key and JIDE settings below are applied in either case.
     */
    public static void setLookAndFeel() {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException e) {
            // Fallback Methode
            Constants.LOGGER.warning("Das 'Nimbus Look and Feel' konnte nicht gesetzt werden.\nEs wird das 'Standard Look and Feel' des Systems verwendet.");
        }

        /* Schriftgröße skalieren */
        UIDefaults uiDefaults = UIManager.getLookAndFeelDefaults();
        Font font = uiDefaults.getFont("defaultFont");
        if (font != null && Globals.fontSizeInPercent > 100) {
            // The default font is scaled by the percentage; for example, 12 points at 150% become
            // 18 points. At 100% or below, nothing changes.
            uiDefaults.put("defaultFont", font.deriveFont(font.getSize() * (Globals.fontSizeInPercent / 100f)));

            // Die Log-Ausgabe höher skalieren
            if (Globals.myLogger != null) {
                // The log area uses a monospaced font based on 14 points, so at 150% it becomes
                // 21.
                Globals.myLogger.getTextPaneHandler().getTextArea().setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int) (14.0F * (Globals.fontSizeInPercent / 100f))));
            }
        }
        uiDefaults.put("List[Selected].textBackground", Constants.COLOR_NIMBUS_DEFAULT);
        uiDefaults.put("List[Selected].textForeground", Color.WHITE);

        // The JIDE extension is installed after the base look and feel has been chosen and its
        // defaults adjusted.
        LookAndFeelFactory.installJideExtension(0);

        // Removing these bindings means F6 and F8 no longer trigger the built-in split pane
        // actions, the arrow keys no longer move within toolbars, and F8 no longer acts inside
        // tables.
        InputMap im = (InputMap) UIManager.get("SplitPane.ancestorInputMap");
        if (im != null) {
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        }

        im = (InputMap) UIManager.get("ToolBar.ancestorInputMap");
        if (im != null) {
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
        }

        im = (InputMap) UIManager.get("Table.ancestorInputMap");
        if (im != null) {
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        }

        // Tabellenzeilen abwechselnd weiß und grau färben
        UIManager.put("Table.alternateRowColor", Constants.COLOR_GREY_L);
        // Sets the MigLayout default gap between grid cells to 4 units, horizontally and
        // vertically.
        PlatformDefaults.setGridCellGap(new UnitValue(4), new UnitValue(4));

        // Initialize CellRenderManager, CellEditorManager and converter manager only once
        ObjectConverterManager.initDefaultConverter();
        // The order matters: these defaults must be initialised before the custom registrations
        // below, which would otherwise be replaced.
        CellRendererManager.initDefaultRenderer();
        CellEditorManager.initDefaultEditor();

        // Reset in CellRendererManager.initDefaultRenderer() -> Daher hier nochmals setzen
        BooleanCheckBoxCellRenderer checkBoxRenderer = new BooleanCheckBoxCellRenderer() {
            {
                // The instance initializer sets the component size variant once, when the shared
                // renderer is created.
                Icons.setComponentSizeVariant(this);
            }

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if (!isSelected) {
                    // Unselected rows cycle through COMBO_BOX_ROW_COLORS by row index. With two
                    // colors, rows 0 and 2 get the first color and rows 1 and 3 get the second.
                    setBackground(Constants.COMBO_BOX_ROW_COLORS[row % Constants.COMBO_BOX_ROW_COLORS.length]);
                } else {
                    setForeground(Constants.COLOR_SELECTION_FOREGROUND);
                    setBackground(Constants.COLOR_SELECTION_BACKGROUND);
                }
                return this;
            }
        };
        // The same renderer instance is registered for both Boolean and boolean cells.
        CellRendererManager.registerRenderer(Boolean.class, checkBoxRenderer, BooleanCheckBoxCellEditor.CONTEXT);
        CellRendererManager.registerRenderer(boolean.class, checkBoxRenderer, BooleanCheckBoxCellEditor.CONTEXT);

        // Renderer für den Kontext GenericComboBox registrieren
        ContextSensitiveCellRenderer contextSensitiveCellRenderer = new ContextSensitiveCellRenderer();
        // String cells in the "GenericComboBox" context get the context-sensitive renderer, which
        // matches the editor registered below.
        CellRendererManager.registerRenderer(String.class, contextSensitiveCellRenderer, new EditorContext("GenericComboBox"));

        // GenericComboBox in ListComboBox umwandeln
        CellEditorManager.registerEditor(String.class, new CellEditorFactory() {
            // Each call returns a new editor, so tables do not share editor state.
            @Override
            public CellEditor create() {
                // Use ListComboBoxCellEditor as the default CellEditor
                return new ListComboBoxCellEditor() {

                    @Override
                    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                        Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);

                        // Only combo box editors in a context-sensitive table model are adjusted;
                        // any other case returns the component unchanged.
                        if (component instanceof ListExComboBox listExComboBox
                                && table.getModel() instanceof ContextSensitiveTableModel contextSensitiveTableModel) {
                            EditorContext context = contextSensitiveTableModel.getEditorContextAt(row, column);

                            // The choices come from a String[] user object in the cell's editor
                            // context, and the current cell value is preselected. Without such an
                            // array, the combo box keeps the model the base editor gave it.
                            if (context != null && context.getUserObject() instanceof String[] userObject) {
                                DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel<>(userObject);
                                comboBoxModel.setSelectedItem(value);
                                listExComboBox.setModel(comboBoxModel);

                                listExComboBox.setPopupVolatile(true);
                                listExComboBox.setRenderer(new CommonComboBoxRenderer());
                                listExComboBox.setPopupCancelBehavior(5);
                            }
                        }
                        return component;
                    }
                };
            }
        }, new EditorContext("GenericComboBox"));
    }

    /**
     * Versucht die selbstsignierten SSL-Zertifikate aus dem Verzeichnis /evaext/ONLUPD/certificates zu importieren
     * und zusammen mit den Zertifikaten aus dem cacerts-Keystore der JRE als Standard-SSLContext zu setzen.
     */
    private static void trustCustomSSLCertificates() {
        // The JRE trust store is located below java.home in lib/security.
        Path pathCacerts = Paths.get(System.getProperty("java.home")).resolve("lib").resolve("security").resolve("cacerts");
        if (!Files.exists(pathCacerts)) {
            Constants.LOGGER.severe("cacerts-Datei der JRE existiert nicht: " + pathCacerts.toAbsolutePath());
            return;
        }
        // The server certificate folder is converted to the local path of this client; null means
        // that conversion failed.
        String certificatesPathString = Misc.convertServerPathToEIOPath("/evaext/ONLUPD/certificates");
        if (certificatesPathString == null) {
            Constants.LOGGER.severe("Selbstsignierte SSL-Zertifikate konnten nicht geladen werden, da der clientspezifische Pfad zu /evaext nicht ermittelt werden konnte");
            return;
        }
        Path pathCertificates = Paths.get(certificatesPathString);
        if (!Files.exists(pathCertificates)) {
            Constants.LOGGER.fine("Verzeichnis für selbstsignierte Zertifikate existiert nicht: " + pathCertificates.toAbsolutePath());
            return;
        }
        // The start time is used only for the duration in the summary log.
        long readCertStart = System.currentTimeMillis();
        int cacertsCertCount = 0;
        // The lambda below can only change effectively final objects, so its counters are
        // AtomicIntegers. cacertsCertCount is changed outside any lambda and can be a plain int.
        AtomicInteger importedCertCount = new AtomicInteger();
        AtomicInteger failedImportCertCount = new AtomicInteger();

        Constants.LOGGER.finer("Importiere selbstsignierte SSL-Zertifikate ...");

        // Keystores aufsetzen
        KeyStore keyStoreCacerts;
        KeyStore keyStoreCombined;
        try {
            // 1. Keystore für den Java cacerts keystore (JRE) mit bereits bekannten Zertifikaten
            keyStoreCacerts = KeyStore.getInstance(KeyStore.getDefaultType());

            // 2. Einen Java keystore verwenden, um alle geladenen Zertifikate (auch vom standardmäßigen cacerts keystore) darin zu speichern
            keyStoreCombined = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, which the JRE and custom
            // certificates are then added to.
            keyStoreCombined.load(null, null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException ex) {
            Constants.LOGGER.log(Level.SEVERE, "Keystore konnte nicht aufgesetzt werden", ex);
            return;
        }

        // Den keystore aus der cacerts-Datei einlesen
        try (FileInputStream fis = new FileInputStream(pathCacerts.toFile())) {
            keyStoreCacerts.load(fis, "changeit".toCharArray());
        } catch (IOException | NoSuchAlgorithmException | CertificateException ex) {
            Constants.LOGGER.log(Level.SEVERE, "cacerts-Keystore (JRE) konnte nicht eingelesen werden: " + pathCacerts.toAbsolutePath(), ex);
            return;
        }

        // Die Zertifikate des geladenen cacerts keystore in den anderen keystore übertragen
        try {
            Enumeration<String> aliases = keyStoreCacerts.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only trusted-certificate entries are copied from cacerts; private key entries
                // are skipped.
                if (keyStoreCacerts.isCertificateEntry(alias)) {
                    keyStoreCombined.setCertificateEntry(alias, keyStoreCacerts.getCertificate(alias));

                    cacertsCertCount++;
                }
            }
        } catch (KeyStoreException ex) {
            Constants.LOGGER.log(Level.SEVERE, "SSL-Zertifikate aus dem cacerts-Keystore (JRE) konnten nicht übernommen werden", ex);
            return;
        }

        // Alle selbstsignierten Zertifikate als X.509 Certificate Objekte einlesen
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            try (Stream<Path> paths = Files.walk(pathCertificates)) {
                // Files.walk descends into subfolders. Files ending in .crt or .pem, in any letter
                // case, are read. Each certificate gets the alias "onlupd-cert-" plus its relative
                // path, for example "onlupd-cert-sub/a.pem". A file that fails is logged and
                // counted, and the remaining files are still processed.
                paths
                    .filter(path -> !Files.isDirectory(path) && FilenameUtils.isExtension(path.toString().toLowerCase(), "crt", "pem"))
                    .forEach(path -> {
                        Constants.LOGGER.finest("Lade SSL-Zertifikat " + path.toAbsolutePath() + " ...");
                        try (FileInputStream fis = new FileInputStream(path.toFile())) {
                            X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
                            keyStoreCombined.setCertificateEntry("onlupd-cert-" + pathCertificates.relativize(path), cert);
                            importedCertCount.incrementAndGet();
                            Constants.LOGGER.finer("SSL-Zertifikat " + path.toAbsolutePath() + " geladen");
                        } catch (IOException | CertificateException | KeyStoreException ex) {
                            Constants.LOGGER.log(Level.SEVERE, "SSL-Zertifikat konnte nicht geladen werden: " + path.toAbsolutePath(), ex);
                            failedImportCertCount.incrementAndGet();
                        }
                    });
            }
        } catch (CertificateException | IOException ex) {
            Constants.LOGGER.log(Level.SEVERE, "Beim Import der SSL-Zertifikate aus '" + pathCertificates.toAbsolutePath() + "' ist ein Fehler aufgetreten", ex);
            return;
        }

        // Den vollständigen Keystore mit allen importierten Zertifikaten verwenden
        try {
            // The combined store backs a TLS context that becomes the JVM default, so later
            // connections created from the default SSLContext trust both the JRE and the custom
            // certificates.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStoreCombined);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            SSLContext.setDefault(sslContext);
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException ex) {
            Constants.LOGGER.log(Level.SEVERE, "Die verarbeiteten SSL-Zertifikate konnten nicht übernommen werden", ex);
            return;
        }

        // With 2 imported, 1 failed and 140 from cacerts, the summary is logged at fine level. If
        // only failures occurred, a severe message is logged. If there were neither imports nor
        // failures, the log just notes that no certificates were found.
        if (importedCertCount.get() > 0) {
            Constants.LOGGER.fine("SSL-Zertifikate in " + (System.currentTimeMillis() - readCertStart) + " ms importiert (" + importedCertCount + " "
                    + (importedCertCount.get() == 1 ? "eigenes" : "eigene") + ", " + failedImportCertCount + " fehlgeschlagen, "
                    + cacertsCertCount + " aus cacerts (JRE) übernommen)");
        } else if (failedImportCertCount.get() > 0) {
            Constants.LOGGER.severe((failedImportCertCount.get() == 1 ? "Das selbstsignierte SSL-Zertifikat konnte" : "Alle " + failedImportCertCount + " selbstsignierten SSL-Zertifikate konnten") + " nicht geladen werden");
        } else {
            Constants.LOGGER.fine("Es wurden keine selbstsignierten SSL-Zertifikate gefunden");
        }
    }
}

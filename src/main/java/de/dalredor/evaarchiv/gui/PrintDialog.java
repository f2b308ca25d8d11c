/*
 * Runs the modal print dialog for a list of archive documents. The user picks a printer, a page
 * range, paper, pages per sheet, orientation and margins, and the choices are applied to the
 * shared J2Printer14 from Globals. Every change recomputes the sheet count and starts a
 * PreviewWorker that renders one sheet in the background. When Print is pressed, showDialog
 * returns a map from 1-based sheet number to the DocumentIO pages placed on that sheet; an empty
 * map means nothing is to be printed. Volatile handle* flags and displayPreview mute the listeners
 * while code changes the controls itself, so that programmatic updates do not cascade into each
 * other.
 */
package de.dalredor.evaarchiv.gui;

import com.wildcrest.j2printerworks.J2ComponentPrinter;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAJavaCouplingInterface.helpers.ExtendedPopupComboBox;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentIO;
import de.dalredor.evaarchiv.dbobject.DocumentMultipagePrintable;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.ConfigurationSettingsPrint;
import de.dalredor.evaarchiv.util.ConfigurationSettingsPrint.LINE_POSITION;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.PrintUtil;
import de.dalredor.evaarchiv.viewer.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.ColorSupported;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Modal singleton print dialog that is also the ItemListener for most of its controls. Its fields
 * live on between showDialog calls, so values such as lastSelectedPrinterName, pageRangeSelected
 * and the margin spinner values carry over from one print to the next.
 */
public class PrintDialog extends JDialog implements ItemListener {
    /**
     * Diese Klasse ist als Singleton realisiert und kann über die <code>PrintDialog.getInstance()</code>-Methode
     * instanziiert werden.
     */
    private static volatile PrintDialog instance;

    /**
     * Double-checked lazy creation: the volatile field is read once into a local on the fast path,
     * and it is read again under the class lock so that two threads racing here build only one
     * dialog.
     */
    public static PrintDialog getInstance() {
        // 2 Checks for multithread optimization
        PrintDialog localRef = instance;
        if (localRef == null) {
            synchronized (PrintDialog.class) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new PrintDialog();
                }
            }
        }
        return localRef;
    }

    /**
     * Builds all controls once. The printer field stays null until showDialog assigns it, so
     * listeners that use printer only act after that point.
     */
    public PrintDialog() {
        initComponents();
    }

    /**
     * Prepares the dialog for the given documents, blocks in setVisible(true) until PrintAction or
     * CancelAction hides it, then stores the margins and returns sheet2docPagesMap. An empty map
     * is returned when no printer exists, when the documents have no pages, when no printer name
     * can be resolved, on cancel, or when the window is closed without printing.
     */
    public Map<Integer, ArrayList<DocumentIO>> showDialog(Component owner, List<Document> documents) {
        printer = Globals.getJ2Printer();
        // Without any installed printer an error is shown and nothing else is set up.
        if (printer.getAllPrinterNames().length == 0) {
            SimpleDialog.show(Globals.evaArchiv, "Fehler", "Es stehen keine Drucker zur Verfügung", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return Collections.emptyMap();
        }

        // Sums the pages of all documents; for documents of 3 and 5 pages this gives 8.
        // pageRangeSelected is only switched on here, never off, so it can keep a value from an
        // earlier call.
        numPagesDocuments = 0;
        for (Document document : documents) {
            numPagesDocuments += document.getPages();
            if (!document.getSelectedPages().isEmpty()) {
                pageRangeSelected = true;
            }
        }
        // Documents that add up to zero pages cannot be previewed or printed.
        if (numPagesDocuments == 0) {
            SimpleDialog.show(Globals.evaArchiv, "Fehler", "Die ausgewählten Dokumente sind leer", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return Collections.emptyMap();
        }

        this.documents = documents;
        // Item events and previews stay off while the controls are filled below; both are switched
        // back on only after the state is consistent.
        handleItemEvents = false;
        displayPreview = false;

        // Only PrintAction stores a real map, so any other way of closing the dialog returns this
        // empty one.
        sheet2docPagesMap = Collections.emptyMap();

        // Headers and footers are added per preview page by PreviewWorker, so any left on the
        // shared printer from an earlier job are removed first.
        printer.clearHeaders();
        printer.clearFooters();

        printer.setOrientation(ConfigurationSettingsPrint.pageOrientation(null));

        // The "marked pages" option is only offered when at least one document has marked pages,
        // and the from/to spinners are only usable when "pages" is the selected option.
        pageRangeSelectedButton.setSelected(pageRangeSelected);
        pageRangeSelectedButton.setEnabled(pageRangeSelected);
        pageRangeMinValueSpinner.setEnabled(pageRangeButton.isSelected());
        pageRangeMaxValueSpinner.setEnabled(pageRangeButton.isSelected());

        pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
        pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);

        // Cached in a field because printerChanged and the unchanged-printer branch below both
        // read it.
        useAlwaysDefaultPageFormat = ConfigurationSettingsPrint.useAlwaysDefaultPageFormat(null);

        // The resolved name becomes the preselected printer and is also what CancelAction
        // restores; a null result ends the call with an empty map.
        defaultPrinterName = Misc.getJ2Printer14Name(owner, printer, ConfigurationSettingsPrint.useAlwaysDefaultPrinter(null));
        if (defaultPrinterName == null) {
            return Collections.emptyMap();
        }

        // Snapshot of the page format and a copy of the attribute set, taken before any control
        // changes the printer, so that CancelAction can restore them.
        defaultPageFormat = printer.getPageFormat();
        defaultAttributeSet = new HashPrintRequestAttributeSet(printer.getPrintRequestAttributeSet());

        separateDocuments = ConfigurationSettingsPrint.separatePrintOfMultipleDocuments(null);
        // The "separate documents" option only matters with two or more documents.
        separateDocumentsCheckBox.setEnabled(documents.size() > 1);

        // The default range covers every page of every document, for example 1 to 8 for documents
        // of 3 and 5 pages.
        minPage = 1;
        maxPage = numPagesDocuments;

        pagesPerSheet = ConfigurationSettingsPrint.pagesPerSheet(null);

        // pagesPerSheet is already set from the settings, and the item event from this selection
        // is ignored because handleItemEvents is still false.
        numUpComboBox.setSelectedItem(pagesPerSheet);
        // The sheet count must exist before the forward button and the slider maximum are set from
        // it.
        calculateNumPages();
        calculateMarginBorders();

        sheetForwardAction.setEnabled(numSheets > 1);

        // The spinner bounds are set to the page total before the values, so that values above the
        // old maximum are not rejected by the model's bounds.
        pageRangeMinValueModel.setMaximum(numPagesDocuments);
        pageRangeMinValueModel.setValue(1);
        pageRangeMaxValueModel.setValue(numPagesDocuments);
        pageRangeMaxValueModel.setMaximum(numPagesDocuments);

        sheetSlider.setValue(1);
        sheetSlider.setMaximum(numSheets);
        sheetSliderLabel.setText("Seite " + previewSheet + " von " + numSheets);
        previewSheet = sheetSlider.getValue();

        // Rebuilding the printer list fires item events, which are ignored while handleItemEvents
        // is false; the preselection follows once the list is complete.
        printerComboBox.removeAllItems();
        for (String printerName : printer.getAllPrinterNames()) {
            printerComboBox.addItem(printerName);
        }
        printerComboBox.setSelectedItem(defaultPrinterName);

        // Each call starts with one copy; the copies listener passes this on to the printer and
        // disables collation.
        copiesSpinnerModel.setValue(1);
        collateCheckBox.setSelected(printer.getCollate());

        // From here on, programmatic selections, such as the margin combo box below, go through
        // itemStateChanged like user input.
        handleItemEvents = true;

        // The printer-dependent lists (media, resolution, color, duplex) are rebuilt only when the
        // printer differs from the last shown one. For the same printer they are rebuilt only when
        // the default paper format is forced and the printer's default media differs from the
        // current selection.
        if (!Objects.equals(defaultPrinterName, lastSelectedPrinterName)) {
            printerChanged(false);
        } else if (useAlwaysDefaultPageFormat) {
            // Compares display names: PrintUtil.mediaSizeNameMap maps the service's MediaSizeName
            // text to the names listed in the media combo box, and "A4 (ISO/DIN & JIS)" is used
            // when there is no match.
            String oldMediaSize = (String) mediaComboBox.getSelectedItem();
            String defaultMediaSize = "A4 (ISO/DIN & JIS)"; // Fallback if the print service has no default media size
            Object o = printer.getPrinterJob().getPrintService().getDefaultAttributeValue(Media.class);
            if (o instanceof MediaSizeName) {
                defaultMediaSize = PrintUtil.mediaSizeNameMap.getOrDefault(o.toString(), "A4 (ISO/DIN & JIS)");
            }
            if (!Objects.equals(defaultMediaSize, oldMediaSize)) {
                printerChanged(false);
            }
        }

        // Restores the margins saved at the end of the last call. A saved value of -1 or less
        // means none was stored. Any stored value switches the preset combo box to the custom
        // entry at index 0; that selection changes nothing, because setMargins ignores index 0.
        // Spinner events stay muted so that these programmatic changes trigger no preview.
        handleMarginSpinnerEvents = false;
        int leftMargin = ConfigurationSettingsPrint.margin("left_margin", null);
        if (leftMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            leftMarginSpinnerModel.setValue(leftMargin);
        }
        // Runs even without a stored value: it clamps the spinner to the paper's valid range and
        // writes it to the printer in inches.
        leftMarginChanged();
        int rightMargin = ConfigurationSettingsPrint.margin("right_margin", null);
        if (rightMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            rightMarginSpinnerModel.setValue(rightMargin);
        }
        rightMarginChanged();
        int topMargin = ConfigurationSettingsPrint.margin("top_margin", null);
        if (topMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            topMarginSpinnerModel.setValue(topMargin);
        }
        topMarginChanged();
        int bottomMargin = ConfigurationSettingsPrint.margin("bottom_margin", null);
        if (bottomMargin > -1) {
            marginsComboBox.setSelectedIndex(0);
            bottomMarginSpinnerModel.setValue(bottomMargin);
        }
        bottomMarginChanged();
        // Spinner and media events only become live after the margins are restored, so the restore
        // steps cannot trigger each other.
        handleMarginSpinnerEvents = true;
        handleMediaEvents = true;

        // The first preview is built only here, once printer, media, range and margins are all
        // set.
        displayPreview = true;
        displayPreview();

        // Builds the title text, for example "Es sind 3 Dokumente ausgewählt" or "Es ist 1
        // Dokument ausgewählt".
        String titleText = "Es " +
                (documents.size() > 1 ?
                        "sind " + documents.size() + " Dokumente" :
                        "ist 1 Dokument") +
                " ausgewählt";
        setTitle(" EVA Archiv - Drucken - " + titleText);
        setLocationRelativeTo(owner);

        // Each check sets printAction's enabled state as a side effect and, on a match, queues an
        // error message; the ePA check runs only when the mail check does not match.
        boolean isEvaPrinter = isEvaMailPrinter(defaultPrinterName) || isEvaEpaPrinter(defaultPrinterName);
        // A printer that is not accepting jobs disables page setup in printerChanged, and printing
        // is then disabled as well.
        if (!pageSetupAction.isEnabled()) {
            printAction.setEnabled(false);
        }
        // The dialog is modal, so this call returns only after PrintAction or CancelAction hides
        // it.
        setVisible(true);

        // The dialog has been closed: stop reacting to component events
        displayPreview = false;
        handleItemEvents = false;
        handleMarginSpinnerEvents = false;
        handleMediaEvents = false;
        handleSheetSliderEvents = false;
        handleMarginSpinnerEvents = false;
        handleMarginComboBoxEvents = false;

        // Drops the preview image so the singleton does not hold it while hidden.
        viewPanel.setImage(null, 0.0, false);

        // Stores the last margin values in millimetres; the next showDialog reads them back
        // through the same setting keys.
        ConfigurationSettingsPrint.margin("left_margin", leftMarginSpinnerModel.getNumber().intValue());
        ConfigurationSettingsPrint.margin("right_margin", rightMarginSpinnerModel.getNumber().intValue());
        ConfigurationSettingsPrint.margin("top_margin", topMarginSpinnerModel.getNumber().intValue());
        ConfigurationSettingsPrint.margin("bottom_margin", bottomMarginSpinnerModel.getNumber().intValue());

        // Removes the pageable that a preview may have left on the shared printer; the caller gets
        // only the sheet map.
        printer.clearPageable();

        return sheet2docPagesMap;
    }

    /**
     * Pages-per-sheet choices offered in numUpComboBox.
     */
    private final Integer[] numUps = new Integer[]{
            1, 2, 4, 6, 9, 16
    };

    /**
     * Margin preset names; the same index selects the values in marginsValuesList and the tooltip
     * in marginsToolTips, and index 0 is the custom entry.
     */
    private final String[] margins = new String[]{
            "Benutzerdefiniert", "Minimal", "Schmal", "Normal", "Breit"
    };

    /**
     * Preset margins in millimetres in the order left, right, top, bottom, filled in
     * initComponents; the entry for the custom preset is null.
     */
    private final List<List<Integer>> marginsValuesList = new ArrayList<>(5);

    private final String[] marginsToolTips = new String[]{
            null, "Die kleinstmöglichen Ränder", "10 mm", "15 mm", "20 mm"
    };

    private Border lowerDechedBorder;

    /**
     * Sum of the pages of all documents given to showDialog.
     */
    private int numPagesDocuments;
    /**
     * Number of pages to print after the range is applied, including the blank pages that pad each
     * document to a full sheet; numSheets is derived from it.
     */
    private int numPagesDocumentsVirtuell;
    /**
     * 1-based sheet shown in the preview, kept between 1 and numSheets by displayPreview.
     */
    private int previewSheet = 1;
    private int numSheets;
    private int pagesPerSheet;
    /**
     * minPage and maxPage are 1-based positions counted across all documents in order, both
     * inclusive.
     */
    private int minPage;
    private int maxPage;
    /**
     * True while the "pages" range option is selected.
     */
    private boolean pageRange;
    /**
     * True while the "marked pages" option is selected; documents without marked pages are still
     * taken with all of their pages.
     */
    private boolean pageRangeSelected;
    private boolean separateDocuments;
    private boolean useAlwaysDefaultPageFormat;

    /**
     * The flags are checked by listeners and cleared around programmatic changes to stop events
     * from re-entering each other.
     */
    private volatile boolean handleItemEvents;
    private volatile boolean handleMediaEvents;
    private volatile boolean handleSheetSliderEvents;
    private volatile boolean handleMarginSpinnerEvents;
    private volatile boolean handleMarginComboBoxEvents;
    private volatile boolean displayPreview;

    /**
     * Printer shown at the end of the last printerChanged; showDialog compares it to skip
     * rebuilding controls for the same printer.
     */
    private String lastSelectedPrinterName;
    private String defaultPrinterName;

    /**
     * Shared printer from Globals; orientation, margins, copies, media and the pageable are set on
     * it directly.
     */
    private J2Printer14 printer;
    private List<Document> documents;
    /**
     * Worker for the preview now running; a new preview cancels it first.
     */
    private PreviewWorker previewWorker;
    /**
     * Copy taken at dialog start that CancelAction puts back on the printer.
     */
    private PrintRequestAttributeSet defaultAttributeSet;
    /**
     * The printer's own request attribute set, fetched in printerChanged and edited in place for
     * collate, duplex, color and resolution.
     */
    private PrintRequestAttributeSet attributeSet;
    private PageFormat defaultPageFormat;

    /**
     * Result of showDialog: 1-based sheet number mapped to the pages on that sheet in print order.
     */
    private Map<Integer, ArrayList<DocumentIO>> sheet2docPagesMap;

    private JPanel printerPanel;
    private JLabel printerNameLabel;
    private JLabel printerStatusLabelName;
    private JLabel printerStatusLabel;
    private ExtendedPopupComboBox<String> printerComboBox;

    private JLabel copiesLabel;
    private SpinnerNumberModel copiesSpinnerModel;
    private JSpinner copiesSpinner;
    private JCheckBox collateCheckBox;
    private JCheckBox duplexCheckBox;
    private JCheckBox chromaticityCheckBox;

    private JLabel resolutionLabel;
    private JLabel dpiLabel;
    /**
     * Entries are two-element DPI arrays as returned by PrinterResolution.getResolution;
     * ResolutionComboBoxRenderer shows them as text.
     */
    private JComboBox<int[]> resolutionComboBox;

    private JPanel pageRangePanel;
    private ButtonGroup pagesRangeButtonGroup;
    private JRadioButton pageRangeAllButton;
    private JRadioButton pageRangeButton;
    private JRadioButton pageRangeSelectedButton;
    private SpinnerNumberModel pageRangeMinValueModel;
    private SpinnerNumberModel pageRangeMaxValueModel;
    private JSpinner pageRangeMinValueSpinner;
    private JSpinner pageRangeMaxValueSpinner;
    private JLabel pageRangeMinLabel;
    private JLabel pageRangeMaxLabel;

    private JPanel pageOptionsPanel;
    private JLabel mediaLabel;
    private JComboBox<String> mediaComboBox;
    private JLabel numUpLabel;
    private JComboBox<Integer> numUpComboBox;
    private CommonComboBoxRenderer comboBoxRenderer;
    private JCheckBox pageOutlinesCheckBox;
    private JCheckBox separateDocumentsCheckBox;
    private JLabel pageOrientationLabel;
    private ButtonGroup pageOrientationButtonGroup;
    private JRadioButton pageOrientationPortraitButton;
    private JRadioButton pageOrientationLandscapeButton;
    private JCheckBox autoRotateCheckBox;
    private JCheckBox fitToPrintableAreaCheckBox;

    private JPanel marginsPanel;
    private JLabel marginsLabel;
    private JComboBox<String> marginsComboBox;
    private SpinnerNumberModel leftMarginSpinnerModel;
    private SpinnerNumberModel rightMarginSpinnerModel;
    private SpinnerNumberModel topMarginSpinnerModel;
    private SpinnerNumberModel bottomMarginSpinnerModel;
    private JSpinner leftMarginSpinner;
    private JSpinner rightMarginSpinner;
    private JSpinner topMarginSpinner;
    private JSpinner bottomMarginSpinner;
    private JFormattedTextField leftMarginTextField;
    private JFormattedTextField rightMarginTextField;
    private JFormattedTextField topMarginTextField;
    private JFormattedTextField bottomMarginTextField;
    private JLabel leftMarginLabel;
    private JLabel rightMarginLabel;
    private JLabel topMarginLabel;
    private JLabel bottomMarginLabel;

    private PrintDialog.SheetBackwardAction sheetBackwardAction;
    private PrintDialog.SheetForwardAction sheetForwardAction;
    private JLabel sheetSliderLabel;
    private JSlider sheetSlider;

    private Action pageSetupAction;
    private Action headerAndFooterSetupAction;
    private Action printAction;
    private Action cancelAction;

    private JPanel previewPanel;
    private JPanel viewPane;
    private ViewPanel viewPanel;
    private JCheckBox showPreviewCheckBox;
    private JCheckBox useAlwaysDefaultPageFormatCheckBox;
    private JXBusyLabel busyLabel;

    private JPanel sheetSelectionPanel;
    private JPanel previewSouthPanel;

    private JPanel buttonPanel;
    private JButton sheetBackwardButton;
    private JButton sheetForwardButton;
    private JButton headerAndFooterSetupButton;
    private JButton printButton;
    private JButton cancelButton;

    /**
     * Creates every control, its listeners and the layout. It runs once from the constructor,
     * before a printer is assigned, so nothing here may call into printer directly.
     */
    private void initComponents() {
        // Creates all components and initialises them.
        marginsValuesList.add(null);
        // The four values follow the left, right, top, bottom order used by setMargins.
        marginsValuesList.add(Arrays.asList(0, 0, 0, 0)); // Minimal
        marginsValuesList.add(Arrays.asList(10, 10, 10, 10)); // Schmal
        marginsValuesList.add(Arrays.asList(15, 15, 15, 15)); // Normal
        marginsValuesList.add(Arrays.asList(20, 20, 20, 20)); // Breit

        lowerDechedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);

        comboBoxRenderer = new CommonComboBoxRenderer();

        pageSetupAction = new PageSetupAction();
        headerAndFooterSetupAction = new HeaderAndFooterSetupAction();
        printAction = new PrintAction();
        cancelAction = new CancelAction();

        printerComboBox = new ExtendedPopupComboBox<>();
        printerComboBox.setRenderer(comboBoxRenderer);
        printerComboBox.setMaximumRowCount(20);
        printerComboBox.setPrototypeDisplayValue(
                "Microsoft XPS Document Writer"); // Determines the width of the combo box
        printerNameLabel = new JLabel("Name:");
        printerNameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        printerNameLabel.setLabelFor(printerComboBox);
        printerStatusLabelName = new JLabel("Status:");
        printerStatusLabel = new JLabel();

        // Copies range from 1 to 999; collation is only offered for more than one copy.
        copiesSpinnerModel = new SpinnerNumberModel(1, 1, 999, 1);
        copiesSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                printer.setCopies(copiesSpinnerModel.getNumber().intValue());
                collateCheckBox.setEnabled(printer.getCopies() > 1);
            }
        });
        copiesSpinner = new JSpinner(copiesSpinnerModel);
        copiesLabel = new JLabel("Exemplare:");
        copiesLabel.setDisplayedMnemonic(KeyEvent.VK_X);
        copiesLabel.setLabelFor(copiesSpinner);
        collateCheckBox = new JCheckBox("Sortieren");
        collateCheckBox.setSelected(true);
        duplexCheckBox = new JCheckBox("Beidseitig drucken (duplex)");
        duplexCheckBox.setMnemonic(KeyEvent.VK_B);
        chromaticityCheckBox = new JCheckBox("Farbig drucken", ConfigurationSettingsPrint.chromaticPrint(null));
        chromaticityCheckBox.setMnemonic(KeyEvent.VK_F);

        resolutionComboBox = new JComboBox<>();
        resolutionComboBox.setRenderer(new PrintDialog.ResolutionComboBoxRenderer());
        resolutionLabel = new JLabel("Druckauflösung:");
        resolutionLabel.setDisplayedMnemonic(KeyEvent.VK_L);
        resolutionLabel.setLabelFor(resolutionComboBox);
        dpiLabel = new JLabel("DPI");

        printerPanel = new JPanel(new MigLayout());
        printerPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Drucker"));

        printerPanel.add(printerNameLabel);
        printerPanel.add(printerComboBox, "span, wrap");
        printerPanel.add(printerStatusLabelName);
        printerPanel.add(printerStatusLabel, "wrap");
        printerPanel.add(copiesLabel);
        printerPanel.add(copiesSpinner, "split 2");
        printerPanel.add(collateCheckBox, "gap 10, wrap");
        printerPanel.add(duplexCheckBox, "span, wrap");
        printerPanel.add(chromaticityCheckBox, "span, wrap");
        printerPanel.add(resolutionLabel);
        printerPanel.add(resolutionComboBox, "split 2");
        printerPanel.add(dpiLabel, "wrap");

        pageRangeAllButton = new JRadioButton("Alle Seiten", true);
        pageRangeAllButton.setMnemonic(KeyEvent.VK_A);
        pageRangeSelectedButton = new JRadioButton("Gekennzeichnete Seiten");
        pageRangeSelectedButton.setMnemonic(KeyEvent.VK_G);
        pageRangeButton = new JRadioButton("Seiten");
        pageRangeButton.setMnemonic(KeyEvent.VK_S);

        pagesRangeButtonGroup = new ButtonGroup();
        pagesRangeButtonGroup.add(pageRangeAllButton);
        pagesRangeButtonGroup.add(pageRangeSelectedButton);
        pagesRangeButtonGroup.add(pageRangeButton);

        pageRangeSelectedButton.setSelected(pageRangeSelected);

        // 999 is a placeholder upper bound; showDialog lowers it to the real page total.
        pageRangeMinValueModel = new SpinnerNumberModel();
        pageRangeMinValueModel.setValue(1);
        pageRangeMinValueModel.setMinimum(1);
        pageRangeMinValueModel.setMaximum(999);
        pageRangeMinValueModel.setStepSize(1);
        // Keeps the start at or below the end. Clamping by setValue fires this listener again,
        // which then finds minPage equal to maxPage and stops. Example: with maxPage 6, entering 9
        // sets minPage 9, clamps the spinner to 6, and the second run sets minPage 6.
        pageRangeMinValueModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                minPage = (Integer) pageRangeMinValueModel.getValue();
                if (minPage > maxPage) {
                    pageRangeMinValueModel.setValue(maxPage);
                }
                displayPreview();
            }
        });
        pageRangeMaxValueModel = new SpinnerNumberModel();
        pageRangeMaxValueModel.setValue(1);
        pageRangeMaxValueModel.setMinimum(1);
        pageRangeMaxValueModel.setMaximum(999);
        pageRangeMaxValueModel.setStepSize(1);
        // Mirror of the start listener: an end below minPage is raised to minPage, and the second
        // run of the listener records it.
        pageRangeMaxValueModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                maxPage = (Integer) pageRangeMaxValueModel.getValue();
                if (maxPage < minPage) {
                    pageRangeMaxValueModel.setValue(minPage);
                }
                displayPreview();
            }
        });
        pageRangeMinValueSpinner = new JSpinner(pageRangeMinValueModel);
        // pageRange is false at construction, so the spinners start disabled until the "pages"
        // option is selected.
        pageRangeMinValueSpinner.setEnabled(pageRange);
        pageRangeMaxValueSpinner = new JSpinner(pageRangeMaxValueModel);
        pageRangeMaxValueSpinner.setEnabled(pageRange);
        pageRangeMinLabel = new JLabel("von");
        pageRangeMinLabel.setDisplayedMnemonic(KeyEvent.VK_O);
        pageRangeMinLabel.setLabelFor(pageRangeMinValueSpinner);
        pageRangeMaxLabel = new JLabel("bis");
        pageRangeMaxLabel.setDisplayedMnemonic(KeyEvent.VK_I);
        pageRangeMaxLabel.setLabelFor(pageRangeMaxValueSpinner);

        pageRangePanel = new JPanel(new MigLayout());
        pageRangePanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Seitenbereich"));

        pageRangePanel.add(pageRangeAllButton, "split 2");
        pageRangePanel.add(pageRangeSelectedButton, "gap 10, wrap");
        pageRangePanel.add(pageRangeButton, "split 5");
        pageRangePanel.add(pageRangeMinLabel);
        pageRangePanel.add(pageRangeMinValueSpinner);
        pageRangePanel.add(pageRangeMaxLabel);
        pageRangePanel.add(pageRangeMaxValueSpinner);

        mediaComboBox = new JComboBox<>();
        mediaComboBox.setRenderer(comboBoxRenderer);
        mediaLabel = new JLabel("Papierformat:");
        mediaLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        mediaLabel.setLabelFor(mediaComboBox);
        useAlwaysDefaultPageFormatCheckBox = new JCheckBox("Immer Drucker‐Standard‐Papierformat verwenden", ConfigurationSettingsPrint.useAlwaysDefaultPageFormat(null));
        useAlwaysDefaultPageFormatCheckBox.setMnemonic(KeyEvent.VK_C);

        // The options are Integer objects, so the selected item casts straight to pagesPerSheet in
        // itemStateChanged.
        numUpComboBox = new JComboBox<>(numUps);
        numUpComboBox.setSelectedItem(1);
        numUpComboBox.setRenderer(comboBoxRenderer);
        numUpLabel = new JLabel("Seiten pro Blatt:");
        numUpLabel.setDisplayedMnemonic(KeyEvent.VK_R);
        numUpLabel.setLabelFor(numUpComboBox);
        pageOutlinesCheckBox = new JCheckBox("Ränder drucken", ConfigurationSettingsPrint.printPageOutlines(null));
        // Page outlines only make sense with more than one page per sheet, that is any entry after
        // the first.
        pageOutlinesCheckBox.setEnabled(numUpComboBox.getSelectedIndex() > 0);

        pageOrientationLabel = new JLabel("Ausrichtung:");
        pageOrientationPortraitButton = new JRadioButton("Hochformat");
        pageOrientationPortraitButton.setMnemonic(KeyEvent.VK_H);
        pageOrientationLandscapeButton = new JRadioButton("Querformat");
        pageOrientationLandscapeButton.setMnemonic(KeyEvent.VK_Q);
        pageOrientationButtonGroup = new ButtonGroup();
        pageOrientationButtonGroup.add(pageOrientationPortraitButton);
        pageOrientationButtonGroup.add(pageOrientationLandscapeButton);
        autoRotateCheckBox = new JCheckBox("Automatisch drehen", ConfigurationSettingsPrint.autoRotate(null));
        autoRotateCheckBox.setMnemonic(KeyEvent.VK_U);
        fitToPrintableAreaCheckBox = new JCheckBox("In Druckbereich einpassen (vergrößern)", ConfigurationSettingsPrint.fitToPrintableArea(null));
        fitToPrintableAreaCheckBox.setMnemonic(KeyEvent.VK_V);
        separateDocumentsCheckBox = new JCheckBox("Dokumente jeweils auf neuer Seite drucken", ConfigurationSettingsPrint.separatePrintOfMultipleDocuments(null));
        separateDocumentsCheckBox.setToolTipText("Beim Ausdruck von mehreren Dokumenten beginnt der Ausdruck eines Dokuments auf einer neuen Druckseite");
        separateDocumentsCheckBox.setMnemonic(KeyEvent.VK_M);

        // Index 1 ("Minimal") is the first preset; the custom entry at index 0 is chosen when the
        // user edits a spinner.
        marginsComboBox = new JComboBox<>(margins);
        marginsComboBox.setSelectedIndex(1);
        // Gives each preset its tooltip by matching the entry text to the margins array; the
        // custom entry's tooltip is null.
        marginsComboBox.setRenderer(new CommonComboBoxRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null) {
                    if (value.equals(margins[0])) {
                        setToolTipText(marginsToolTips[0]);
                    } else if (value.equals(margins[1])) {
                        setToolTipText(marginsToolTips[1]);
                    } else if (value.equals(margins[2])) {
                        setToolTipText(marginsToolTips[2]);
                    } else if (value.equals(margins[3])) {
                        setToolTipText(marginsToolTips[3]);
                    } else if (value.equals(margins[4])) {
                        setToolTipText(marginsToolTips[4]);
                    }
                }
                return this;
            }
        });
        marginsLabel = new JLabel("Seitenränder (mm):");
        marginsLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        marginsLabel.setLabelFor(marginsComboBox);
        // The default SpinnerNumberModel starts at 0 with no minimum; calculateMarginBorders sets
        // the real minimum and maximum from the printer.
        leftMarginSpinnerModel = new SpinnerNumberModel();
        leftMarginSpinnerModel.setStepSize(1);
        leftMarginSpinnerModel.setMaximum(99);
        // Re-entrancy guard: the flag is cleared while the handler runs, so value changes made by
        // leftMarginChanged do not come back here. The preset box switches to custom only when the
        // change did not come from setMargins, which clears handleMarginComboBoxEvents while it
        // applies a preset.
        leftMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    leftMarginChanged();
                    displayPreview();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        leftMarginSpinner = new JSpinner(leftMarginSpinnerModel);
        // Typed text reaches the model only on commit, so the focus listener commits it when the
        // field is left.
        leftMarginTextField = ((JSpinner.DefaultEditor) leftMarginSpinner.getEditor()).getTextField();
        leftMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(leftMarginSpinnerModel, leftMarginTextField);
            }
        });
        leftMarginLabel = new JLabel("Links:");
        leftMarginLabel.setLabelFor(leftMarginSpinner);
        rightMarginSpinnerModel = new SpinnerNumberModel();
        rightMarginSpinnerModel.setStepSize(1);
        rightMarginSpinnerModel.setMaximum(99);
        rightMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    rightMarginChanged();
                    displayPreview();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        rightMarginSpinner = new JSpinner(rightMarginSpinnerModel);
        rightMarginTextField = ((JSpinner.DefaultEditor) rightMarginSpinner.getEditor()).getTextField();
        // The right field also pushes the value to the printer here; if the model already held the
        // same value, setValue fires no change event and the listener would not run.
        rightMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(rightMarginSpinnerModel, rightMarginTextField);
                rightMarginChanged();
            }
        });
        rightMarginLabel = new JLabel("Rechts:");
        rightMarginLabel.setLabelFor(rightMarginSpinner);
        topMarginSpinnerModel = new SpinnerNumberModel();
        topMarginSpinnerModel.setStepSize(1);
        topMarginSpinnerModel.setMaximum(99);
        topMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    topMarginChanged();
                    displayPreview();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        topMarginSpinner = new JSpinner(topMarginSpinnerModel);
        topMarginTextField = ((JSpinner.DefaultEditor) topMarginSpinner.getEditor()).getTextField();
        topMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(topMarginSpinnerModel, topMarginTextField);
            }
        });
        topMarginLabel = new JLabel("Oben:");
        topMarginLabel.setLabelFor(topMarginSpinner);
        bottomMarginSpinnerModel = new SpinnerNumberModel();
        bottomMarginSpinnerModel.setStepSize(1);
        bottomMarginSpinnerModel.setMaximum(99);
        bottomMarginSpinnerModel.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (handleMarginSpinnerEvents) {
                    handleMarginSpinnerEvents = false;
                    if (handleMarginComboBoxEvents) {
                        marginsComboBox.setSelectedIndex(0);
                    }
                    bottomMarginChanged();
                    displayPreview();
                    handleMarginSpinnerEvents = true;
                }
            }
        });
        bottomMarginSpinner = new JSpinner(bottomMarginSpinnerModel);
        bottomMarginTextField = ((JSpinner.DefaultEditor) bottomMarginSpinner.getEditor()).getTextField();
        bottomMarginTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                commitMarginEdit(bottomMarginSpinnerModel, bottomMarginTextField);
            }
        });
        bottomMarginLabel = new JLabel("Unten:");
        bottomMarginLabel.setLabelFor(bottomMarginSpinner);
        marginsPanel = new JPanel(new MigLayout());
        marginsPanel.add(leftMarginLabel);
        marginsPanel.add(leftMarginSpinner, "");
        marginsPanel.add(rightMarginLabel, "gap 10");
        marginsPanel.add(rightMarginSpinner, "wrap");
        marginsPanel.add(topMarginLabel, "");
        marginsPanel.add(topMarginSpinner);
        marginsPanel.add(bottomMarginLabel, "gap 10");
        marginsPanel.add(bottomMarginSpinner, "wrap");

        pageOptionsPanel = new JPanel(new MigLayout());
        pageOptionsPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Seiteneinstellungen"));
        pageOptionsPanel.add(mediaLabel, "");
        pageOptionsPanel.add(mediaComboBox, "wrap");
        pageOptionsPanel.add(useAlwaysDefaultPageFormatCheckBox, "span, wrap");
        pageOptionsPanel.add(numUpLabel, "");
        pageOptionsPanel.add(numUpComboBox, "split 2");
        pageOptionsPanel.add(pageOutlinesCheckBox, "gap 20, wrap");
        pageOptionsPanel.add(fitToPrintableAreaCheckBox, "span, wrap");
        pageOptionsPanel.add(separateDocumentsCheckBox, "span, wrap");
        pageOptionsPanel.add(pageOrientationLabel, "");
        pageOptionsPanel.add(pageOrientationPortraitButton, "split 2");
        pageOptionsPanel.add(pageOrientationLandscapeButton, "gap 10, wrap");
        pageOptionsPanel.add(autoRotateCheckBox, "span, wrap");
        pageOptionsPanel.add(marginsLabel, "");
        pageOptionsPanel.add(marginsComboBox, "wrap");
        pageOptionsPanel.add(marginsPanel, "gap 10, span");

        viewPane = new JPanel(new BorderLayout());
        viewPanel = new ViewPanel(null, Color.GRAY);
        viewPane.add(viewPanel, BorderLayout.CENTER);

        busyLabel = new JXBusyLabel();
        busyLabel.setName("busyLabel");
        busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
        busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
        busyLabel.setVisible(false);

        sheetBackwardAction = new PrintDialog.SheetBackwardAction();
        sheetBackwardButton = new JButton(sheetBackwardAction);
        sheetBackwardButton.setText("");

        sheetForwardAction = new PrintDialog.SheetForwardAction();
        sheetForwardButton = new JButton(sheetForwardAction);
        sheetForwardButton.setText("");

        // The slider starts at 1..1; showDialog and displayPreview set its maximum to numSheets.
        sheetSlider = new JSlider(JSlider.HORIZONTAL, 1, 1, 1);
        sheetSlider.setMinorTickSpacing(1);
        sheetSlider.setPaintTicks(true);
        sheetSlider.setPaintLabels(false);
        sheetSlider.setSnapToTicks(true);
        sheetSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                // Ignores changes while the knob is being dragged and while displayPreview is
                // updating the slider itself, so one preview is built per final position.
                if (handleSheetSliderEvents && !sheetSlider.getValueIsAdjusting()) {
                    previewSheet = sheetSlider.getValue();
                    displayPreview();
                }
            }
        });
        sheetSliderLabel = new JLabel("", SwingConstants.CENTER);
        sheetSliderLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        sheetSliderLabel.setDisplayedMnemonic(KeyEvent.VK_T);
        sheetSliderLabel.setLabelFor(sheetSlider);

        sheetSelectionPanel = new JPanel(new MigLayout());
        sheetSelectionPanel.add(sheetBackwardButton);
        sheetSelectionPanel.add(sheetSliderLabel, "gapleft 25");
        sheetSelectionPanel.add(sheetForwardButton, "gapleft 25, wrap");
        sheetSelectionPanel.add(sheetSlider, "gapleft 10, span 3");

        previewSouthPanel = new JPanel(new MigLayout());
        previewSouthPanel.add(sheetSelectionPanel);
        previewSouthPanel.add(busyLabel, "gapleft 25, width 100:300:400, growx, gpx 200");

        // The preview panel is docked so that the view area fills it, with the sheet navigation
        // and the busy label below.
        previewPanel = new JPanel(new MigLayout("fillx"));
        previewPanel.setBorder(BorderFactory.createTitledBorder(lowerDechedBorder, "Vorschau"));
        previewPanel.setMinimumSize(new Dimension(500, 500));
        previewPanel.add(viewPane, "dock center");
        previewPanel.add(previewSouthPanel, "dock south, gapleft 20");

        showPreviewCheckBox = new JCheckBox("Vorschau anzeigen", ConfigurationSettingsPrint.showPreview(null));
        showPreviewCheckBox.setMnemonic(KeyEvent.VK_Z);

        headerAndFooterSetupButton = new JButton(headerAndFooterSetupAction);
        printButton = new JButton(printAction);
        cancelButton = new JButton(cancelAction);

        // nogrid with "gap push" keeps Print and Cancel on the right; "sg" gives them the same
        // size.
        buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));
        buttonPanel.add(new JSeparator(), "span, growx, wrap, gapbottom 5");
        buttonPanel.add(headerAndFooterSetupButton);
        buttonPanel.add(showPreviewCheckBox, "gapleft 30");
        buttonPanel.add(printButton, "sg, gap push");
        buttonPanel.add(cancelButton, "sg");

        // Manually create the layout here
        setLayout(new MigLayout());
        // "sgx" gives the three left panels one width, while the preview spans their three rows on
        // the right.
        add(printerPanel, "sgx");
        add(previewPanel, "grow, spany 3, pushx, wrap");
        add(pageRangePanel, "sgx, wrap");
        add(pageOptionsPanel, "sgx, wrap");

        add(buttonPanel, "grow, spanx 2");

        // Add listeners to components.
        printerComboBox.addItemListener(this);
        // One shared listener, this class, dispatches on the event source in itemStateChanged.
        collateCheckBox.addItemListener(this);
        duplexCheckBox.addItemListener(this);
        chromaticityCheckBox.addItemListener(this);
        resolutionComboBox.addItemListener(this);
        pageRangeAllButton.addItemListener(this);
        pageRangeSelectedButton.addItemListener(this);
        pageRangeButton.addItemListener(this);
        mediaComboBox.addItemListener(this);
        marginsComboBox.addItemListener(this);
        useAlwaysDefaultPageFormatCheckBox.addItemListener(this);
        numUpComboBox.addItemListener(this);
        pageOutlinesCheckBox.addItemListener(this);
        pageOrientationPortraitButton.addItemListener(this);
        pageOrientationLandscapeButton.addItemListener(this);
        autoRotateCheckBox.addItemListener(this);
        fitToPrintableAreaCheckBox.addItemListener(this);
        separateDocumentsCheckBox.addItemListener(this);
        showPreviewCheckBox.addItemListener(this);

        // General dialog settings
        Icons.setContainerSizeVariant(this);
        SwingUtilities.updateComponentTreeUI(this);
        setModal(true);
        setResizable(false);
        setIconImages(Icons.getWindowIconImages());
        rootPane.setBorder(Constants.EMPTY_BORDER_5);
        // Escape cancels and F12 opens the page setup from anywhere in the dialog.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0), "F12");
        rootPane.getActionMap().put("F12", pageSetupAction);
        // Enter triggers Print.
        rootPane.setDefaultButton(printButton);

        // Sizes the dialog once; it is not resizable.
        pack();
    }

    /**
     * Toggle controls are handled for both selection and deselection, so unchecking a box is seen
     * too. Combo boxes and radio buttons are handled only on SELECTED, because they also fire
     * DESELECTED for the previous choice and would otherwise run twice.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Muted while showDialog fills the controls and after the dialog closes.
        if (!handleItemEvents) {
            return;
        }

        Object source = e.getSource();
        if (source.equals(autoRotateCheckBox)) {
            ConfigurationSettingsPrint.autoRotate(autoRotateCheckBox.isSelected());
            displayPreview();
        } else if (source.equals(fitToPrintableAreaCheckBox)) {
            ConfigurationSettingsPrint.fitToPrintableArea(fitToPrintableAreaCheckBox.isSelected());
            displayPreview();
        } else if (source.equals(separateDocumentsCheckBox)) {
            separateDocuments = separateDocumentsCheckBox.isSelected();
            ConfigurationSettingsPrint.separatePrintOfMultipleDocuments(separateDocuments);
            displayPreview();
        } else if (source.equals(useAlwaysDefaultPageFormatCheckBox)) {
            useAlwaysDefaultPageFormat = useAlwaysDefaultPageFormatCheckBox.isSelected();
            ConfigurationSettingsPrint.useAlwaysDefaultPageFormat(useAlwaysDefaultPageFormat);
            printerChanged(true);
        } else if (source.equals(showPreviewCheckBox)) {
            ConfigurationSettingsPrint.showPreview(showPreviewCheckBox.isSelected());
            displayPreview();
        } else if (source.equals(pageOutlinesCheckBox)) {
            ConfigurationSettingsPrint.printPageOutlines(pageOutlinesCheckBox.isSelected());
            displayPreview();
        } else if (source.equals(collateCheckBox)) {
            // Keeps the print attribute and the printer's own collate flag in step.
            attributeSet.remove(SheetCollate.class);
            attributeSet.add(collateCheckBox.isSelected() ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
            printer.setCollate(collateCheckBox.isSelected());
        } else if (source.equals(duplexCheckBox)) {
            attributeSet.remove(Sides.class);
            // Duplex is only passed as a print attribute.
            attributeSet.add(duplexCheckBox.isSelected() ? Sides.DUPLEX : Sides.ONE_SIDED);
        } else if (source.equals(chromaticityCheckBox)) {
            attributeSet.remove(Chromaticity.class);
            attributeSet.add(chromaticityCheckBox.isSelected() ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
            // Color also changes how page images are rendered, so the preview is rebuilt.
            printer.setPageImagesMonochrome(!chromaticityCheckBox.isSelected());
            ConfigurationSettingsPrint.chromaticPrint(chromaticityCheckBox.isSelected());
            displayPreview();
        }

        if (e.getStateChange() == ItemEvent.SELECTED) {
            if (source.equals(printerComboBox)) {
                String selectedPrinter = (String) printerComboBox.getSelectedItem();

                // Selecting an EVA mail or ePA printer stops here: the printer is not switched,
                // print stays disabled and a message is queued.
                if (isEvaMailPrinter(selectedPrinter) || isEvaEpaPrinter(selectedPrinter))
                    return;

                // The current printer job is cleared only when the name really changes.
                if (!printer.getPrinter().equals(selectedPrinter)) {
                    printer.setPrinterJob(null);
                }
                printer.setPrinter(selectedPrinter);
                printerChanged(true);
            } else if (source.equals(resolutionComboBox)) {
                // Replaces any earlier resolution; the array holds the x and y DPI, for example
                // {600, 600}.
                int[] resolution = (int[]) resolutionComboBox.getSelectedItem();
                attributeSet.remove(PrinterResolution.class);
                attributeSet.add(new PrinterResolution(resolution[0], resolution[1], PrinterResolution.DPI));
            } else if (source.equals(pageRangeAllButton) || source.equals(pageRangeSelectedButton) || source.equals(pageRangeButton)) {
                // The radio buttons share a group, so exactly one of the three range modes is
                // selected; the from/to spinners follow the "pages" option.
                pageRange = pageRangeButton.isSelected();
                pageRangeSelected = pageRangeSelectedButton.isSelected();
                pageRangeMinValueSpinner.setEnabled(pageRange);
                pageRangeMaxValueSpinner.setEnabled(pageRange);
                displayPreview();
            } else if (source.equals(mediaComboBox)) {
                mediaChanged(true);
            } else if (source.equals(marginsComboBox)) {
                // Combo-box handling is muted so that the spinner listeners, fired by setMargins,
                // do not switch the box back to custom.
                handleMarginComboBoxEvents = false;
                setMargins(true);
                handleMarginComboBoxEvents = true;
            } else if (source.equals(numUpComboBox)) {
                // Stored in the settings so the next showDialog starts with the same layout; the
                // sheet count is recomputed by displayPreview.
                pagesPerSheet = (Integer) numUpComboBox.getSelectedItem();
                ConfigurationSettingsPrint.pagesPerSheet(pagesPerSheet);
                pageOutlinesCheckBox.setEnabled(numUpComboBox.getSelectedIndex() > 0);
                displayPreview();
            } else if (source.equals(pageOrientationPortraitButton) || source.equals(pageOrientationLandscapeButton)) {
                // Both buttons of the group fire SELECTED, but only one does so per switch, so
                // orientationChanged runs once.
                orientationChanged();
            }
        }
    }

    /**
     * Returns true for names that, in lower case, contain "eva" followed somewhere later by
     * "mail", for example "EVA-Mail Drucker". A match disables printing and queues an error
     * message; any other name, including null, re-enables printing.
     */
    private boolean isEvaMailPrinter(String selectedPrinter) {
        if (selectedPrinter != null) {
            if (selectedPrinter.toLowerCase().matches(".*eva.*mail.*")) {
                printAction.setEnabled(false);
                // invokeLater shows the message after the current event has been handled instead
                // of opening a modal dialog inside the listener.
                SwingUtilities.invokeLater(() -> OkDialog.getInstance().showDialog(PrintDialog.this,
                        null,
                        JOptionPane.ERROR_MESSAGE,
                        Globals.UCI + " Archiv",
                        "EVA-Mail-Druck deaktiviert",
                        "<html>Der <b>EVA-Mail-Druck</b> ist im EVA Archiv <b>deaktiviert</b>.<br><br>" +
                                "Bitte nutzen Sie stattdessen die dafür vorgesehene<br>" +
                                "<b>E-Mail-Funktion</b>.</html>"));
                return true;
            }
        }
        printAction.setEnabled(true);
        return false;
    }

    /**
     * Same rule as isEvaMailPrinter for names that contain "eva" followed later by "epa".
     */
    private boolean isEvaEpaPrinter(String selectedPrinter) {
        if (selectedPrinter != null) {
            if (selectedPrinter.toLowerCase().matches(".*eva.*epa.*")) {
                printAction.setEnabled(false);
                SwingUtilities.invokeLater(() -> OkDialog.getInstance().showDialog(PrintDialog.this,
                        null,
                        JOptionPane.ERROR_MESSAGE,
                        Globals.UCI + " Archiv",
                        "EVA-ePA-Druck deaktiviert",
                        "<html>Der <b>EVA-ePA-Druck</b> ist im EVA Archiv <b>deaktiviert</b>.<br><br>" +
                                "Bitte nutzen Sie stattdessen die Funktion<br>" +
                                "'<b>Dokument in die ePA hochladen</b>' für PDF-Dateien.</html>"));
                return true;
            }
        }
        printAction.setEnabled(true);
        return false;
    }

    /**
     * Copies the selected preset into the four spinners; the custom entry at index 0 leaves them
     * as they are. Previews are off during the four writes, so at most one preview is built
     * afterwards, and only when showPreview is true.
     */
    private void setMargins(boolean showPreview) {
        if (marginsComboBox.getSelectedIndex() > 0) {
            List<Integer> marginValues = marginsValuesList.get(marginsComboBox.getSelectedIndex());
            if (marginValues != null) {
                // displayPreview is set to true afterwards even if it was false on entry, as it is
                // when printerChanged calls this.
                displayPreview = false;
                leftMarginSpinnerModel.setValue(marginValues.get(0));
                rightMarginSpinnerModel.setValue(marginValues.get(1));
                topMarginSpinnerModel.setValue(marginValues.get(2));
                bottomMarginSpinnerModel.setValue(marginValues.get(3));
                displayPreview = true;
                if (showPreview) {
                    displayPreview();
                }
            }
        }
    }

    /**
     * Parses the editor's text and writes it to the model. Text that is not an integer, such as
     * "12.5", is ignored and the spinner keeps its value. setValue on SpinnerNumberModel does not
     * enforce the bounds, so out-of-range numbers are clamped later in the margin handlers.
     */
    private void commitMarginEdit(SpinnerNumberModel spinnerNumberModel, JFormattedTextField textField) {
        try {
            spinnerNumberModel.setValue(Integer.valueOf(textField.getText()));
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Switches the printer's orientation and rotates the margins with the page, so each edge keeps
     * its margin on the physical paper. The spinners are then reloaded from the printer, and the
     * new orientation is saved.
     */
    private void orientationChanged() {
        int oldOrientation = printer.getOrientation();
        double oldLeftMargin = printer.getLeftMargin();
        double oldRightMargin = printer.getRightMargin();
        double oldTopMargin = printer.getTopMargin();
        double oldBottomMargin = printer.getBottomMargin();

        if (pageOrientationPortraitButton.isSelected()) {
            printer.setOrientation(PageFormat.PORTRAIT);
        } else {
            printer.setOrientation(PageFormat.LANDSCAPE);
        }

        int newOrientation = printer.getOrientation();
        // setMargins takes left, right, top, bottom. Portrait L10 R20 T30 B40 becomes landscape
        // L40 R30 T10 B20, and the reverse branch turns that back into L10 R20 T30 B40. When the
        // orientation does not change, the margins are left alone.
        if (oldOrientation == PageFormat.PORTRAIT && newOrientation == PageFormat.LANDSCAPE) {
            printer.setMargins(oldBottomMargin, oldTopMargin, oldLeftMargin, oldRightMargin);
        } else if (oldOrientation == PageFormat.LANDSCAPE && newOrientation == PageFormat.PORTRAIT) {
            printer.setMargins(oldTopMargin, oldBottomMargin, oldRightMargin, oldLeftMargin);
        }
        ConfigurationSettingsPrint.pageOrientation(newOrientation);
        // The spinner values change here; callers must not depend on the spinner listeners
        // running, since they may be muted.
        updateMarginsUI();
        displayPreview();
    }

    /**
     * Sets each margin spinner's range from the printer for the current orientation. The lower
     * bound is the printer's minimum margin, converted from 1/72-inch points to millimetres and
     * rounded. The upper bound is half of the width or height left after the minima, minus 1 mm.
     */
    private void calculateMarginBorders() {
        int orientation = printer.getOrientation();

        // Negative minima from the printer are treated as 0.
        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
        // Example: paper width 595 points with no minimum margins gives 595 × 25.4 / 72 / 2 ≈
        // 104.95, truncated to 104, minus 1, so 103 mm at most per side.
        int halfPageWidthMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72. / 2.0) - 1;
        int halfPageHeightMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72. / 2.0) - 1;
        // Example: a minimum of 12 points becomes round(12 × 25.4 / 72) = round(4.23) = 4 mm.
        int leftMinimumMarginMM = (int) Math.round(leftMinimumMargin * 25.4 / 72.);
        int rightMinimumMarginMM = (int) Math.round(rightMinimumMargin * 25.4 / 72.);
        int topMinimumMarginMM = (int) Math.round(topMinimumMargin * 25.4 / 72.);
        int bottomMinimumMarginMM = (int) Math.round(bottomMinimumMargin * 25.4 / 72.);

        leftMarginSpinnerModel.setMinimum(leftMinimumMarginMM);
        leftMarginSpinnerModel.setMaximum(halfPageWidthMM);
        // Only the lower bound is enforced here; a value above the new maximum stays until the
        // matching margin-changed method clamps it.
        if (leftMarginSpinnerModel.getNumber().intValue() < leftMinimumMarginMM) {
            leftMarginSpinnerModel.setValue(leftMinimumMarginMM);
        }
        rightMarginSpinnerModel.setMinimum(rightMinimumMarginMM);
        rightMarginSpinnerModel.setMaximum(halfPageWidthMM);
        if (rightMarginSpinnerModel.getNumber().intValue() < rightMinimumMarginMM) {
            rightMarginSpinnerModel.setValue(rightMinimumMarginMM);
        }
        topMarginSpinnerModel.setMinimum(topMinimumMarginMM);
        topMarginSpinnerModel.setMaximum(halfPageHeightMM);
        if (topMarginSpinnerModel.getNumber().intValue() < topMinimumMarginMM) {
            topMarginSpinnerModel.setValue(topMinimumMarginMM);
        }
        bottomMarginSpinnerModel.setMinimum(bottomMinimumMarginMM);
        bottomMarginSpinnerModel.setMaximum(halfPageHeightMM);
        if (bottomMarginSpinnerModel.getNumber().intValue() < bottomMinimumMarginMM) {
            bottomMarginSpinnerModel.setValue(bottomMinimumMarginMM);
        }
    }

    /**
     * Applies the selected media to the printer and fits the current margins to the new paper
     * size, then reloads the spinners. It does nothing while handleMediaEvents is false, which is
     * how printerChanged refills the media list without calling it.
     */
    private void mediaChanged(boolean showPreview) {
        if (!handleMediaEvents) {
            return;
        }

        // Spinner events stay off until the end, so the spinner updates below do not write rounded
        // values back into the printer.
        handleMarginSpinnerEvents = false;
        String media = (String) mediaComboBox.getSelectedItem();
        printer.setMediaSize(media);

        // Set the paper size explicitly from the selected media size
        double paperWidth = printer.getPaperWidth();
        double paperHeight = printer.getPaperHeight();
        printer.setPaperSize(paperWidth, paperHeight);
        printer.setMediaSize(media);

        int orientation = printer.getOrientation();

        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);

        // Printer margins are in inches here: half of the width left after the minima, in inches,
        // minus 1 inch. Example: 595 points with no minima gives 595 / 72 / 2 − 1 ≈ 3.13 inches.
        double halfPageWidth = ((paperWidth - leftMinimumMargin - rightMinimumMargin) / 72. / 2.0) - 1.0;
        double halfPageHeight = ((paperHeight - topMinimumMargin - bottomMinimumMargin) / 72. / 2.0) - 1.0;

        double oldLeftMargin = printer.getLeftMargin();
        double oldRightMargin = printer.getRightMargin();
        double oldTopMargin = printer.getTopMargin();
        double oldBottomMargin = printer.getBottomMargin();
        // A margin is capped at that half-size, so opposite margins cannot meet on smaller paper.
        double newLeftMargin = oldLeftMargin < halfPageWidth ? oldLeftMargin : halfPageWidth;
        double newRightMargin = oldRightMargin < halfPageWidth ? oldRightMargin : halfPageWidth;
        double newTopMargin = oldTopMargin < halfPageHeight ? oldTopMargin : halfPageHeight;
        double newBottomMargin = oldBottomMargin < halfPageHeight ? oldBottomMargin : halfPageHeight;

        // After the cap, each margin is raised to at least the printer's minimum, converted from
        // points to inches.
        printer.setMargins(
                Math.max(newLeftMargin, leftMinimumMargin / 72.),
                Math.max(newRightMargin, rightMinimumMargin / 72.),
                Math.max(newTopMargin, topMinimumMargin / 72.),
                Math.max(newBottomMargin, bottomMinimumMargin / 72.));

        // The spinner bounds are computed for the new paper before the spinners are reloaded from
        // the printer.
        calculateMarginBorders();
        updateMarginsUI();
        if (showPreview) {
            displayPreview();
        }
        handleMarginSpinnerEvents = true;
    }

    /**
     * Clamps the left spinner to its valid range and writes it to the printer in inches. Example:
     * 15 mm gives 15 / 25.4 ≈ 0.59 inch; a printer minimum of 12 points (0.17 inch) would raise
     * anything below that.
     */
    private void leftMarginChanged() {
        int orientation = printer.getOrientation();

        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
        // Same upper bound as calculateMarginBorders: half the usable width in whole millimetres,
        // minus 1.
        int halfPageMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72. / 2.0) - 1;

        // Callers mute the spinner listeners, so a clamp here does not fire this method again.
        keepMarginInRange(leftMarginSpinnerModel,
                (int) Math.round(leftMinimumMargin * 25.4 / 72.), halfPageMM);

        double margin = Math.max(leftMarginSpinnerModel.getNumber().intValue() / 25.4, leftMinimumMargin / 72.);
        printer.setLeftMargin(Math.max(margin, 0.0));
    }

    /**
     * Same steps as leftMarginChanged for the right margin, with the same width-based upper bound.
     */
    private void rightMarginChanged() {
        int orientation = printer.getOrientation();

        double leftMinimumMargin = Math.max(printer.getMinimumLeftMargin(orientation), 0);
        double rightMinimumMargin = Math.max(printer.getMinimumRightMargin(orientation), 0);
        int halfPageMM = (int) ((printer.getPaperWidth() - leftMinimumMargin - rightMinimumMargin) * 25.4 / 72. / 2.0) - 1;

        keepMarginInRange(rightMarginSpinnerModel,
                (int) Math.round(rightMinimumMargin * 25.4 / 72.), halfPageMM);

        double margin = Math.max(rightMarginSpinnerModel.getNumber().intValue() / 25.4, rightMinimumMargin / 72.);
        printer.setRightMargin(Math.max(margin, 0.0));
    }

    /**
     * Same steps as leftMarginChanged for the top margin, with the bound taken from the paper
     * height.
     */
    private void topMarginChanged() {
        int orientation = printer.getOrientation();

        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
        int halfPageMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72. / 2.0) - 1;

        keepMarginInRange(topMarginSpinnerModel,
                (int) Math.round(topMinimumMargin * 25.4 / 72.), halfPageMM);

        double margin = Math.max(topMarginSpinnerModel.getNumber().intValue() / 25.4, topMinimumMargin / 72.);
        printer.setTopMargin(Math.max(margin, 0.0));
    }

    /**
     * Same steps as topMarginChanged for the bottom margin.
     */
    private void bottomMarginChanged() {
        int orientation = printer.getOrientation();

        double topMinimumMargin = Math.max(printer.getMinimumTopMargin(orientation), 0);
        double bottomMinimumMargin = Math.max(printer.getMinimumBottomMargin(orientation), 0);
        int halfPageMM = (int) ((printer.getPaperHeight() - topMinimumMargin - bottomMinimumMargin) * 25.4 / 72. / 2.0) - 1;

        keepMarginInRange(bottomMarginSpinnerModel,
                (int) Math.round(bottomMinimumMargin * 25.4 / 72.), halfPageMM);

        double margin = Math.max(bottomMarginSpinnerModel.getNumber().intValue() / 25.4, bottomMinimumMargin / 72.);
        printer.setBottomMargin(Math.max(margin, 0.0));
    }

    /**
     * Moves the spinner's value into [min, max], with the lower bound checked first. Example: min
     * 4, max 103 turns 150 into 103 and 2 into 4.
     */
    private void keepMarginInRange(SpinnerNumberModel spinnerNumberModel, int min, int max) {
        int num = spinnerNumberModel.getNumber().intValue();
        if (num < min) {
            spinnerNumberModel.setValue(min);
        } else if (num > max) {
            spinnerNumberModel.setValue(max);
        }
    }

    /**
     * Shows the printer's margins in whole millimetres, for example 0.59 inch × 25.4 ≈ 14.99,
     * rounded to 15. Each change fires the spinner listeners, so callers keep them muted or accept
     * that the values are written back.
     */
    private void updateMarginsUI() {
        leftMarginSpinnerModel.setValue((int) Math.round(printer.getLeftMargin() * 25.4));
        rightMarginSpinnerModel.setValue((int) Math.round(printer.getRightMargin() * 25.4));
        topMarginSpinnerModel.setValue((int) Math.round(printer.getTopMargin() * 25.4));
        bottomMarginSpinnerModel.setValue((int) Math.round(printer.getBottomMargin() * 25.4));
    }

    /**
     * Rebuilds every control that depends on the selected print service: media list, resolutions,
     * color, duplex, status, copies and collation. The margin preset and the media are then
     * reapplied. All listener and preview flags are off during the rebuild and are switched back
     * on in a fixed order at the end.
     */
    private void printerChanged(boolean showPreview) {
        handleMediaEvents = false;
        handleSheetSliderEvents = false;
        handleMarginSpinnerEvents = false;
        handleMarginComboBoxEvents = false;
        displayPreview = false;

        // The printer job's print service is the source of all capabilities read below.
        PrintService printService = printer.getPrinterJob().getPrintService();
        PrintServiceAttributeSet supportedAttributes = printService.getAttributes();
        // Color counts as supported only when the service reports ColorSupported.SUPPORTED.
        Boolean colorIsSupported = supportedAttributes.containsValue(ColorSupported.SUPPORTED);
        Boolean resolutionIsSupported = false;
        Boolean sidesIsSupported = false;
        // Capabilities are detected by class name among the supported attribute categories.
        Class[] supportedAttributeCategories = printService.getSupportedAttributeCategories();
        for (Class supportedAttributCategorie : supportedAttributeCategories) {
            if (supportedAttributCategorie.getName().equals(PrinterResolution.class.getName())) {
                resolutionIsSupported = true;
            } else if (supportedAttributCategorie.getName().equals(Sides.class.getName())) {
                sidesIsSupported = true;
            }
        }

        // The old set is emptied before the printer's own set replaces it, so no attribute from
        // the previous printer is kept in it.
        if (attributeSet != null) {
            attributeSet.clear();
        }
        attributeSet = printer.getPrintRequestAttributeSet();

        // Captured before the list is refilled, so the old choice can be kept when the new printer
        // offers it.
        String oldMediaSize = (String) mediaComboBox.getSelectedItem();
        String defaultMediaSize = "A4 (ISO/DIN & JIS)"; // Fallback if the print service has no default media size
        Object o = printService.getDefaultAttributeValue(Media.class);
        if (o instanceof MediaSizeName) {
            defaultMediaSize = PrintUtil.mediaSizeNameMap.getOrDefault(o.toString(), "A4 (ISO/DIN & JIS)");
        }
        List<String> mediaSizes = Arrays.asList(printer.getMediaSizes());
        mediaComboBox.removeAllItems();
        for (String media : mediaSizes) {
            mediaComboBox.addItem(media);
        }
        mediaComboBox.setEnabled(mediaComboBox.getModel().getSize() > 0);

        mediaComboBox.setEnabled(mediaComboBox.getModel().getSize() > 0);
        // Choice of media: the printer's default when the default format is forced and offered,
        // else the previous choice if offered, else A4 by its display name.
        if (useAlwaysDefaultPageFormat && mediaSizes.contains(defaultMediaSize)) {
            mediaComboBox.setSelectedItem(defaultMediaSize);
        } else if (mediaSizes.contains(oldMediaSize)) {
            mediaComboBox.setSelectedItem(oldMediaSize);
        } else {
            mediaComboBox.setSelectedItem("A4 (ISO/DIN & JIS)");
        }

        // The listener is removed so that filling and selecting resolutions does not write
        // attributes. It is added back only when resolutions are supported.
        resolutionComboBox.removeItemListener(this);
        resolutionComboBox.removeAllItems();
        if (resolutionIsSupported) {
            PrinterResolution printerResolution = (PrinterResolution) printService.getDefaultAttributeValue(PrinterResolution.class);
            // 600 × 600 DPI is preselected when the service names no default resolution.
            int[] defaultResolutionDPI = new int[]{600, 600};
            if (printerResolution != null) {
                defaultResolutionDPI = printerResolution.getResolution(PrinterResolution.DPI);
            }
            PrinterResolution[] printerResolutions = (PrinterResolution[]) printService.getSupportedAttributeValues(PrinterResolution.class, null, null);
            for (PrinterResolution resolution : printerResolutions) {
                int[] resolutionDPI = resolution.getResolution(PrinterResolution.DPI);
                resolutionComboBox.addItem(resolutionDPI);
                // Arrays are compared element by element, and the very array that was added is
                // selected, because the combo box matches items with equals, which for arrays is
                // identity.
                if (defaultResolutionDPI[0] == resolutionDPI[0] && defaultResolutionDPI[1] == resolutionDPI[1]) {
                    resolutionComboBox.setSelectedItem(resolutionDPI);
                }
            }
            resolutionComboBox.addItemListener(this);
        }
        resolutionLabel.setEnabled(resolutionComboBox.getModel().getSize() > 0);
        resolutionComboBox.setEnabled(resolutionComboBox.getModel().getSize() > 0);
        dpiLabel.setEnabled(resolutionComboBox.getModel().getSize() > 0);

        // The color attribute is only sent to printers that report color support; the checkbox is
        // disabled for the others.
        attributeSet.remove(Chromaticity.class);
        if (colorIsSupported) {
            attributeSet.add(chromaticityCheckBox.isSelected() ? Chromaticity.COLOR : Chromaticity.MONOCHROME);
        }
        chromaticityCheckBox.setEnabled(colorIsSupported);

        if (sidesIsSupported) {
            attributeSet.add(duplexCheckBox.isSelected() ? Sides.DUPLEX : Sides.ONE_SIDED);
        }
        duplexCheckBox.setEnabled(sidesIsSupported);

        attributeSet.remove(Sides.class);
        if (sidesIsSupported) {
            attributeSet.add(duplexCheckBox.isSelected() ? Sides.DUPLEX : Sides.ONE_SIDED);
        }
        // The status label and both page setup and printing follow whether the service accepts
        // jobs.
        PrinterIsAcceptingJobs printerIsAcceptingJobs = printService.getAttribute(PrinterIsAcceptingJobs.class);
        if (printerIsAcceptingJobs.equals(PrinterIsAcceptingJobs.ACCEPTING_JOBS)) {
            printerStatusLabel.setText("bereit");
            pageSetupAction.setEnabled(true);
            printAction.setEnabled(true);
        } else {
            printerStatusLabel.setText("nicht bereit");
            pageSetupAction.setEnabled(false);
            printAction.setEnabled(false);
        }

        // The new attribute set starts without collation, so copies and collation are applied to
        // it again.
        printer.setCopies(copiesSpinnerModel.getNumber().intValue());
        collateCheckBox.setEnabled(printer.getCopies() > 1);
        attributeSet.remove(SheetCollate.class);
        attributeSet.add(collateCheckBox.isSelected() ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
        printer.setCollate(collateCheckBox.isSelected());

        // Pages are rendered in monochrome when the printer has no color or color printing is
        // unchecked.
        printer.setPageImagesMonochrome(!colorIsSupported || !chromaticityCheckBox.isSelected());

        // Spinner events are on only while the preset is applied, so the spinner listeners write
        // the preset margins into the printer. Combo events stay off, so the preset stays
        // selected. Previews stay off because displayPreview is false.
        handleMarginSpinnerEvents = true;
        setMargins(false);
        handleMarginSpinnerEvents = false;

        // mediaChanged then fits those margins to the chosen paper and builds the preview only
        // when showPreview is true.
        handleMediaEvents = true;
        displayPreview = true;
        mediaChanged(showPreview);
        handleMarginComboBoxEvents = true;

        // Remembered so that the next showDialog can skip this rebuild for the same printer.
        lastSelectedPrinterName = printer.getPrinter();
    }

    /**
     * Counts the pages to print, including padding, into numPagesDocumentsVirtuell and derives
     * numSheets. It walks the documents in order, keeping docPage as the running page position
     * across all documents.
     */
    private void calculateNumPages() {
        numPagesDocumentsVirtuell = 0;

        int docPage = 0;
        for (Document document : documents) {
            int docPagesToPrint = 0;
            // A document with marked pages contributes exactly those pages; in "marked pages"
            // mode, a document without marked pages falls through to the last branch and
            // contributes all its pages.
            if (pageRangeSelected && !document.getSelectedPages().isEmpty()) {
                docPagesToPrint = document.getSelectedPages().size();
                docPage += docPagesToPrint;
            } else if (pageRange) {
                for (int page = 1; page <= document.getPages(); page++) {
                    docPage++;
                    if (docPage >= minPage) {
                        docPagesToPrint++;
                        if (docPage >= maxPage) {
                            break;
                        }
                    }
                }
            } else {
                docPagesToPrint = document.getPages();
                docPage += docPagesToPrint;
            }
            if (docPagesToPrint == 0) {
                continue;
            }

            // Fill up the last sheet of each document so the next document starts on a new sheet
            if (documents.size() > 1 && separateDocuments && pagesPerSheet > 1) {
                int rest;
                // Pads to a multiple of pagesPerSheet. Example with 4 per sheet: 3 pages get 1
                // blank, 5 pages get (4 − 1) % 4 = 3, and 8 pages get 0.
                if (docPagesToPrint <= pagesPerSheet) {
                    rest = pagesPerSheet - docPagesToPrint;
                } else {
                    rest = (pagesPerSheet - docPagesToPrint % pagesPerSheet) % pagesPerSheet;
                }
                docPagesToPrint += rest;
            }
            numPagesDocumentsVirtuell += docPagesToPrint;

            // Once the range end has been reached, later documents add nothing.
            if (pageRange && docPage >= maxPage) {
                break;
            }
        }

        // Rounds up: 10 pages at 4 per sheet give 2 full sheets plus one partial, so 3.
        numSheets = (numPagesDocumentsVirtuell / pagesPerSheet) + ((numPagesDocumentsVirtuell % pagesPerSheet) > 0 ? 1 : 0);
    }

    /**
     * Builds the sheet map from the same range and padding rules as calculateNumPages, which must
     * run first so that numSheets and numPagesDocumentsVirtuell match. Pages are dealt into sheets
     * of pagesPerSheet in order, and sheets are numbered from 1. isPreview sets the page view DPI
     * from the settings on each page.
     */
    private Map<Integer, ArrayList<DocumentIO>> getSheet2docPagesMap(boolean isPreview) {
        Map<Integer, ArrayList<DocumentIO>> s2dpMap = new HashMap<>();
        ArrayList<DocumentIO> documentIOList = new ArrayList<>();

        int sheet = 0;
        int relPage = 0;
        int virtuPage = 0;

        int docPage = 0;
        for (Document document : documents) {
            List<Integer> docPagesList = new LinkedList<>();

            // The radio button is read here, while calculateNumPages reads the pageRangeSelected
            // field; itemStateChanged keeps both in step.
            if (pageRangeSelectedButton.isSelected() && !document.getSelectedPages().isEmpty()) {
                for (Integer selectedPage : document.getSelectedPages()) {
                    docPagesList.add(selectedPage);
                }
            } else if (pageRange) {
                for (int page = 1; page <= document.getPages(); page++) {
                    docPage++;
                    if (docPage >= minPage) {
                        docPagesList.add(page);
                        if (docPage >= maxPage) {
                            break;
                        }
                    }
                }
            } else {
                for (Integer page = 1; page <= document.getPages(); page++) {
                    docPagesList.add(page);
                }
            }

            // Pad with empty pages so the next document starts on a new sheet
            if (documents.size() > 1 && !docPagesList.isEmpty() && separateDocuments) {
                // Padding uses page numbers after the document's last page. Example: a 5-page
                // document at 4 per sheet gets pages 6, 7 and 8, so the next document starts on a
                // new sheet. With one page per sheet nothing is added.
                int emptyPagesToAdd = pagesPerSheet < 2 ? 0 : (pagesPerSheet - docPagesList.size() % pagesPerSheet) % pagesPerSheet;
                int lastPageNum = document.getPages();
                for (int page = 1; page <= emptyPagesToAdd; page++) {
                    docPagesList.add(lastPageNum + page);
                }
            }

            for (int page : docPagesList) {
                virtuPage++;
                relPage++;
                // Each page is a new DocumentIO for the document with only the page number set.
                DocumentIO dio = new DocumentIO(
                        document,
                        null,
                        true,
                        false);
                dio.setDocumentPage(page);
                if (isPreview) {
                    dio.setDPI(ConfigurationSettings.pageViewDpi(null));
                }
                documentIOList.add(dio);

                // A sheet is closed when it is full or when the last counted page is reached, so a
                // final partial sheet is still stored.
                if (relPage == pagesPerSheet || virtuPage == numPagesDocumentsVirtuell) {
                    sheet++;
                    s2dpMap.put(sheet, new ArrayList<>(documentIOList));
                    documentIOList.clear();
                    relPage = 0;
                }
                // Stops once numSheets sheets are built, so pages past the count are never mapped.
                if (sheet >= numSheets) {
                    break;
                }
            }
            if (sheet >= numSheets) {
                break;
            }
        }

        return s2dpMap;
    }

    /**
     * Recomputes the sheet count, syncs the navigation controls and starts a PreviewWorker for the
     * current sheet, or clears the view when the preview is turned off. Calls are ignored while
     * displayPreview is false.
     */
    private void displayPreview() {
        if (!displayPreview) {
            return;
        }

        handleSheetSliderEvents = false;

        // A running preview is cancelled without interrupting its thread; its done() still runs
        // and discards a late image.
        if (previewWorker != null && !previewWorker.isDone()) {
            previewWorker.cancel(false);
            previewWorker = null;
        }

        // The sheet count can change with any option, so it is recomputed before previewSheet and
        // the slider are clamped.
        calculateNumPages();

        sheetBackwardAction.setEnabled(previewSheet > 1);
        sheetForwardAction.setEnabled(previewSheet < numSheets);

        sheetSlider.setEnabled(numSheets > 1);

        // The value is lowered before the maximum, so the slider does not have to adjust it
        // itself. Slider events are muted, so this does not rebuild the preview.
        if (sheetSlider.getValue() > numSheets) {
            sheetSlider.setValue(numSheets);
        }
        sheetSlider.setMaximum(numSheets);
        if (previewSheet > numSheets) {
            previewSheet = numSheets;
        }
        // Integer division: fewer than 10 sheets give a spacing of 0, 25 sheets give 2.
        sheetSlider.setMajorTickSpacing(numSheets / 10);
        sheetSliderLabel.setText("Seite " + previewSheet + " von " + numSheets);

        if (showPreviewCheckBox.isSelected()) {
            // Only the shown sheet is passed, under key 1, so the printable sees a single sheet
            // while the header text still gets the real sheet number and count.
            Map<Integer, ArrayList<DocumentIO>> previewMap = new HashMap<>();
            previewMap.put(1, getSheet2docPagesMap(true).get(previewSheet));

            previewWorker = new PreviewWorker(previewMap, previewSheet, numSheets);
            // Runs on the shared SwingWorker executor from Constants, not on the event thread.
            Constants.SW_EXECUTOR.execute(previewWorker);
        } else {
            viewPanel.setImage(null, 0, false);
            viewPanel.validate();
        }
        handleSheetSliderEvents = true;
    }

    /**
     * Shows a resolution entry as "x-DPI x y-DPI", for example 600x600.
     */
    private class ResolutionComboBoxRenderer extends CommonComboBoxRenderer {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value != null) {
                int[] resolution = (int[]) value;
                setText(resolution[0] + "x" + resolution[1]);
            }
            return this;
        }
    }

    /**
     * Moves the preview to the previous sheet.
     */
    protected class SheetBackwardAction extends AbstractActions.AbstractPageBackwardAction {
        /**
         * Constructs a disabled <code>SheetBackwardAction</code>.
         */
        public SheetBackwardAction() {
            setEnabled(false);
        }

        /**
         * Sets the previewed sheet to the previous sheet.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Setting the slider fires its listener, which builds the preview for the new sheet.
            if (previewSheet > 1) {
                previewSheet--;
                sheetSlider.setValue(previewSheet);
            }
        }
    }

    /**
     * Moves the preview to the next sheet.
     */
    protected class SheetForwardAction extends AbstractActions.AbstractPageForwardAction {
        /**
         * Constructs a disabled <code>SheetForwardAction</code>.
         */
        public SheetForwardAction() {
            setEnabled(false);
        }

        /**
         * Sets the previewed sheet to the next sheet.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // Mirror of the backward action; numSheets bounds the step.
            if (previewSheet < numSheets) {
                previewSheet++;
                sheetSlider.setValue(previewSheet);
            }
        }
    }

    /**
     * Opens the printer's page setup and then brings the orientation buttons and margin spinners
     * back in line with the printer.
     */
    private class PageSetupAction extends AbstractActions.AbstractPageSetupAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            printer.showPageSetupDialog();

            // The printer already has the new orientation, so the item event finds no change and
            // orientationChanged rotates no margins.
            pageOrientationPortraitButton.setSelected(printer.getOrientation() == PageFormat.PORTRAIT);
            pageOrientationLandscapeButton.setSelected(printer.getOrientation() != PageFormat.PORTRAIT);

            updateMarginsUI();

            displayPreview();
        }
    }

    private class HeaderAndFooterSetupAction extends AbstractActions.AbstractHeaderAndFooterSetupAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // A new dialog is created for each use; a true result from showDialog refreshes the
            // preview.
            PrintSettingsHeaderFooterDialog headerFooterDialog = new PrintSettingsHeaderFooterDialog(PrintDialog.this);
            // "Anwenden" speichert, ohne den Dialog zu schließen: die Vorschau folgt sofort
            headerFooterDialog.addPropertyChangeListener("UPDATE_PREVIEW", evt -> displayPreview());
            if (headerFooterDialog.showDialog()) {
                displayPreview();
            }
        }
    }

    /**
     * Asks for confirmation above 20 sheets in total, for example 8 sheets × 3 copies = 24, then
     * builds the final map without preview DPI and hides the dialog so showDialog can return it.
     */
    private class PrintAction extends AbstractActions.AbstractPrintAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            if ((numSheets * printer.getCopies()) > 20) {
                if (SimpleDialog.show(Globals.evaArchiv, "Hinweis", "Es werden " + (numSheets * printer.getCopies()) + " Seiten gedruckt.\nMöchten Sie den Druck ausführen?",
                        JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            sheet2docPagesMap = getSheet2docPagesMap(false);
            setVisible(false);
        }
    }

    /**
     * Restores the attribute set, printer and page format taken when the dialog opened and returns
     * an empty map.
     */
    private class CancelAction extends AbstractActions.AbstractCancelAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            printer.setPrintRequestAttributeSet(defaultAttributeSet);
            printer.setPrinter(defaultPrinterName);
            printer.setPageFormat(defaultPageFormat);
            sheet2docPagesMap = Collections.emptyMap();
            setVisible(false);
        }
    }

    /**
     * Renders one preview sheet in the background. The constructor runs on the event thread and
     * builds the printable from the current options. doInBackground renders the image, adding
     * header and footer when enabled, and done() shows the image or an error text.
     */
    private class PreviewWorker extends SwingWorker<BufferedImage, Void> {
        private boolean printHeader;
        private boolean printFooter;

        private final Book book;
        private final Integer sheet;
        private final Integer sheets;
        private final Map<Integer, ArrayList<DocumentIO>> sheetMap;

        /**
         * Creating the worker shows the busy label at once; done() hides it again.
         */
        public PreviewWorker(Map<Integer, ArrayList<DocumentIO>> sheetMap, int sheet, int sheets) {
            busyLabel.setVisible(true);
            busyLabel.setBusy(true);
            busyLabel.setText("<html>Die Vorschau<br>wird aktualisiert...</html>");

            // The printable takes the options as they are at this moment; later changes to the
            // controls start a new worker.
            DocumentMultipagePrintable dpp = new DocumentMultipagePrintable(sheetMap,
                    pagesPerSheet,
                    pageOutlinesCheckBox.isSelected(),
                    fitToPrintableAreaCheckBox.isSelected(),
                    autoRotateCheckBox.isSelected(),
                    this);
            // The book holds the single printable with the printer's current page format.
            book = new Book();
            book.append(dpp, printer.getPageFormat());

            this.sheet = sheet;
            this.sheets = sheets;
            this.sheetMap = sheetMap;
        }

        /**
         * Patients by "UCI number" key, so one worker asks the server at most once per patient.
         */
        private final HashMap<String, Patient> patientHash = new HashMap<>();

        /**
         * Returns null when cancelled before or after rendering.
         */
        @Override
        protected BufferedImage doInBackground() throws Exception {
            if (isCancelled()) {
                return null;
            }

            // Stays null when neither header nor footer is printed; in that case the book is
            // previewed directly.
            J2ComponentPrinter jcp = null;
            printHeader = ConfigurationSettingsPrint.printHeader(null);
            printFooter = ConfigurationSettingsPrint.printFooter(null);

            if (printHeader || printFooter) {
                // Header and footer values come from the first page on the sheet, which is always
                // under key 1 as displayPreview builds it.
                ArrayList<DocumentIO> docPageList = sheetMap.get(1);
                DocumentIO dio = docPageList.get(0);
                Document document = dio.getDocument();

                Vector<String> srvReply = new Vector<>(1);
                Date date = new Date();
                Map<String, String> replaceMap = new HashMap<>();
                // Placeholders replaced in the configured header and footer texts: sheet number
                // and count, today's date and time, document date and patient data.
                replaceMap.put("[SEITE]", sheet.toString());
                replaceMap.put("[SEITEN]", sheets.toString());
                replaceMap.put("[DATUM]", new SimpleDateFormat("dd.MM.yyyy").format(date));
                replaceMap.put("[ZEIT]", new SimpleDateFormat("H:mm").format(date));
                String docDate = "";
                // An empty document date leaves the placeholder empty.
                if (!document.getDocDate().isEmpty()) {
                    docDate = new SimpleDateFormat("dd.MM.yyyy").format(Misc.$hToDate(document.getDocDate()));
                }
                replaceMap.put("[DOKUMENT_DATUM]", docDate);
                Patient patient = patientHash.get(document.getUCI() + " " + document.getPatNumber());
                // Patient number "0" is never looked up; other patients are asked for from the
                // server only while it is online and not cached yet.
                if (!document.getPatNumber().equals("0") && Globals.serverIsOnline && patient == null) {
                    if (isCancelled()) {
                        return null;
                    }
                    Globals.serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_PAT_OBJECT, document.getUCI() + " " + document.getPatNumber());
                    patient = new Patient(srvReply.firstElement());
                }
                // Without patient data the name placeholders show "N." for name and first name.
                if (patient == null) {
                    patient = new Patient("");
                    patient.name = "N.";
                    patient.vorname = "N.";
                }
                patientHash.putIfAbsent(patient.uci + " " + patient.nummer, patient);
                replaceMap.put("[PATIENT_NAME]", patient.name);
                replaceMap.put("[PATIENT_VORNAME]", patient.vorname);
                String patientGebDat = "";
                if (!patient.getGeburtsdatum().isEmpty()) {
                    patientGebDat = patient.getGebDatString();
                }
                replaceMap.put("[PATIENT_GEBURTSDATUM]", patientGebDat);
                replaceMap.put("[PATIENT_TITEL]", patient.titel);
                replaceMap.put("[PATIENT_ZUSATZ]", patient.zusatz);
                replaceMap.put("[PATIENT_VORSATZ]", patient.vorsatz);
                replaceMap.put("[PATIENT_STRASSE]", patient.strasse);
                replaceMap.put("[PATIENT_WOHNORT]", patient.ort);

                // The header and footer printer wraps the rendered sheet image with left, center
                // and right texts.
                jcp = new J2ComponentPrinter();
                jcp.setOutsideLines(false);
                jcp.setHorizontalAlignment(0);
                jcp.setVerticalAlignment(0);
                jcp.setHorizontalPageRule(0);
                jcp.setVerticalPageRule(0);
                jcp.setHeaderStyle(0);
                jcp.setFooterStyle(0);
                if (printHeader) {
                    jcp.setLeftHeader(ConfigurationSettingsPrint.getHeaderLabel(LINE_POSITION.LEFT, replaceMap));
                    jcp.setCenterHeader(ConfigurationSettingsPrint.getHeaderLabel(LINE_POSITION.CENTER, replaceMap));
                    jcp.setRightHeader(ConfigurationSettingsPrint.getHeaderLabel(LINE_POSITION.RIGHT, replaceMap));
                }
                if (printFooter) {
                    jcp.setLeftFooter(ConfigurationSettingsPrint.getFooterLabel(LINE_POSITION.LEFT, replaceMap));
                    jcp.setCenterFooter(ConfigurationSettingsPrint.getFooterLabel(LINE_POSITION.CENTER, replaceMap));
                    jcp.setRightFooter(ConfigurationSettingsPrint.getFooterLabel(LINE_POSITION.RIGHT, replaceMap));
                }
                // The book's page is rendered into an image, which the wrapper draws between
                // header and footer.
                jcp.setImage(printer.getPageImage(book, 1, 1.0, 0, false));
                printer.setPageable(jcp);
            } else {
                printer.setPageable(book);
            }
            // The preview image is page 1 of whatever pageable was set above.
            BufferedImage bi = printer.getPageImage(1);
            if (jcp != null) {
                jcp.dispose();
            }

            // A result that is no longer wanted is released here, since done() would discard it
            // anyway.
            if (isCancelled()) {
                bi.flush();
                bi = null;
            }

            return bi;
        }

        /**
         * Runs on the event thread. ExecutionException counts as failure: the view is cleared and
         * the busy label stays visible with an error text. Cancellation or interruption just
         * leaves the current view.
         */
        @Override
        protected void done() {
            BufferedImage bi = null;
            boolean failed = false;
            try {
                bi = get();
            } catch (ExecutionException ex) {
                failed = true;
            } catch (CancellationException | InterruptedException ignored) {
            }

            if (failed) {
                viewPanel.setImage(null, 0.0, false);
            }

            // A cancelled worker may still hand back an image; it is released rather than shown
            // over a newer preview.
            if (isCancelled() && bi != null) {
                bi.flush();
                bi = null;
            }

            if (bi != null) {
                // Scales the image to fit the visible part of the view pane.
                Rectangle drawArea = viewPane.getVisibleRect();
                double scaleFactor = Misc.scaleToFit(bi.getWidth(), bi.getHeight(), drawArea.getWidth(), drawArea.getHeight());
                viewPanel.setImage(bi, scaleFactor, false);
            }
            // Render buffers and the pageable are dropped after each preview, so nothing from it
            // stays on the shared printer.
            printer.disposePageImageBuffers();
            printer.clearPageable();
            busyLabel.setVisible(failed);
            busyLabel.setBusy(false);
            if (failed) {
                busyLabel.setText("<html>Die Vorschau konnte<br>nicht erstellt werden</html>");
            }
        }
    }
}

package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.util.ConfigurationSettingsPrint;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;

import net.miginfocom.swing.MigLayout;

/**
 * Dieser Dialog kann u. a. genutzt werden, um die Kopf- und Fußzeilen für den Druck einzurichten.
 * </p>
 * Für die Kopfzeile sind drei Zeilen vorgesehen und für die Fußzeile eine Zeile.
 * In jeder Zeile gibt es drei Textfelder: "Links", "Mitte" und "Rechts".
 */
public class PrintSettingsHeaderFooterDialog extends JDialog implements ItemListener, DocumentListener, FocusListener{

    //<editor-fold defaultstate="collapsed" desc=" Fields ">
    /**
     * Der Wert, der bei {@link JTextField}, beim Dialog zum Druckeinstellungen Einrichten der Kopf- und Fußzeilen, zum Einsatz kommt.
     */
    private static final int TEXT_FIELD_LENGTH = 20;

    /**
     * True, wenn die Printeinstellungen geändert wurden, false sonst.
     */
    private boolean settingsChanged;

    /**
     * True, wenn die Kopfzeilen gedruckt werden sollen, false sonst.
     */
    private boolean printHeader;
    /**
     * True, wenn die Fußzeilen gedruckt werden sollen, false sonst.
     */
    private boolean printFooter;

    /**
     * Der Inhalt der linken Textfelds für die Kopfzeile 1.
     */
    private String leftHeaderLine1;
    /**
     * Der Inhalt der mittleren Textfelds für die Kopfzeile 1.
     */
    private String centerHeaderLine1;
    /**
     * Der Inhalt der rechten Textfelds für die Kopfzeile 1.
     */
    private String rightHeaderLine1;

    /**
     * Der Inhalt der linken Textfelds für die Kopfzeile 2.
     */
    private String leftHeaderLine2;
    /**
     * Der Inhalt der mittleren Textfelds für die Kopfzeile 2.
     */
    private String centerHeaderLine2;
    /**
     * Der Inhalt der rechten Textfelds für die Kopfzeile 2.
     */
    private String rightHeaderLine2;

    /**
     * Der Inhalt der linken Textfelds für die Kopfzeile 3.
     */
    private String leftHeaderLine3;
    /**
     * Der Inhalt der mittleren Textfelds für die Kopfzeile 3.
     */
    private String centerHeaderLine3;
    /**
     * Der Inhalt der rechten Textfelds für die Kopfzeile 3.
     */
    private String rightHeaderLine3;

    /**
     * Der Inhalt der linken Textfelds für die Fußzeile 1.
     */
    private String leftFooterLine1;
    /**
     * Der Inhalt der mittleren Textfelds für die Fußzeile 1.
     */
    private String centerFooterLine1;
    /**
     * Der Inhalt der rechten Textfelds für die Fußzeile 1.
     */
    private String rightFooterLine1;

    /**
     * Das Textfeld für den linken Kopfteil der Zeile 1.
     */
    private JTextField leftHeaderLine1TextField;
    /**
     * Das Textfeld für den mittleren Kopfteil der Zeile 1.
     */
    private JTextField centerHeaderLine1TextField;
    /**
     * Das Textfeld für den rechten Kopfteil der Zeile 1.
     */
    private JTextField rightHeaderLine1TextField;

    /**
     * Das Textfeld für den linken Kopfteil der Zeile 2.
     */
    private JTextField leftHeaderLine2TextField;
    /**
     * Das Textfeld für den mittleren Kopfteil der Zeile 2.
     */
    private JTextField centerHeaderLine2TextField;
    /**
     * Das Textfeld für den rechten Kopfteil der Zeile 2.
     */
    private JTextField rightHeaderLine2TextField;

    /**
     * Das Textfeld für den linken Kopfteil der Zeile 3.
     */
    private JTextField leftHeaderLine3TextField;
    /**
     * Das Textfeld für den mittleren Kopfteil der Zeile 3.
     */
    private JTextField centerHeaderLine3TextField;
    /**
     * Das Textfeld für den rechten Kopfteil der Zeile 3.
     */
    private JTextField rightHeaderLine3TextField;

    /**
     * Das Textfeld für den linken Fußteil der Zeile 1.
     */
    private JTextField leftFooterLine1TextField;
    /**
     * Das Textfeld für den mittleren Fußteil der Zeile 1.
     */
    private JTextField centerFooterLine1TextField;
    /**
     * Das Textfeld für den rechten Fußteil der Zeile 1.
     */
    private JTextField rightFooterLine1TextField;

    /**
     * Das {@link JPanel}, das das {@link JTextField leftHeaderLine1TextField} der Zeile 1 enthält.
     */
    private JPanel leftHeaderLine1Panel;
    /**
     * Das {@link JPanel}, das das {@link JTextField centerHeaderLine1TextField} der Zeile 1 enthält.
     */
    private JPanel centerHeaderLine1Panel;
    /**
     * Das {@link JPanel}, das das {@link JTextField rightHeaderLine1TextField} der Zeile 1 enthält.
     */
    private JPanel rightHeaderLine1Panel;

    /**
     * Das {@link JPanel}, das das {@link JTextField leftHeaderLine2TextField} der Zeile 2 enthält.
     */
    private JPanel leftHeaderLine2Panel;
    /**
     * Das {@link JPanel}, das das {@link JTextField centerHeaderLine2TextField} der Zeile 2 enthält.
     */
    private JPanel centerHeaderLine2Panel;
    /**
     * Das {@link JPanel}, das das {@link JTextField rightHeaderLine2TextField} der Zeile 2 enthält.
     */
    private JPanel rightHeaderLine2Panel;

    /**
     * Das {@link JPanel}, das das {@link JTextField leftHeaderLine3TextField} der Zeile 3 enthält.
     */
    private JPanel leftHeaderLine3Panel;
    /**
     * Das {@link JPanel}, das das {@link JTextField centerHeaderLine3TextField} der Zeile 3 enthält.
     */
    private JPanel centerHeaderLine3Panel;
    /**
     * Das {@link JPanel}, das das {@link JTextField rightHeaderLine3TextField} der Zeile 3 enthält.
     */
    private JPanel rightHeaderLine3Panel;

    /**
     * Das {@link JPanel}, das das {@link JTextField leftFooterLine1TextField} der Zeile 1 enthält.
     */
    private JPanel leftFooterLine1Panel;
    /**
     * Das {@link JPanel}, das das {@link JTextField centerFooterLine1TextField} der Zeile 1 enthält.
     */
    private JPanel centerFooterLine1Panel;
    /**
     * Das {@link JPanel}, das das {@link JTextField rightFooterLine1TextField} der Zeile 1 enthält.
     */
    private JPanel rightFooterLine1Panel;

    /**
     * CheckBox zum Anwählen/Abwählen des Druckens von den Kopfzeilen.
     */
    private JCheckBox printHeaderCheckBox;

    /**
     * CheckBox zum Anwählen/Abwählen des Druckens von den Fußzeilen.
     */
    private JCheckBox printFooterCheckBox;

    /**
     * {@link JLabel} für die Bezeichnung der ersten Zeile von den Kopfzeilen.
     */
    private JLabel headerLine1Label;

    /**
     * {@link JLabel} für die Bezeichnung der zweiten Zeile von den Kopfzeilen.
     */
    private JLabel headerLine2Label;

    /**
     * {@link JLabel} für die Bezeichnung der dritten Zeile von den Kopfzeilen.
     */
    private JLabel headerLine3Label;

    /**
     * {@link JLabel} für die Bezeichnung der ersten Zeile von den Fußzeilen.
     */
    private JLabel footerLine1Label;

    /**
     * Dieses {@link JPanel} enthält die Zeilenangaben für die Kopfzeilen.
     */
    private JPanel headerPanel;

    /**
     * Dieses {@link JPanel} enthält die Zeilenangaben für die Fußzeilen.
     */
    private JPanel footerPanel;

    /**
     * Dieses {@link JPanel} enthält der Button für das Einrichten der Schriftart.
     */
    private JPanel buttonPanel1;

    /**
     * Dieses {@link JPanel} enthält die Buttons für das Einfügen der Makros.
     */
    private JPanel buttonPanel2;

    /**
     * Dieses {@link JPanel} enthält die Buttons: "Ok", "Anwenden" und "Abbrechen".
     */
    private JPanel buttonPanel3;

    /**
     * Die Action für das Einrichten der Schriftart.
     */
    private Action chooseFontAction;

    /**
     * Die Action für das Schließen des Dialogs mit den neu eingestellten Einstellungen.
     */
    private Action okAction;

    /**
     * Die Action für das Übernehmen der neu eingestellten Einstellungen.
     */
    private Action applyAction;

    /**
     * Die Action für das Abbrechen der Dialogeinstellungen und schließen des Dialogs ohne Übernahme der Einstellungen.
     */
    private Action cancelAction;

    /**
     * Der {@link JButton} zum Schriftart Einrichten.
     */
    private JButton chooseFontButton;

    /**
     * Der {@link JButton} zum Übernehmen und schließen des Dialoges.
     */
    private JButton okButton;

    /**
     * Der {@link JButton} zum Übernehmen der neu eingestellte Einstellungen.
     */
    private JButton applyButton;

    /**
     * Der {@link JButton} zum Schließen des Dialogs ohne Übernahme der neuen Einstellungen.
     */
    private JButton cancelButton;

    /**
     * Das {@link JTextField} mit dem Fokus, d. h. aktives {@link JTextField}.
     */
    private JTextField currentTextField;

    /**
     * Liste aller Textfelder der Kopf- und Fußzeilen.
     */
    private List<JTextField> textFieldList;

    /**
     * Map, um zu bestimmen, welches {@link JTextField} welche {@link SimpleAttributeSet} hat.
     */
    private Map<JTextField, SimpleAttributeSet> textFieldToAttributeSetMap;

    /**
     * Map, um zu bestimmen, welches {@link JTextField} welches {@link JPanel} hat.
     */
    private Map<JTextField, JPanel> textFieldToPanelMap;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Ctors/Initializer ">
    /**
     * Konstruktor.
     *
     * @param owner Parent Component.
     */
    public PrintSettingsHeaderFooterDialog(Component owner) {
        // Everything is set up here, including reading the stored values and sizing the window, so
        // the dialog is complete but hidden when the constructor returns.
        initComponents(owner);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Methods ">
    /**
     * Zeigt den Dialog.
     *
     * @return True, wenn Druckeinstellungen neu gesetzt wurden, false sonst.
     */
    public boolean showDialog() {
        // The dialog is modal, so this call blocks until exit() disposes the window.
        // settingsChanged is then true if setSettings ran at least once, through Apply or through
        // OK. That includes the case where Apply was used and a later Cancel discarded further
        // edits.
        setVisible(true);
        return settingsChanged;
    }

    /**
     * Beendet diesen Dialog.
     *
     * @param exitWithCancel - true - der Dialog wurde durch Abbrechen geschlossen. </br>
     * - false - der Dialog wurde durch OK geschlossen.
     */
    private void exit(boolean exitWithCancel) {
        // applyButton doubles as the unsaved-changes flag. checkIfSettingsHasChanged enables it
        // exactly when some working value differs from the stored one, and setSettings disables it
        // again.
        if (applyButton.isEnabled()) {
            // On OK no question is asked: option keeps 0, so pending changes are saved before the
            // dialog closes.
            int option = 0;
            if (exitWithCancel) {
                option = SimpleDialog.show(this, "Bestätigung erforderlich", "Die Einstellungen wurden geändert.\nSollen die Änderungen gespeichert werden?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
            }
            // Answer 0 saves and closes, and answer 1 closes without saving. Any other answer
            // returns early and leaves the dialog open with the edits intact.
            if (option == 0) {
                setSettings();
            } else if (option != 1) {
                return;
            }
        }
        // This is also reached when nothing is pending, so closing an unchanged dialog writes no
        // preferences.
        dispose();
    }

    /**
     * Setzt die Druckeinstellungen.
     */
    private void setSettings() {
        // Disabling first marks the working values as saved. The next edit re-enables the button
        // through checkIfSettingsHasChanged.
        applyButton.setEnabled(false);
        // This is set on every call, even when the written values equal the stored ones.
        settingsChanged = true;

        // Each slot is addressed by a LINE_TYPE/LINE_POSITION/LINE_NUMBER triple that also appears
        // in initComponents and checkIfSettingsHasChanged. A slot changed in one of the three
        // places must be changed in the other two. The text and font of a field are written one
        // after the other.
        ConfigurationSettingsPrint.printHeader(printHeader);
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), leftHeaderLine1);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), textFieldToAttributeSetMap.get(leftHeaderLine1TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), centerHeaderLine1);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), textFieldToAttributeSetMap.get(centerHeaderLine1TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), rightHeaderLine1);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), textFieldToAttributeSetMap.get(rightHeaderLine1TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._2), leftHeaderLine2);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._2), textFieldToAttributeSetMap.get(leftHeaderLine2TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._2), centerHeaderLine2);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._2), textFieldToAttributeSetMap.get(centerHeaderLine2TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._2), rightHeaderLine2);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._2), textFieldToAttributeSetMap.get(rightHeaderLine2TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._3), leftHeaderLine3);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._3), textFieldToAttributeSetMap.get(leftHeaderLine3TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._3), centerHeaderLine3);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._3), textFieldToAttributeSetMap.get(centerHeaderLine3TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._3), rightHeaderLine3);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._3), textFieldToAttributeSetMap.get(rightHeaderLine3TextField));
        ConfigurationSettingsPrint.printFooter(printFooter);
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), leftFooterLine1);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), textFieldToAttributeSetMap.get(leftFooterLine1TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), centerFooterLine1);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), textFieldToAttributeSetMap.get(centerFooterLine1TextField));
        ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), rightFooterLine1);
        ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), textFieldToAttributeSetMap.get(rightFooterLine1TextField));

        // Runs once, after all 26 writes: 2 print flags, 12 texts and 12 attribute sets.
        ConfigurationSettingsPrint.syncSettings();
    }

    /**
     * Prüft, ob die Druckeinstellungen geändert wurden.
     */
    private void checkIfSettingsHasChanged() {
        // Calls with a null second argument read the stored value instead of writing it. Apply
        // stays disabled only if both flags, all twelve texts and all twelve attribute sets match,
        // and the first mismatch short-circuits the rest. Each working string is the receiver of
        // equals here, so none of them may be null.
        if (printHeader == ConfigurationSettingsPrint.printHeader(null)
                && leftHeaderLine1.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), null), textFieldToAttributeSetMap.get(leftHeaderLine1TextField))
                && centerHeaderLine1.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), null), textFieldToAttributeSetMap.get(centerHeaderLine1TextField))
                && rightHeaderLine1.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), null), textFieldToAttributeSetMap.get(rightHeaderLine1TextField))
                && leftHeaderLine2.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._2), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._2), null), textFieldToAttributeSetMap.get(leftHeaderLine2TextField))
                && centerHeaderLine2.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._2), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._2), null), textFieldToAttributeSetMap.get(centerHeaderLine2TextField))
                && rightHeaderLine2.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._2), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._2), null), textFieldToAttributeSetMap.get(rightHeaderLine2TextField))
                && leftHeaderLine3.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._3), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._3), null), textFieldToAttributeSetMap.get(leftHeaderLine3TextField))
                && centerHeaderLine3.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._3), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._3), null), textFieldToAttributeSetMap.get(centerHeaderLine3TextField))
                && rightHeaderLine3.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._3), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._3), null), textFieldToAttributeSetMap.get(rightHeaderLine3TextField))
                && printFooter == ConfigurationSettingsPrint.printFooter(null)
                && leftFooterLine1.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), null), textFieldToAttributeSetMap.get(leftFooterLine1TextField))
                && centerFooterLine1.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), null), textFieldToAttributeSetMap.get(centerFooterLine1TextField))
                && rightFooterLine1.equals(ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), null))
                && !attributesHasChanged(ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), null), textFieldToAttributeSetMap.get(rightFooterLine1TextField))) {
            applyButton.setEnabled(false);
        } else {
            applyButton.setEnabled(true);
        }
    }

    /**
     * Prüft, ob die Attributen geändert wurden.
     *
     * @param set1 Ein {@link SimpleAttributeSet}, das mit set2 verglichen wird.
     * @param set2 Ein {@link SimpleAttributeSet}, das mit set1 verglichen wird.
     *
     * @return true - Die Attributen wurden geändert. </br>
     * false - Die Attributen wurden nicht geändert.
     */
    private boolean attributesHasChanged(SimpleAttributeSet set1, SimpleAttributeSet set2) {
        // Only the attribute names found in set1, the stored set, are visited, so a name present
        // only in set2 is never compared. Example: set1 {Bold=true} and set2 {Bold=true,
        // Italic=true} give false; set1 {Bold=true} and a set2 without Bold give true, because
        // null does not equal true.
        boolean hasChanged = false;
        Enumeration<?> enumeration = set1.getAttributeNames();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            Object value1 = set1.getAttribute(key);
            Object value2 = set2.getAttribute(key);
            // value1 is the receiver of equals, so set1 must not map a name to null. The first
            // differing value ends the loop.
            if (!value1.equals(value2)) {
                hasChanged = true;
                break;
            }
        }

        return hasChanged;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Initialisation ">
    /**
     * Initialisiert alle Komponenten.
     *
     * @param owner Parent {@link Component}.
     */
    private void initComponents(Component owner) {
        // Insertion order matters: index 0 is the left field of header line 1, which receives the
        // initial highlight. The footer fields come last.
        textFieldList = new ArrayList<JTextField>(12); // 3 Zeilen mit je 3 Textfelder und 1 Zeile mit 3 Textfelder.
        textFieldToAttributeSetMap = new HashMap<JTextField, SimpleAttributeSet>();
        textFieldToPanelMap = new HashMap<JTextField, JPanel>();

        // The checkbox and the working flag start from the same stored value, so nothing counts as
        // changed when the dialog opens.
        printHeader = ConfigurationSettingsPrint.printHeader(null);
        printHeaderCheckBox = new JCheckBox("Kopfzeilen drucken", printHeader);
        printHeaderCheckBox.setMnemonic(KeyEvent.VK_K);
        printHeaderCheckBox.addItemListener(this);

        headerLine1Label = new JLabel("Zeile 1:");

        // Each field starts with the stored text, and its stored attribute set is put into
        // textFieldToAttributeSetMap under that field. These working values are what setSettings
        // writes back and what checkIfSettingsHasChanged compares.
        leftHeaderLine1 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), null);
        leftHeaderLine1TextField = new JTextField(leftHeaderLine1, TEXT_FIELD_LENGTH);
        textFieldList.add(leftHeaderLine1TextField);
        textFieldToAttributeSetMap.put(leftHeaderLine1TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), null));
        // The "name" property is the key handleTextFields dispatches on, and it is also the
        // caption passed to FontChooserDialog. The literal must match the one in handleTextFields
        // exactly.
        leftHeaderLine1TextField.getDocument().putProperty("name", "Kopf links Zeile 1");
        // The focus highlight is drawn on this panel, not on the field. EMPTY_BORDER_2 is swapped
        // for LINE_BORDER_NIMBUS_FOCUS_2 while the field is the current one.
        leftHeaderLine1Panel = new JPanel(new BorderLayout());
        leftHeaderLine1Panel.setBorder(Constants.EMPTY_BORDER_2);
        leftHeaderLine1Panel.add(leftHeaderLine1TextField, BorderLayout.CENTER);
        // Every text field needs an entry here, because focusGained looks up the panel without a
        // null check.
        textFieldToPanelMap.put(leftHeaderLine1TextField, leftHeaderLine1Panel);

        centerHeaderLine1 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), null);
        centerHeaderLine1TextField = new JTextField(centerHeaderLine1, TEXT_FIELD_LENGTH);
        textFieldList.add(centerHeaderLine1TextField);
        textFieldToAttributeSetMap.put(centerHeaderLine1TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), null));
        centerHeaderLine1TextField.getDocument().putProperty("name", "Kopf mitte Zeile 1");
        centerHeaderLine1Panel = new JPanel(new BorderLayout());
        centerHeaderLine1Panel.setBorder(Constants.EMPTY_BORDER_2);
        centerHeaderLine1Panel.add(centerHeaderLine1TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(centerHeaderLine1TextField, centerHeaderLine1Panel);

        rightHeaderLine1 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), null);
        rightHeaderLine1TextField = new JTextField(rightHeaderLine1, TEXT_FIELD_LENGTH);
        textFieldList.add(rightHeaderLine1TextField);
        textFieldToAttributeSetMap.put(rightHeaderLine1TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), null));
        rightHeaderLine1TextField.getDocument().putProperty("name", "Kopf rechts Zeile 1");
        rightHeaderLine1Panel = new JPanel(new BorderLayout());
        rightHeaderLine1Panel.setBorder(Constants.EMPTY_BORDER_2);
        rightHeaderLine1Panel.add(rightHeaderLine1TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(rightHeaderLine1TextField, rightHeaderLine1Panel);

        headerLine2Label = new JLabel("Zeile 2:");

        leftHeaderLine2 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._2), null);
        leftHeaderLine2TextField = new JTextField(leftHeaderLine2, TEXT_FIELD_LENGTH);
        textFieldList.add(leftHeaderLine2TextField);
        textFieldToAttributeSetMap.put(leftHeaderLine2TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._2), null));
        leftHeaderLine2TextField.getDocument().putProperty("name", "Kopf links Zeile 2");
        leftHeaderLine2Panel = new JPanel(new BorderLayout());
        leftHeaderLine2Panel.setBorder(Constants.EMPTY_BORDER_2);
        leftHeaderLine2Panel.add(leftHeaderLine2TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(leftHeaderLine2TextField, leftHeaderLine2Panel);

        centerHeaderLine2 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._2), null);
        centerHeaderLine2TextField = new JTextField(centerHeaderLine2, TEXT_FIELD_LENGTH);
        textFieldList.add(centerHeaderLine2TextField);
        textFieldToAttributeSetMap.put(centerHeaderLine2TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._2), null));
        centerHeaderLine2TextField.getDocument().putProperty("name", "Kopf mitte Zeile 2");
        centerHeaderLine2Panel = new JPanel(new BorderLayout());
        centerHeaderLine2Panel.setBorder(Constants.EMPTY_BORDER_2);
        centerHeaderLine2Panel.add(centerHeaderLine2TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(centerHeaderLine2TextField, centerHeaderLine2Panel);

        rightHeaderLine2 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._2), null);
        rightHeaderLine2TextField = new JTextField(rightHeaderLine2, TEXT_FIELD_LENGTH);
        textFieldList.add(rightHeaderLine2TextField);
        textFieldToAttributeSetMap.put(rightHeaderLine2TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._2), null));
        rightHeaderLine2TextField.getDocument().putProperty("name", "Kopf rechts Zeile 2");
        rightHeaderLine2Panel = new JPanel(new BorderLayout());
        rightHeaderLine2Panel.setBorder(Constants.EMPTY_BORDER_2);
        rightHeaderLine2Panel.add(rightHeaderLine2TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(rightHeaderLine2TextField, rightHeaderLine2Panel);

        headerLine3Label = new JLabel("Zeile 3:");

        leftHeaderLine3 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._3), null);
        leftHeaderLine3TextField = new JTextField(leftHeaderLine3, TEXT_FIELD_LENGTH);
        textFieldList.add(leftHeaderLine3TextField);
        textFieldToAttributeSetMap.put(leftHeaderLine3TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._3), null));
        leftHeaderLine3TextField.getDocument().putProperty("name", "Kopf links Zeile 3");
        leftHeaderLine3Panel = new JPanel(new BorderLayout());
        leftHeaderLine3Panel.setBorder(Constants.EMPTY_BORDER_2);
        leftHeaderLine3Panel.add(leftHeaderLine3TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(leftHeaderLine3TextField, leftHeaderLine3Panel);

        centerHeaderLine3 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._3), null);
        centerHeaderLine3TextField = new JTextField(centerHeaderLine3, TEXT_FIELD_LENGTH);
        textFieldList.add(centerHeaderLine3TextField);
        textFieldToAttributeSetMap.put(centerHeaderLine3TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._3), null));
        centerHeaderLine3TextField.getDocument().putProperty("name", "Kopf mitte Zeile 3");
        centerHeaderLine3Panel = new JPanel(new BorderLayout());
        centerHeaderLine3Panel.setBorder(Constants.EMPTY_BORDER_2);
        centerHeaderLine3Panel.add(centerHeaderLine3TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(centerHeaderLine3TextField, centerHeaderLine3Panel);

        rightHeaderLine3 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._3), null);
        rightHeaderLine3TextField = new JTextField(rightHeaderLine3, TEXT_FIELD_LENGTH);
        textFieldList.add(rightHeaderLine3TextField);
        textFieldToAttributeSetMap.put(rightHeaderLine3TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.HEADER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._3), null));
        rightHeaderLine3TextField.getDocument().putProperty("name", "Kopf rechts Zeile 3");
        rightHeaderLine3Panel = new JPanel(new BorderLayout());
        rightHeaderLine3Panel.setBorder(Constants.EMPTY_BORDER_2);
        rightHeaderLine3Panel.add(rightHeaderLine3TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(rightHeaderLine3TextField, rightHeaderLine3Panel);

        headerPanel = new JPanel(new MigLayout("", "[]10[]", ""));
        headerPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Kopfzeilen"));
        // The checkbox spans the whole first row; the captions start on the next row.
        headerPanel.add(printHeaderCheckBox, "span, wrap");
        // The empty label fills the line-label column, so the position captions sit above the
        // three field columns.
        headerPanel.add(new JLabel());
        headerPanel.add(new JLabel("Links:"), "align center");
        headerPanel.add(new JLabel("Mitte:"), "align center");
        headerPanel.add(new JLabel("Rechts:"), "align center, wrap");
        headerPanel.add(headerLine1Label);
        headerPanel.add(leftHeaderLine1Panel);
        headerPanel.add(centerHeaderLine1Panel);
        headerPanel.add(rightHeaderLine1Panel, "wrap");
        headerPanel.add(headerLine2Label);
        headerPanel.add(leftHeaderLine2Panel);
        headerPanel.add(centerHeaderLine2Panel);
        headerPanel.add(rightHeaderLine2Panel, "wrap");
        headerPanel.add(headerLine3Label);
        headerPanel.add(leftHeaderLine3Panel);
        headerPanel.add(centerHeaderLine3Panel);
        headerPanel.add(rightHeaderLine3Panel, "wrap");

        printFooter = ConfigurationSettingsPrint.printFooter(null);
        printFooterCheckBox = new JCheckBox("Fußzeilen drucken", printFooter);
        printFooterCheckBox.setMnemonic(KeyEvent.VK_F);
        printFooterCheckBox.addItemListener(this);

        footerLine1Label = new JLabel("Zeile 1:");

        leftFooterLine1 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), null);
        leftFooterLine1TextField = new JTextField(leftFooterLine1, TEXT_FIELD_LENGTH);
        textFieldList.add(leftFooterLine1TextField);
        textFieldToAttributeSetMap.put(leftFooterLine1TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.LEFT, ConfigurationSettingsPrint.LINE_NUMBER._1), null));
        // Footer names are spelled "Fuss", and handleTextFields compares against exactly these
        // literals.
        leftFooterLine1TextField.getDocument().putProperty("name", "Fuss links Zeile 1");
        leftFooterLine1Panel = new JPanel(new BorderLayout());
        leftFooterLine1Panel.setBorder(Constants.EMPTY_BORDER_2);
        leftFooterLine1Panel.add(leftFooterLine1TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(leftFooterLine1TextField, leftFooterLine1Panel);

        centerFooterLine1 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), null);
        centerFooterLine1TextField = new JTextField(centerFooterLine1, TEXT_FIELD_LENGTH);
        textFieldList.add(centerFooterLine1TextField);
        textFieldToAttributeSetMap.put(centerFooterLine1TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.CENTER, ConfigurationSettingsPrint.LINE_NUMBER._1), null));
        centerFooterLine1TextField.getDocument().putProperty("name", "Fuss mitte Zeile 1");
        centerFooterLine1Panel = new JPanel(new BorderLayout());
        centerFooterLine1Panel.setBorder(Constants.EMPTY_BORDER_2);
        centerFooterLine1Panel.add(centerFooterLine1TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(centerFooterLine1TextField, centerFooterLine1Panel);

        rightFooterLine1 = ConfigurationSettingsPrint.headerOrFooterText(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), null);
        rightFooterLine1TextField = new JTextField(rightFooterLine1, TEXT_FIELD_LENGTH);
        textFieldList.add(rightFooterLine1TextField);
        textFieldToAttributeSetMap.put(rightFooterLine1TextField, ConfigurationSettingsPrint.fontAttributes(ConfigurationSettingsPrint.getPreferences(ConfigurationSettingsPrint.LINE_TYPE.FOOTER, ConfigurationSettingsPrint.LINE_POSITION.RIGHT, ConfigurationSettingsPrint.LINE_NUMBER._1), null));
        rightFooterLine1TextField.getDocument().putProperty("name", "Fuss rechts Zeile 1");
        rightFooterLine1Panel = new JPanel(new BorderLayout());
        rightFooterLine1Panel.setBorder(Constants.EMPTY_BORDER_2);
        rightFooterLine1Panel.add(rightFooterLine1TextField, BorderLayout.CENTER);
        textFieldToPanelMap.put(rightFooterLine1TextField, rightFooterLine1Panel);

        footerPanel = new JPanel(new MigLayout("", "[]10[]", ""));
        footerPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Fußzeilen"));
        footerPanel.add(printFooterCheckBox, "span, wrap");
        footerPanel.add(new JLabel());
        footerPanel.add(new JLabel("Links:"), "align center");
        // Only the caption differs from the header panel ("Zentriert" instead of "Mitte"). The
        // document name of the centre field still says "mitte".
        footerPanel.add(new JLabel("Zentriert:"), "align center");
        footerPanel.add(new JLabel("Rechts:"), "align center, wrap");
        footerPanel.add(footerLine1Label);
        footerPanel.add(leftFooterLine1Panel);
        footerPanel.add(centerFooterLine1Panel);
        footerPanel.add(rightFooterLine1Panel, "wrap");

        chooseFontAction = new ChooseFontAction();
        chooseFontButton = new JButton(chooseFontAction);
        buttonPanel1 = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPanel1.add(chooseFontButton);
        buttonPanel1.add(new JLabel("Makro einfügen:"), "gapleft 20");
        // Every macro button inserts into currentTextField. A wrap after every fifth button gives
        // rows of 5, 5 and 3 buttons.
        buttonPanel2 = new JPanel(new MigLayout());
        buttonPanel2.add(new JButton(new InsertMacroPageAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroPagesAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroDateAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroTimeAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroDocumentDateAction()), "grow, align center, wrap");
        buttonPanel2.add(new JButton(new InsertMacroPatientTitleAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroPatientFirstNameAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroPatientAffixAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroPatientPrefixAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroPatientNameAction()), "grow, align center, wrap");
        buttonPanel2.add(new JButton(new InsertMacroPatientDateOfBirthAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroPatientStreetAction()), "grow, align center");
        buttonPanel2.add(new JButton(new InsertMacroPatientHomeAction()), "grow, align center");
        // "span 1 2" lets the macro grid occupy two rows of buttonPanel1, beside the font button
        // and its caption.
        buttonPanel1.add(buttonPanel2, "span 1 2");

        okAction = new OkAction();
        okButton = new JButton(okAction);
        applyAction = new ApplyAction();
        // applyButton must exist before any handler can reach checkIfSettingsHasChanged, because
        // that method toggles it.
        applyButton = new JButton(applyAction);
        cancelAction = new CancelAction();
        cancelButton = new JButton(cancelAction);
        buttonPanel3 = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPanel3.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
        buttonPanel3.add(okButton, "sg,gap push");
        buttonPanel3.add(applyButton, "sg");
        buttonPanel3.add(cancelButton, "sg");

        // A field is highlighted and targeted from the start, so the macro buttons and the font
        // chooser have a target before the user clicks into any field.
        currentTextField = textFieldList.get(0);
        textFieldToPanelMap.get(currentTextField).setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);

        // Listeners are attached only after all fields, both maps and applyButton exist, because
        // the handlers use all of them. As a result, the initial texts passed to the JTextField
        // constructors fire no document events.
        for (JTextField textField : textFieldList) {
            textField.addFocusListener(this);
            textField.getDocument().addDocumentListener(this);
        }

        // add the panels
        setLayout(new MigLayout());
        add(headerPanel, "grow, span, wrap");
        add(buttonPanel1, "grow, span");
        add(footerPanel, "grow, span, wrap");
        add(buttonPanel3, "grow, span");

        // set dialog window properties
        setTitle(" EVA Archiv - Drucken - Kopf- und Fußzeilen einrichten");
        // Modality makes setVisible in showDialog block until the dialog is disposed.
        setModal(true);
        getRootPane().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // Esc runs the same cancelAction as the Cancel button, including the save prompt for
        // pending changes.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        getRootPane().getActionMap().put("ESC", cancelAction);
        // Enter triggers OK, which saves pending changes without asking.
        getRootPane().setDefaultButton(okButton);
        // pack must come before setLocationRelativeTo, because the centring uses the packed size.
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    /**
     * Wird im {@link Document} geändert, dann werden die Variablen, die den
     * Text des {@link Document} enthalten, auf den neuen Wert gesetzt.
     *
     * @param e Ein {@link DocumentEvent}, das den Text des {@link Document}
     * modelliert.
     */
    private void handleTextFields(DocumentEvent e) {
        // The document's "name" property identifies which field changed; the new text is then read
        // from the field itself.
        Document document = e.getDocument();
        Object name = document.getProperty("name");
        // name must not be null, and every document listened to receives one in initComponents. A
        // name that matches no branch only re-runs the check.
        if (name.equals("Kopf links Zeile 1")) {
            leftHeaderLine1 = leftHeaderLine1TextField.getText();
        } else if (name.equals("Kopf mitte Zeile 1")) {
            centerHeaderLine1 = centerHeaderLine1TextField.getText();
        } else if (name.equals("Kopf rechts Zeile 1")) {
            rightHeaderLine1 = rightHeaderLine1TextField.getText();
        } else if (name.equals("Kopf links Zeile 2")) {
            leftHeaderLine2 = leftHeaderLine2TextField.getText();
        } else if (name.equals("Kopf mitte Zeile 2")) {
            centerHeaderLine2 = centerHeaderLine2TextField.getText();
        } else if (name.equals("Kopf rechts Zeile 2")) {
            rightHeaderLine2 = rightHeaderLine2TextField.getText();
        } else if (name.equals("Kopf links Zeile 3")) {
            leftHeaderLine3 = leftHeaderLine3TextField.getText();
        } else if (name.equals("Kopf mitte Zeile 3")) {
            centerHeaderLine3 = centerHeaderLine3TextField.getText();
        } else if (name.equals("Kopf rechts Zeile 3")) {
            rightHeaderLine3 = rightHeaderLine3TextField.getText();
        } else if (name.equals("Fuss links Zeile 1")) {
            leftFooterLine1 = leftFooterLine1TextField.getText();
        } else if (name.equals("Fuss mitte Zeile 1")) {
            centerFooterLine1 = centerFooterLine1TextField.getText();
        } else if (name.equals("Fuss rechts Zeile 1")) {
            rightFooterLine1 = rightFooterLine1TextField.getText();
        }

        // Runs after every insert and remove, so the Apply state follows each keystroke.
        checkIfSettingsHasChanged();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Event Handling ">   
    /**
     * Das {@link JTextField}, das den Fokus bekommt, wird zum aktiven Textfeld und sein {@link JPanel} hervorgehoben.
     *
     * @param e Ein {@link FocusEvent}, das den Fokus bekommen hat.
     */
    @Override
    public void focusGained(FocusEvent e) {
        // The highlight is removed from the previous field before the switch. Both lookups rely on
        // every text field having a panel entry.
        textFieldToPanelMap.get(currentTextField).setBorder(Constants.EMPTY_BORDER_2);
        // The cast holds because this listener is registered only on the twelve JTextFields. Since
        // focusLost does nothing, clicking a macro or font button keeps the last focused field as
        // the target.
        currentTextField = (JTextField) e.getComponent();
        textFieldToPanelMap.get(currentTextField).setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
    }

    /**
     * Wenn das {@link JTextField} den Fokus verliert, dann passiert nichts.
     *
     * @param e Ein {@link FocusEvent}, das den Fokus verliert.
     */
    @Override
    public void focusLost(FocusEvent e) {
    }

    /**
     * Übernimmt die Auswahl der {@link JCheckBox} für das Drucken der Kopf- bzw. Fußzeilen.
     *
     * @param e Ein {@link ItemEvent}, das eine {@link JCheckBox} anwählt oder deren Anwahl aufhebt.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // isSelected is read instead of the event's state, so the working flag always mirrors the
        // checkbox.
        Object source = e.getSource();
        if (source.equals(printHeaderCheckBox)) {
            printHeader = printHeaderCheckBox.isSelected();
        } else if (source.equals(printFooterCheckBox)) {
            printFooter = printFooterCheckBox.isSelected();
        }
        // Toggling a checkbox back to its stored state disables Apply again.
        checkIfSettingsHasChanged();
    }

    /**
     * Wird im {@link Document} etwas eigefügt, dann wird diese Methode aufgerufen.
     *
     * @param e Ein {@link DocumentEvent}, das den Text des {@link Document} modelliert.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        handleTextFields(e);
    }

    /**
     * Wird im {@link Document} etwas gelöscht, dann wird diese Methode aufgerufen.
     *
     * @param e Ein {@link DocumentEvent}, das den Text des {@link Document} modelliert.
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
        handleTextFields(e);
    }

    /**
     * Wird im {@link Document} etwas eingefügt, gelöscht oder geändert, dann wird diese Methode aufgerufen.
     *
     * @param e Ein {@link DocumentEvent}, das den Text des {@link Document} modelliert.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        handleTextFields(e);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Actions ">
    /**
     * Diese Class ist für das Einfügen des Makros ("[SEITE]") verantwortlich.
     */
    private class InsertMacroPageAction extends AbstractAction {

        public InsertMacroPageAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.NAME, "Seite");
            putValue(Action.SHORT_DESCRIPTION, "Die Seitennummer.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The insertion fires insertUpdate on the field's document, which updates the working
            // string and the Apply state.
            currentTextFiledInsertString("[SEITE]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[SEITEN]") verantwortlich.
     */
    private class InsertMacroPagesAction extends AbstractAction {

        public InsertMacroPagesAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(Action.NAME, "Seiten");
            putValue(Action.SHORT_DESCRIPTION, "Die Anzahl der Seiten.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[SEITEN]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[DATUM]") verantwortlich.
     */
    private class InsertMacroDateAction extends AbstractAction {

        public InsertMacroDateAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(Action.NAME, "Datum");
            putValue(Action.SHORT_DESCRIPTION, "Das aktuelle Datum.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[DATUM]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[ZEIT]") verantwortlich.
     */
    private class InsertMacroTimeAction extends AbstractAction {

        public InsertMacroTimeAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Z);
            putValue(Action.NAME, "Zeit");
            putValue(Action.SHORT_DESCRIPTION, "Das aktuelle Uhrzeit.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[ZEIT]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[DOKUMENT_DATUM]") verantwortlich.
     */
    private class InsertMacroDocumentDateAction extends AbstractAction {

        public InsertMacroDocumentDateAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_K);
            putValue(Action.NAME, "Dokumentdatum");
            putValue(Action.SHORT_DESCRIPTION, "Das Datum des Dokuments.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[DOKUMENT_DATUM]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[PATIENT_NAME]") verantwortlich.
     */
    private class InsertMacroPatientNameAction extends AbstractAction {

        public InsertMacroPatientNameAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_N);
            putValue(Action.NAME, "Patient Name");
            putValue(Action.SHORT_DESCRIPTION, "Der Nachname des Patienten.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[PATIENT_NAME]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[PATIENT_ZUSATZ]") verantwortlich.
     */
    private class InsertMacroPatientAffixAction extends AbstractAction {

        public InsertMacroPatientAffixAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_T);
            putValue(Action.NAME, "Patient Zusatz");
            putValue(Action.SHORT_DESCRIPTION, "Der Zusatz des Patienten.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[PATIENT_ZUSATZ]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[PATIENT_VORSATZ]") verantwortlich.
     */
    private class InsertMacroPatientPrefixAction extends AbstractAction {

        public InsertMacroPatientPrefixAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
            putValue(Action.NAME, "Patient Vorsatz");
            putValue(Action.SHORT_DESCRIPTION, "Der Vorsatz des Patienten.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[PATIENT_VORSATZ]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[PATIENT_TITEL]") verantwortlich.
     */
    private class InsertMacroPatientTitleAction extends AbstractAction {

        public InsertMacroPatientTitleAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_I);
            putValue(Action.NAME, "Patient Titel");
            putValue(Action.SHORT_DESCRIPTION, "Der Titel des Patienten.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[PATIENT_TITEL]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[PATIENT_VORNAME]") verantwortlich.
     */
    private class InsertMacroPatientFirstNameAction extends AbstractAction {

        public InsertMacroPatientFirstNameAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
            putValue(Action.NAME, "Patient Vorname");
            putValue(Action.SHORT_DESCRIPTION, "Der Vorname des Patienten.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[PATIENT_VORNAME]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[PATIENT_GEBURTSDATUM]") verantwortlich.
     */
    private class InsertMacroPatientDateOfBirthAction extends AbstractAction {

        public InsertMacroPatientDateOfBirthAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_G);
            putValue(Action.NAME, "Patient Geburtsdatum");
            putValue(Action.SHORT_DESCRIPTION, "Das Geburtsdatum des Patienten im Format TT.MM.JJJJ.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[PATIENT_GEBURTSDATUM]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[PATIENT_WOHNORT]") verantwortlich.
     */
    private class InsertMacroPatientHomeAction extends AbstractAction {

        public InsertMacroPatientHomeAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
            putValue(Action.NAME, "Patient Wohnort");
            putValue(Action.SHORT_DESCRIPTION, "Die PLZ und der Wohnort des Patienten.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[PATIENT_WOHNORT]");
        }
    }

    /**
     * Diese Class ist für das Einfügen des Makros ("[PATIENT_STRASSE]") verantwortlich.
     */
    private class InsertMacroPatientStreetAction extends AbstractAction {

        public InsertMacroPatientStreetAction() {
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(Action.NAME, "Patient Straße");
            putValue(Action.SHORT_DESCRIPTION, "Die Straße und Hausnummer am Wohnort des Patienten.");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentTextFiledInsertString("[PATIENT_STRASSE]");
        }
    }

    /**
     * Fügt einen String an der Cursorposition des aktuellen {@link JTextField} ein.
     *
     * @param string Der hinzuzufügender String.
     */
    private void currentTextFiledInsertString(String string) {
        try {
            // The macro is inserted at the caret and does not replace a selection. The inserted
            // text carries no attributes.
            currentTextField.getDocument().insertString(currentTextField.getCaretPosition(), string, null);
        } catch (BadLocationException e) {//tritt nie auf, weil Cursorposition fest definiert ist.
        } finally {
            // The finally block also runs after the exception path. It returns focus to the same
            // field, so typing continues there and the highlight stays.
            currentTextField.requestFocusInWindow();
        }
    }

    /**
     * Diese Class ist für den Schriftart Einrichten verantwortlich.
     */
    private class ChooseFontAction extends AbstractActions.AbstractChooseFontAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The hint has already been shown by textFieldIsSelected when this returns.
            if (!textFieldIsSelected(currentTextField)) return;

            SimpleAttributeSet attributeSetIn = textFieldToAttributeSetMap.get(currentTextField);
            // The document name doubles as the caption handed to the chooser.
            String headerText = currentTextField.getDocument().getProperty("name").toString();
            SimpleAttributeSet attributeSetOut = new FontChooserDialog(PrintSettingsHeaderFooterDialog.this, attributeSetIn, headerText).showDialog();
            // A null result means the chooser was closed without a choice; the working attribute
            // set then stays unchanged.
            if (attributeSetOut == null) return;

            // The new set replaces only the working entry. The stored preferences change only when
            // setSettings runs.
            textFieldToAttributeSetMap.put(currentTextField, attributeSetOut);
            checkIfSettingsHasChanged();
        }
    }

    /**
     * Prüft, ob ein {@link JTextField} ausgewählt ist; sonst wird ein Hinweis angezeigt.
     *
     * @param textField Das {@link JTextField}, für das geprüft wird, ob es selektiert wurde.
     *
     * @return true - Das {@link JTextField} wurde ausgewählt. </br>
     * false sonst.</br>
     */
    private boolean textFieldIsSelected(JTextField textField) {
        // Any of three conditions shows the hint and returns false: no field, a field without a
        // border, or a field that has no entry in textFieldToAttributeSetMap.
        if (textField == null || textField.getBorder() == null || textFieldToAttributeSetMap.get(textField) == null) {
            SimpleDialog.show(this, "", "Wählen Sie bitte zuerst ein Textfeld aus.", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return false;
        }
        return true;
    }

    /**
     * Action f&uuml;r das Abschlie&szlig;en und Schlie&szlig;en des Dialogs mit den neuen Einstellungen.
     */
    private class OkAction extends AbstractActions.AbstractOkAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // exit(false) saves pending changes without a prompt and then closes the dialog.
            exit(false);
        }
    }

    /**
     * Action f&uuml;r das Anwenden der neuen Einstellungen.
     */
    private class ApplyAction extends AbstractActions.AbstractApplyAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Apply saves the changes but keeps the dialog open.
            setSettings();
            // Listeners are still notified although both values are null, because
            // Component.firePropertyChange suppresses only equal non-null values. Only Apply fires
            // this event; OK and Cancel do not. Fired on the dialog, not on this action.
            PrintSettingsHeaderFooterDialog.this.firePropertyChange("UPDATE_PREVIEW", null, null);
        }
    }

    /**
     * Action f&uuml;r das verwerfen der Einstellungen und schlie&szlig;en des Dialogs.
     */
    private class CancelAction extends AbstractActions.AbstractCancelAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // exit(true) asks before discarding pending changes and may leave the dialog open.
            exit(true);
        }
    }
    //</editor-fold>
}

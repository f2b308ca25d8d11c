/*
 * Defines a catalogue of Swing Action base classes that give the application's menus and toolbars
 * a shared look. Each nested abstract class fills AbstractAction's key/value table in its
 * constructor: a German label, a mnemonic, an accelerator, a tooltip, and small and large icons
 * looked up through Icons. Most classes leave actionPerformed to the anonymous subclasses that
 * callers write. Some start disabled and wait for a caller to enable them. A few toggle actions
 * read their initial selected state from Constants.USER_PREFS or ConfigurationSettings. The two
 * marking actions implement actionPerformed themselves and forward each event to an action that is
 * set later through changeDelegate.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;

/**
 * Classes nested in an interface are implicitly public and static, so callers can extend
 * AbstractActions.SomeAction without an outer instance. The interface declares no methods of its
 * own and only groups the classes. Every class is abstract, so each use site must subclass it,
 * even the two marking actions that already provide actionPerformed.
 */
public interface AbstractActions {

    /**
     * Base for close buttons. It is enabled from the start because AbstractAction defaults to
     * enabled and the constructor does not change that.
     */
    abstract class AbstractCloseAction extends AbstractAction {

        /**
         * No listeners exist while the constructor runs, so the order of the putValue calls has no
         * visible effect. A component reads all keys when the action is attached to it, and it
         * follows later changes through property change events.
         */
        public AbstractCloseAction() {
            putValue(NAME, "Schließen");
            // MNEMONIC_KEY expects an Integer key code. Casting an uppercase Latin char works
            // because those chars share their values with KeyEvent.VK_A through VK_Z; for example,
            // 'C' is 67, which equals VK_C. A lowercase char would give a different code.
            putValue(MNEMONIC_KEY, (int) 'C');
            // Menu items draw SMALL_ICON. Buttons prefer LARGE_ICON_KEY and fall back to
            // SMALL_ICON only when the large one is absent. Registering both sizes lets one
            // instance serve a menu and a toolbar at once.
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-close"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "dialog-close")
            );
        }

    }

    /**
     * Base for add actions. It is enabled at construction, unlike the edit and delete actions that
     * follow it.
     */
    abstract class AbstractAddAction extends AbstractAction {

        public AbstractAddAction() {
            putValue(NAME, "Hinzufügen");
            putValue(MNEMONIC_KEY, (int) 'H');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "list-add"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "list-add")
            );
        }

    }

    abstract class AbstractEditAction extends AbstractAction {

        public AbstractEditAction() {
            // Starts disabled. The action stays greyed out in every bound component until some
            // caller invokes setEnabled(true), and bound components follow that change
            // automatically.
            setEnabled(false);
            putValue(NAME, "Bearbeiten");
            putValue(MNEMONIC_KEY, (int) 'B');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-edit"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "document-edit")
            );
        }

    }

    abstract class AbstractDeleteAction extends AbstractAction {

        public AbstractDeleteAction() {
            // Disabled at construction, like the edit action. A caller must enable it before the
            // user can trigger it.
            setEnabled(false);
            putValue(NAME, "Löschen");
            putValue(MNEMONIC_KEY, (int) 'L');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "list-remove"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "list-remove")
            );
        }

    }

    abstract class AbstractRestoreAction extends AbstractAction {

        public AbstractRestoreAction() {
            // Starts disabled, so the restore command cannot fire until a caller enables it.
            setEnabled(false);
            putValue(NAME, "Wiederherstellen");
            putValue(MNEMONIC_KEY, (int) 'W');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-undo"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "edit-undo")
            );
        }

    }

    /**
     * Base for confirming a dialog. It is enabled from the start and has no accelerator, so only
     * the mnemonic or a click triggers it.
     */
    abstract class AbstractOkAction extends AbstractAction {

        public AbstractOkAction() {
            putValue(NAME, "OK");
            putValue(MNEMONIC_KEY, (int) 'O');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok"));
            putValue(
            		LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "dialog-ok")
            );
        }

    }

    abstract class AbstractApplyAction extends AbstractAction {

        public AbstractApplyAction() {
            // Starts disabled, so a bound Apply button stays inactive until a caller calls
            // setEnabled(true).
            setEnabled(false);
            putValue(NAME, "Anwenden");
            putValue(MNEMONIC_KEY, (int) 'W');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
            putValue(
            		LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "dialog-ok-apply")
            );
        }

    }

    abstract class AbstractCancelAction extends AbstractAction {

        /**
         * Base for cancel buttons. It is enabled at construction and, like the close action, uses
         * the mnemonic key code of 'C'.
         */
        public AbstractCancelAction() {
            putValue(NAME, "Abbrechen");
            putValue(MNEMONIC_KEY, (int) 'C');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "dialog-cancel")
            );
        }

    }

    abstract class AbstractDeleteImageAction extends AbstractAction {

        public AbstractDeleteImageAction() {
            // Starts disabled. It carries a tooltip and a plain Delete accelerator but no
            // mnemonic.
            setEnabled(false);
            putValue(NAME, "Löschen");
            putValue(SHORT_DESCRIPTION, "Bild löschen");
            // A modifier value of 0 means the bare key. Only menu items bind ACCELERATOR_KEY; a
            // toolbar button using this action ignores the key unless its owner registers the
            // keystroke in an input map itself.
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-delete"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "edit-delete")
            );
        }

    }

    /**
     * Base for a copy command. It starts disabled and reuses the command name of Swing's own
     * clipboard machinery.
     */
    abstract class AbstractCopyToClipBoardAction extends AbstractAction {

        public AbstractCopyToClipBoardAction() {
            setEnabled(false);
            putValue(NAME, "Kopieren");
            putValue(SHORT_DESCRIPTION, "Inhalt in die Zwischenablage kopieren");
            // Reads the action command stored by TransferHandler's shared copy action once, at
            // construction. Events built from this action's command then carry the same string
            // that the transfer handler actions use.
            putValue(ACTION_COMMAND_KEY,
                    TransferHandler.getCopyAction().getValue(ACTION_COMMAND_KEY));
            // The modifier mask combines with the letter, so the accelerator is Ctrl+C rather than
            // plain C.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C,
                    ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-copy"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "edit-copy")
            );
        }
    }

    abstract class AbstractPasteFromClipBoardAction extends AbstractAction {

        /**
         * The caller chooses the initial enabled state through the parameter. This differs from
         * the copy action, which always starts disabled.
         */
        public AbstractPasteFromClipBoardAction(final boolean setEnabled) {
            setEnabled(setEnabled);
            putValue(NAME, "Einfügen");
            putValue(SHORT_DESCRIPTION, "Inhalt der Zwischenablage einfügen");
            // Takes its command name from TransferHandler.getPasteAction, mirroring how the copy
            // action obtains its command.
            putValue(ACTION_COMMAND_KEY,
                    TransferHandler.getPasteAction().getValue(ACTION_COMMAND_KEY));
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-paste"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "edit-paste")
            );
        }

    }

    /**
     * Base for the archive command. It starts disabled and has no accelerator, only the mnemonic
     * key code of 'R'.
     */
    abstract class AbstractArchiveAction extends AbstractAction {

        public AbstractArchiveAction() {
            setEnabled(false);
            putValue(NAME, "Archivieren");
            putValue(MNEMONIC_KEY, (int) 'R');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-save"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "document-save")
            );
        }

    }

    /**
     * Base for a refresh command. It is enabled at construction and bound to plain F5 when placed
     * in a menu.
     */
    abstract class AbstractRefreshViewAction extends AbstractAction {

        public AbstractRefreshViewAction() {
            putValue(NAME, "Aktualisieren");
            putValue(SHORT_DESCRIPTION, "");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
            putValue(MNEMONIC_KEY, (int) 'A');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "view-refresh"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "view-refresh")
            );
        }

    }

    /**
     * Toggle action whose selected state is set once at construction from a local flag.
     */
    abstract class AbstractShowDocumentTextAction extends AbstractAction {

        public AbstractShowDocumentTextAction() {
            // showText is a local constant false, so the toggle always starts unselected and the
            // tooltip always ends in "einschalten". The string is built only here, so code that
            // flips SELECTED_KEY must also rewrite SHORT_DESCRIPTION if the tooltip should change
            // with it.
            boolean showText = false;

            putValue(NAME, "Dokument als Text anzeigen");
            putValue(SHORT_DESCRIPTION, "Dokument als Text anzeigen "
                    + (showText ? "ausschalten" : "einschalten"));
            putValue(MNEMONIC_KEY, (int) 'X');
            // A Boolean under SELECTED_KEY makes toggle components such as JCheckBoxMenuItem or
            // JToggleButton show the state. Their clicks write the new state back into the action.
            putValue(SELECTED_KEY, showText);
            // Ctrl+F11 here does not clash with the Alt+F11 used by the action that opens a
            // document externally.
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F11, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON,
                    Icons.getSmallImageIcon("mimetypes", "text-plain"));
            putValue(LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("mimetypes", "text-plain")
            );
        }
    }

    /**
     * Same toggle pattern as the text view: the initial state comes from a local flag rather than
     * stored settings.
     */
    abstract class AbstractShowProtocolFrameAction extends AbstractAction {

        public AbstractShowProtocolFrameAction() {
            // Always false, so the frame toggle starts unselected and its tooltip starts with
            // "einblenden" (show).
            boolean showProtocolFrame = false;

            putValue(NAME, "Protokollfenster");
            putValue(SHORT_DESCRIPTION, "Protokollfenster "
                    + (showProtocolFrame ? "ausblenden" : "einblenden"));
            putValue(MNEMONIC_KEY, (int) 'P');
            putValue(SELECTED_KEY, showProtocolFrame);
            // Ctrl+F12 is distinct from the plain F12 accelerator of the image import action.
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F12, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON,
                    Icons.getSmallImageIcon("apps",
                            "utilities-log-viewer"));
            putValue(LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("apps",
                            "utilities-log-viewer")
            );
        }
    }

    /**
     * Toggle whose starting state is restored from user preferences.
     */
    abstract class AbstractShowStatusBarAction extends AbstractAction {

        public AbstractShowStatusBarAction() {
            // Reads the boolean stored under "show_status_bar" and uses false when no value
            // exists. A fresh profile therefore starts with the toggle unselected and the tooltip
            // offering "einblenden". The constructor only reads the key and never writes it.
            boolean showStatusBar = Constants.USER_PREFS.getBoolean("show_status_bar",
                    false);

            putValue(NAME, "Statusleiste");
            putValue(SHORT_DESCRIPTION, "Statusleiste "
                    + (showStatusBar ? "ausblenden" : "einblenden"));
            // The tooltip and SELECTED_KEY both derive from the same boolean, so they agree at
            // construction. Later changes to one do not update the other.
            putValue(MNEMONIC_KEY, (int) 'T');
            putValue(SELECTED_KEY, showStatusBar);
            putValue(SMALL_ICON,
                    Icons.getSmallImageIcon("apps",
                            "utilities-system-monitor"));
            putValue(LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("apps",
                            "utilities-system-monitor")
            );
        }
    }
    
    /**
     * Same pattern as the status bar toggle, but it has no icons and its default is true.
     */
    abstract class AbstractShowTableStatusBarAction extends AbstractAction {

        public AbstractShowTableStatusBarAction() {
            // With nothing stored, the flag is true. The toggle then starts selected and the
            // tooltip reads "Infoleiste ausblenden" (hide).
            boolean showTableStatusBar = Constants.USER_PREFS.getBoolean("show_table_status_bar",
                    true);

            putValue(NAME, "Infoleiste");
            putValue(SHORT_DESCRIPTION, "Infoleiste "
                    + (showTableStatusBar ? "ausblenden" : "einblenden"));
            putValue(MNEMONIC_KEY, (int) 'I');
            putValue(SELECTED_KEY, showTableStatusBar);
        }
    }    

    /**
     * Toggle for icon size, with no icons and no accelerator of its own.
     */
    abstract class AbstractShowSmallIconsAction extends AbstractAction {

        public AbstractShowSmallIconsAction() {
            // The starting state comes from ConfigurationSettings.showSmallIcons, called here with
            // a null argument.
            boolean showSmallIcons = ConfigurationSettings.showSmallIcons(null);

            putValue(NAME, "Kleine Symbole");
            // The tooltip names the opposite of the current state. When showSmallIcons is true it
            // reads "Große Symbole verwenden"; when false it reads "Kleine Symbole verwenden".
            putValue(SHORT_DESCRIPTION, (showSmallIcons ? "Große" : "Kleine")
                    + " Symbole verwenden");
            putValue(MNEMONIC_KEY, (int) 'Y');
            putValue(SELECTED_KEY, showSmallIcons);
        }
    }

    /**
     * Action whose label and icon depend on a mode flag that is fixed at construction.
     */
    abstract class AbstractSwitchModeAction extends AbstractAction {

        public AbstractSwitchModeAction(final boolean archiveMode) {
            // The label names the mode being switched to. archiveMode true yields "Dokumente
            // einsehen" with icon "document-preview"; false yields "Dokumente archivieren" with
            // "document-import". After a switch the owner must create a new instance or overwrite
            // NAME, SHORT_DESCRIPTION and both icons, because nothing here recomputes them.
            final String actionName =
                    "Dokumente " + (archiveMode ? "einsehen" : "archivieren");
            final String actionIconName =
                    "document-" + (archiveMode ? "preview" : "import");
            putValue(NAME, actionName);
            // The "(F6)" in the tooltip is literal text. It stays correct only while the
            // accelerator set on the next line remains F6.
            putValue(SHORT_DESCRIPTION, "Wechselt in den Modus '"
                    + actionName + "'  (F6)");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
            putValue(SMALL_ICON,
                    Icons.getSmallImageIcon("actions", actionIconName));
            putValue(LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", actionIconName)
            );
        }
    }

    /**
     * Base for opening the document search. It is enabled from the start, and the "(Strg+F)" in
     * its tooltip must match the Ctrl+F accelerator set just after it.
     */
    abstract class AbstractDocumentSearchAction extends AbstractAction {

        public AbstractDocumentSearchAction() {
            putValue(NAME, "Dokumente suchen");
            putValue(SHORT_DESCRIPTION, "Öffnet die Dokumentensuche (Strg+F)");
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON,
                    Icons.getSmallImageIcon("actions", "edit-find-project"));
            putValue(LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "edit-find-project")
            );
        }

    }

    /**
     * No mnemonic and no tooltip are set. Ctrl+F10 keeps it apart from the plain F10 used by the
     * ISO image management action.
     */
    abstract class AbstractExhaustedDocumentAction extends AbstractAction {

        public AbstractExhaustedDocumentAction() {
            putValue(NAME, "Dokumente löschen nach Aufbewahrungsfrist");
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-clear"));
            putValue(LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "edit-clear"));
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F10, ActionEvent.CTRL_MASK));
        }

    }

    /**
     * Action whose label and icons depend on a mode flag, in the same way as the mode switch
     * action.
     */
    abstract class AbstractImageImportAction extends AbstractAction {

        public AbstractImageImportAction(final boolean imageImportMode) {
            final String interfaceName = "Bildimport";

            // All four icons are loaded on every construction, although the flag selects only two
            // of them for SMALL_ICON and LARGE_ICON_KEY.
            final Icon smallIconScanner =
                    Icons.getSmallImageIcon("devices", "scanner");
            final Icon largeIconScanner =
                    Icons.getLargeImageIcon("devices", "scanner");
            final Icon smallIconPostbox =
                    Icons.getSmallImageIcon("places", "mail-folder-inbox");
            final Icon largeIconPostbox =
                    Icons.getLargeImageIcon("places", "mail-folder-inbox");

            // When imageImportMode is true, name and tooltip read "Postkorb anzeigen" with the
            // inbox icon. When false, they read "Bildimport anzeigen" with the scanner icon. The
            // tooltip also carries the literal "(F12)".
            putValue(NAME,
                    (imageImportMode ? "Postkorb" : interfaceName) + " anzeigen");
            putValue(SHORT_DESCRIPTION,
                    (imageImportMode ? "Postkorb" : interfaceName) + " anzeigen  (F12)");
            putValue(MNEMONIC_KEY, (int) 'A');
            // Plain F12 with no modifier, unlike the Ctrl+F12 of the protocol frame toggle.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0));
            putValue(SMALL_ICON,
                    imageImportMode ? smallIconPostbox : smallIconScanner);
            putValue(LARGE_ICON_KEY,
                    imageImportMode ? largeIconPostbox : largeIconScanner);
        }
    }

    /**
     * Base for stepping back through files. It starts disabled and uses the plain Up arrow as its
     * accelerator.
     */
    abstract class AbstractPreviousFileAction extends AbstractAction {

        public AbstractPreviousFileAction() {
            setEnabled(false);
            putValue(NAME, "Vorherige Datei");
            putValue(SHORT_DESCRIPTION, "Vorherige Datei im Postkorb");
            // The bare arrow key is the same stroke that the previous-document action binds
            // further down.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "go-up"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "go-up")
            );
        }

    }

    /**
     * Counterpart of the previous file action. It starts disabled and is bound to the plain Down
     * arrow.
     */
    abstract class AbstractNextFileAction extends AbstractAction {

        public AbstractNextFileAction() {
            setEnabled(false);
            putValue(NAME, "Nächste Datei");
            putValue(SHORT_DESCRIPTION, "Nächste Datei im Postkorb");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "go-down"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "go-down")
            );
        }

    }

    /**
     * Forwards "select all" to whichever action and component were last registered through
     * changeDelegate. Because no work is done until that call, it can serve several views.
     */
    abstract class AbstractMarkAllAction extends AbstractAction {

        /**
         * Target action that receives the forwarded event. It stays null until changeDelegate is
         * called.
         */
        Action delegate;
        /**
         * Component that is presented as the event source to the delegate. It stays null until
         * changeDelegate is called.
         */
        JComponent source;

        public AbstractMarkAllAction() {
            putValue(NAME, "Alles markieren");
            putValue(MNEMONIC_KEY, (int) 'M');
            // Ctrl+A works when the action sits in a menu. The forwarding target can be changed
            // without touching the key binding.
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));

        }

        /**
         * Forwards the user's trigger to the registered delegate, replacing the event source with
         * the registered component.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // If changeDelegate has not supplied both a component and an action, the call returns
            // silently. No exception is thrown and the enabled state is not changed.
            if (source != null && delegate != null) {
                // Rebuilds the event with the registered component as source, because actions
                // taken from a component's ActionMap usually find their target through
                // getSource(), while the incoming event's source is the menu item. The ID,
                // command, timestamp and modifiers are copied unchanged.
                delegate.actionPerformed(new ActionEvent(
                        source,
                        e.getID(),
                        e.getActionCommand(),
                        e.getWhen(),
                        e.getModifiers()
                ));
            }
        }

        /**
         * Replaces both forwarding fields in one call. Passing null for either one turns
         * actionPerformed into a no-op, but the action remains enabled and clickable.
         */
        public void changeDelegate(final JComponent component, final Action action) {
            source = component;
            delegate = action;
        }
    }

    /**
     * Same forwarding scheme as the select-all action, used for inverting a selection. It has no
     * accelerator.
     */
    abstract class AbstractMarkRevAction extends AbstractAction {

        /**
         * Action that receives the forwarded event. It is null until changeDelegate sets it.
         */
        Action delegate;
        /**
         * Component reported as the source of the forwarded event. It is null until changeDelegate
         * sets it.
         */
        JComponent source;

        public AbstractMarkRevAction() {
            putValue(NAME, "Markierung umkehren");
            putValue(MNEMONIC_KEY, (int) 'U');
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Both fields must be non-null before anything happens. Otherwise the trigger is
            // dropped silently.
            if (source != null && delegate != null) {
                // Copies every field of the incoming event except the source, which becomes the
                // registered component, so the delegate acts on that component.
                delegate.actionPerformed(new ActionEvent(
                        source,
                        e.getID(),
                        e.getActionCommand(),
                        e.getWhen(),
                        e.getModifiers()
                ));
            }
        }

        /**
         * Swaps the target action and component together, so the pair stays consistent between two
         * triggers.
         */
        public void changeDelegate(final JComponent component, final Action action) {
            source = component;
            delegate = action;
        }
    }

    /**
     * Starts disabled and shares the plain Delete accelerator with the image delete action. Its
     * tooltip refers to a file instead of an image.
     */
    abstract class AbstractDeleteFilesAction extends AbstractAction {

        public AbstractDeleteFilesAction() {
            setEnabled(false);
            putValue(NAME, "Löschen");
            putValue(SHORT_DESCRIPTION, "Datei löschen");
            putValue(
                    ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)
            );
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-delete"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "edit-delete")
            );
        }

    }

    /**
     * Base for a folder browse button. It is enabled at construction and has no accelerator, only
     * the mnemonic key code of 'N'.
     */
    abstract class AbstractBrowseFolderAction extends AbstractAction {

        public AbstractBrowseFolderAction() {
            putValue(NAME, "Durchsuchen");
            putValue(MNEMONIC_KEY, (int) 'N');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-open-folder"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "document-open-folder")
            );
        }
        
    }

    /**
     * The "(F9)" in the tooltip repeats the plain F9 accelerator as literal text, so both must
     * change together.
     */
    abstract class AbstractChangeDokuKuerzelAction extends AbstractAction {

        public AbstractChangeDokuKuerzelAction() {
            putValue(NAME, "Dokumentationskürzel wechseln");
            putValue(SHORT_DESCRIPTION, "Dokumentationskürzel wechseln  (F9)");
            putValue(MNEMONIC_KEY, (int) 'K');
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("apps", "system-users"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("apps", "system-users")
            );
        }

    }

    /**
     * Ctrl+F9 sits next to the plain F9 of the switch action above. The tooltip repeats it as
     * "(Strg+F9)".
     */
    abstract class AbstractLogoutDokuKuerzelAction extends AbstractAction {

        public AbstractLogoutDokuKuerzelAction() {
            putValue(NAME, "Dokumentationskürzel abmelden");
            putValue(SHORT_DESCRIPTION, "Dokumentationskürzel abmelden  (Strg+F9)");
            putValue(MNEMONIC_KEY, (int) 'L');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F9, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "user-group-delete"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "user-group-delete")
            );
        }

    }

    /**
     * Bound to plain F4 with a matching "(F4)" in its tooltip. It reuses the folder icon of the
     * browse action.
     */
    abstract class AbstractChangeImportDirAction extends AbstractAction {

        public AbstractChangeImportDirAction() {
            putValue(NAME, "Postkorb wechseln");
            putValue(SHORT_DESCRIPTION, "Postkorb wechseln  (F4)");
            putValue(MNEMONIC_KEY, (int) 'O');
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-open-folder"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "document-open-folder")
            );
        }

    }

    /**
     * Base for opening the settings. It is enabled from the start and has no accelerator.
     */
    abstract class AbstractSettingsAction extends AbstractAction {

        public AbstractSettingsAction() {
            putValue(NAME, "Einstellungen");
            putValue(MNEMONIC_KEY, (int) 'E');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("categories", "preferences-other"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("categories", "preferences-other")
            );
        }

    }

    /**
     * Opens the document type management. It is bound to plain F7 and enabled at construction.
     */
    abstract class AbstractDocTypeManagementAction extends AbstractAction {

        public AbstractDocTypeManagementAction() {
            putValue(NAME, "Dokumentarten verwalten");
            putValue(MNEMONIC_KEY, (int) 'D');
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("mimetypes", "x-office-document"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("mimetypes", "x-office-document")
            );
        }

    }

    /**
     * Bound to plain F10, which the retention-period deletion action avoids by adding Ctrl.
     */
    abstract class AbstractIsoImageManagementAction extends AbstractAction {

        public AbstractIsoImageManagementAction() {
            putValue(NAME, "ISO-Abbilder verwalten");
            putValue(MNEMONIC_KEY, (int) 'I');
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("mimetypes", "application-x-cd-image"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("mimetypes", "application-x-cd-image")
            );
        }

    }

    /**
     * Bound to plain F8 and enabled at construction.
     */
    abstract class AbstractSenderManagementAction extends AbstractAction {

        public AbstractSenderManagementAction() {
            putValue(NAME, "Absender verwalten");
            putValue(MNEMONIC_KEY, (int) 'S');
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("apps", "office-address-book"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("apps", "office-address-book")
            );
        }

    }

    /**
     * Has no accelerator, so only the mnemonic key code of 'B' or a click triggers it.
     */
    abstract class AbstractUserManagementAction extends AbstractAction {

        public AbstractUserManagementAction() {
            putValue(NAME, "Benutzer verwalten");
            putValue(MNEMONIC_KEY, (int) 'B');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("places", "user-identity"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("places", "user-identity")
            );
        }

    }

    /**
     * Starts disabled and is bound to Ctrl+N. It stays unusable until a caller enables it.
     */
    abstract class AbstractEditDocumentAction extends AbstractAction {

        public AbstractEditDocumentAction() {
            setEnabled(false);
            putValue(NAME, "Dokument ändern");
            putValue(SHORT_DESCRIPTION, "Die Metadaten zu diesem Dokument ändern");
            putValue(MNEMONIC_KEY, (int) 'N');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-save-as"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "document-save-as")
            );
        }

    }

    /**
     * Disabled at construction and bound to Ctrl+T. Its tooltip describes saving the document into
     * a folder.
     */
    abstract class AbstractExportDocumentAction extends AbstractAction {

        public AbstractExportDocumentAction() {
            setEnabled(false);
            putValue(NAME, "Dokument exportieren");
            putValue(SHORT_DESCRIPTION, "Das Dokument in einem Ordner speichern");
            putValue(MNEMONIC_KEY, (int) 'T');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-export"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "document-export")
            );
        }

    }

    /**
     * Disabled at construction and bound to Ctrl+M. It shares the "mail-mark-unread" icon with the
     * mark-unread action further down.
     */
    abstract class AbstractEVAMailAction extends AbstractAction {

        public AbstractEVAMailAction() {
            setEnabled(false);
            putValue(NAME, "Dokument per E-Mail versenden");
            putValue(SHORT_DESCRIPTION, "Das Dokument per E-Mail versenden");
            putValue(MNEMONIC_KEY, (int) 'M');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "mail-mark-unread"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "mail-mark-unread")
            );
        }

    }

    /**
     * Starts disabled. It uses Alt rather than Ctrl as the accelerator modifier, giving Alt+E.
     */
    abstract class AbstractEPAExportAction extends AbstractAction {

        public AbstractEPAExportAction() {
            setEnabled(false);
            putValue(NAME, "Dokument in die ePA hochladen");
            putValue(SHORT_DESCRIPTION, "Das Dokument in die elektronische Patientenakte hochladen");
            putValue(MNEMONIC_KEY, (int) 'E');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.ALT_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("epa", "ePAIcon"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("epa", "ePAIcon")
            );
        }

    }

    /**
     * Starts disabled. Its mnemonic and Alt+E accelerator are the same as those of the ePA upload
     * action above.
     */
    abstract class AbstractAutomedicExportAction extends AbstractAction {

        public AbstractAutomedicExportAction() {
            setEnabled(false);
            putValue(NAME, "Dokument in automedic exportieren");
            putValue(SHORT_DESCRIPTION, "Das Dokument in die automedic-App exportieren");
            putValue(MNEMONIC_KEY, (int) 'E');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.ALT_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("devices", "phone"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("devices", "phone")
            );
        }

    }

    /**
     * Enabled explicitly, which matches AbstractAction's default, unlike the surrounding document
     * actions that start disabled.
     */
    abstract class AbstractShowExtDocumentAction extends AbstractAction {

        public AbstractShowExtDocumentAction() {
            setEnabled(true);
            putValue(NAME, "Dokument in externem Programm öffnen");
            putValue(SHORT_DESCRIPTION, "Öffnet das Dokument mit dem für dessen Dateityp hinterlegten Standardprogramm");
            putValue(MNEMONIC_KEY, (int) 'D');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F11, ActionEvent.ALT_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-open"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "document-open")
            );
        }

    }

    /**
     * Starts disabled and is bound to the plain Up arrow, the same stroke as the previous file
     * action.
     */
    abstract class AbstractPreviousDocumentAction extends AbstractAction {

        public AbstractPreviousDocumentAction() {
            setEnabled(false);
            putValue(NAME, "Vorheriges Dokument");
            putValue(SHORT_DESCRIPTION, "Vorheriges Dokument");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "go-up"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "go-up")
            );
        }

    }

    /**
     * Starts disabled and is bound to the plain Down arrow, the same stroke as the next file
     * action.
     */
    abstract class AbstractNextDocumentAction extends AbstractAction {

        public AbstractNextDocumentAction() {
            setEnabled(false);
            putValue(NAME, "Nächstes Dokument");
            putValue(SHORT_DESCRIPTION, "Nächstes Dokument");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "go-down"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "go-down")
            );
        }

    }

    /**
     * Has neither icon nor accelerator and stays enabled from the start.
     */
    abstract class AbstractPageSetupAction extends AbstractAction {

		public AbstractPageSetupAction() {
			putValue(NAME, "Seite einrichten");
			putValue(SHORT_DESCRIPTION, "Öffnet einen Dialog zum Einrichten der Druckseiten.");
            putValue(MNEMONIC_KEY, (int) 'E');
		}
		
	}
    
    /**
     * Built like the page setup action, with only a name, a tooltip and a mnemonic.
     */
    abstract class AbstractHeaderAndFooterSetupAction extends AbstractAction {

		public AbstractHeaderAndFooterSetupAction() {
			putValue(NAME, "Kopf- und Fußzeilen einrichten");
			putValue(SHORT_DESCRIPTION, "Öffnet einen Dialog zum Einrichten von Kopf- und Fußzeilen.");
            putValue(MNEMONIC_KEY, (int) 'K');
		}
		
	}   
    
    /**
     * Starts disabled. The "(Strg+P)" in its tooltip repeats the Ctrl+P accelerator as text.
     */
    abstract class AbstractPrintAction extends AbstractAction {

        public AbstractPrintAction() {
            setEnabled(false);
            putValue(NAME, "Drucken");
            putValue(SHORT_DESCRIPTION, "Drucken  (Strg+P)");
            putValue(MNEMONIC_KEY, (int) 'D');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-print"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "document-print")
            );
        }

    }
    
    /**
     * Alt+F4 is set as the menu accelerator for quitting. The tooltip names the application.
     */
    abstract class AbstractExitProgAction extends AbstractAction {

        public AbstractExitProgAction() {
            putValue(NAME, "Beenden");
            putValue(SHORT_DESCRIPTION, "EVA Archiv beenden");
            putValue(MNEMONIC_KEY, (int) 'B');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.ALT_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "application-exit"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "application-exit")
            );
        }
    }

    /**
     * Enabled from the start. It has no accelerator, only the mnemonic key code of 'B'.
     */
    abstract class AbstractAboutAction extends AbstractAction {

        public AbstractAboutAction() {
            putValue(NAME, "Über EVA Archiv");
            putValue(MNEMONIC_KEY, (int) 'B');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "help-about"));
            putValue(
                    LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "help-about")
            );
        }
    }

    /**
     * Has a mnemonic and icons but no tooltip and no accelerator.
     */
    abstract class AbstractRemoteMaintenanceAction extends AbstractAction {

        public AbstractRemoteMaintenanceAction() {
            putValue(NAME, "Fernwartung");
            putValue(MNEMONIC_KEY, (int) 'F');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("apps", "krfb"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("apps", "krfb"));
        }
    }

    /**
     * Bound to plain F1 and enabled at construction.
     */
    abstract class AbstractShowManualAction extends AbstractAction {

        public AbstractShowManualAction() {
            putValue(NAME, "Handbuch");
            putValue(MNEMONIC_KEY, (int) 'H');
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("categories", "system-help"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("categories", "system-help"));
        }
    }

    /**
     * Has no accelerator and no tooltip, only a name, a mnemonic and icons.
     */
    abstract class AbstractUpdateAction extends AbstractAction {

        public AbstractUpdateAction() {
            putValue(NAME, "Auf Updates überprüfen");
            putValue(MNEMONIC_KEY, (int) 'U');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("apps", "system-software-update"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("apps", "system-software-update"));
        }
    }

    /**
     * Enabled at construction, with no accelerator and no tooltip.
     */
    abstract class AbstractTestSrvConnectAction extends AbstractAction {

        public AbstractTestSrvConnectAction() {
            putValue(NAME, "Verbindung zum EVA Server testen");
            putValue(MNEMONIC_KEY, (int) 'V');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "network-connect"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "network-connect"));
        }
    }

    /**
     * Ctrl+Q triggers it when it is in a menu. Its unread counterpart below has no accelerator.
     */
    abstract class AbstractMarkReadAction extends AbstractAction {

        public AbstractMarkReadAction() {
            putValue(NAME, "Als gelesen markieren");
            putValue(MNEMONIC_KEY, (int) 'G');
            putValue(ACCELERATOR_KEY,
                    KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "mail-mark-read"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "mail-mark-read"));
        }
    }

    /**
     * Has only a mnemonic and icons; no keystroke is bound.
     */
    abstract class AbstractMarkUnreadAction extends AbstractAction {

        public AbstractMarkUnreadAction() {
            putValue(NAME, "Als ungelesen markieren");
            putValue(MNEMONIC_KEY, (int) 'U');
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "mail-mark-unread"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "mail-mark-unread"));
        }
    }

    /**
     * Page navigation actions set no mnemonic and rely on the bare arrow and Home/End keys. This
     * one uses the Left arrow.
     */
    abstract class AbstractPageBackwardAction extends AbstractAction {

        public AbstractPageBackwardAction() {
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "go-previous"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "go-previous"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
            putValue(NAME, "Vorherige Seite");
            putValue(SHORT_DESCRIPTION, "Vorherige Seite");
        }
    }

    /**
     * Forward paging on the plain Right arrow, mirroring the backward action.
     */
    abstract class AbstractPageForwardAction extends AbstractAction {

        public AbstractPageForwardAction() {
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "go-next"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "go-next"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
            putValue(NAME, "Nächste Seite");
            putValue(SHORT_DESCRIPTION, "Nächste Seite");
        }
    }

    /**
     * Jumps to the first page through the plain Home key.
     */
    abstract class AbstractFirstPageAction extends AbstractAction {

        public AbstractFirstPageAction() {
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "go-first-view"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "go-first-view"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0));
            putValue(NAME, "Erste Seite");
            putValue(SHORT_DESCRIPTION, "Erste Seite");
        }
    }

    /**
     * Jumps to the last page through the plain End key.
     */
    abstract class AbstractLastPageAction extends AbstractAction {

        public AbstractLastPageAction() {
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "go-last-view"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "go-last-view"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_END, 0));
            putValue(NAME, "Letzte Seite");
            putValue(SHORT_DESCRIPTION, "Letzte Seite");
        }

    }

    /**
     * Takes the Preferences node from its caller, so the same action can reflect settings stored
     * under different nodes.
     */
    abstract class AbstractShowThumbnailAction extends AbstractAction {

        public AbstractShowThumbnailAction(final Preferences preferences) {
            putValue(NAME, "Vorschaubilder");
            // The selected state comes from ConfigurationSettings.showThumbnail with the given
            // preferences and a null second argument. It is read once at construction.
            putValue(SELECTED_KEY, ConfigurationSettings.showThumbnail(preferences, null));
            putValue(SHORT_DESCRIPTION, "Vorschaubilder anzeigen");
            putValue(MNEMONIC_KEY, (int) 'V');
        }

    }

    /**
     * Enabled at construction, with icons, a tooltip and a mnemonic but no accelerator.
     */
    abstract class AbstractChooseColorAction extends AbstractAction {

        public AbstractChooseColorAction() {
            putValue(SMALL_ICON, Icons.getSmallImageIcon("apps", "preferences-desktop-color"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("apps", "preferences-desktop-color"));
            putValue(MNEMONIC_KEY, (int) 'F');
            putValue(NAME, "Farbe wählen");
            putValue(SHORT_DESCRIPTION, "Öffnet einen Dialog zum Auswählen einer Farbe");
        }

    }

    /**
     * Same structure as the color chooser action. It uses the mnemonic key code of 'A'.
     */
    abstract class AbstractChooseFontAction extends AbstractAction {

        public AbstractChooseFontAction() {
            putValue(SMALL_ICON, Icons.getSmallImageIcon("apps", "preferences-desktop-font"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("apps", "preferences-desktop-font"));
            putValue(MNEMONIC_KEY, (int) 'A');
            putValue(NAME, "Schriftart");
            putValue(SHORT_DESCRIPTION, "Öffnet einen Dialog zum Auswählen einer Schriftart");
        }

    }

    /**
     * Enabled from the start and has no mnemonic or accelerator. It reuses the apply action's
     * "dialog-ok-apply" icon.
     */
    abstract class AbstractSavePageRotationsAction extends AbstractAction {

        public AbstractSavePageRotationsAction() {
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok-apply"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-ok-apply"));
            putValue(NAME, "Bilddrehung speichern");
            putValue(SHORT_DESCRIPTION, "Speichert die Drehung einzelner Seiten "
                + "dieses Dokuments permanent in der Datenbank");
        }

    }

}

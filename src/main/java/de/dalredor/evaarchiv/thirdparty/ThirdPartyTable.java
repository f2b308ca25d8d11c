/*
 * Builds a Swing table that lists bundled third-party components with their version, vendor,
 * authors, project URI and license, and opens a license text when its cell is clicked. The
 * constructor calls initTable, which installs the model, lets fillTable append one entry per
 * component, and then sizes and styles the columns. While filling, fillTable records each row's
 * project URI under column 4 and its license URL under column 5 in tableHash, keyed by model row
 * and column. A mouse listener maps each release point back to model coordinates, looks up that
 * key and shows a dialog when the stored value is a URL.
 */
package de.dalredor.evaarchiv.thirdparty;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.gui.ShowURLDialog;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JTable;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Extends JXTable for its column control button, highlighters and sorting support; all content is
 * filled once, from the constructor, and not changed afterwards by this class.
 */
public class ThirdPartyTable extends JXTable {

    /**
     * Instance field initializers run before this body executes, so tableModel, tableCellRenderer
     * and tableHash already exist here although they are declared below the constructor.
     */
    public ThirdPartyTable() {
        initTable();
    }

    /**
     * Receives one entry per add call in fillTable; initTable configures column indexes 0 to 5, so
     * the model must expose at least six columns or getColumn(5) fails.
     */
    private ThirdPartyTableModel tableModel = new ThirdPartyTableModel();
    /**
     * Installed as the default renderer for Object.class, so it draws every cell whose column
     * class has no more specific renderer.
     */
    private ThirdPartyTableCellRenderer tableCellRenderer = new ThirdPartyTableCellRenderer();
    // maps "modelRow modelColumn" to the URI or license URL shown in that cell
    private HashMap<String, Object> tableHash = new HashMap<>();

    /**
     * Order matters: the model must be set before getColumn(0..5) can find its columns, and
     * fillTable must run before the viewport height is computed from the row count.
     */
    private void initTable() {
        this.setModel(tableModel);
        fillTable();
        // When the user drags a column edge, only the neighbouring column gives or takes the
        // width, so the other columns keep their sizes.
        this.setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);
        this.getTableHeader().setReorderingAllowed(false);
        this.getTableHeader().setResizingAllowed(true);
        this.setDefaultRenderer(Object.class, tableCellRenderer);
        // The six preferred widths add up to 1080 pixels; they are starting hints, because with an
        // auto-resize mode other than off the table still fits its columns to the viewport width.
        this.getColumnModel().getColumn(0).setPreferredWidth(140);
        this.getColumnModel().getColumn(1).setPreferredWidth(60);
        this.getColumnModel().getColumn(2).setPreferredWidth(180);
        this.getColumnModel().getColumn(3).setPreferredWidth(150);
        this.getColumnModel().getColumn(4).setPreferredWidth(200);
        this.getColumnModel().getColumn(5).setPreferredWidth(350);
        // The column control button lets the user hide columns, which shifts view column indexes;
        // this is why the click handler converts them back to model indexes.
        this.setColumnControlVisible(true);
        this.setShowGrid(false);
        // With both row and column selection off, clicks select nothing, and their only effect is
        // the link handling in the mouse listener below.
        this.setColumnSelectionAllowed(false);
        this.setRowSelectionAllowed(false);
        // Stretching the table to the viewport height means clicks in the empty area below the
        // last row still reach the listener, where rowAtPoint returns -1 and the handler returns
        // early.
        this.setFillsViewportHeight(true);
        // rowHeight is the inherited JTable field holding the current row height; with a base
        // height of 16 pixels, rows become 21 pixels tall.
        this.setRowHeight(rowHeight + 5);
        // Alternate row striping takes over from the grid lines, which are switched off above, as
        // the visual separator between rows.
        this.setHighlighters(new Highlighter[]{HighlighterFactory.createAlternateStriping()});
        // The preferred viewport is as wide as the columns' current total width and as tall as all
        // rows together; for example, if the model reports 26 rows, one per entry added in
        // fillTable, at 21 pixels each, the height is 546 pixels.
        Dimension viewSize = new Dimension();
        viewSize.width = this.getColumnModel().getTotalColumnWidth();
        viewSize.height = tableModel.getRowCount() * this.getRowHeight();
        this.setPreferredScrollableViewportSize(viewSize);
        // Acts on mouse release; the event source is this table, cast to JTable for its
        // hit-testing and index-conversion methods.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                JTable table = (JTable) e.getSource();
                Point p = new Point(e.getX(), e.getY());
                int row = table.rowAtPoint(p);
                int col = table.columnAtPoint(p);
                // rowAtPoint and columnAtPoint return -1 when the point lies outside every row or
                // column, so nothing is looked up for such a point.
                if (row == -1 || col == -1) {
                    return;
                }
                // tableHash keys use model indexes, so the view indexes are converted first;
                // otherwise a sorted view or one with hidden columns would resolve to another
                // cell. For example, if sorting moves model row 3 to view row 0, a click on the
                // license cell there still looks up "3 5".
                row = table.convertRowIndexToModel(row);
                col = table.convertColumnIndexToModel(col);
                // The key is built exactly as fillTable builds it: the model row, one space, then
                // the model column.
                Object obj = tableHash.get(row + " " + col);
                // Cells without a stored value, such as those in columns 0 to 3, end here, and so
                // do keys whose stored value is null.
                if (obj == null) {
                    return;
                }
                // Only values whose class is exactly URL, that is, the license links stored under
                // column 5, lead to a dialog; the URI values stored under column 4 pass through
                // this check without effect.
                if (obj.getClass().equals(URL.class)) {
                    // The dialog is created with null as its first argument and receives the
                    // license URL to show.
                    new ShowURLDialog(null, (URL) obj);
                }
            }
        });
    }

    /**
     * Every entry follows the same steps: advance the row number (except for row 0), load the
     * license resource, describe the license, build the ThirdPartyCode entry, store its URI and
     * URL under the row's two keys, and append it to the model. The row number in the keys matches
     * the model row only as long as the model starts empty and each block appends exactly one
     * entry.
     */
    private void fillTable() {
        // The version file is given as a relative path, so it is resolved against the process's
        // working directory; if Misc.getProperties returns null, an empty Properties takes its
        // place and every lookup below falls back to its default.
        Properties versionProperties = Misc.getProperties(new File("evaarchiv.ver"));
        if (versionProperties == null) {
            versionProperties = new Properties();
        }
        URI uri = null;
        // rowCount supplies the row part of the tableHash keys, and row holds its string form,
        // starting at "0".
        int rowCount = 0;
        String row = String.valueOf(rowCount);
        // The license text is looked up by resource path; whatever this returns becomes both the
        // license's URL and the value stored under column 5.
        URL url = Misc.getURL("/licenses/MiGLayout.txt");
        License license = new License("Berkeley Software Distribution");
        license.setAbbreviation("BSD");
        license.setVersion("3-clause-BSD");
        license.setUrl(url);
        // The URI constructor declares the checked URISyntaxException, so each literal is parsed
        // in its own try block, and a parse failure is only logged as a warning.
        try {
            uri = new URI("http://www.miglayout.com");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        ThirdPartyCode thirdPartyCode = new ThirdPartyCode("MiGLayout");
        // The second argument is returned when the key is absent, so a component missing from the
        // version file shows the literal "unbekannt" instead of null.
        thirdPartyCode.setVersion(versionProperties.getProperty("MiGLayoutCore.version", "unbekannt"));
        thirdPartyCode.setVendor("MiG InfoCom AB");
        thirdPartyCode.getAuthors().add("Mikael Grev");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);

        // For row 0 this stores the keys "0 4" and "0 5", the same strings the mouse listener
        // builds for a click on those model cells.
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        // Appending after the keys are stored causes no gap, because nothing reads tableHash until
        // a mouse release, which can only happen after construction.
        tableModel.add(thirdPartyCode);

        // Each later block advances the counter before building its keys, so this entry's keys
        // become "1 4" and "1 5".
        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/SwingX.txt");
        license = new License("GNU Lesser General Public License");
        license.setAbbreviation("LGPL");
        license.setVersion("2.1");
        license.setUrl(url);
        try {
            uri = new URI("http://java.net/projects/swingx/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("SwingX");
        // Each entry reads its own properties key, which must match the key used in the version
        // file exactly, or the default is shown.
        thirdPartyCode.setVersion(versionProperties.getProperty("SwingX.version", "unbekannt"));
        thirdPartyCode.setVendor("Oracle Corporation/SwingLabs");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/TwelveMonkeysImageIO.txt");
        license = new License("Berkeley Software Distribution");
        license.setAbbreviation("BSD");
        license.setVersion("3-clause-BSD");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/haraldk/TwelveMonkeys/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("TwelveMonkeys ImageIO");
        thirdPartyCode.setVersion(versionProperties.getProperty("TwelveMonkeysImageIOCore.version", "unbekannt"));
        thirdPartyCode.setVendor("Harald Kuhr");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);

        // Row 2 stores its keys as "2 4" and "2 5".
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/oxygen.txt");
        license = new License("GNU Lesser General Public License");
        license.setAbbreviation("LGPL");
        license.setVersion("3");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/KDE/oxygen-icons/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("Oxygen icon theme");
        // Unlike the other entries, this version is a fixed literal and is not read from the
        // version properties, so editing the properties file does not change it.
        thirdPartyCode.setVersion("4.14.3");
        thirdPartyCode.setVendor("K Desktop Environment (KDE)");
        thirdPartyCode.getAuthors().add("The Oxygen Team");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/morena.txt");
        license = new License("Kommerziell");
        license.setAbbreviation("");
        license.setVersion("");
        license.setUrl(url);
        try {
            uri = new URI("http://www.gnome.eu/");
        } catch (URISyntaxException e) {
            // Here and in the next three blocks, the warning logs only the exception message,
            // while the other blocks log toString, which also includes the exception class name.
            Constants.LOGGER.warning(e.getMessage());
        }
        thirdPartyCode = new ThirdPartyCode("Morena - Image Acquisition Framework");
        thirdPartyCode.setVersion(versionProperties.getProperty("Morena.version", "unbekannt"));
        thirdPartyCode.setVendor("Gnome Ltd.");
        // An empty string is added as author, so this entry's authors list holds one blank element
        // rather than being empty.
        thirdPartyCode.getAuthors().add("");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/lgpl-3.0.txt");
        license = new License("GNU Lesser General Public License");
        license.setAbbreviation("LGPL");
        license.setVersion("3");
        license.setUrl(url);
        try {
            uri = new URI("http://thorntonzone.com/manuals/Compression/Fax,%20IBM%20MMR/MMSC/mmsc/index.html");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.getMessage());
        }
        thirdPartyCode = new ThirdPartyCode("mmsc - sane, twain, sff-ImageIO");
        thirdPartyCode.setVersion(versionProperties.getProperty("Twain.version", "unbekannt"));
        thirdPartyCode.setVendor("mm's computing");
        thirdPartyCode.getAuthors().add("Michael Meiwald");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        // Row 5 stores its keys as "5 4" and "5 5"; the counter has now been advanced five times
        // since row 0.
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/J2PrinterWorksBinaryLicense.txt");
        license = new License("Kommerziell");
        license.setAbbreviation("");
        license.setVersion("");
        license.setUrl(url);
        try {
            uri = new URI("http://www.wildcrest.com/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.getMessage());
        }
        thirdPartyCode = new ThirdPartyCode("J2PrinterWorks");
        thirdPartyCode.setVersion(versionProperties.getProperty("J2PrinterWorks.version", "unbekannt"));
        thirdPartyCode.setVendor("Wildcrest Associates");
        // As in row 4, a blank author is added, leaving one empty element in the list.
        thirdPartyCode.getAuthors().add("");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        // The same license resource path is requested again in the next block; each row still gets
        // its own column 5 key, so a click on either row finds its own entry.
        url = Misc.getURL("/licenses/lgpl-2.1.txt");
        license = new License("GNU Lesser General Public License");
        license.setAbbreviation("LGPL");
        license.setVersion("2.1");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/twall/jna/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.getMessage());
        }
        thirdPartyCode = new ThirdPartyCode("Java Native Access (JNA)");
        thirdPartyCode.setVersion(versionProperties.getProperty("JNA.version", "unbekannt"));
        thirdPartyCode.setVendor("Timothy Wall");
        thirdPartyCode.getAuthors().add("Timothy Wall");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/lgpl-2.1.txt");
        license = new License("GNU Lesser General Public License");
        license.setAbbreviation("LGPL");
        license.setVersion("2.1");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/NeuronRobotics/nrjavaserial");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("nrjavaserial");
        thirdPartyCode.setVersion(versionProperties.getProperty("Nrjavaserial.version", "unbekannt"));
        thirdPartyCode.setVendor("Neuron Robotics");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        // Several following rows request this same license resource, but each block builds its own
        // License object, so changing one row's license leaves the others unchanged.
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/rkalla/imgscalr");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("imgscalr - Java Image Scaling Library");
        thirdPartyCode.setVersion(versionProperties.getProperty("Imgscalr.version", "unbekannt"));
        thirdPartyCode.setVendor("The Buzz Media, LLC");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("http://www.icesoft.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("ICEpdf");
        thirdPartyCode.setVersion(versionProperties.getProperty("ICEpdfCore.version", "unbekannt"));
        thirdPartyCode.setVendor("Icesoft Technologies Inc.");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://openhms.sourceforge.io/rmiio/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("RMIIO");
        thirdPartyCode.setVersion(versionProperties.getProperty("RMIIO.version", "unbekannt"));
        thirdPartyCode.setVendor("Health Market Science");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            // This project URI also appears in several of the following rows; each row stores it
            // under its own "row 4" key.
            uri = new URI("https://commons.apache.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("ApacheCommonsLang");
        thirdPartyCode.setVersion(versionProperties.getProperty("ApacheCommonsLang.version", "unbekannt"));
        thirdPartyCode.setVendor("The Apache Software Foundation");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://commons.apache.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("ApacheCommonsIO");
        thirdPartyCode.setVersion(versionProperties.getProperty("ApacheCommonsIO.version", "unbekannt"));
        thirdPartyCode.setVendor("The Apache Software Foundation");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://commons.apache.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("ApacheCommonsLogging");
        thirdPartyCode.setVersion(versionProperties.getProperty("ApacheCommonsLogging.version", "unbekannt"));
        thirdPartyCode.setVendor("The Apache Software Foundation");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        // Row 15 stores its keys as "15 4" and "15 5".
        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://commons.apache.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("ApacheCommonsCSV");
        thirdPartyCode.setVersion(versionProperties.getProperty("ApacheCommonsCSV.version", "unbekannt"));
        thirdPartyCode.setVendor("The Apache Software Foundation");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://commons.apache.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("ApacheCommonsText");
        thirdPartyCode.setVersion(versionProperties.getProperty("ApacheCommonsText.version", "unbekannt"));
        thirdPartyCode.setVendor("The Apache Software Foundation");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://commons.apache.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("Log4j-api");
        thirdPartyCode.setVersion(versionProperties.getProperty("Log4j-api.version", "unbekannt"));
        thirdPartyCode.setVendor("The Apache Software Foundation");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/jideSLA.htm");
        // Like the other entries with an empty abbreviation and version, this license carries only
        // a name and the resource URL.
        license = new License("Komerziell");
        license.setAbbreviation("");
        license.setVersion("");
        license.setUrl(url);
        try {
            uri = new URI("http://www.jidesoft.com/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("JIDE Ultimate Suite");
        thirdPartyCode.setVersion(versionProperties.getProperty("JIDECommon.version", "unbekannt"));
        thirdPartyCode.setVendor("JIDE Software");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://pdfbox.apache.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("Apache PDFBox");
        thirdPartyCode.setVersion(versionProperties.getProperty("ApachePDFBox.version", "unbekannt"));
        thirdPartyCode.setVendor("The Apache Software Foundation");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        // Row 19 stores its keys as "19 4" and "19 5".
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/srikanth-lingala/zip4j/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("Zip4j");
        thirdPartyCode.setVersion(versionProperties.getProperty("Zip4j.version", "unbekannt"));
        thirdPartyCode.setVendor("Srikanth Reddy Lingala");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/ApacheLICENSE-2.0.txt");
        license = new License("Apache License");
        license.setAbbreviation("");
        license.setVersion("2.0");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/Fazecast/jSerialComm/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("jSerialComm");
        thirdPartyCode.setVersion(versionProperties.getProperty("jSerialComm.version", "unbekannt"));
        thirdPartyCode.setVendor("Fazecast, Inc.");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/bridj.txt");
        // The MIT-licensed rows set an empty version string, unlike the versioned licenses above,
        // which carry a number such as "2.0" or "2.1".
        license = new License("MIT License");
        license.setAbbreviation("MIT");
        license.setVersion("");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/nativelibs4java/BridJ/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("BridJ");
        thirdPartyCode.setVersion(versionProperties.getProperty("BridJ.version", "unbekannt"));
        thirdPartyCode.setVendor("Olivier Chafik");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/webcamCapture.txt");
        license = new License("MIT License");
        license.setAbbreviation("MIT");
        license.setVersion("");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/sarxos/webcam-capture/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("Webcam Capture");
        thirdPartyCode.setVersion(versionProperties.getProperty("WebcamCapture.version", "unbekannt"));
        thirdPartyCode.setVendor("Bartosz Firyn");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        // Row 24 stores its keys as "24 4" and "24 5".
        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/slf4j-api.txt");
        license = new License("MIT License");
        license.setAbbreviation("MIT");
        license.setVersion("");
        license.setUrl(url);
        try {
            uri = new URI("https://www.slf4j.org/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("SLF4J-api");
        thirdPartyCode.setVersion(versionProperties.getProperty("SLF4J-api.version", "unbekannt"));
        thirdPartyCode.setVendor("QOS.ch");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);

        // This is the last entry, model row 25. A new component goes after it as a copy of one
        // block, advancing rowCount first so its keys continue at "26 4" and "26 5".
        rowCount++;
        row = String.valueOf(rowCount);
        url = Misc.getURL("/licenses/lGoodDatePicker.txt");
        license = new License("MIT License");
        license.setAbbreviation("MIT");
        license.setVersion("");
        license.setUrl(url);
        try {
            uri = new URI("https://github.com/LGoodDatePicker/LGoodDatePicker/");
        } catch (URISyntaxException e) {
            Constants.LOGGER.warning(e.toString());
        }
        thirdPartyCode = new ThirdPartyCode("LGoodDatePicker");
        thirdPartyCode.setVersion(versionProperties.getProperty("LGoodDatePicker.version", "unbekannt"));
        // The vendor is set to an empty string rather than left unset.
        thirdPartyCode.setVendor("");
        thirdPartyCode.setUri(uri);
        thirdPartyCode.setLicense(license);
        tableHash.put(row + " 4", uri);
        tableHash.put(row + " 5", url);
        tableModel.add(thirdPartyCode);
    }

}

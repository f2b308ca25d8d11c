package de.dalredor.evaarchiv.util;

import com.aspose.imaging.Image;
import com.aspose.imaging.fileformats.tiff.TiffFrame;
import com.aspose.imaging.fileformats.tiff.TiffImage;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.SortableComboBoxModel;
import com.jidesoft.grid.ComboBoxShrinkSearchableSupport;
import com.jidesoft.swing.ComboBoxSearchable;
import com.twelvemonkeys.imageio.metadata.Entry;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.EVAJavaCouplingInterface.EVAPatient;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.EPADocument;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.MappingCode;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.FormStampDialog;
import de.dalredor.evaarchiv.gui.OkDialog;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.MaskFormatter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.imgscalr.Scalr;

public class Misc
{
	/**
	 * This map is filled only by isLicenseActive and is never cleared.
	 */
	private static final HashMap<String, HashMap<String, Boolean>> uciLicenseMap = new HashMap<>(); // Schlüssel ist UCI, Wert ordnet Lizenz-IDs ihren Status zu
	
	
	/**
	 * Ermittelt den absoluten Pfad des Java-Programms (inkl. javaw.exe).
	 * 
	 * @param use_java_updater true, wenn java für den Updater verwendet werden soll
	 * @return Absoluter Pfad des Java-Programms (inkl. javaw.exe).
	 */
	public static String getJavaBin(boolean use_java_updater)
	{
		// Runtimes are looked up under "jre" in the working directory. For the updater the order
		// is updater, evaclient, evaarchiv; otherwise it is evaarchiv, then evaclient. The last
		// choice is returned without checking that it is executable.
		String dir = System.getProperty("user.dir") + File.separator + "jre" + File.separator;
		String java = (Constants.OS_NAME.toLowerCase().contains("windows") ? "javaw.exe" : "java"); // Linux
		String java_path;
		if (use_java_updater)
		{
			if (new File(dir + "updater/bin/" + java).canExecute())
				java_path = dir + "updater" + File.separator + "bin" + File.separator + java;
			else if (new File(dir + "evaclient/bin/" + java).canExecute())
				java_path = dir + "evaclient" + File.separator + "bin" + File.separator + java;
			else
				java_path = dir + "evaarchiv" + File.separator + "bin" + File.separator + java;
		}
		else
		{
			if (new File(dir + "evaarchiv/bin/" + java).canExecute())
				java_path = dir + "evaarchiv" + File.separator + "bin" + File.separator + java;
			else
				java_path = dir + "evaclient" + File.separator + "bin" + File.separator + java;
		}
		// On Linux, errors while adjusting the helper file are ignored, and the chosen path is
		// returned either way.
		if (Constants.OS_NAME.toLowerCase().contains("linux"))
		{
			try
			{
				Path path = Paths.get(java_path);
				if ((path.getNameCount() > 2) && (path.endsWith("bin/java")))
				{
					File file = path.getParent().getParent().resolve("lib/jspawnhelper").toFile();
					if (file.exists() && (file.isDirectory() == false))
						file.setExecutable(true);
				}
			}
			catch (RuntimeException nfe) { }
		}
		return java_path;
	} // END: getJavaBin()
	
	
	/**
	 * Ermittelt den absoluten Pfad des Java-Programms aus dem Verzeichnis "jrex64" (inkl. javaw.exe).
	 * 
	 * @return Absoluter Pfad des Java-Programms oder ein leerer String, wenn es dort nicht ausführbar ist
	 */
	public static String getJavaBinX64()
	{
		// Unlike getJavaBin there is no fallback. An empty string means no executable runtime was
		// found under "jrex64/evaarchiv", and callers must test for it.
		String dir = System.getProperty("user.dir") + File.separator + "jrex64" + File.separator;
		String java = (Constants.OS_NAME.toLowerCase().contains("windows") ? "javaw.exe" : "java"); // Linux
		String java_path = "";
		if (new File(dir + "evaarchiv/bin/" + java).canExecute())
		{
			java_path = dir + "evaarchiv" + File.separator + "bin" + File.separator + java;
			if (Constants.OS_NAME.toLowerCase().contains("linux"))
			{
				try
				{
					Path path = Paths.get(java_path);
					if ((path.getNameCount() > 2) && (path.endsWith("bin/java")))
					{
						File file = path.getParent().getParent().resolve("lib/jspawnhelper").toFile();
						if (file.exists() && (file.isDirectory() == false))
							file.setExecutable(true);
					}
				}
				catch (RuntimeException nfe) { }
			}
		}
		return java_path;
	} // END: getJavaBinX64()
	
	
	/**
	 * Convertiert das übergebene Color-Objekt in eine HTML-kompatible color-Angabe.
	 * 
	 * @param color Color, das konvertiert werden soll
	 * @return convertiertes Color-Objekt in Form einer HTML-Angabe
	 */
	public static String mapColorToHtmlColor(Color color)
	{
		// A null colour renders as black. For example, new Color(255, 0, 0) gives
		// "color=rgb(255,0,0)".
		if (color == null) color = Color.BLACK;
		return "color=rgb(" + color.getRed() + "," + color.getGreen() + "," + color.getBlue() + ")";
	} // END: mapColorToHtmlColor()
	
	
	/**
	 * Konvertiert die übergebene Schriftgröße in einen ausreichend ähnlichen HTML-Wert.
	 * 
	 * @param size Schriftgröße, die konvertiert werden soll
	 * @return Konvertierter HTML-Wert
	 */
	public static String mapFontSizeToHtmlSize(int size)
	{
		// Only these exact point sizes map to relative HTML sizes. Any other size, such as 14,
		// gives "+0".
		switch (size)
		{
			case 8:  return "size=-3";
			case 10: return "size=-2";
			case 12: return "size=-1";
			case 18: return "size=+1";
			case 24: return "size=+2";
			case 36: return "size=+3";
			default: return "size=+0";
		}
	} // END: mapFontSizeToHtmlSize()
	
	
	/**
	 * Wandelt den formattierten String in einen HTML-String um.
	 * 
	 * @param line Formattierter String, der modifiziert werden soll
	 * @param attributes SimpleAttributeSet mit den Formatierungsangaben zu dem formattierten String
	 * @return HTML-String, welcher dem formattierten String entspricht
	 */
	public static String getLineStringHtml(String line, SimpleAttributeSet attributes)
	{
		StringBuilder stringHtml = new StringBuilder();
		// Tags close in reverse order of opening so the nesting stays valid.
		if (StyleConstants.isBold(attributes)) stringHtml.append("<b>");
		if (StyleConstants.isItalic(attributes)) stringHtml.append("<i>");
		if (StyleConstants.isUnderline(attributes)) stringHtml.append("<u>");
		stringHtml.append("<font ");
		stringHtml.append("face=\"").append(StyleConstants.getFontFamily(attributes)).append("\" ");
		stringHtml.append(mapFontSizeToHtmlSize(StyleConstants.getFontSize(attributes))).append(" ");
		stringHtml.append(mapColorToHtmlColor(StyleConstants.getForeground(attributes))).append(">");
		stringHtml.append(line);
		stringHtml.append("</font>");
		if (StyleConstants.isUnderline(attributes)) stringHtml.append("</u>");
		if (StyleConstants.isItalic(attributes)) stringHtml.append("</i>");
		if (StyleConstants.isBold(attributes)) stringHtml.append("</b>");
		return stringHtml.toString();
	} // END: getLineStringHtml()
	
	
	/**
	 * Konvertiert den String der übergebenen Byte-Angabe in einen Hex-Wert.
	 * 
	 * @param bytes Bytes, die konvertiert werden sollen
	 * @return String, der den Hex-Wert der übergebenen Bytes enthält
	 */
	public static String toHexString(byte[] bytes)
	{ 
		// Null or empty input gives "".
		if ((bytes == null) || (bytes.length < 1)) return "";
		StringBuilder retString = new StringBuilder(bytes.length * 2);
		// Adding 0x100 forces three hex digits, and dropping the first leaves two with a leading
		// zero. Byte 0x0A gives "10a", then "0a"; byte -1 becomes 0xFF, giving "1ff", then "ff".
		for (int i = 0; i < bytes.length; i++) retString.append(Integer.toHexString(0x0100 + (bytes[i] & 0x00FF)).substring(1)); 
		return retString.toString();
	} // END: toHexString()
	
	
	/**
	 * Entfernt bzw. ersetzt Umlaute im übergebenen String.
	 * 
	 * @param in String, der geändert werden soll
	 * @return String, dessen Umlaute ersetzt wurden
	 */
	public static String convertUmlaute(String in)
	{
		String out = in;
		// UMLAUTE1 and UMLAUTE2 are parallel lists matched by index. replaceAll treats each
		// UMLAUTE1 entry as a regex, and entries run in list order, so a later entry sees the
		// output of earlier ones.
		for (String temp1 : Constants.UMLAUTE1)
		{
			int index = Constants.UMLAUTE1.indexOf(temp1);
			String temp2 = Constants.UMLAUTE2.get(index);
			out = out.replaceAll(temp1, temp2);
		}
		return out;
	} // END: convertUmlaute()
	
	
	/**
	 * Wandelt den übergebenen String ($H-Datum) in ein Date-Objekt um.
	 * 
	 * @param $H String, dessen $H-Wert
	 * @return Date-Objekt, welches die Daten des übergebenen $H-Werts enthält
	 */
	public static Date $hToDate(String $H)
	{
		// Limit 2 keeps everything after the first comma in the seconds part. A missing, empty or
		// "0" day becomes day 1, and a missing or empty seconds part becomes 0, so "47118" reads
		// as midnight.
		String[] $h = $H.split("\\,", 2);
		String $h1 = $h.length > 0 ? $h[0] : "1";
		if ($h1.isEmpty() || $h1.equals("0")) $h1 = "1";
		String $h2 = $h.length > 1 ? $h[1] : "0";
		if ($h2.isEmpty()) $h2 = "0";
		long $hInMilliSec;
		try
		{
			// $H counts days with 31 Dec 1840 as day 0, so 47117 is 1 Jan 1970 and (day - 47117)
			// gives days since the epoch. Example: "47118,3600" gives 86400000 + 3600000 =
			// 90000000 ms, which is 2 Jan 1970 01:00 read as wall-clock time.
			$hInMilliSec = (Long.parseLong($h1) - 47117) * 86400000 + Long.parseLong($h2) * 1000;
		}
		catch (NumberFormatException nfe)
		{
			// Any unparsable input maps to this fixed instant. The text "00.00.0000" takes the
			// same path but is not logged.
			$hInMilliSec = -4070826000000L;
			if (Objects.equals("00.00.0000", $H) == false) Constants.LOGGER.fine(nfe.toString());
		}
		// The $H value is local wall-clock time, so the zone offset is subtracted to reach the
		// real instant. Example: in a zone one hour ahead of UTC, the value above becomes 2 Jan
		// 1970 00:00 UTC.
		return new Date($hInMilliSec - TimeZone.getDefault().getOffset($hInMilliSec));
	} // END: $hToDate()
	
	
	/**
	 * Wandelt das übergebene Date-Objekt in einen String ($H) um. Bei onlyDays=true
	 * wird der Sekunden-Anteil auf 0 gesetzt (00:00).
	 * 
	 * @param date Date-Objekt, welches konvertiert werden soll
	 * @param onlyDays Angabe, ob nur der Tages-Anteil extrahiert werden soll (Uhrzeit=00:00)
	 * @return String ($H), der die Daten des Date-Objekts enthält
	 */
	public static String dateTo$h(Date date, boolean onlyDays)
	{
		// This is the inverse of $hToDate: the local offset is added before splitting into whole
		// days and seconds of day. A null date gives "0", which $hToDate reads as day 1.
		if (date == null) return "0";
		long dateInMilliSec = date.getTime();
		dateInMilliSec += TimeZone.getDefault().getOffset(dateInMilliSec);
		// Example in a UTC zone: 86430000 ms gives 1 + 47117 = 47118 and 86430 % 86400 = 30, so
		// the result is "47118,30". With onlyDays the result is "47118,0".
		return (dateInMilliSec / 86400000) + 47117 + "," + (onlyDays ? "0" : (dateInMilliSec / 1000) % 86400);
	} // END: dateTo$h()
	
	
	/**
	 * Liefert die an der Stelle liegende Ressource.
	 * 
	 * @param resource Dateipfad, an dem die Ressource liegt
	 * @return URL zur der Ressource
	 */
	public static URL getURL(String resource)
	{
		// A relative name resolves against this class's package and a leading "/" against the
		// classpath root. A missing resource gives null after a warning.
		URL url = Misc.class.getResource(resource);
		if (url == null) Constants.LOGGER.warning("Resource nicht gefunden: " + resource);
		return url;
	} // END: getURL()
	
	
	/**
	 * Konvertiert die übergebene Anzahl Bytes und speichert diese in Bytes, KB, MB usw. in einem String.
	 * 
	 * @param bytes Anzahl der Bytes
	 * @return String mit der Angabe in Bytes, KB, MB usw.
	 */
	public static String longBytesToString(long bytes)
	{
		// The result has one decimal with a comma: 1536 bytes gives 1.5, shown as "1,5 KiB".
		if (bytes < 1024)
			return bytes + " " + "B";
		else if (bytes < 1048576)
			return ((Math.round(((bytes / 1024f)) * 10f) / 10f) + " KiB").replace(".", ",");
		else if (bytes < 1073741824)
			return ((Math.round(((bytes / 1048576f)) * 10f) / 10f) + " MiB").replace(".", ",");
		else
			return ((Math.round(((bytes / 1073741824f)) * 10f) / 10f) + " GiB").replace(".", ",");
	} // END: longBytesToString()
	
	
	/**
	 * Konvertiert die übergebene Anzahl Bytes und speichert diese in Bytes, KB, MB usw. in einem String. Grundlage bilden die Einheiten des Dezimalsystems.<br>
	 * Im Gegensatz zu {@link #longBytesToString(long)} wird also nicht mit Faktor 1024, sondern mit Faktor 1000 gerechnet. Somit erhält man im Allgemeinen auch niedrigere Zahlen.
	 * 
	 * @param bytes Anzahl der Bytes
	 * @return String mit der Angabe in Bytes, KB, MB usw.
	 */
	public static String longBytesToStringDP(long bytes)
	{
		// Same rounding with factor 1000: 1500 bytes gives "1,5 KB".
		if (bytes < 1000)
			return bytes + " " + "B";
		else if (bytes < 1000000)
			return ((Math.round(((bytes / 1000f)) * 10f) / 10f) + " KB").replace(".", ",");
		else if (bytes < 1000000000)
			return ((Math.round(((bytes / 1000000f)) * 10f) / 10f) + " MB").replace(".", ",");
		else
			return ((Math.round(((bytes / 1000000000f)) * 10f) / 10f) + " GB").replace(".", ",");
	} // END: longBytesToStringDP()
	
	
	/**
	 * Konvertiert die übergebene Anzahl Bytes in MiB und speichert diese in einem String.
	 * 
	 * @param bytes Anzahl der Bytes
	 * @return String mit der Angabe in MiB
	 */
	public static String longBytesToMiB(long bytes)
	{
		// No unit is appended: 1572864 bytes gives "1,5".
		return ("" + (Math.round(((bytes / 1048576f)) * 10f) / 10f)).replace(".", ",");
	} // END: longBytesToMiB()
	
	
	/**
	* Ermittelt den Wert des byte-Arrays von Index startByte bis stopByte
	* 
	* @param bytes Bytes, die verwendet werden sollen
	* @param startByte Start-Index
	* @param stopByte Ende-Index
	* @return Wert des byte-Arrays von Index startByte bis stopByte
	*/
	public static int getValueOfBytes(int[] bytes, int startByte, int stopByte)
	{
		// stopByte is inclusive and bytes are read little-endian: {0x34, 0x12} from 0 to 1 gives
		// 0x1234 = 4660. Each element is expected in 0..255, and at most four bytes fit in the
		// int.
		int value = 0;
		int exp = 0;
		for (int i = startByte; i < stopByte + 1; i++) value += bytes[i] * (int) Math.pow(2, exp++ * 8);
		return value;
	} // END: getValueOfBytes()
	
	
	/**
	 * Liefert den angemessenen Skalierungsfaktor, sodass das Objekt der Breite/Höhe (w1/h1)
	 * optimal in das Gefäß der Breite/Höhe (w2/h2) hinein passt.
	 * 
	 * @param w1 Breite des Objekts
	 * @param h1 Höhe des Objekts
	 * @param w2 Breite des Gefäßes
	 * @param h2 Höhe des Gefäßes
	 * @return Faktor für die Skalierung des Objekts
	 */
	public static double scaleToFit(double w1, double h1, double w2, double h2)
	{
		double scale;
		// 5 is taken off each container side larger than 5 as a margin. Example: 200×100 into
		// 105×105 uses 100×100 and gives 0.5. A zero object side gives 1. The result is rounded to
		// three decimals and never falls below 0.01.
		if (w2 > 5) w2 -= 5;
		if (h2 > 5) h2 -= 5;
		if ((w1 != 0) && (h1 != 0))
		{
			if (w1 > h1)
			{
				scale = w2 / w1;
				if (h1 * scale > h2) scale = h2 / h1;
			}
			else
			{
				scale = h2 / h1;
				if (w1 * scale > w2) scale = w2 / w1;
			}
		}
		else scale = 1d;
		scale = Math.round((scale * 1000)) / 1000D;
		if (scale < 0.01D) scale = 0.01D;
		return scale;
	} // END: scaleToFit()
	
	/**
	 * Erzeugt eine Liste mit den Argumenten EVA-Archivs.
	 * 
	 * @return Argumente EVA-Archivs als Liste
	 */
	public static List<String> getArgumentList()
	{
		// The position in this list defines the key argument.N in evaarchiv.arg, so the order must
		// stay fixed.
		List<String> arguments = new ArrayList<String>(5);
		arguments.add(Globals.serverIP);
		arguments.add("" + Globals.serverPort1);
		arguments.add("" + Globals.serverPort2);
		arguments.add(Globals.EIO);
		arguments.add(Globals.consoleLogging + "");
		
		return arguments;
	}
	
	/**
	 * Schreibt die Argumente EVA-Archivs in die "evaarchiv.arg"-Datei.
	 */
	public static void setArgumentFile()
	{
		File argumentFile = new File("evaarchiv.arg");
		Properties argumentProperties = new Properties();
		
		List<String> arguments = Misc.getArgumentList();
		// "argument" holds the count, and "argument.1" to "argument.N" hold the values in list
		// order.
		argumentProperties.setProperty("argument", "" + arguments.size());
		for (int i = 0; i < arguments.size(); i++)
		{
			argumentProperties.setProperty("argument." + (i + 1), arguments.get(i));
		}
		Misc.setProperties(argumentProperties, argumentFile, "EVA Archiv - Aufruf-Parameter");
	} // END: setArgumentFile()
	
	
	/**
	 * Liest eine Properties-Datei aus und liefert deren Inhalt als Properties-Objekt.
	 * 
	 * @param file Properties-Datei, die ausgelesen wird
	 * @return Properties-Objekt, das der Properties-Datei entspricht
	 */
	public static Properties getProperties(File file)
	{
		// The result is null for a null file or when the file cannot be opened. If reading fails
		// midway, a partly filled object is returned.
		if (file == null) return null;
		Properties properties = null;
		FileReader fileReader = null;
		try
		{
			fileReader = new FileReader(file);
			properties = new Properties();
			properties.load(fileReader);
		}
		catch (FileNotFoundException ex)
		{
			Constants.LOGGER.severe(ex.toString());
		}
		catch (IOException ex)
		{
			Constants.LOGGER.severe(ex.toString());
		}
		finally
		{
			if (fileReader != null)
			{
				try {fileReader.close();}
				catch (IOException ex) {Constants.LOGGER.warning(ex.toString());}
			}
		}
		return properties;
	} // END: getProperties()
	
	
	/**
	 * Erzeugt bzw. überschreibt die übergebene Properties-Datei mit den übergebenen Properties.
	 * 
	 * @param properties Properties, die in die Datei geschrieben werden
	 * @param file Datei, in die die Properties geschrieben werden
	 * @param comment Kommentar, der in der Datei mit aufgenommen wird
	 */
	public static void setProperties(Properties properties, File file, String comment)
	{
		// A null file or null properties does nothing. An existing file is overwritten.
		if ((file == null) || (properties == null)) return;
		FileWriter fileWriter = null;
		try
		{
			fileWriter = new FileWriter(file);
			if (comment == null) comment = "";
			properties.store(fileWriter, comment);
		}
		catch (IOException ex)
		{
			Constants.LOGGER.severe(ex.toString());
		}
		finally
		{
			if (fileWriter != null)
			{
				try {fileWriter.close();}
				catch (IOException ex) {Constants.LOGGER.warning(ex.toString());}
			}
		}
	} // END: setProperties()
	
	
	/**
	 * Erzeugt einen MaskFormatter mit der übergebenen Maske und den erlaubten Zeichen.
	 * 
	 * @param mask Mask, die verwendet werden soll
	 * @param validCharacters Zeichen, die erlaubt sind
	 * @return MaskFormatter mit den übergebenen Eigenschaften (Mask und Zeichen)
	 */
	public static MaskFormatter createMaskFormatter(String mask, String validCharacters)
	{
		MaskFormatter formatter = null;
		// An invalid mask gives null. validCharacters must not be null, and an empty string leaves
		// all characters allowed.
		try {formatter = new MaskFormatter(mask);} catch (ParseException exc) { }
		if ((formatter != null) && (validCharacters.isEmpty() == false))
			formatter.setValidCharacters(validCharacters);
		return formatter;
	} // END: createMaskFormatter()
	
	
	/**
	 * Setzt Globale Schriftgröße für alle UIManager-relevanten Elemente.
	 * 
	 * @param size Die Schriftgröße in Punkten
	 */
	public static void setFontSizeGlobal(int size)
	{
		for (Enumeration<Object> e = UIManager.getDefaults().keys(); e.hasMoreElements();)
		{
			Object key = e.nextElement();
			Object val = UIManager.get(key);
			if (val instanceof Font)
			{
				Font f = (Font) val;
				// Family and style are kept and only the size changes. FontUIResource marks the
				// font as a look-and-feel default, and components already created keep their old
				// font until their UI is updated.
				UIManager.put(key, new FontUIResource(f.getName(), f.getStyle(), size));
			}
		}
	} // END: setFontSizeGlobal()
	
	
	/**
	 * Setzt die Tabulator-Steuerung aud Tab/Shift+Tab, um den Fokus zwischen Elementen zu bewegen,
	 * statt dem Setzen von Tab als Zeichen in Textfeldern.
	 * 
	 * @param component JComponent, das bearbeitet werden soll
	 */
	public static void patchFocusTraversalKeys(Component component)
	{
		if (component == null) return;
		// These sets replace the defaults, so only plain Tab and Shift+Tab move focus.
		Set<AWTKeyStroke> newForwardKeys = new HashSet<AWTKeyStroke>();
		Set<AWTKeyStroke> newBackwardKeys = new HashSet<AWTKeyStroke>();
		newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
		newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
		component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);
		component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);
	} // END: patchFocusTraversalKeys()
	
	
	/**
	 * Ordnet den Tastenkombinationen der Aktion die Aktion zu.
	 * 
	 * @param action Action, die bearbeitet werden soll
	 * @param component Component, dem die Action zugeordnet wird
	 */
	public static void addKeyboardbinding(Action action, JComponent component)
	{
		if ((action == null) || (component == null)) return;
		// The action must carry ACCELERATOR_KEY and ACTION_COMMAND_KEY. WHEN_IN_FOCUSED_WINDOW
		// fires the binding anywhere in the component's window.
		KeyStroke keystroke = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
		String actionName = (String) action.getValue(Action.ACTION_COMMAND_KEY);
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keystroke, actionName);
		component.getActionMap().put(actionName, action);
	} // END: addKeyboardbinding()
	
	
	/**
	 * Erstellt eine HTML-Index-Datei für die Dokumente im übergebenen
	 * Verzeichnis.
	 */
	public static ExportIndexCreationResult createExportIndexFile(String directoryPath, boolean isPatientDir, FormStampDialog.FormStamp stamp)
	{
		ExportIndexCreationResult returnValue = ExportIndexCreationResult.SUCCESS;
		Path exportDir = Paths.get(directoryPath);
		if ((Files.exists(exportDir) == false) || (Files.isDirectory(exportDir) == false))
		{
			Constants.LOGGER.log(Level.SEVERE ,"Das Export-Verzeichnis existiert nicht: " + directoryPath);
			return ExportIndexCreationResult.FAILURE;
		}
		Path indexFile = Paths.get(exportDir.toAbsolutePath().toString()
				+ File.separator + "index.html");
		try (BufferedWriter bw = Files.newBufferedWriter(indexFile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))
		{
			bw.write("<!DOCTYPE html>\n<html lang=\"de\">\n\n<head>\n    <meta charset=\"utf-8\" />\n    <meta name=\"Softwarehersteller\" content=\"abasoft EDV-Programme GmbH\" />\n    <meta name=\"Software\" content=\"EVA-Archiv\" />\n    <title>Praxisdokumente</title>\n</head>\n\n<body>\n    <article id=\"page\">\n        <div id=\"main-banner\" class=\"banner\">\n");
			// The first stamp line always becomes the practice heading. Later lines that contain
			// any of the listed field markers are left out. The second line is written without a
			// leading <br> and later ones with it.
			String[] lines = stamp.getText().split("\n");
			bw.write("<div id='practice'>" + StringEscapeUtils.escapeHtml4(lines[0]) + "</div>\n");
			if (lines.length >= 2)
			{
				if ((lines[1].contains("(ARZTNAME:") == false)
						&& (lines[1].contains("(ARZTLANR:") == false)
						&& (lines[1].contains("(ARZTFACHBEZ:") == false)
						&& (lines[1].contains("(ARZTBSNR:") == false)
						&& (lines[1].contains("(AUSBILDER:") == false))
					bw.write(StringEscapeUtils.escapeHtml4(lines[1]) + "\n");
				for (int i = 2; i < lines.length; i++)
					if ((lines[i].contains("(ARZTNAME:") == false)
							&& (lines[i].contains("(ARZTLANR:") == false)
							&& (lines[i].contains("(ARZTFACHBEZ:") == false)
							&& (lines[i].contains("(ARZTBSNR:") == false)
							&& (lines[i].contains("(AUSBILDER:") == false))
						bw.write("<br>" + StringEscapeUtils.escapeHtml4(lines[i]) + "\n");
			}
			bw.write("</div>\n");
			
			// A patient directory is named "<last>_<first>_<PNR>_<UCI>" or "Allgemein_<UCI>",
			// where the UCI is EV plus one capital letter, HOT or DEV. A media directory only
			// needs to end in "_<digits>", which is the archive ID.
			String uciRegex = "((EV[A-Z])|(HOT)|(DEV))";
			String signs = "°^!²³$%&{}()[]=?ß`´+~'#-.,; \t";
			String signsRegex = "\\" + String.join("\\", signs.split("")); // jedes Sonderzeichen einzeln escapen für die RegEx-Zeichenklasse
			// Name parts may hold letters, digits and the listed signs, including space and tab.
			// "_" is not among them, so it only ever separates parts.
			String patientRegex = "((\\p{L})|(\\d+)|([" + signsRegex + "]))+";
			FileFilter patientDirFilter = (File file) -> {return file.isDirectory() && file.getName().matches("((" + patientRegex + "_" + patientRegex + "_\\d+)|(Allgemein))_" + uciRegex);};
			FileFilter mediaDirFilter = (File file) -> {return file.isDirectory() && file.getName().matches(".+_\\d+");};
			
			if (isPatientDir)
			{
				File[] patientDirs = exportDir.toFile().listFiles(mediaDirFilter);
				if (patientDirs != null)
				{
					String[] dirNameArray = exportDir.getFileName().toString().split("_");
					String dirName;
					if ((dirNameArray[0].equals("Allgemein")) && (dirNameArray.length == 2))
					{
						String uci = dirNameArray[1];
						dirName = "Allgemein&nbsp;&nbsp;&nbsp;(UCI: " + uci + ")";
						returnValue = createExportIndexSegment(bw, patientDirs, exportDir, dirName);
					}
					else
					{
						// In patient mode the export directory name must split on "_" into last
						// name, first name, PNR and UCI, in that order. With fewer parts the
						// result is FAILURE, no footer is written and the file is deleted below.
						if (dirNameArray.length < 4)
						{
							Constants.LOGGER.log(Level.SEVERE ,"Patientenname konnte nicht erkannt werden: " + exportDir.getFileName());
							returnValue = ExportIndexCreationResult.FAILURE;
						}
						else
						{
							dirName = StringEscapeUtils.escapeHtml4(dirNameArray[0] + ", " + dirNameArray[1]) + "&nbsp;&nbsp;&nbsp;(UCI: " + dirNameArray[3] + ", PNR: " + dirNameArray[2] + ")";
							returnValue = createExportIndexSegment(bw, patientDirs, exportDir, dirName);
						}
					}
				}
				if (returnValue != ExportIndexCreationResult.FAILURE) // Abschluss nur, wenn der Patientenname erkannt und das Segment geschrieben wurde
					bw.write("        <div id=\"footnote\">Exportiert von EVA Archiv</div>\n    </article>\n</body>\n<style>\n    * {\n        line-height: 1.4;\n        font-family: \"Arial\";\n        font-size: 18px;\n    }\n\n    body {\n        margin: 0px;\n    }\n    \n    #page {\n        width: 45%;\n        min-width: 850px;\n        margin: 30px auto;\n        padding: 5px;\n        border: 1px solid gray;\n    }\n\n    .banner,\n    .banner a {\n        background-color: #E11F1D;\n        color: white;\n        text-align: center;\n        text-decoration: none;\n    }\n\n    .banner div {\n        width: 70%;\n        margin: 0px auto;\n    }\n\n    #main-banner {\n        margin-bottom: 30px;\n        padding: 15px 0px;\n    }\n\n    #practice {\n        font-size: 25px;\n    }\n\n    #practice,\n    #doctors,\n    #address {\n        margin-bottom: 5px;\n    }\n\n    .segment-banner {\n        padding: 7px 0px;\n        margin-bottom: 45px;\n    }\n\n    .documents {\n        table-layout: fixed;\n        border-collapse: collapse;\n        margin: 0px auto;\n        margin-bottom: 90px;\n        width: 100%;\n    }\n    \n    .col-date {\n        width: 15%;\n    }\n    .col-description {\n        width: 30%;\n    }\n    .col-sender: {\n        width: 20%;\n    }\n    .col-fileName: {\n        width: 20%;\n    }\n    .col-choice {\n        width: 15%;\n    }\n\n    .documents th,\n    .documents td {\n        border: 1px solid gray;\n        padding: 5px;\n        vertical-align: top;\n    }\n    \n    .documents td:nth-child(2) {\n        word-wrap: break-word;\n    }\n    .documents td:nth-child(3) {\n        word-wrap: break-word;\n    }\n    .documents td:nth-child(4) {\n        text-overflow: ellipsis;\n        overflow: hidden;\n        white-space: nowrap;\n    }\n    \n    .documents td:nth-child(5) {\n        text-align: center;\n    }\n    \n    #page table:last-of-type {\n        margin-bottom: 70px;\n    }\n    \n    #footnote {\n        font-size: 11px;\n        color: gray;\n    }\n\n</style>\n\n</html>");
			}
			else
			{
				TreeMap<String, TreeMap<String, File>> patientDirMap = new TreeMap<>(); // Schlüssel sind UCIs, Werte ordnen Patientennamen (Name und PNR getrennt durch "$&"; " Allgemein" steht durch das Leerzeichen vorne) den Verzeichnissen zu
				File[] patientDirs = exportDir.toFile().listFiles(patientDirFilter);
				for (File patientDir : patientDirs)
				{
					String[] patientDirNameArray = patientDir.getName().split("_");
					String uci = patientDirNameArray[patientDirNameArray.length - 1];
					if (patientDirMap.containsKey(uci) == false) patientDirMap.put(uci, new TreeMap<>());
					// Other name shapes, such as a PNR that is not purely numeric, are only logged
					// at FINER and left out of the index.
					if ((patientDirNameArray.length == 2) && (patientDirNameArray[0].equals("Allgemein")))
						patientDirMap.get(uci).put(" Allgemein$&" + patientDirNameArray[1], patientDir);
					else if ((patientDirNameArray.length == 4) && (patientDirNameArray[2].matches("\\d+")))
					{
						String patientName = patientDirNameArray[0].trim() + ", " + patientDirNameArray[1].trim() + "$&" + patientDirNameArray[2];
						patientDirMap.get(uci).put(patientName, patientDir);
					}
					else
						Constants.LOGGER.log(Level.FINER, "Verzeichnisname kann nicht ausgewertet werden: " + patientDir.getAbsolutePath());
				}
				int successedDirs = 0;
				int incompleteDirs = 0;
				int failedDirs = 0;
				for (String uci : patientDirMap.keySet())
				{
					for (String patientName : patientDirMap.get(uci).keySet())
					{
						File patientDir = patientDirMap.get(uci).get(patientName);
						File[] mediaDirs = patientDir.listFiles(mediaDirFilter);
						// trim() drops the leading space of " Allgemein" before splitting on the
						// "$&" separator, so the banner shows "Allgemein" and no PNR.
						String[] patientNameArray = patientName.trim().split("\\$&");
						String segmentName = patientNameArray[0] + "&nbsp;&nbsp;&nbsp;&nbsp;(UCI: " + uci + (patientNameArray[0].equals("Allgemein") ? "" : ", PNR: " + patientNameArray[1]) + ")";
						ExportIndexCreationResult exportIndexCreationResult = createExportIndexSegment(bw, mediaDirs, exportDir, segmentName);
						switch (exportIndexCreationResult)
						{
						case SUCCESS:
							successedDirs++;
							break;
						case INCOMPLETE:
							incompleteDirs++;
							break;
						case FAILURE:
							failedDirs++;
							break;
						default:
							break;
						}
					}
				}
				// Any incomplete segment makes the whole index INCOMPLETE. FAILURE is returned
				// only when every segment failed. For example, three successful segments and one
				// failed segment still yield SUCCESS, and an export with no matching patient
				// directories yields SUCCESS with an empty list.
				if (incompleteDirs > 0) returnValue = ExportIndexCreationResult.INCOMPLETE;
				else if ((successedDirs == 0) && (incompleteDirs == 0) && (failedDirs > 0)) returnValue = ExportIndexCreationResult.FAILURE;
				bw.write("        <div id=\"footnote\">Exportiert von EVA Archiv</div>\n    </article>\n</body>\n<style>\n    * {\n        line-height: 1.4;\n        font-family: \"Arial\";\n        font-size: 18px;\n    }\n\n    body {\n        margin: 0px;\n    }\n    \n    #page {\n        width: 45%;\n        min-width: 850px;\n        margin: 30px auto;\n        padding: 5px;\n        border: 1px solid gray;\n    }\n\n    .banner,\n    .banner a {\n        background-color: #E11F1D;\n        color: white;\n        text-align: center;\n        text-decoration: none;\n    }\n\n    .banner div {\n        width: 70%;\n        margin: 0px auto;\n    }\n\n    #main-banner {\n        margin-bottom: 30px;\n        padding: 15px 0px;\n    }\n\n    #practice {\n        font-size: 25px;\n    }\n\n    #practice,\n    #doctors,\n    #address {\n        margin-bottom: 5px;\n    }\n\n    .segment-banner {\n        padding: 7px 0px;\n        margin-bottom: 45px;\n    }\n\n    .documents {\n        table-layout: fixed;\n        border-collapse: collapse;\n        margin: 0px auto;\n        margin-bottom: 90px;\n        width: 100%;\n    }\n    \n    .col-date {\n        width: 15%;\n    }\n    .col-description {\n        width: 30%;\n    }\n    .col-sender: {\n        width: 20%;\n    }\n    .col-fileName: {\n        width: 20%;\n    }\n    .col-choice {\n        width: 15%;\n    }\n\n    .documents th,\n    .documents td {\n        border: 1px solid gray;\n        padding: 5px;\n        vertical-align: top;\n    }\n    \n    .documents td:nth-child(2) {\n        word-wrap: break-word;\n    }\n    .documents td:nth-child(3) {\n        word-wrap: break-word;\n    }\n    .documents td:nth-child(4) {\n        text-overflow: ellipsis;\n        overflow: hidden;\n        white-space: nowrap;\n    }\n    \n    .documents td:nth-child(5) {\n        text-align: center;\n    }\n    \n    #page table:last-of-type {\n        margin-bottom: 70px;\n    }\n    \n    #footnote {\n        font-size: 11px;\n        color: gray;\n    }\n\n</style>\n\n</html>");
			}
		}
		catch (IOException ex)
		{
			Constants.LOGGER.log(Level.SEVERE ,"Beim Schreiben der Export-Index-Datei ist ein Fehler aufgetreten", ex);
			returnValue = ExportIndexCreationResult.FAILURE;
		}
		// A FAILURE result, including a failed write, removes the partly written index.html. If
		// deletion fails, the file is deleted when the JVM exits.
		if (returnValue == ExportIndexCreationResult.FAILURE)
		{
			try
			{
				Files.deleteIfExists(indexFile);
			}
			catch (IOException ex)
			{
				Constants.LOGGER.log(Level.WARNING, "Export-Index-Datei konnte nicht gelöscht werden: " + indexFile.toAbsolutePath(), ex);
				indexFile.toFile().deleteOnExit();
			}
		}
		return returnValue;
	} // END: createExportIndexFile()
		
	
	/**
	 * Erzeugt ein Segment im Export-Index mit den Dokumenten der übergebenen Medien-Verzeichnisse.
	 * 
	 * @param bw BufferedWriter, über den der HTML-Export-Index verläuft
	 * @param mediaDirectories Verzeichnisse mit den exportierten Dateien, die in das Segment aufgenommen werden sollen
	 * @param exportDir Pfad zum Export-Verzeichnis, relativ zu dem die Links gesetzt werden
	 * @param segmentName Name des Segments, der im Banner gesetzt wird
	 * @return Ergebnis der Erzeugung des Segments
	 */
	private static ExportIndexCreationResult createExportIndexSegment(BufferedWriter bw, File[] mediaDirectories, Path exportDir, String segmentName)
	{
		ExportIndexCreationResult returnValue = ExportIndexCreationResult.SUCCESS;
		// An empty directory array writes neither banner nor table and counts as SUCCESS.
		if (mediaDirectories.length > 0)
		{
			try
			{
				bw.write("<div class='segment-banner banner'>" + segmentName + "</div>");
				bw.write("<table class='documents'><colgroup><col class='col-date'/><col class='col-description'/><col class='col-sender'/><col class='col-fileName'/><col class='col-choice'/></colgroup><tr><th>Datum</th><th>Beschreibung</th><th>Absender</th><th>Dateiname</th><th>Auswahl</th></tr>");
				TreeMap<Date, HashMap<Integer, String>> mediaFilesMap = new TreeMap<>(); // Date ist Dokumentendatum, Integer ist Archiv-ID, String ist darzustellende Zeile
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
				for (File mediaDirectory : mediaDirectories)
				{
					StringBuilder fileNames = new StringBuilder();
					StringBuilder fileLinks = new StringBuilder();
					Date date;
					String description; // Dokumentenbeschreibung
					String sender;
					String[] mediaDirectoryPathArray = mediaDirectory.getName().split("_");
					int archiveID = Integer.parseInt(mediaDirectoryPathArray[mediaDirectoryPathArray.length - 1]);
					try
					{
						// When the connector is offline, a RemoteException is thrown here so that
						// every media directory takes the same skip path below. The row is left
						// out and the segment becomes INCOMPLETE.
						if ((Globals.evaConnector != null) && (Globals.evaConnector.getEVADirect() != null))
						{
							String fileMetaInformation = Globals.evaConnector.executeCommand("EVA", "W $$GetArchiveInformation^ARCHIV17(" + archiveID + ")"); // Dokumentendatum (dd.MM.yyyy) und Dokumentenbeschreibung
							// Limit 2 lets the description itself contain ";". The part before it
							// must be a date in dd.MM.yyyy.
							String[] fileMetaInformationArray = fileMetaInformation.split(";", 2);
							date = sdf.parse(fileMetaInformationArray[0]);
							description = fileMetaInformationArray[1];
							sender = Globals.evaConnector.executeCommand("EVA", "N senderId S senderId=$G(^ARCHIV(" + archiveID + ",\"senderDbIndex\")) W:senderId?1.N $G(^PRM(\"ARCHIV\",\"Sender\",senderId,\"name\"))"); // Sender
						}
						else throw new RemoteException("Die Datenbankschnittstelle EJC ist offline");
					}
					catch (MumpsExecuteException | RemoteException | ParseException ex)
					{
						Constants.LOGGER.log(Level.FINER, "Archivdaten konnten nicht abgerufen werden: " + mediaDirectory.getAbsolutePath(), ex);
						returnValue = ExportIndexCreationResult.INCOMPLETE;
						continue;
					}
					File[] mediaFiles = mediaDirectory.listFiles();
					if (mediaFiles != null)
					{
						// Files are ordered by the number after the last "_" in the name without
						// its final extension, so "scan_2.tif" comes before "scan_10.tif", where
						// plain name order would put "10" first. If either name has no such
						// number, plain name order is used.
						Arrays.sort(mediaFiles, (File file1, File file2) -> {
							String number1;
							String[] fileNameArray1 = file1.getName().split("\\.");
							String[] fileNameArray2 = file2.getName().split("\\.");
							if (fileNameArray1.length == 1)
							{
								String[] splitted = fileNameArray1[0].split("_");
								number1 = splitted[splitted.length - 1];
							}
							else
							{
								String[] splitted = fileNameArray1[fileNameArray1.length - 2].split("_");
								number1 = splitted[splitted.length - 1];
							}
							String number2;
							if (fileNameArray2.length == 1)
							{
								String[] splitted = fileNameArray2[0].split("_");
								number2 = splitted[splitted.length - 1];
							}
							else
							{
								String[] splitted = fileNameArray2[fileNameArray2.length - 2].split("_");
								number2 = splitted[splitted.length - 1];
							}
							if (number1.matches("\\d+") && number2.matches("\\d+")) return Integer.valueOf(number1).compareTo(Integer.valueOf(number2));
							else return file1.getName().compareTo(file2.getName());
						});
						if (mediaFiles.length > 0)
						{
							for (File mediaFile : mediaFiles)
							{
								fileNames.append(StringEscapeUtils.escapeHtml4(mediaFile.getName())).append("<br>"); // StringEscaping ist für die Anzeige (gleiche Darstellung wie bei den Quickinfos)
								Path mediaPath = exportDir.relativize(Paths.get(mediaDirectory.getAbsolutePath() + File.separator + mediaFile.getName())); // Pfad relativ zum Export-Verzeichnis
								// The link sits in a single-quoted attribute, so apostrophes in
								// the relative path are turned into &apos;.
								fileLinks.append("<a href='").append(mediaPath.toString().replace("'", "&apos;")).append("' target='_blank'>wählen</a><br>");
							}
							// This is only reached with at least one file, so there is always a
							// trailing "<br>" (4 characters) to remove.
							fileNames.delete(fileNames.length() - 4, fileNames.length()); // letzten Zeilenumbruch entfernen
							fileLinks.delete(fileLinks.length() - 4, fileLinks.length()); // letzten Zeilenumbruch entfernen
							String htmlRow = "<tr><td title='Datum: " + sdf.format(date) + "'>" + sdf.format(date) + "</td><td title='Beschreibung: " + (description.isEmpty() == false ? StringEscapeUtils.escapeHtml4(description.replace("<br>", " ")).replace("'", "&apos;") : "-") + "'>" + StringEscapeUtils.escapeHtml4(description) + "</td><td title='Absender: " + (sender.isEmpty() == false ? StringEscapeUtils.escapeHtml4(sender.replace("<br>", " ")).replace("'", "&apos;") : "-") + "'>" + StringEscapeUtils.escapeHtml4(sender) + "</td><td title='" + (fileNames.toString().replace("'", "&apos;").replace("<br>", ", ")) + "'>" + fileNames.toString() + "</td><td>" + fileLinks.toString() + "</td></tr>"; // StringEscaping auf den reinen Text (für die Anzeige)
							// Rows are grouped by document date and then by archive ID. A second
							// directory with the same date and archive ID replaces the earlier
							// row.
							if (mediaFilesMap.containsKey(date)) mediaFilesMap.get(date).put(archiveID, htmlRow);
							else
							{
								HashMap<Integer, String> archiveEntries = new HashMap<>();
								archiveEntries.put(archiveID, htmlRow);
								mediaFilesMap.put(date, archiveEntries);
							}
						}
						else Constants.LOGGER.log(Level.FINER, "Medien-Verzeichnis enthält keine Dateien: " + mediaDirectory.getAbsolutePath());
					}
					else Constants.LOGGER.log(Level.WARNING, "Dateien konnten nicht gelistet werden: " + mediaDirectory.getAbsolutePath());
				}
				// Output order is newest date first and, within a date, highest archive ID first.
				List<Date> sortedDates = mediaFilesMap.keySet().stream().collect(Collectors.toList());
				Collections.reverse(sortedDates);
				for (Date date : sortedDates)
				{
					HashMap<Integer, String> archiveEntries = mediaFilesMap.get(date);
					List<Integer> sortedArchiveIDs = archiveEntries.keySet().stream().sorted().collect(Collectors.toList());
					Collections.reverse(sortedArchiveIDs);
					for (int archiveID : sortedArchiveIDs)
					{
						bw.write(archiveEntries.get(archiveID));
						bw.newLine();
					}
				}
				bw.write("</table>"); // beendet HTML-Tabelle
				bw.newLine();
			}
			catch (IOException ex)
			{
				Constants.LOGGER.log(Level.SEVERE, "Export-Index-Datei konnte nicht geschrieben werden", ex);
				returnValue = ExportIndexCreationResult.FAILURE;
			}
		}
		return returnValue;
	} // END: createExportIndexSegment()
	
	
	/**
	 * Objekt vom Typen File wird rekursiv (inklusive aller Dateien/Verzeichnis darin) gelöscht.
	 * 
	 * @param directory - Verzeichnis, welches gelöscht werden soll
	 * @return true, wenn Löschen erfolgreich, andernfalls false
	 */
	public static boolean deleteDirectory(File directory)
	{
	    // Children are deleted depth first, since File.delete only removes empty directories.
	    // Deletion stops at the first failure; whatever was already deleted stays gone and the
	    // rest stays in place.
	    if (directory.isDirectory())
		{
	        for (File file: directory.listFiles())
			{
	            if (deleteDirectory(file) == false) return false;
	        }
	    }
	    return directory.delete();
	} // END: deleteDirectory()
	
	
	/**
	 * Erzeugt ein GridBagConstraints-Objekt, gesetzt mit den übergebenen Werten.
	 * 
	 * @param gridX Position in x-Richtung
	 * @param gridY Position in y-Richtung
	 * @param gridWidth Breite des Objekts gemessen in Kästchen
	 * @param insets Insets
	 * @return Das modifizierte GridBagConstraints
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth, Insets insets)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridX;
		gbc.gridy = gridY;
		// A negative width means "stretch horizontally": -3 spans three cells with weightx 1 and
		// HORIZONTAL fill.
		if (gridWidth < 0)
		{
			gbc.gridwidth = -gridWidth;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
		}
		else gbc.gridwidth = gridWidth;
		gbc.insets = insets;
		return gbc;
	} // END: createGBC()
	
	
	/**
	 * Erzeugt ein GridBagConstraints-Objekt, gesetzt mit den übergebenen Werten.
	 * 
	 * @param gridX Position in x-Richtung
	 * @param gridY Position in y-Richtung
	 * @param gridWidth Breite des Objekts gemessen in Kästchen
	 * @return Das modifizierte GridBagConstraints
	 */
	public static GridBagConstraints createGBC(int gridX, int gridY, int gridWidth)
	{
		return createGBC(gridX, gridY, gridWidth, new Insets(0, 0, 0, 0));
	} // END: createGBC()
	
	
	/**
	 * Setzt die übergebenen Komponenten (z.B. Buttons) auf eine gemeinsame Größe, die größte
	 * bevorzugte Breite und Höhe unter ihnen.
	 * 
	 * @param components Die Komponenten
	 */
	public static void unifyComponentSize(JComponent[] components)
	{
		Dimension size = new Dimension();
		for (JComponent component : components)
		{
			Dimension d = component.getPreferredSize();
			size.width = Math.max(size.width, d.width);
			size.height = Math.max(size.height, d.height);
		}
		// Called after pack(), so each component is revalidated for the new size to take effect.
		for (JComponent component : components)
		{
			component.setPreferredSize(size);
			component.setMinimumSize(size);
			component.setMaximumSize(size);
			component.revalidate();
		}
	} // END: unifyComponentSize()
	
	
	/**
	 * Liefert Liste aller Components rekursiv aus dem übergebenen Container.
	 * 
	 * @param container Container, aus dem die Liste erstellt werden soll
	 * @return Liste aller Components
	 */
	public static LinkedList<Component> getAllComponentsRecursively(Container container)
	{
		LinkedList<Component> components = new LinkedList<Component>();
		Component[] componentsArray = container.getComponents();
		// Direct children come first, then the descendants of each child in turn. Every Swing
		// component is a Container, so this reaches the whole tree.
		components.addAll(Arrays.asList(componentsArray));
		for (Component component : componentsArray)
			if (component instanceof Container) components.addAll(getAllComponentsRecursively((Container) component));
		return components;
	} // END: getAllComponentsRecursively()
	
	
	/**
	 * Liefert, ob die übergebene Lizenz aktiv ist. Das Ergebnis wird je UCI zwischengespeichert.
	 * 
	 * @param license Lizenz, die überprüft werden soll
	 * @return true, wenn Lizenz aktiv ist
	 */
	public static boolean isLicenseActive(License license)
	{
		// Only successful lookups are cached, per UCI and license ID. While the connector is
		// missing or a lookup fails, the result is false and the next call asks again. A cached
		// value stays for the lifetime of the program.
		if ((uciLicenseMap.getOrDefault(Globals.UCI, new HashMap<>()).containsKey(license.getLicenseID()) == false)
				&& (Globals.evaConnector != null) && (Globals.evaConnector.getEVADirect() != null)) // nur, wenn Anfrage nicht schon bekannt ist
		{
			try
			{
				// The server answer counts as active only when it is exactly "1".
				uciLicenseMap.computeIfAbsent(Globals.UCI, uci -> new HashMap<>()).put(license.getLicenseID(),
						Globals.evaConnector.executeCommand(Globals.UCI, "W $$isLicenseActive^LIZVER(\"" + license.getLicenseID() + "\")").equals("1"));
			}
			catch (MumpsExecuteException | RemoteException ex)
			{
				Constants.LOGGER.log(Level.SEVERE, "Status der " + license.getModuleName() + "-Lizenz konnte nicht abgerufen werden (UCI: " + Globals.UCI + ")", ex);
			}
		}
		return uciLicenseMap.getOrDefault(Globals.UCI, new HashMap<>()).getOrDefault(license.getLicenseID(), false);
	} // END: isLicenseActive()
	
	
	/**
	 * Setzen Name und Beschreibung der EPA-Export-Aktion.
	 * 
	 * @param epaExportAction EPA-Export-Aktion, die gesetzt werden soll
	 * @param selectedDocuments Dokumente, für die der Export stattfinden soll
	 */
	public static void updateEPAExportAction(Action epaExportAction, List<Document> selectedDocuments)
	{
		// The name is set before any early return, so it always matches the selection size, even
		// when the action ends up disabled.
		epaExportAction.putValue(Action.NAME, (selectedDocuments != null) && (selectedDocuments.size() >= 2) ? "Dokumente in die ePA hochladen" : "Dokument in die ePA hochladen");
		// The open patient's flags are checked only outside document search mode and when
		// Globals.patient.nummer is not "0". Each document's own patient is checked in the loop
		// below in every case.
		if ((EvaArchiv.documentSearchMode == false) && (Objects.equals(Globals.patient.nummer, "0") == false))
		{
			if (Objects.equals(Globals.patient.epaKeinUpload, "1")) // Wünscht der Patient keinen Upload?
			{
				epaExportAction.setEnabled(false);
				epaExportAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>Der Patient wünscht generell keinen Upload von Dokumenten in seine ePA.</b></html>");
				return;
			}
			if (Objects.equals(Globals.patient.epaStatus, "1") == false)
			{
				epaExportAction.setEnabled(false);
				epaExportAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>"+ (Objects.equals(Globals.patient.epaStatus, "0") ? "Kein Zugriff auf die ePA des Patienten" : "Der Patient hat keine ePA") + ".</b></html>");
				return;
			}
		}
		if ((selectedDocuments == null) || (selectedDocuments.isEmpty() == true))
		{
			epaExportAction.setEnabled(false);
			epaExportAction.putValue(Action.SHORT_DESCRIPTION, "Das Dokument in die ePA hochladen");
			return;
		}
		if (isLicenseActive(License.EPA) == false)
		{
			epaExportAction.setEnabled(false);
			epaExportAction.putValue(Action.SHORT_DESCRIPTION, "Keine ePA-Lizenz erworben");
			return;
		}
		boolean single = (selectedDocuments.size() == 1);
		String patient = ""; // insbesondere PNR
		String errorMessage = ""; // wird gesetzt, wenn das Dokument nicht in die ePA exportiert werden kann
		boolean multipleErrorMessages = false; // true, wenn es für die einzelnen Dokumente abweichende Fehlermeldungen gibt
		StringBuilder idList = new StringBuilder(",");// Liste der Dokumenten-IDs, die exportiert werden sollen
		Map<String, String> epaStatusMap = new HashMap<>(); // Schlüssel ist PNR, Wert ist ePA-Status
		Map<String, EVAPatient> evaPatientMap = new HashMap<>(); // Schlüssel ist PNR, Wert ist EVAPatient-Objekt
		// Only the first error is kept. The same error from later documents is accepted, but a
		// second, different error sets multipleErrorMessages and ends the loop. Database errors
		// replace the message and end the loop without setting that flag.
		documentLoop: for (Document document : selectedDocuments)
		{
			if ((document.getUCI() == null) || (document.getUCI().isEmpty()))
			{
				String error = (single ? "Das Dokument" : "Mindestens ein Dokument") + " ist keinem UCI zugeordnet";
				if (errorMessage.isEmpty() || errorMessage.equals(error)) errorMessage = error;
				else
				{
					multipleErrorMessages = true;
					break;
				}
				continue;
			}
			// A patient number must be a positive integer without a leading zero, such as "42".
			// Null, "0" and "007" all count as no patient.
			if ((document.getPatNumber() != null) && (document.getPatNumber().matches("[1-9]\\d*")))
			{
				// The first valid patient number becomes the reference, and every later document
				// must carry the same one.
				if (patient.isBlank())
					patient = document.getPatNumber();
				if ((patient.isEmpty() == false) && (patient.equals(document.getPatNumber()) == false))
				{
					String error = "Die Dokumente sind nicht demselbem Patienten zugeordnet";
					if (errorMessage.isEmpty() || errorMessage.equals(error))
						errorMessage = error;
					else
					{
						multipleErrorMessages = true;
						break;
					}
					continue;
				}
				if (patient.isEmpty() == false)
				{
					try
					{
						// Both maps only live for this call. Since accepted documents share one
						// patient, the patient record and ePA status are fetched at most once per
						// call.
						EVAPatient evaPatient = evaPatientMap.get(patient);
						if (evaPatient == null)
						{
							evaPatient = new EVAPatient(Globals.evaConnector, Globals.UCI, Long.parseLong(patient));
							evaPatientMap.put(patient, evaPatient);
						}
						// The upload block preference is read for the patient returned by
						// getHauptkarte() when this patient is not one itself.
						String epaPatient = (evaPatient.isHauptkarte() ? patient : evaPatient.getHauptkarte());
						if ((epaPatient.isBlank() == false) && (Objects.equals("true", Globals.evaConnector.getValue(Globals.UCI, "^EPA3(\"\"patient\"\",\"\"" + epaPatient + "\"\",\"\"preferences\"\",\"\"patientPreferenceBlockUpload\"\")", false))))
						{
							String error = "Der Patient wünscht generell keinen Upload von Dokumenten in seine ePA";
							if (errorMessage.isEmpty() || errorMessage.equals(error)) errorMessage = error;
							else
							{
								multipleErrorMessages = true;
								break;
							}
							continue;
						}
					}
					catch (MumpsExecuteException | RemoteException | NumberFormatException ex)
					{
						Constants.LOGGER.log(Level.WARNING, "Die Hauptkarte von PNR " + patient + " nicht ermittelt werden", ex);
						errorMessage = "Datenbankfehler";
						break;
					}
					String epaStatus = epaStatusMap.get(patient);
					if ((epaStatus == null) || (epaStatus.isBlank()))
					{
						try
						{
							epaStatus = Globals.evaConnector.executeCommand(Globals.UCI, "W $$getEpaStatus^EPA3Util(\"" + patient + "\",\"" + Globals.EIO + "\")");
							epaStatusMap.put(patient, epaStatus);
						}
						catch (MumpsExecuteException | RemoteException ex)
						{
							Constants.LOGGER.log(Level.WARNING, "Der ePA-Status von PNR " + patient + " konnte nicht abgefragt werden", ex);
							errorMessage = "Datenbankfehler";
							break;
						}
					}
					// Only "entitled" allows upload. "notEntitled" gives the no-access message,
					// and any other value, including an empty one, gives the no-ePA message.
					if (Objects.equals(epaStatus, "entitled") == false)
					{
						String error;
						if (Objects.equals(epaStatus, "notEntitled"))
							error = "Es besteht kein Zugriff auf die ePA des " + (single ? "dem Dokument" : "den Dokumenten") + " zugeordneten Patienten";
						else error = "Der " + (single ? "dem Dokument" : "den Dokumenten") + " zugeordnete Patient hat keine ePA";
						if (errorMessage.isEmpty() || errorMessage.equals(error)) errorMessage = error;
						else
						{
							multipleErrorMessages = true;
							break;
						}
						continue;
					}
				}
				// Only documents with no ePA status or with status DELETED can be uploaded. Any
				// other status counts as already assigned.
				if (document.getEpaStatus().isBlank() || document.getEpaStatus().equals(EPADocument.Status.DELETED.toString()))
				{
					for (DocumentEntry documentEntry : document.getEntrys())
					{
						if ((documentEntry.getName() == null) || (documentEntry.getName().isEmpty()))
						{
							String error = "Die Metadaten " + (single ? "des Dokuments" : "der Dokumente") + " sind beschädigt";
							if (errorMessage.isEmpty() || errorMessage.equals(error)) errorMessage = error;
							else
							{
								multipleErrorMessages = true;
								break documentLoop;
							}
							// This continue moves to the next entry of the same document. The
							// labelled breaks above leave the whole document loop.
							continue;
						}
						if (Globals.epaSupportedFileExtensions.contains(FileUtil.getFileExtension(documentEntry.getName()).toLowerCase()) == false)
						{
							String error = (single ? "Der Dateityp des Dokuments wird" : "Die Dateitypen der Dokumente werden") + " nicht unterstützt";
							if (errorMessage.isEmpty() || errorMessage.equals(error)) errorMessage = error;
							else
							{
								multipleErrorMessages = true;
								break documentLoop;
							}
						}
					}
					// idList starts with "," and gets "<id>," per document, for example ",12,34,".
					// Past 2000 characters the selection is rejected; with six-digit IDs that
					// happens at 286 documents, since 1 + 7 × 286 = 2003.
					idList.append(document.getDBIndex()).append(",");
					if (idList.length() > 2000)
					{
						String error = " Die Anzahl der Dokumente ist zu hoch";
						if (errorMessage.isEmpty() || errorMessage.equals(error)) errorMessage = error;
						else
						{
							multipleErrorMessages = true;
							break;
						}
						break;
					}
				}
				else
				{
					String error = (single ? "Das Dokument" : "Mindestens ein Dokument") + " ist bereits der ePA zugeordnet";
					if (errorMessage.isEmpty() || errorMessage.equals(error)) errorMessage = error;
					else
					{
						multipleErrorMessages = true;
						break;
					}
				}
			}
			else
			{
				String error = (single ? "Das Dokument" : "Mindestens ein Dokument") + " ist keinem Patienten zugeordnet";
				if (errorMessage.isEmpty() || errorMessage.equals(error)) errorMessage = error;
				else
				{
					multipleErrorMessages = true;
					break;
				}
			}
		}
		// An empty message means every document passed all checks.
		if (errorMessage.isEmpty())
		{
			epaExportAction.setEnabled(true);
			epaExportAction.putValue(Action.SHORT_DESCRIPTION, (single ? "Das Dokument" : "Die Dokumente") + " in die ePA hochladen");
		}
		else if (multipleErrorMessages)
		{
			epaExportAction.setEnabled(false);
			epaExportAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>Die Dokumente können aufgrund verschiedener Fehler nicht in die ePA hochgeladen werden.</b></html>");
		}
		else
		{
			epaExportAction.setEnabled(false);
			epaExportAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>" + errorMessage + ".</b></html>");
		}
	} // END: updateEPAExportAction()
	
	
	/**
	 * Setzt Name, Beschreibung und Status der automedic-Export-Aktion für die übergebenen Dokumente.
	 */
	public static void updateAutomedicExportAction(Action automedicExportAction, List<Document> selectedDocuments)
	{
		if ((selectedDocuments == null) || (selectedDocuments.isEmpty() == true))
		{
			automedicExportAction.putValue(Action.SHORT_DESCRIPTION, "Das Dokument in automedic exportieren");
			automedicExportAction.putValue(Action.NAME, "Dokument in automedic exportieren");
			automedicExportAction.setEnabled(false);
			return;
		}
		automedicExportAction.putValue(Action.NAME, (selectedDocuments.size() > 1 ? "Dokumente" : "Dokument") + " in automedic exportieren");
		// Patient numbers follow the same positive-integer rule as the ePA action. The count
		// selects the singular text when exactly one document lacks a patient.
		long documentsWithoutPatNumber = selectedDocuments.stream().map(Document::getPatNumber).filter((patNumber) -> ((patNumber == null) || (patNumber.matches("[1-9]\\d*") == false))).count();
		if (documentsWithoutPatNumber > 0)
		{
			automedicExportAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>" + ((documentsWithoutPatNumber == 1) ? "Das Dokument" : "Mindestens ein Dokument") + " ist keinem Patienten zugeordnet.<b></html>");
			automedicExportAction.setEnabled(false);
			return;
		}
		// Allowed extensions come from the ePA list. Unsupported ones are listed once each, in
		// upper case and sorted, for example "DOCX, ZIP".
		List<String> unsupportedFileFormats = selectedDocuments.stream()
				.flatMap(document -> document.getEntrys().stream())
				.map(documentEntry -> FilenameUtils.getExtension(documentEntry.getName()).toLowerCase())
				.filter(Predicate.not(Globals.epaSupportedFileExtensions::contains))
				.distinct()
				.map(String::toUpperCase)
				.sorted()
				.collect(Collectors.toList());
		if (unsupportedFileFormats.isEmpty() == false)
		{
			automedicExportAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>" + ((unsupportedFileFormats.size() == 1) ? "Dateiformat wird" : "Dateiformate werden") + " nicht unterstützt: " + String.join(", ", unsupportedFileFormats) + "</b></html>");
			automedicExportAction.setEnabled(false);
			return;
		}
		int existingTargetFiles = getAlreadyExistingAutomedicTargetFiles(selectedDocuments).size();
		// The action stays enabled when only some documents were exported before. It is disabled
		// only when all of them are found.
		if (existingTargetFiles == selectedDocuments.size())
		{
			automedicExportAction.putValue(Action.SHORT_DESCRIPTION, "<html><b>" + ((existingTargetFiles == 1) ? "Das Dokument wurde" : "Die Dokumente wurden") + " bereits in automedic exportiert.</b></html>");
			automedicExportAction.setEnabled(false);
			return;
		}
		automedicExportAction.putValue(Action.SHORT_DESCRIPTION, (selectedDocuments.size() > 1 ? "Die markierten Dokumente" : "Das Dokument") + " in automedic exportieren");
		automedicExportAction.setEnabled(true);
		return;
	} // END: updateAutomedicExportAction();
	
	
	/**
	 * Hilfsfunktion, welche den Titel für das übergebene Dokument ermittelt, der in automedic angezeigt wird.
	 *
	 * @param document Das Dokument, für das der Titel ermittelt werden soll
	 * @return Der Dokumententitel
	 */
	public static String getDocumentTitle(Document document)
	{
		// For an empty description the fallbacks are the document type name, then "Dokument von
		// <sender>", then "Dokument". The title ends up Base64-encoded in the target file name, so
		// the 50-character cut below also bounds that name's length.
		String title = document.getDescription();
		if (title.isEmpty())
		{
			title = "Dokument";
			DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
			if ((docType != null) && (docType.getName().isBlank() == false))
				title = docType.getName().trim();
			else
			{
				Sender sender = Globals.senderHashMap.get(document.getSenderDbIndex());
				if ((sender != null) && (sender.getName().isBlank() == false))
					title = "Dokument von " + sender.getName().trim();
			}
		}
		if (title.length() > 50)
			title = title.substring(0, 50);
		return title;
	} // END: getDocumentTitle()
	
	
	/**
	 * Hilfsfunktion, welche den Dateinamen für das übergebene automedic-Zieldokument ermittelt.
	 * <br>Endung der Zieldatei:
	 * <br>-) ein Dateieintrag, den automedic direkt unterstützt: Endung der Quelldatei
	 * <br>-) ein Dateieintrag, den automedic nicht direkt unterstützt: PNG
	 * <br>-) mehrere Dateieinträge: PDF
	 * 
	 * @param document Dokument, für das der Dateiname ermittelt werden soll
	 * @return String mit SUCCESS, wenn Dateiname ermittelt werden konnte, gefolgt vom absoluten Zieldatei-Pfad oder ERROR, gefolgt von einer Fehlermeldung
	 */
	public static String getAutomedicTargetFile(Document document)
	{
		// The patient number must be all digits and not 0. Non-numeric values, values too long for
		// a long, and zero all give the "no patient" error.
		long patientNumber = 0;
		if ((document.getPatNumber() != null) && (document.getPatNumber().matches("\\d+")))
		{
			try
			{
				patientNumber = Long.parseLong(document.getPatNumber());
			}
			catch (NumberFormatException ex) { }
		}
		if (patientNumber == 0)
			return "ERROR Kein Patient aufgerufen";
		// The workstation number must be exactly three digits, because it is parsed to int for the
		// evaext lookup.
		if (Globals.EIO.matches("\\d{3}") == false)
		{
			Constants.LOGGER.log(Level.SEVERE, "automedic-Export: Arbeitsplatznummer ist nicht gesetzt: '" + Globals.EIO + "'");
			return "ERROR Arbeitsplatznummer ist nicht gesetzt";
		}
		String evaextFilePath;
		try
		{
			evaextFilePath = Globals.evaConnector.getMyEvaext(Globals.UCI, Integer.parseInt(Globals.EIO));
		}
		catch (MumpsExecuteException | RemoteException ex)
		{
			Constants.LOGGER.log(Level.SEVERE, "automedic-Export: Pfad zu evaext konnte nicht ermittelt werden", ex);
			return "ERROR Pfad zu evaext konnte nicht ermittelt werden";
		}
		// Example: PNR 12345, archive ID 4711 and acronym "ab" give
		// ".../App/Chat/12/12345/archiv-4711_ab_<Base64 title>.pdf". Without an acronym the name
		// has two underscores in a row. A '/' of the Base64 title would be a path separator; it is
		// written as '_', as in the file name safe Base64 alphabet.
		String title = getDocumentTitle(document);
		// Unterverzeichnisse nach PNR / 1000 und PNR gegliedert
		Path targetFile = Paths.get(evaextFilePath, "MediTech/UCI", Globals.UCI, "App/Chat", Long.toString(patientNumber / 1000), Long.toString(patientNumber),
				"archiv-" + document.getDBIndex() + "_" + (Globals.archivist != null && !Globals.archivist.getAcronym().isBlank() ? Globals.archivist.getAcronym() : "") + "_"
						+ Base64.getEncoder().encodeToString(title.getBytes(StandardCharsets.UTF_8)).replace('/', '_') + ".pdf");
		if (document.getEntrys().size() == 1)
		{
			String fileExtension = FilenameUtils.getExtension(document.getEntrys().get(0).getName()).toLowerCase();
			if (Globals.automedicDirectlySupportedFileExtensions.contains(fileExtension))
				return "SUCCESS " + Paths.get(targetFile.toString().replace(".pdf", "." + fileExtension));
			else
				return "SUCCESS " + Paths.get(targetFile.toString().replace(".pdf", ".png"));
		}
		else return "SUCCESS " + targetFile;
	} // END: getAutomedicTargetFile()
	
	
	/**
	 * Sucht in den jeweiligen automedic-Zielverzeichnis nach bereits exportierten Dokumenten zum jeweiligen Patienten.
	 * 
	 * Die Dateinamen haben die Form archiv-'Archiv-ID'_'Kürzel'_'Titel (Base64)'.'Endung'
	 * 
	 * @param documents ArrayList des selektierten Dokumente-Array
	 * @return Liste mit existierenden automedic-Dokumente
	 */
	public static ArrayList<Document> getAlreadyExistingAutomedicTargetFiles(List<Document> documents)
	{
		HashMap<String, ArrayList<String>> existingDocumentIDs = new HashMap<>(); // Oberschlüssel ist PNR, Unterschlüssel ist Archiv-ID
		for (Document document : documents)
		{
			// The target directory depends only on UCI and patient number, so it is listed once
			// per patient number, using the first document of that patient. If that lookup fails,
			// the next document of the same patient tries again.
			if ((document.getPatNumber() != null) && (document.getPatNumber().matches("\\d+")) && (existingDocumentIDs.containsKey(document.getPatNumber()) == false))
			{
				String targetFileNameResult = Misc.getAutomedicTargetFile(document);
				if (targetFileNameResult.startsWith("SUCCESS "))
				{
					existingDocumentIDs.put(document.getPatNumber(), new ArrayList<String>()); // existingDocumentIDs um PNR ergänzen
					File parentDir = new File(targetFileNameResult.replace("SUCCESS ", "")).getParentFile();
					if (parentDir.exists())
					{
						String[] fileNames = parentDir.list((file, name) -> {
							// This accepts names like "archiv-4711_ab_XYZ.pdf". substring(7) drops
							// "archiv-", and the part up to the next "_" is the archive ID,
							// "4711".
							return name.matches("archiv-\\d+_.*?_[^_]+");
						});
						if (fileNames != null)
							for (String fileName : fileNames)
								existingDocumentIDs.get(document.getPatNumber()).add(fileName.substring(7).split("_", 2)[0]);
					}
				}
			}
		}
		// IDs are compared as text with getDBIndex().toString(), so "4711" matches but "04711"
		// would not.
		return documents.stream().filter(document -> ((document.getPatNumber() != null) && (document.getPatNumber().matches("\\d+")) && (existingDocumentIDs.containsKey(document.getPatNumber())) && (existingDocumentIDs.get(document.getPatNumber()).contains(document.getDBIndex().toString()))))
				.collect(Collectors.toCollection(ArrayList::new));
	} // END: getAlreadyExistingAutomedicTargetFiles()
	
	
	/**
	 * Füllt das übergebene ComboBox mit dem Inhalt der übergebenen KDL-Mapping-Code-Liste auf und wählt den mit preselectedCode übereinstimmenden
	 * KDL-Mapping-Code aus.
	 * 
	 * @param comboBox ComboBox (ExComboBox ist möglich), das befüllt werden soll
	 * @param mappingCodes Liste mit Mapping-Codes
	 * @param preselectedCode KDL-Code, der ausgewählt sein soll; kann null sein
	 */
	@SuppressWarnings("unchecked")
	public static void initMappingCodeComboBox(JComboBox comboBox, List<MappingCode> mappingCodes, String preselectedCode)
	{
		Object preselectedItem = null;
		DefaultComboBoxModel<Object> comboBoxModel = new DefaultComboBoxModel<>();
		// The empty first entry is a blank choice. When no code matches preselectedCode,
		// setSelectedItem(null) below leaves nothing selected.
		comboBoxModel.addElement("");
		for (MappingCode mappingCode : mappingCodes)
			if ((mappingCode.isDeprecated() == false) && (mappingCode.getDisplayName().startsWith("???") == false)) // veraltete und mit ??? bezeichnete Codes auslassen
			{
				comboBoxModel.addElement(mappingCode);
				if (Objects.equals(mappingCode.getCode(), preselectedCode))
					preselectedItem = mappingCode;
			}
		SortableComboBoxModel<Object> sortableModel = new SortableComboBoxModel(comboBoxModel);
		sortableModel.setComparator(new Comparator<Object>()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				if ((o1 instanceof MappingCode) && (o2 instanceof MappingCode))
				{
					MappingCode mappingCode1 = (MappingCode) o1;
					MappingCode mappingCode2 = (MappingCode) o2;
					return mappingCode1.getDisplayName().compareToIgnoreCase(mappingCode2.getDisplayName());
				}
				return 0;
			}
		});
		sortableModel.sort();
		Misc.installComboBoxSearchable(comboBox);
		comboBox.setEditable(false);
		comboBox.setModel(sortableModel);
		// The selection is set after the model is installed and before the tooltip, which reads
		// the selected item.
		comboBox.setSelectedItem(preselectedItem);
		Misc.setMappingComboBoxToolTipText(comboBox);
	} // END: initMappingCodeComboBox()
	
	
	/**
	 * Setzt den Tooltip des übergebenen ComboBox-Elements aufgrund des ausgewählten Mapping-Code-Elements.
	 * Kann auch beim Ändern der Fenstergröße zum Neusetzen des Tooltips der zur aktuellen Kompoentenbreite passenden Wert umbrochen wird.
	 * 
	 * @param comboBox JComboBox, das befüllt werden soll
	 */
	public static void setMappingComboBoxToolTipText(JComboBox comboBox)
	{
		if (comboBox.getSelectedItem() instanceof MappingCode)
		{
			MappingCode mappingCode = (MappingCode) comboBox.getSelectedItem();
			// The paragraph width is the box's preferred width at call time, so the tooltip wraps
			// to the component. Call this again after a resize.
			comboBox.setToolTipText("<html><p width=\"" + comboBox.getPreferredSize().width + "\">KDL-Code " + mappingCode.getCode() + "<br>" + mappingCode.getDescription() + "</p></html>");
		}
		else comboBox.setToolTipText(null);
	} // END: setMappingComboBoxToolTipText()
	
	
	/**
	 * Erzeugt einen ListCellRenderer für das übergebene ComboBox, das Label des ComboBox-Elements wird - sofern es ein Mapping-Code ist -
	 * auf den Anzeigenamen gesetzt, statt auf das toString()-Symbol. Zusätzlich erhält das Element einen Tooltip mit dem vollen Namen.
	 * 
	 * @param comboBox ComboBox (ExComboBox ist möglich), das befüllt werden soll
	 */
	@SuppressWarnings("unchecked")
	public static void setMappingCodeComboBoxRenderer(JComboBox comboBox)
	{
		Border focusBorder = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true);
		// The width is captured once, when the renderer is installed. Later size changes do not
		// reach the list tooltips.
		int toolTipWidth = comboBox.getPreferredSize().width;
		if (((Object) comboBox) instanceof ExComboBox)
		{
			ExComboBox exComboBox = (ExComboBox) (Object) comboBox;
			exComboBox.setRenderer(new CommonExComboBoxRenderer()
			{
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof MappingCode)
					{
						MappingCode mappingCode = (MappingCode) value;
						setText(mappingCode.getDisplayName());
						setToolTipText("<html><p width=\"" + toolTipWidth + "\">KDL-Code " + mappingCode.getCode() + "<br>" + mappingCode.getDescription() + "</p></html>");
						// Swing renders the closed box's display area with index -1. There the
						// renderer mirrors the box's enabled state and focus border.
						if (index < 0) // combo is displayed
						{
							setEnabled(comboBox.isEnabled());
							if (exComboBox.isFocusOwner()) setBorder(focusBorder);
							else setBorder(noFocusBorder);
						}
					}
					else setToolTipText(null);
					return this;
				}
			});
		}
		else
		{
			comboBox.setRenderer(new CommonComboBoxRenderer()
			{
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value instanceof MappingCode)
					{
						MappingCode mappingCode = (MappingCode) value;
						setText(mappingCode.getDisplayName());
						setToolTipText("<html><p width=\"" + toolTipWidth + "\">KDL-Code " + mappingCode.getCode() + "<br>" + mappingCode.getDescription() + "</p></html>");
						if (index < 0) setEnabled(comboBox.isEnabled()); // combo is displayed
					}
					else
					{
						// A single space keeps the empty entry at normal row height, where an
						// empty label would collapse.
						setText(" ");
						setToolTipText(null);
					}
					return this;
				}
			});
		}
	} // END: setMappingCodeComboBoxRenderer()
	
	
	/**
	 * Installiert eine Text-Suche in einem ComboBox.
	 * Die Textsuchfunktion ist eine nette Zusatzfunktion für alle Standard-JComboBox-Elemente (Beispiel: Tapez A und das Box springt zum ersten Eintrag, welches mit dem Buchstaben A startet).
	 * 
	 * @param comboBox ComboBox (ExComboBox ist möglich), das befüllt werden soll
	 */
	public static void installComboBoxSearchable(JComboBox comboBox)
	{
		ComboBoxSearchable comboBoxSearchable = new ComboBoxSearchable(comboBox)
		{
			@Override
			protected String convertElementToString(Object object)
			{
				// The search text for a code is its display name, the same text the renderer
				// shows.
				return (object instanceof MappingCode ? ((MappingCode) object).getDisplayName() : (object != null ? object.toString() : null));
			}
		};
		comboBoxSearchable.setFromStart(false);
		comboBoxSearchable.setPopupTimeout(5000);
		comboBoxSearchable.setForeground(Color.BLUE);
		// This object is created only for its effect on comboBoxSearchable; the instance itself is
		// not kept.
		new ComboBoxShrinkSearchableSupport(comboBoxSearchable);
	} // END: installComboBoxSearchable()
	
	
	/**
	 * Hilfsfunktion, welche einen lokalen Dateipfad (Windows) in einen Linux-Dateipfad auf dem Linuxserver umwandelt.
	 *
	 * @param path Lokaler Dateipfad, der umgewandelt werden soll
	 * @return Linux-Dateipfad oder null, wenn entweder die Arbeitsplatznummer (EIO) oder der Pfad auf dem Linuxserver nicht ermittelt werden konnten
	 */
	public static String convertEIOPathToServerPath(String path)
	{
		// The workstation check and the evaext lookup run before the "/" test. A path that is
		// already a server path therefore also yields null when either of them fails.
		if (Globals.EIO.matches("\\d{3}") == false)
		{
			Constants.LOGGER.severe("Dateipfad konnte nicht konvertiert werden: Arbeitsplatznummer ist nicht numerisch");
			return null;
		}
		String pathToEvaextOnServer;
		try
		{
			pathToEvaextOnServer = Globals.evaConnector.getMyEvaext(Globals.UCI, Integer.parseInt(Globals.EIO));
		}
		catch (MumpsExecuteException | RemoteException ex)
		{
			Constants.LOGGER.log(Level.SEVERE, "Pfad zu evaext auf dem Linuxserver konnte nicht abgerufen werden", ex);
			return null;
		}
		if (path.startsWith("/"))
		{
			Constants.LOGGER.finest("Lokaler Dateipfad ist bereits ein Linux-Dateipfad: " + path);
			return path;
		}
		String serverPath;
		// A path under this workstation's evaext directory loses that prefix, a UNC path loses
		// "\\server\", and anything else gives null. Example: "\\srv\EVAEXT\docs\a.pdf" becomes
		// "EVAEXT\docs\a.pdf" and then "/evaext/docs/a.pdf".
		if (path.startsWith(pathToEvaextOnServer))
			serverPath = path.substring(pathToEvaextOnServer.length());
		else if (path.startsWith("\\\\")) // UNC-Pfad: Server-Anteil entfernen
			serverPath = path.replaceFirst("\\\\\\\\.+?\\\\", "");
		else
		{
			Constants.LOGGER.fine("Lokaler Dateipfad konnte nicht in einen Server-Dateipfad umgewandelt werden: " + path);
			return null;
		}
		// Backslashes become slashes first. Only a leading upper-case "EVAEXT" is lowered.
		serverPath = "/" + serverPath.replace("\\", "/").replaceFirst("^EVAEXT", "evaext");
		Constants.LOGGER.finest("Lokalen Dateipfad in Server-Dateipfad umgewandelt: " + path + " -> " + serverPath);
		return serverPath;
	} // END: convertEIOPathToServerPath()
	
	
	/**
	 * Hilfsfunktion, welche einen Dateipfad auf dem Linuxserver in einen lokalen Dateipfad (Windows) umwandelt.
	 * 
	 * @param path Linux-Dateipfad auf dem Linuxserver, der umgewandelt werden soll
	 * @return Lokaler Dateipfad oder null, wenn entweder die Arbeitsplatznummer (EIO) oder der Pfad zum Arbeitsplatz auf dem Linuxserver nicht ermittelt werden konnten
	 */
	public static String convertServerPathToEIOPath(String path)
	{
		if (Globals.EIO.matches("\\d{3}") == false)
		{
			Constants.LOGGER.severe("Dateipfad konnte nicht konvertiert werden: Arbeitsplatznummer ist nicht numerisch");
			return null;
		}
		String localPath = path;
		String pathToEvaextOnServer;
		try
		{
			pathToEvaextOnServer = Globals.evaConnector.getMyEvaext(Globals.UCI, Integer.parseInt(Globals.EIO));
		}
		catch (MumpsExecuteException | RemoteException ex)
		{
			Constants.LOGGER.log(Level.SEVERE, "Pfad zu evaext auf dem Linuxserver konnte nicht abgerufen werden", ex);
			return null;
		}
		if (localPath.matches("^[A-Z]:Ö.*")) // korrigiert möglicherweise von alten Versionen abgespeicherte Pfad
			localPath = MumpsHelper.stringEVA2Java(localPath);
		// Slashes are unified before the drive test, so "C:\docs" and "C:/docs" both lose "C:".
		// Only upper-case drive letters are recognised.
		localPath = localPath.replace("\\", "/");
		if (localPath.matches("^[A-Z]:/.*")) // entfernt möglicherweise vorhandenes Laufwerk
			localPath = localPath.substring(2);
		// Example: "/evaext/docs/a.pdf" loses "/evaext" and "/docs/a.pdf" is joined below the
		// workstation's evaext path. A path under neither prefix is joined as a whole.
		localPath = Paths.get(pathToEvaextOnServer, localPath.replaceFirst("^(/opt/eva/ext|/evaext)", "")).toAbsolutePath().toString();
		Constants.LOGGER.finest("Server-Dateipfad in lokalen Dateipfad umgewandelt: " + path + " -> " + localPath);
		return localPath;
	} // END: convertServerPathToEIOPath()
	
	
	/**
	 * Hilfsfunktion. Entpackt das übergebene zip-Archiv und speichert die Zipeinträge im übergebenen Zielverzeichnis.
	 * 
	 * @param sourceZipFile das zip-Archiv, aus dem die Dateien entpackt werden sollen
	 * @param targetDir das Verzeichnis, in dem die Dateien abgespeichert werden sollen; wird bei Bedarf erzeugt
	 * @throws IOException wenn das Archiv nicht gelesen oder eine Datei nicht geschrieben werden kann
	 */
	private static void unzip(Path sourceZipFile, Path targetDir) throws IOException
	{
		File dir = targetDir.toFile();
		if (dir.exists() == false)
			dir.mkdirs();
		byte[] buffer = new byte[1024];
		Path normalizedTargetDir = targetDir.toAbsolutePath().normalize();
		try (FileInputStream fis = new FileInputStream(sourceZipFile.toFile()); ZipInputStream zis = new ZipInputStream(fis))
		{
			ZipEntry ze = zis.getNextEntry();
			while (ze != null)
			{
				String fileName = ze.getName();
				// Entries are resolved against the normalised target and skipped when they leave
				// it, for example "../x.txt". Without this check an entry could be written outside
				// targetDir.
				Path newPath = normalizedTargetDir.resolve(fileName).normalize();
				if (newPath.startsWith(normalizedTargetDir) == false) // Einträge außerhalb des Zielverzeichnisses überspringen
				{
					Constants.LOGGER.warning("Zip-Eintrag außerhalb des Zielverzeichnisses übersprungen: " + fileName);
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				File newFile = newPath.toFile();
				// Parents are created per entry, since zip archives may lack separate directory
				// entries or list them later.
				new File(newFile.getParent()).mkdirs();
				try (FileOutputStream fos = new FileOutputStream(newFile))
				{
					int len;
					while ((len = zis.read(buffer)) > 0)
					{
						fos.write(buffer, 0, len);
					}
				}
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
			zis.closeEntry();
		}
	} // END: unzip()
	
	
	/**
	 * Konvertiert den übergebenen Dateipfad in eine (mehrere) PNG-Datei(en), eine je Seite.<br>
	 * <br>
	 * Gelesen wird bevorzugt mit dem ImageReader des TwelveMonkeys-Projekts. Die Auflösung wird aus den TIF-Feldern
	 * XResolution (282) und YResolution (283) ermittelt; sind diese nicht lesbar, werden die mit Aspose ermittelten Werte verwendet.
	 * Bei unterschiedlicher horizontaler und vertikaler Auflösung wird das Bild entsprechend skaliert.
	 *
	 * @param tiffPath den Dateipfad, der konvertiert werden
	 * @return Liste mit Dateipfaden der (auf mehrere Seiten verteilten) PNG-Daten des ursprünglichen tiffPath oder null bei einem Fehler
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList<Path> convertTiff2PNG(Path tiffPath)
	{
		Constants.LOGGER.finer("Konvertiere Tiff-Datei in PNG-Dateien: " + tiffPath + " ...");
		long tiffConversionStart = System.currentTimeMillis();
		ArrayList<Pair<Double, Double>> tiffDisplayMetadataList = new ArrayList<>(); // Auflösungen je Seite laut Aspose; nur benötigt, wenn die Felder XResolution/YResolution nicht lesbar sind
		Constants.LOGGER.finest("Werte Tiff-Datei mit Aspose aus ...");
		long startAsposeProcessing = System.currentTimeMillis();
		// This pass only gathers per-frame resolutions as a fallback. Any failure is logged, and
		// the conversion goes on with an empty list.
		try (TiffImage tiffImage = (TiffImage) Image.load(tiffPath.toString()))
		{
			if (tiffImage != null)
			{
				TiffFrame[] tiffFrames = tiffImage.getFrames();
				for (int frame = 0; frame < tiffFrames.length; frame++)
				{
					tiffImage.setActiveFrame(tiffFrames[frame]);
					tiffDisplayMetadataList.add(new ImmutablePair(tiffImage.getHorizontalResolution(), tiffImage.getVerticalResolution()));
				}
			}
		}
		catch (Exception ex)
		{
			Constants.LOGGER.log(Level.WARNING, "Aspose kann die Tiff-Datei nicht lesen: " + tiffPath, ex);
		}
		Constants.LOGGER.finest("Tiff-Datei in " + (System.currentTimeMillis() - startAsposeProcessing) + " ms mit Aspose ausgewertet");
		ArrayList<Path> pngPaths = new ArrayList<>();
		try (FileInputStream fis = new FileInputStream(tiffPath.toFile()); ImageInputStream iis = ImageIO.createImageInputStream(fis))
		{
			if (iis == null)
			{
				Constants.LOGGER.warning("Kein Imagereader für die Datei " + tiffPath);
				return null;
			}
			ImageReader imageReader = null;
			Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(iis);
			while (imageReaders.hasNext())
			{
				imageReader = imageReaders.next();
				// The reader whose toString() starts with the TwelveMonkeys package is preferred.
				// If none matches, the last reader returned is used.
				if (imageReader.toString().startsWith("com.twelvemonkeys.imageio."))
					break;
			}
			if (imageReader == null)
			{
				Constants.LOGGER.warning("Kein Imagereader für die Datei " + tiffPath);
				return null;
			}
			imageReader.setInput(iis, false, false);
			// Passing true lets the reader scan the whole file to count pages.
			int pages = imageReader.getNumImages(true);
			for (int page = 0; page < pages; page++)
			{
				String pageString = "Seite " + (page + 1) + "/" + pages;
				long pageConversionStart = System.currentTimeMillis();
				Constants.LOGGER.finest("Konvertiere " + pageString + " in eine PNG-Datei ...");
				int xRes = 0;
				int yRes = 0;
				IIOMetadata imageMetadata = imageReader.getImageMetadata(page);
				if (imageMetadata instanceof TIFFImageMetadata)
				{
					TIFFImageMetadata metadata = (TIFFImageMetadata) imageMetadata;
					Entry tiffFieldxRes = metadata.getTIFFField(282); // TIFFTAG_XRESOLUTION
					Entry tiffFieldyRes = metadata.getTIFFField(283); // TIFFTAG_YRESOLUTION
					if ((tiffFieldxRes != null) && (tiffFieldyRes != null))
					{
						try
						{
							xRes = Integer.parseInt(tiffFieldxRes.getValueAsString());
							yRes = Integer.parseInt(tiffFieldyRes.getValueAsString());
						}
						catch (NumberFormatException nfe)
						{
							Constants.LOGGER.log(Level.SEVERE, "TIF-Metadaten Felder 282/283 nicht lesbar: " + pageString, nfe);
						}
					}
				}
				// A zero from a missing or unparsable field falls back to the Aspose value for the
				// same page. If Aspose gave no value for this page, the whole conversion returns
				// null, while pages already written stay on disk.
				if ((xRes == 0) || (yRes == 0))
				{
					if (page >= tiffDisplayMetadataList.size())
					{
						Constants.LOGGER.severe("TIF-Metadaten nicht lesbar: " + pageString);
						return null;
					}
					xRes = tiffDisplayMetadataList.get(page).getLeft().intValue();
					yRes = tiffDisplayMetadataList.get(page).getRight().intValue();
				}
				BufferedImage bi = imageReader.read(page);
				// Alpha is forced to opaque while the stored colour channels are kept, so the PNG
				// has no transparency.
				if ((bi != null) && (bi.getColorModel().hasAlpha() == true) && (bi.getTransparency() != Transparency.OPAQUE))
				{
					for (int x = 0; x < bi.getWidth(); x++)
					{
						for (int y = 0; y < bi.getHeight(); y++)
						{
							int argb = bi.getRGB(x, y);
							argb = (argb | 0xFF000000); // alpha auf opak setzen
							bi.setRGB(x, y, argb);
						}
					}
				}
				// Pixels are stretched along the axis with the lower resolution so the page keeps
				// its shape. For example, 200 by 100 dpi doubles the height.
				if ((xRes > 0) && (yRes > 0) && (xRes != yRes) && (bi != null))
				{
					int targetWidth = bi.getWidth();
					int targetHeight = bi.getHeight();
					if (xRes > yRes)
						targetHeight = (int) Math.round(targetHeight * ((double) xRes / yRes));
					else
						targetWidth = (int) Math.round(targetWidth * ((double) yRes / xRes));
					bi = Scalr.resize(bi, Scalr.Method.AUTOMATIC, Scalr.Mode.FIT_EXACT, targetWidth, targetHeight);
				}
				// Each page is written next to the source with dots turned into "_": "scan.tif"
				// gives "scan_tif_1.png", "scan_tif_2.png" and so on. Existing files with those
				// names are replaced.
				Path pngPath = tiffPath.getParent().resolve(tiffPath.getFileName().toString().replace(".", "_") + "_" + (page + 1) + ".png");
				if (ImageIO.write(bi, "png", pngPath.toFile()) == false)
				{
					Constants.LOGGER.severe("Es ist kein PNG-Writer verfügbar");
					return null;
				}
				pngPaths.add(pngPath);
				Constants.LOGGER.finer(pageString + " in " + (System.currentTimeMillis() - pageConversionStart) + " ms in eine PNG-Datei konvertiert");
			}
		}
		catch (IOException ex)
		{
			Constants.LOGGER.log(Level.SEVERE, "Tiff-Datei konnte nicht verarbeitet werden: " + tiffPath, ex);
			return null;
		}
		Constants.LOGGER.fine("Tiff-Datei in " + (System.currentTimeMillis() - tiffConversionStart) + " ms in " + (pngPaths.size() == 1 ? "eine PNG-Datei" : pngPaths.size() + " PNG-Dateien") + " konvertiert");
		return pngPaths;
	} // END: convertTiff2PNG()
	
	
	/**
	 * Liefert den Druckernamen des J2Printer14-Objekts und fängt eine NullPointerException beim Abfragen des Druckernamens ab.
	 * In diesem Fall sowie unter Linux wird ein Hinweis angezeigt.
	 * 
	 * @param parent Component, über dem die Hinweise angezeigt werden
	 * @param printer J2Printer14-Objekt, welches geprüft werden soll.
	 * @param defaultPrinterName Flag, bei true wird der Standard-Druckername abgefragt, bei false der Name des eingestellten Druckers.
	 * @return String mit dem Druckername oder null, wenn es nicht abrufbar ist.
	 */
	public static String getJ2Printer14Name(Component parent, J2Printer14 printer, boolean defaultPrinterName)
	{
		// Any system with "/" as the separator is treated as non-Windows. The notice is queued on
		// the event thread and null is returned at once.
		if (File.separatorChar == '/') // Betriebssystem ist Linux
		{
			final Component finalParent = parent;
			SwingUtilities.invokeLater(() -> OkDialog.getInstance().showDialog(finalParent, null, 1, "Druckerfehler", "Betriebssystem ≠ Windows",
					"<html>Das EVA Archiv kann nur unter Windows mit lokalen Druckern und Netzwerkdruckern interagieren.<br>"
					+ "Bitte drucken Sie die gewünschten Daten von einem Windows-Arbeitsplatz aus.</html>"));
			return null;
		}
		try
		{
			// A NullPointerException here is handled as "no default printer". The dialog is queued
			// on the event thread and the method returns null.
			return (defaultPrinterName == true ? printer.getDefaultPrinterName() : printer.getPrinter());
		}
		catch (NullPointerException ex)
		{
			Constants.LOGGER.log(Level.FINE, "Der Name des Standarddruckers konnte nicht ermittelt werden", ex);
			SwingUtilities.invokeLater(() -> {
				Component finalParent = (parent != null ? parent : Globals.evaArchiv);
				String[] options = {"Offizielle Microsoft-Anleitung öffnen", "Windows-Druckereinstellungen öffnen"};
				int choice = JOptionPane.showOptionDialog(
						parent,
						"<html>Das EVA Archiv konnte den Standarddrucker Ihres Systems nicht ermitteln.<br><br>"
								+ "Bitte stellen Sie sicher, dass in Ihrem Betriebssystem ein Standarddrucker definiert<br>ist, da dieser für den Druck im EVA Archiv benötigt wird.<br><br>"
								+ "Starten Sie Ihr EVA Archiv nach dem Einstellen des Standarddruckers neu.</html>",
						"Druckerfehler: Kein Standarddrucker definiert",
						JOptionPane.DEFAULT_OPTION,
						JOptionPane.INFORMATION_MESSAGE,
						Icons.getLargeImageIcon("abasoft", "evaarchiv"),
						options,
						options[0]);
				// Antworten auf Dialog-Auswahl: 0 = Anleitung, 1 = Druckereinstellungen, 2 = beides
				if ((choice == JOptionPane.CLOSED_OPTION))
					return;
				if ((choice == JOptionPane.YES_OPTION) || (choice == JOptionPane.CANCEL_OPTION))
				{
					String link = "https://support.microsoft.com/de-de/windows/einen-standarddrucker-in-windows-festlegen-e10cf8b8-e596-b102-bf84-c41022b5036f#id0ebf=windows_11";
					try
					{
						Desktop.getDesktop().browse(new URI(link));
					}
					catch (IOException | URISyntaxException ex1)
					{
						// If the browser cannot be opened, the link goes to the clipboard. If that
						// also fails, the user is asked to search for the topic.
						Constants.LOGGER.log(Level.WARNING, "Link konnte nicht im Browser geöffnet werden; kopiere ihn daher in Zwischenablage: " + link);
						try
						{
							Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(link), null);
							OkDialog.getInstance().showDialog(finalParent, null, 0, "Anleitung konnte nicht geöffnet werden", "Link in Zwischenablage kopiert",
									"<html>Aufgrund eines Fehlers konnte die Anleitung von Microsoft<br>zum Einstellen des Standarddruckers nicht geöffnet werden.<br><br>Stattdessen wurde der Link in Ihre Zwischenablage kopiert.<br>"
											+ "Bitte öffnen Sie selbstständig Ihren Browser (Chrome, Firefox)<br>und kopieren Sie den Link in die Adresszeile (Strg + V).</html>");
						}
						catch (Exception ex2)
						{
							Constants.LOGGER.log(Level.WARNING, "Zugriff auf die Zwischenablage fehlgeschlagen", ex2);
							OkDialog.getInstance().showDialog(finalParent, null, 2, "Problem mit dem Browser", "Link konnte nicht geöffnet werden", "<html>EVA konnte Ihren Browser leider nicht öffnen. Suchen Sie daher bitte<br>"
									+ "selbstständig nach \"Windows-Standarddrucker einstellen\" mit der<br>Suchmaschine Ihrer Wahl.</html>");
						}
					}
				}
				if ((choice == JOptionPane.NO_OPTION) || (choice == JOptionPane.CANCEL_OPTION))
				{
					// This is the Windows settings URI for the printer page.
					String link = "ms-settings:printers";
					try
					{
						Desktop.getDesktop().browse(new URI(link));
					}
					catch (IOException | URISyntaxException ex1)
					{
						Constants.LOGGER.log(Level.WARNING, "Windows-Druckereinstellungen konnten nicht geöffnet werden: " + link, ex1);
						OkDialog.getInstance().showDialog(finalParent, null, 1, "Druckereinstellungen", "Druckereinstellungen konnten nicht geöffnet werden", "<html>EVA konnte Ihre Windows-Druckereinstellungen leider nicht öffnen.<br>"
								+ "Bitte öffnen Sie sie selbst, indem Sie in Ihrer Windows-Suche nach<br>\"Drucker und Scanner\" suchen und das gefundene Ergebnis anklicken.</html>");
					}
				}
			});
		}
		return null;
	} // END: getJ2Printer14Name()
	
	
	
	/**
	 * Ergebnis der Erzeugung der Export-Index-Datei bzw. eines ihrer Segmente.
	 */
	public static enum ExportIndexCreationResult
	{
		SUCCESS,
		INCOMPLETE,
		FAILURE,
		NOT_SET,
		CANCELLED;
	} // END: ExportIndexCreationResult
	
	
	
	/**
	 * Liste der unterstützten Lizenzen und deren technische und nutzersichtbare Modulbezeichnungen
	 */
	public static enum License
	{
		/**
		 * licenseID is both the value sent to the server in isLicenseActive and the cache key, so
		 * changing it changes both. moduleName only appears in log messages.
		 */
		EPA("EVA-ePA", "ePA"),
		
		AUTOMEDIC_MEDICATION_ORDER_CHAT("Softwarewartung Patienten App - Medikamentenbestellung + Chat", "automedic-Medikamentenbestellung und -Chat"),
		
		
		;
		private final String licenseID;
		private final String moduleName;
		private License(String licenseID, String moduleName)
		{
			this.licenseID = licenseID;
			this.moduleName = moduleName;
		}
		
		/**
		 * technischer Bezeichner
		 */
		public String getLicenseID()
		{
			return licenseID;
		}
		
		/**
		 * nutzersichtbare Modulbezeichnung
		 */
		public String getModuleName()
		{
			return moduleName;
		}
	} // END: License
	
	
	
	/**
	 * Leere Implementierung von IIOReadProgressListener, damit nur die benötigten Methoden überschrieben werden müssen.
	 */
	public static class IIOReadProgressAdapter implements IIOReadProgressListener
	{
		@Override
		public void imageStarted(ImageReader source, int imageIndex) {}
		@Override
		public void imageProgress(ImageReader source, float percentageDone) {}
		@Override
		public void imageComplete(ImageReader source) {}
		@Override
		public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {}
		@Override
		public void thumbnailProgress(ImageReader source, float percentageDone) {}
		@Override
		public void thumbnailComplete(ImageReader source) {}
		@Override
		public void sequenceStarted(ImageReader source, int minIndex) {}
		@Override
		public void sequenceComplete(ImageReader source) {}
		@Override
		public void readAborted(ImageReader source) {}
	}
	
	
	
	/**
	 * Leere Implementierung von IIOReadUpdateListener, damit nur die benötigten Methoden überschrieben werden müssen.
	 */
	public static class IIOReadUpdateAdapter implements IIOReadUpdateListener
	{
		@Override
		public void passStarted(ImageReader source, BufferedImage theImage, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
		@Override
		public void imageUpdate(ImageReader source, BufferedImage theImage, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands) {}
		@Override
		public void passComplete(ImageReader source, BufferedImage theImage) {}
		@Override
		public void thumbnailPassStarted(ImageReader source, BufferedImage theThumbnail, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
		@Override
		public void thumbnailUpdate(ImageReader source, BufferedImage theThumbnail, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands) {}
		@Override
		public void thumbnailPassComplete(ImageReader source, BufferedImage theThumbnail) {}
	}
	
	
	
	/**
	 * Leere Implementierung von IIOWriteProgressListener, damit nur die benötigten Methoden überschrieben werden müssen.
	 */
	public static class IIOWriteProgressAdapter implements IIOWriteProgressListener
	{
		@Override
		public void imageStarted(ImageWriter source, int imageIndex) {}
		@Override
		public void imageProgress(ImageWriter source, float percentageDone) {}
		@Override
		public void imageComplete(ImageWriter source) {}
		@Override
		public void thumbnailStarted(ImageWriter source, int imageIndex, int thumbnailIndex) {}
		@Override
		public void thumbnailProgress(ImageWriter source, float percentageDone) {}
		@Override
		public void thumbnailComplete(ImageWriter source) {}
		@Override
		public void writeAborted(ImageWriter source) {}
	}
} // END: Misc

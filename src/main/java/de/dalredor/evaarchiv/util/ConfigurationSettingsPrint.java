/*
 * Stores and reads the print settings in the Java Preferences user tree, and builds header and
 * footer labels from child nodes of that tree. Each setting method is a combined getter and
 * setter: a null argument reads the value, first writing the default if the key is absent or
 * empty, and a non-null argument stores and returns it. A read can therefore create the entry it
 * reads. Header labels join up to three lines per position and footer labels one line, each after
 * placeholder replacement. The lines are rendered as an HTML JLabel through
 * Misc.getLineStringHtml, using font attributes kept in the same node as the text.
 */
package de.dalredor.evaarchiv.util;

import de.dalredor.evaarchiv.Constants;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Suppresses the autoboxing warnings raised where Boolean and Integer arguments are passed to
 * putBoolean and putInt.
 */
@SuppressWarnings("boxing")
public class ConfigurationSettingsPrint {
  public static final String USER_PREFS_PRINT_PATH = "/de/dalredor/evaarchiv/print";
  /**
   * Created when the class loads and shared by every setting method; the header and footer nodes
   * from getPreferences are descendants of this path.
   */
  public static final Preferences USER_PREFS_PRINT = Preferences.userRoot().node(USER_PREFS_PRINT_PATH);
  
  public enum LINE_TYPE { HEADER, FOOTER }
  public enum LINE_POSITION { LEFT, CENTER, RIGHT }
  /**
   * toString of these constants gives "_1" to "_3", and getPreferences appends that to the
   * position to form node names such as "left_1".
   */
  public enum LINE_NUMBER { _1, _2, _3 }
  /**
   * These names double as preference keys in fontAttributes, and they equal the toString of the
   * matching StyleConstants keys, so the write branch there stores under the same keys the read
   * branch uses.
   */
  public static final String[] FONT_ATTRIBUTES = { "family", "size", "foreground", "bold", "italic", "underline" };

  /**
   * Returns either an empty String or a JLabel, hence the Object return type; callers must check
   * which one they got.
   */
  public static Object getHeaderLabel(LINE_POSITION linePosition, Map<String, String> stringReplace) {
    Preferences prefs1=getPreferences(LINE_TYPE.HEADER, linePosition, LINE_NUMBER._1);
    Preferences prefs2=getPreferences(LINE_TYPE.HEADER, linePosition, LINE_NUMBER._2);
    Preferences prefs3=getPreferences(LINE_TYPE.HEADER, linePosition, LINE_NUMBER._3);

    String line1=headerOrFooterText(prefs1, null);
    String line2=headerOrFooterText(prefs2, null);
    String line3=headerOrFooterText(prefs3,null);
    
    // Skips replacement when nothing is configured for this position.
    if(line1.isEmpty() && line2.isEmpty() && line3.isEmpty()) return "";
    // String.replace substitutes each key literally, not as a regex, and a null map value removes
    // the placeholder; for example, a text of "%x%" with "%x%" mapped to null becomes "".
    for(String key : stringReplace.keySet()) {
      String replaceString = stringReplace.get(key)==null? "" : stringReplace.get(key);
      line1=line1.replace(key, replaceString);
      line2=line2.replace(key, replaceString);
      line3=line3.replace(key, replaceString);
    }
    // Needed because replacement can leave only blanks, for example a line that held just a
    // placeholder mapped to null.
    if(line1.trim().isEmpty() && line2.trim().isEmpty() && line3.trim().isEmpty()) return "";
    StringBuilder labelHtml = new StringBuilder();
    labelHtml.append("<html>");
    if(!line1.trim().isEmpty())
      labelHtml.append(Misc.getLineStringHtml(line1,fontAttributes(prefs1,null)));
    if(!line2.trim().isEmpty() || !line3.trim().isEmpty()) labelHtml.append("<br>");
    if(!line2.trim().isEmpty()) {
      labelHtml.append(Misc.getLineStringHtml(line2,fontAttributes(prefs2,null)));
    }
    if(!line3.trim().isEmpty()) {
      labelHtml.append("<br>");
      labelHtml.append(Misc.getLineStringHtml(line3,fontAttributes(prefs3,null)));
    }
    labelHtml.append("</html>");
    return new JLabel(labelHtml.toString());
  }
  /**
   * Footers use only line _1 of the position, although getPreferences also allows _2 and _3 nodes.
   */
  public static Object getFooterLabel(LINE_POSITION linePosition, Map<String, String> stringReplace) {
    Preferences prefs1=getPreferences(LINE_TYPE.FOOTER, linePosition, LINE_NUMBER._1);

    String line1=headerOrFooterText(prefs1, null);
    
    // The same two-step empty check as in getHeaderLabel: once before replacement and again after
    // it, on the trimmed result.
    if(line1.isEmpty()) return "";
    for(String key : stringReplace.keySet()) {
      line1=line1.replace(key, stringReplace.get(key)==null? "" : stringReplace.get(key));
    }
    if(line1.trim().isEmpty()) return "";
    StringBuilder labelHtml = new StringBuilder();
    labelHtml.append("<html>");
    labelHtml.append(Misc.getLineStringHtml(line1,fontAttributes(prefs1,null))).append("</html>");
    return new JLabel(labelHtml.toString());
  }

  public static Preferences getPreferences(LINE_TYPE lineType, LINE_POSITION linePosition, LINE_NUMBER lineNumber) {
    // Builds the node path from lower-cased type and position plus the line constant; for example
    // FOOTER, CENTER, _2 gives "/de/dalredor/evaarchiv/print/footer/center_2".
    return Preferences.userRoot().node(USER_PREFS_PRINT_PATH+'/'+lineType.toString().toLowerCase()+'/'+linePosition.toString().toLowerCase()+lineNumber.toString());
  }
  
  public static void syncSettings() {
    //immediately save settings
    try {
      // Preferences.sync also writes pending changes of descendant nodes, so the header and footer
      // nodes are saved too; a failure is only logged, and the changes stay in memory.
      USER_PREFS_PRINT.sync();
    } catch(BackingStoreException e) {
      Constants.LOGGER.warning(e.toString());
    }
  }

  public static boolean chromaticPrint(Boolean newValue) {
    String key="chromatic_print";
    Boolean defaultValue=false;
    if(newValue==null) {
      // Reading with "" as the default tells an absent key apart from a stored one, so only a
      // missing entry gets the default written back.
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      // getBoolean falls back to the default when the stored text is not "true" or "false", but
      // such a value is not overwritten by the line above.
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      // Returns the argument directly instead of reading it back; every setter below does the
      // same.
      return newValue;
    }
  }

  /**
   * Same read-or-write pattern as chromaticPrint; this setting defaults to true.
   */
  public static boolean separatePrintOfMultipleDocuments(Boolean newValue) {
    String key="separate_print_of_multiple_documents";
    Boolean defaultValue=true;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  /**
   * getInt returns the default of 1 when the stored text is not a valid integer.
   */
  public static int pagesPerSheet(Integer newValue) {
    String key="pages_per_sheet";
    int defaultValue=1;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putInt(key,defaultValue);
      return USER_PREFS_PRINT.getInt(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putInt(key,newValue);
      return newValue;
    }
  }

  /**
   * Defaults to true; the other boolean settings below default to false.
   */
  public static boolean showPreview(Boolean newValue) {
    String key="show_preview";
    Boolean defaultValue=true;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean printPageOutlines(Boolean newValue) {
    String key="page_outlines";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean fitToPrintableArea(Boolean newValue) {
    String key="fit_to_printable_area";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean autoRotate(Boolean newValue) {
    String key="auto_rotate";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean printHeader(Boolean newValue) {
    String key="print_header";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean printFooter(Boolean newValue) {
    String key="print_footer";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean loadPrintersOnStartup(Boolean newValue) {
    String key="load_printers_on_startup";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean useNativePrintDialog(Boolean newValue) {
    String key="use_native_print_dialog";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean useAlwaysDefaultPrinter(Boolean newValue) {
    String key="use_always_default_printer";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  public static boolean useAlwaysDefaultPageFormat(Boolean newValue) {
    String key="use_always_default_page_format";
    Boolean defaultValue=false;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putBoolean(key,defaultValue);
      return USER_PREFS_PRINT.getBoolean(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putBoolean(key,newValue);
      return newValue;
    }
  }

  /**
   * Defaults to 0; any int is stored, with no range check.
   */
  public static int pageOrientation(Integer newValue) {
    String key="page_orientation";
    int defaultValue=0;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putInt(key,defaultValue);
      return USER_PREFS_PRINT.getInt(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putInt(key,newValue);
      return newValue;
    }
  }

  /**
   * The caller chooses the key, so one method serves any number of margin entries, each defaulting
   * to -1.
   */
  public static int margin(String key, Integer newValue) {
    int defaultValue=-1;
    if(newValue==null) {
      String value = USER_PREFS_PRINT.get(key, "");
      if(value.isEmpty()) USER_PREFS_PRINT.putInt(key,defaultValue);
      return USER_PREFS_PRINT.getInt(key,defaultValue);
    } else {
      USER_PREFS_PRINT.putInt(key,newValue);
      return newValue;
    }
  }

  /**
   * Works on the given node rather than USER_PREFS_PRINT, under the key "text"; a read always
   * returns a non-null string.
   */
  public static String headerOrFooterText(Preferences preferences, String newValue) {
    String key="text";
    String defaultValue="";
    if(newValue==null) {
      String value = preferences.get(key, "");
      if(value.isEmpty()) preferences.put(key,defaultValue);
      return preferences.get(key,defaultValue);
    } else {
      preferences.put(key,newValue);
      return newValue;
    }
  }
  
  /**
   * With null it reads all six attributes, writing defaults of black, Arial, size 10 and no bold,
   * italic or underline where a key is missing; otherwise it writes the given attributes.
   */
  public static SimpleAttributeSet fontAttributes(Preferences preferences, SimpleAttributeSet newValues) {
    if(newValues==null) {
      MutableAttributeSet fontAttributes = new SimpleAttributeSet();
      for(String fontAttribute : FONT_ATTRIBUTES) {
        if(fontAttribute.equals("foreground")) {
          Color defaultValue=Color.BLACK;
          // Colors are stored as the int from getRGB; new Color(int) drops the alpha byte, so a
          // read always gives an opaque color.
          if(preferences.get(fontAttribute,"").isEmpty()) preferences.putInt(fontAttribute,defaultValue.getRGB());
          StyleConstants.setForeground(fontAttributes, new Color(preferences.getInt(fontAttribute,defaultValue.getRGB())));
        } else if(fontAttribute.equals("family")) {
          String defaultValue="Arial";
          if(preferences.get(fontAttribute,"").isEmpty()) preferences.put(fontAttribute,defaultValue);
          StyleConstants.setFontFamily(fontAttributes, preferences.get(fontAttribute,defaultValue));
        } else if(fontAttribute.equals("size")) {
          int defaultValue=10;
          if(preferences.get(fontAttribute,"").isEmpty()) preferences.putInt(fontAttribute,defaultValue);
          StyleConstants.setFontSize(fontAttributes, preferences.getInt(fontAttribute,defaultValue));
        } else if(fontAttribute.equals("bold")) {
          boolean defaultValue=false;
          if(preferences.get(fontAttribute,"").isEmpty()) preferences.putBoolean(fontAttribute,defaultValue);
          StyleConstants.setBold(fontAttributes, preferences.getBoolean(fontAttribute,defaultValue));
        } else if(fontAttribute.equals("italic")) {
          boolean defaultValue=false;
          if(preferences.get(fontAttribute,"").isEmpty()) preferences.putBoolean(fontAttribute,defaultValue);
          StyleConstants.setItalic(fontAttributes, preferences.getBoolean(fontAttribute,defaultValue));
        } else if(fontAttribute.equals("underline")) {
          boolean defaultValue=false;
          if(preferences.get(fontAttribute,"").isEmpty()) preferences.putBoolean(fontAttribute,defaultValue);
          StyleConstants.setUnderline(fontAttributes, preferences.getBoolean(fontAttribute,defaultValue));
        }
      }
      // Returns a copy of the assembled set.
      return new SimpleAttributeSet(fontAttributes);
    } else {
      Enumeration<?> enumeration = newValues.getAttributeNames();
      while(enumeration.hasMoreElements()) {
        Object key=enumeration.nextElement();
        Object value = newValues.getAttribute(key);
        // Matches the exact class only, so just Color, String, Integer and Boolean values are
        // written; values of any other class are skipped.
        if(value.getClass().equals(Color.class)) {
          Color color=(Color)value;
          preferences.putInt(key.toString(),color.getRGB());
        } else if(value.getClass().equals(String.class))
          preferences.put(key.toString(),(String)value);
        else if(value.getClass().equals(Integer.class))
          preferences.putInt(key.toString(),(Integer)value);
        else if(value.getClass().equals(Boolean.class))
          preferences.putBoolean(key.toString(),(Boolean)value);
      }
      // Returns the argument unchanged, so callers get back what they passed in.
      return newValues;
    }
  }
}

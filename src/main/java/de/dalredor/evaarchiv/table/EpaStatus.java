package de.dalredor.evaarchiv.table;

import de.dalredor.evaarchiv.util.Icons;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Holds the stati and associated labels and icons of documents in the ePA.
 */
public class EpaStatus {

  /**
   * Every status value has a status string, a label and an icon.
   * The statuses are also held in maps so that the displayable label or
   * icon can be looked up given the status string.
   * There also is a map containing the labels as keys and the status as values.
   */
  public enum Status {
    /**
     * The first string is the stored status value. NO_STATUS is the empty string, so documents
     * without any status find an entry in the maps.
     */
    NO_STATUS                   ("",                       "Kein Status",                      ""),
    CREATED                     ("created",                "Angelegt",                         ""),
    UPLOADED                    ("uploaded",               "Ist hochgeladen",                  "Hochladen"),
    DOWNLOADED                  ("downloaded",             "Ist heruntergeladen",              "Runterladen"),
    NO_UPLOAD                   ("noUpload",               "Soll nicht hochgeladen werden",    "NichtHochladen"),
    QUEUED                      ("queued",                 "Soll hochgeladen werden",          "InUploadSchlange"),
    QUEUEING_FAILED             ("queueingFailed",         "Kann nicht hochgeladen werden",    "NichtInUploadSchlange"),
    UPLOAD_FAILED               ("uploadFailed",           "Fehler beim Hochladen",            "Fehler"),
    DOWNLOAD_FAILED             ("downloadFailed",         "Fehler beim Herunterladen",        "Fehler"),
    METADATA_DOWNLOADED         ("metadataDownloaded",     "",                                "" ),
    DELETED                     ("deleted",                "Aus ePA gelöscht",                 "Geloescht");

    public final String status;                   // The status string e.g. "created".
    public final String label;                    // The displayable label e.g. "Angelegt".
    public final String iconName;                 // The name of the associated icon.

    public static final Status[] values;          // This caches the value of the values() method
      // in order not to have the overhead of cloning an array. All enums have such an array method.

    public static final Map<String, String> statusToLabelMap;
    public static final Map<String, String> labelToStatusMap;
    public static final Map<String, Icon> statusToIconMap;

    static {
      // The static block runs after all constants are constructed, so values() is complete here.
      values = values();
      statusToLabelMap = new HashMap<>(values.length);
      labelToStatusMap = new HashMap<>(values.length);
      statusToIconMap  = new HashMap<>(values.length);

      EnumSet.allOf(Status.class).forEach(
        value -> {
          statusToLabelMap.put(value.status, value.label);
          // Labels must stay unique, or a later status overwrites an earlier one in this reverse
          // map. Only METADATA_DOWNLOADED has an empty label.
          labelToStatusMap.put(value.label, value.status);
          // Blank icon names map to null, so no icon is shown for no status, created and metadata
          // downloaded.
          statusToIconMap.put(value.status, value.iconName.isBlank() ? null : Icons.getSmallImageIcon("epa", value.iconName));
        }
      );
    }

    /**
     * Constructor for the enum values.
     * @param status String
     * @param label String
     * @param iconName String
     */
    Status(String status, String label, String iconName) {
      this.status = status;
      this.label = label;
      this.iconName = iconName;
    }
  }

}

/*
 * Bundles one file's data for a table row in public fields: row number, name parts, size,
 * modification time, page count and read flag. The constructor also creates a DocumentEntry from
 * the file's absolute path and the page count, so file must not be null.
 */
package de.dalredor.evaarchiv.table;

import de.dalredor.evaarchiv.dbobject.DocumentEntry;

import java.io.File;

public class FileTableRowObject {

    public FileTableRowObject(int row, int addChangeRemove, File file, String fileNameWithoutExtension, String fileExtension, Long fileSize, Long fileLastModified, Integer numPages, Boolean isRead) {

        this.row = row;
        this.addChangeRemove = addChangeRemove;
        this.file = file;
        this.fileNameWithoutExtension = fileNameWithoutExtension;
        this.fileExtension = fileExtension;
        this.fileSize = fileSize;
        this.fileLastModified = fileLastModified;
        this.numPages = numPages;
        this.isRead = isRead;
        documentEntry = new DocumentEntry(file.getAbsolutePath(), numPages);
    }

    public int row;                             // Zeilennummer in der Tabelle
    public int addChangeRemove;
    public File file;                           // Die Datei selber
    public String fileNameWithoutExtension;     // Dateiname ohne extension
    public String fileExtension;                // Dateiendung
    public Long fileSize;
    public Long fileLastModified;
    public Integer numPages;
    /**
     * Assigned from a Boolean parameter by unboxing, so the constructor needs a non-null isRead.
     */
    public boolean isRead;
    public DocumentEntry documentEntry;
}

package de.dalredor.evaarchiv.table;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.dbobject.User;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.JnaDialog;
import de.dalredor.evaarchiv.gui.OkDialog;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.util.ColumnIdentifier;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class DocumentSearchTableModel extends AbstractTableModel implements ContextSensitiveTableModel, StyleModel, ColumnIdentifierTableModel, HeaderStyleModel
{
	public DocumentSearchTableModel()
	{
		// Outside Windows the header gets a white background and light grey partial borders; on
		// Windows only the padding is applied.
		if (!Constants.OS_NAME.toLowerCase().contains("windows"))
		{
			headerCellStyle.setBackground(Color.WHITE);
			headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
					new PartialLineBorder(Color.LIGHT_GRAY, 1, 4),
					new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
				BorderFactory.createEmptyBorder(0, 5, 0, 15)));
		}
		else
			headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
	}

	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	@Override
	public int getRowCount()
	{
		return tableHash.size();
	}

	@Override
	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public Class getColumnClass(int columnIndex)
	{
		Class c;
		// Columns are dispatched by header text throughout this class, so renaming an entry in
		// columnNames requires changing every matching case label.
		switch (getColumnName(columnIndex))
		{
			case "Gelesen":
				c = Boolean.class;
				break;
			default:
				c = String.class;
				break;
		}
		return c;
	}

	@Override
	public Object getColumnIdentifier(int columnIndex)
	{
		return columnIdentifier[columnIndex];
	}

	@Override
	public boolean isHeaderStyleOn()
	{
		return true;
	}

	@Override
	public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex)
	{
		switch (getColumnName(columnIndex))
		{
			case "PNR":
				headerCellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
				break;
			case "Gelesen":
				headerCellStyle.setHorizontalAlignment(SwingConstants.CENTER);
				break;
			default:
				headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
				break;
		}
		return headerCellStyle;
	}

	@Override
	public ConverterContext getConverterContextAt(int rowIndex, int columnIndex)
	{
		return null;
	}

	@Override
	public EditorContext getEditorContextAt(int rowIndex, int columnIndex)
	{
		switch (getColumnName(columnIndex))
		{
			case "Gelesen":
				// Editierbarkeit nur ermöglichen, wenn es für diesen Dokumenttyp ein Feld für Lesebestätigung gibt
				Document document = tableHash.get(rowIndex);
				if (document != null)
				{
					DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
					// Must use the same condition as isCellEditable so the checkbox editor appears
					// only on editable cells.
					if (docType != null && docType.hasReadConfirmation())
						return BooleanCheckBoxCellEditor.CONTEXT;
				}
				break;
		}
		return null;
	}

	@Override
	public Class<?> getCellClassAt(int rowIndex, int columnIndex)
	{
		return getColumnClass(columnIndex);
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		switch (getColumnName(columnIndex))
		{
			case "Gelesen":
				// Editierbarkeit nur ermöglichen, wenn es für diesen Dokumenttyp ein Feld für Lesebestätigung gibt
				Document document = tableHash.get(rowIndex);
				if (document != null)
				{
					DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
					if (docType != null && docType.hasReadConfirmation())
						return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean isCellStyleOn()
	{
		return true;
	}

	@Override
	public CellStyle getCellStyleAt(int rowIndex, int columnIndex)
	{
		// This single CellStyle is returned for every cell, so each attribute is reset here first;
		// otherwise text, colours or tooltip from the previously rendered cell would carry over to
		// this one.
		cellStyle.setText(null);
		cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
		cellStyle.setToolTipText(null);
		cellStyle.setSelectionBackground(null);
		cellStyle.setBackground(null);
		cellStyle.setSelectionForeground(null);
		cellStyle.setForeground(null);
		Document document = tableHash.get(rowIndex);
		if (document != null)
		{
			Date timeStamp = Misc.$hToDate(document.getTimestamp());
			toolTipText.setLength(0);
			toolTipText.append("<html><table border='0' cellspacing='2' cellpadding='0'>");
			toolTipText.append("<tr><td>Dokument-ID: </td><td>");
			toolTipText.append(document.getDBIndex());
			toolTipText.append("</td></tr><tr><td>Seiten:      </td><td>");
			toolTipText.append(document.getPages());
			if (!document.getAcronym().isEmpty())
			{
				String acronym = document.getAcronym();
				toolTipText.append("</td></tr><tr><td>Doku-Kürzel: </td><td>");
				// A single space as acronym is shown as "Ohne".
				toolTipText.append(acronym.equals(" ") ? "Ohne" : acronym);
			}
			else
			{
				User user = Globals.userHashMap.get(document.getUserDbIndex());
				toolTipText.append("</td></tr><tr><td>Benutzer-ID: </td><td>");
				toolTipText.append(user != null ? user.getIdentifier() : "unbekannt");
			}
			toolTipText.append("</td></tr><tr><td>Zeitstempel: </td><td>");
			toolTipText.append(dateFormatMedium.format(timeStamp));
			toolTipText.append(" ");
			toolTipText.append(timeFormatMedium.format(timeStamp));
			if (!document.getMedicalAttendant().isEmpty())
			{
				toolTipText.append("</td></tr><tr><td>Betreuer: </td><td>");
				toolTipText.append(document.getMedicalAttendant());
			}
			if (!document.getReadTimestamp().isEmpty())
			{
				Date readTimeStamp = Misc.$hToDate(document.getReadTimestamp());
				toolTipText.append("</td></tr><tr><td>Gelesen von: </td><td>");
				String readAcronym = document.getReadAcronym();
				toolTipText.append(readAcronym.equals(" ") ? "Unbekannt" : readAcronym);
				toolTipText.append("</td></tr><tr><td align=right>am: </td><td>");
				toolTipText.append(dateFormatMedium.format(readTimeStamp));
				toolTipText.append(" ");
				toolTipText.append(timeFormatMedium.format(readTimeStamp));
			}
			toolTipText.append("</td></tr></table></html>");
			cellStyle.setToolTipText(toolTipText.toString());

			switch (getColumnName(columnIndex))
			{
				case "PNR":
					cellStyle.setText(document.getPatNumber());
					cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
					break;
				case "Datum":
					cellStyle.setText(dateFormatMedium.format(Misc.$hToDate(document.getDocDate())));
					break;
				case "Betreuer":
					// Archivists are looked up by the currently selected patient's uci joined to
					// the attendant with "^".
					Archivist archivist = Globals.archivistHashMap.get(Globals.patient.uci + "^" + document.getMedicalAttendant());
					if (archivist != null)
					{
						Color[] colors = archivist.getFarbe();
						// colors[0] is the foreground and colors[1] the background; both are also
						// used for selection so the archivist colour stays visible on a selected
						// row.
						if (colors != null && colors.length == 2)
						{
							cellStyle.setForeground(colors[0]);
							cellStyle.setSelectionForeground(colors[0]);
							cellStyle.setBackground(colors[1]);
							cellStyle.setSelectionBackground(colors[1]);
						}
					}
					break;
				case "Gelesen":
					cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
					break;
			}
		}
		return cellStyle;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		if (tableHash.isEmpty())
			return "";
		Document document = tableHash.get(rowIndex);
		if (document == null)
			return "";

		switch (getColumnName(columnIndex))
		{
			case "PNR":
				String zeros = "";
				if (document.getPatNumber().length() < 8)
					zeros = "000000000000000000000000000000".substring(0, 8 - document.getPatNumber().length());
				return zeros + document.getPatNumber();
			case "Name":
				// Patient number "0" stands for a document without a patient, so no name is looked
				// up.
				if (document.getPatNumber().equals("0"))
					return "";
				String patStr = document.getUCI() + " " + document.getPatNumber();
				Patient pat = patientHash.get(patStr);
				if (pat != null && !(pat.name + pat.vorname).isBlank())
					return pat.name + ", " + pat.vorname;
				return "";
			case "Dokumentart":
				DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
				if (docType != null)
					return docType.getName();
				return "(Dokumentart ist defekt)";
			case "Datum":
				return document.getDocDate();
			case "Absender":
				// A sender index of -1 means the document has no sender; any other index missing
				// from the map is shown as defective.
				if (document.getSenderDbIndex().equals(-1))
					return "Ohne Absender";
				Sender sender = Globals.senderHashMap.get(document.getSenderDbIndex());
				if (sender != null)
					return sender.getName();
				return "(Absender ist defekt)";
			case "Beschreibung":
				return document.getDescription();
			case "Betreuer":
				return document.getMedicalAttendant();
			case "Gelesen":
				// Lesestatus nur liefern, wenn es für diesen Dokumenttyp ein Feld für Lesebestätigung gibt
				docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
				// A Boolean is returned only for document types with read confirmation; for all
				// others the cell gets an empty string.
				if (docType != null && docType.hasReadConfirmation())
					return !document.getReadTimestamp().isEmpty();
				break;
		}
		return "";
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		Document document = tableHash.get(rowIndex);
		switch (getColumnName(columnIndex))
		{
			case "Gelesen":
				// Editierbarkeit nur ermöglichen, wenn es für diesen Dokumenttyp ein Feld für Lesebestätigung gibt
				DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
				if (docType != null && docType.hasReadConfirmation())
				{
					// Marking is allowed when no permission entry exists for this UCI, when that
					// entry has the dok flag, or when the current archivist is an author.
					if (Globals.archivistPrmHashMap.get(Globals.UCI) == null || Globals.archivistPrmHashMap.get(Globals.UCI).dok || Globals.archivist.isAuthor())
					{
						// Reaktion auf Klick auf Lesebestätigung
						Document changedDocument = new Document(document.toString());
						boolean saveDocument = false;
						if (!document.getReadTimestamp().isEmpty())
						{   // Markierung entfernen
							// Only the dialog answer "2" removes the read mark; any other answer
							// leaves saveDocument false and nothing is stored.
							if (Objects.equals("2", JnaDialog.getInstance().showDialog(EvaArchiv.documentSearchTable.getParent(), null,
								Globals.UCI + " Archiv", "Dokument als ungelesen markieren",
								"<html>Möchten Sie das Dokument wirklich als <b>ungelesen</b> markieren?<br></html>", "1", false, null)))
							{
								changedDocument.setReadTimestamp("");
								saveDocument = true;
							}
						}
						else
						{
							// Markierung setzen
							changedDocument.setReadAcronym(Globals.archivist.getAcronym());
							Date readDate;
							// Nimm korrekten Server-Zeitstempel
							try
							{
								// The server clock is preferred so read timestamps agree across
								// clients; if it cannot be reached, the local clock is used and
								// the failure is logged.
								readDate = Globals.evaConnector.getServerTime();
							}
							catch (RemoteException | MumpsExecuteException ex)
							{
								readDate = new Date();
								Constants.LOGGER.warning(ex.getMessage());
							}
							changedDocument.setReadTimestamp(Misc.dateTo$h(readDate, false));
							saveDocument = true;
						}
						if (saveDocument)
						{
							int serverStatus = DocumentTableModel.saveDocument(changedDocument);
							// A status of 0 means the save succeeded; any other value leaves the
							// local document untouched and is shown to the user as an error code.
							if (serverStatus == 0)
							{
								// Übernimm das veränderte Dokument in die Dokumentenliste
								document.setReadAcronym(changedDocument.getReadAcronym());
								document.setReadTimestamp(changedDocument.getReadTimestamp());
								fireTableRowsUpdated(rowIndex, rowIndex);
							}
							else
								SimpleDialog.show(EvaArchiv.documentSearchTable.getParent(), "Als gelesen markieren",
									"Das Dokument konnte nicht als "+ (changedDocument.getReadTimestamp().isEmpty() ? "un" : "") + "gelesen markiert werden.\nFehler " + serverStatus,
									JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
						}
						// Returns focus to the table after any of the dialogs above has taken it.
						EvaArchiv.documentSearchTable.requestFocusInWindow();
					}
					else
						OkDialog.getInstance().showDialog(EvaArchiv.documentSearchTable.getParent(), null, JOptionPane.ERROR_MESSAGE,
							Globals.UCI + " Archiv", "Dokument als (un)gelesen markieren", "<html>Diese Funktion ist nur erlaubt für <b>Autoren</b>.</html>");
				}
				break;
		}
	}

	public void addPatient(Patient patient)
	{
		if (patient == null)
			return;
		// The key "uci nummer" must match the one built from a document in getValueAt and
		// getPatientAt.
		patientHash.put(patient.uci + " " + patient.nummer, patient);
	}

	public Patient getPatientAt(int row)
	{
		Document document = tableHash.get(row);
		// An empty Patient is returned for a missing row, but null is returned when the row exists
		// and its patient was never added.
		if (document == null)
			return new Patient(null);
		String patStr = document.getUCI() + " " + document.getPatNumber();
		return patientHash.get(patStr);
	}

	public void addDocument(Document document)
	{
		if (document == null)
			return;
		// Rows are keyed 0..n-1 in insertion order, which keeps getRowCount and row indices
		// consistent; this holds because entries are only appended here or removed all at once in
		// clear().
		int key = tableHash.size();
		tableHash.put(key, document);
	}

	public Document getDocumentAt(int row)
	{
		return tableHash.get(row);
	}

	public void clear()
	{
		// Fires a change event only when there were rows to remove.
		if (tableHash.isEmpty())
			return;
		tableHash.clear();
		patientHash.clear();
		fireTableDataChanged();
	}

	private final HashMap<Integer, Document> tableHash = new HashMap<>();
	private final HashMap<String, Patient> patientHash = new HashMap<>();
	private final String[] columnNames = new String[]
	{
		"PNR", "Name", "Dokumentart", "Datum", "Absender", "Beschreibung", "Betreuer", "Gelesen"
	};
	/**
	 * Must stay in the same order as columnNames, since both arrays are indexed by the same column
	 * index.
	 */
	private final ColumnIdentifier[] columnIdentifier = new ColumnIdentifier[]
	{
		new ColumnIdentifier(columnNames[0]), new ColumnIdentifier(columnNames[1]),
		new ColumnIdentifier(columnNames[2]), new ColumnIdentifier(columnNames[3]),
		new ColumnIdentifier(columnNames[4]), new ColumnIdentifier(columnNames[5]),
		new ColumnIdentifier(columnNames[6]), new ColumnIdentifier(columnNames[7])
	};

	private final CellStyle cellStyle = new CellStyle();
	private final CellStyle headerCellStyle = new CellStyle();
	private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
	private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
	private final StringBuilder toolTipText = new StringBuilder(200);
}

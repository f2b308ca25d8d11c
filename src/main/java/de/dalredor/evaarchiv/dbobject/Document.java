/*
 * Holds one archived document record and converts it to and from a caret-separated text line. The
 * String constructor reads up to 22 positional fields, and toString writes them back in the same
 * order. Entries and page rotations are each packed as ">"-joined "key<value" pairs.
 * setPageRotation records a rotation both in the document's own map and in the DocumentEntry that
 * holds that page. A backup copy of the rotation map lets callers detect unsaved rotation changes
 * until resetPageRotationsBackup re-baselines it. equals and hashCode cover the persisted fields
 * but not selectedPages or the backup map.
 */
package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.Constants;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Warning: When adding, removing or changing a field of this class you always
 * have to correct all relevant methods/constructors/functions!
 */
public final class Document {

	/**
	 * Upper bound enforced by setDescription: a 5200-character description is cut to its first
	 * 5000 characters.
	 */
	public final static int DESCRIPTION_MAX_LEN = 5000;


	/**
	 * Parses the format produced by toString. A null argument returns before the rotation maps are
	 * created, so the object keeps the declared defaults and null rotation maps. String.split
	 * drops trailing empty tokens and fields past index 21 are ignored, so absent or trailing
	 * empty fields keep their defaults. The description is assigned directly, not through
	 * setDescription.
	 */
	public Document(String fromServer) {

		if (fromServer == null) {
			return;
		}

		pageRotations = new TreeMap<>();
		pageRotationsBackup = new TreeMap<>();

		// The token index alone decides which field is set, so the case order must match the
		// append order in toString. For example, "7^EVA^123" sets dbIndex 7, uci "EVA" and
		// patNumber "123".
		for (int i=0; i < fromServer.split("\\^").length; i++){

			String s = fromServer.split("\\^")[i];

			switch (i) {
				case 0:
					// Unparseable numbers fall back to the same value as the field default: -1 for
					// indexes, 0 for userDbIndex and pages.
					try {
						dbIndex = Integer.valueOf(s);
					} catch (NumberFormatException e) {
						dbIndex = -1;
					}
					break;
				case 1:
                    uci = s;
					break;
				case 2:
                    patNumber = s;
					break;
				case 3:
					try {
						userDbIndex = Integer.valueOf(s);
					} catch (NumberFormatException e) {
                        userDbIndex = 0;
					}
					break;
				case 4:
					try {
						docTypeDbIndex = Integer.valueOf(s);
					} catch (NumberFormatException e) {
                        docTypeDbIndex = -1;
					}
					break;
				case 5:
                    docDate = s;
					break;
				case 6:
					try {
						senderDbIndex = Integer.valueOf(s);
					} catch (NumberFormatException e) {
                        senderDbIndex = -1;
					}
					break;
				case 7:
                    timestamp = s;
					break;
				case 8:
                    archiveFile = s;
					break;
				case 9:
					try {
						pages = Integer.valueOf(s);
					} catch (NumberFormatException e) {
                        pages = 0;
					}
					break;
				case 10:
                    sha1sum = s;
					break;
				case 11:
                    description = s;
					break;
				case 12:
                    // entrys is created only when this field is present, so otherwise it stays
                    // null. "Letter<2>Scan<3>" yields two entries with 2 and 3 pages. Items that
                    // do not split into exactly two parts on "<" are skipped. A non-numeric page
                    // count gives an entry with null pages.
                    entrys = new ArrayList<>();
					for (String es : s.split("\\>")){

						String[] ea = es.split("\\<");

						if (ea.length == 2) {

							String eName = ea[0];
							Integer ePages = null;

							try {
								ePages = Integer.valueOf(ea[1]);
							} catch (NumberFormatException e) {}

                            entrys.add(new DocumentEntry(eName, ePages));
						}
					}
					break;
				case 13:
					// Pairs are "page<name", where name is a Constants.ROTATION constant. Each
					// valid pair goes into both maps, so a freshly parsed document reports no
					// rotation change. A pair with a bad number or an unknown name is dropped.
					for (String rs : s.split("\\>")){
						String[] ra = rs.split("\\<");
						if (ra.length == 2) {
							Integer p = null;
							Constants.ROTATION r = null;
							try {
								p = Integer.valueOf(ra[0]);
								r = Constants.ROTATION.valueOf(ra[1]);
                                pageRotations.put(p, r);
                                pageRotationsBackup.put(p, r);
							} catch (NumberFormatException e) { } catch (IllegalArgumentException e) {}
						}
					}
					break;
				case 14:
					acronym = s;
					break;
				case 15:
					medicalAttendant = s;
					break;
				case 16:
					readTimestamp = s;
					break;
				case 17:
					readAcronym = s;
					break;
				case 18:
					isStigmatizing = s;
					break;
				case 19:
					isGenomeTest = s;
					break;
				case 20:
					isDiscussionNecessary = s;
					break;
				case 21:
					epaStatus = s;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The description passes through setDescription, so it is sanitized and capped. The entries
	 * list is stored as given. Both rotation maps start empty; rotations already held by the
	 * entries are not copied into them.
	 */
	public Document(Integer dbIndex, String uci, String patNumber, Integer userDbIndex,
					Integer docTypeDbIndex, String docDate, Integer senderDbIndex, String timestamp,
					String archiveFile, Integer pages, String sha1sum, String description,
					List<DocumentEntry> entrys, String acronym, String medicalAttendant,
					String readTimestamp, String readAcronym, String isStigmatizing,
					String isGenomeTest, String isDiscussionNecessary, String epaStatus) {

		this.dbIndex = dbIndex;
		this.uci = uci;
		this.patNumber = patNumber;
		this.userDbIndex = userDbIndex;
		this.docTypeDbIndex = docTypeDbIndex;
		this.docDate = docDate;
		this.senderDbIndex = senderDbIndex;
		this.timestamp = timestamp;
		this.archiveFile = archiveFile;
		this.pages = pages;
		this.sha1sum = sha1sum;
		setDescription(description);
		this.entrys = entrys;
        pageRotations = new TreeMap<>();
        pageRotationsBackup = new TreeMap<>();
		this.acronym = acronym;
		this.medicalAttendant = medicalAttendant;
		this.readTimestamp = readTimestamp;
		this.readAcronym = readAcronym;
		this.isStigmatizing = isStigmatizing;
		this.isGenomeTest = isGenomeTest;
		this.isDiscussionNecessary = isDiscussionNecessary;
		this.epaStatus = epaStatus;
	}

	public Integer getDBIndex() {
		return dbIndex;
	}

	public void setDBIndex(Integer dbIndex) {
		this.dbIndex = dbIndex;
	}

	public String getUCI() {
		return uci;
	}

	public void setUCI(String uci) {
		this.uci = uci;
	}

	public String getPatNumber() {
		return patNumber;
	}

	public void setPatNumber(String patNumber) {
		this.patNumber = patNumber;
	}

	public Integer getDocTypeDbIndex() {
		return docTypeDbIndex;
	}

	public void setDocTypeDbIndex(Integer docTypeDbIndex) {
		this.docTypeDbIndex = docTypeDbIndex;
	}

	public String getDocDate() {
		return docDate;
	}

	public void setDocDate(String docDate) {
		this.docDate = docDate;
	}

	public Integer getUserDbIndex() {
		return userDbIndex;
	}

	public Integer getSenderDbIndex() {
		return senderDbIndex;
	}

	public void setSenderDbIndex(Integer senderDbIndex) {
		this.senderDbIndex = senderDbIndex;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getArchiveFile() {
		return archiveFile;
	}

	public void setArchiveFile(String archiveFile) {
		this.archiveFile = archiveFile;
	}

	public Integer getPages() {
		return pages;
	}

	public void setPages(Integer pages) {
		this.pages = pages;
	}

	public String getSha1sum() {
		return sha1sum;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Removing "^" keeps the value from splitting into extra fields when the line is parsed again.
	 * Every line-break form becomes one space, then the value is trimmed and capped. For example,
	 * " a\r\nb^c " becomes "a bc". A null value is stored as null.
	 */
	public final void setDescription(String description) {
		if (description != null) {
			description = description.replace("^", "") // replace character used as separator
					.replace("\r\n", "\n")
					.replace("\r", "\n")
					.replace("\n", " ") // replace new line
					.trim();
			if (description.length() > DESCRIPTION_MAX_LEN) {
				description = description.substring(0, DESCRIPTION_MAX_LEN);
			}
		}
		this.description = description;
	}

	public String getAcronym() {
		return acronym;
	}

	public void setAcronym(String acronym) {
		this.acronym = acronym;
	}

	public String getMedicalAttendant() {
		return medicalAttendant;
	}

	public void setMedicalAttendant(String medicalAttendant) {
		this.medicalAttendant = medicalAttendant;
	}

	public String getReadTimestamp() {
		return readTimestamp;
	}

	public void setReadTimestamp(String readTimestamp) {
		this.readTimestamp = readTimestamp;
	}

	public String getReadAcronym() {
		return readAcronym;
	}

	public void setReadAcronym(String readAcronym) {
		this.readAcronym = readAcronym;
	}

	public String getIsStigmatizing() {
		return isStigmatizing;
	}

	public void setIsStigmatizing(String isStigmatizing) {
		this.isStigmatizing = isStigmatizing;
	}

	public String getIsGenomeTest() {
		return isGenomeTest;
	}

	public void setIsGenomeTest(String isGenomeTest) {
		this.isGenomeTest = isGenomeTest;
	}

	public String getIsDiscussionNecessary() {
		return isDiscussionNecessary;
	}

	public void setIsDiscussionNecessary(String isDiscussionNecessary) {
		this.isDiscussionNecessary = isDiscussionNecessary;
	}

	public String getEpaStatus() {
		return epaStatus;
	}

	public void setEpaStatus(String epaStatus) {
		this.epaStatus = epaStatus;
	}

	public List<DocumentEntry> getEntrys() {
		return entrys;
	}

	public void setEntrys(List<DocumentEntry> entrys) {
		this.entrys = entrys;
	}

	/**
	 * Writes the format read for field 12. Entries whose name or page count is null are left out,
	 * so an entry whose page count failed to parse is dropped on the next write.
	 */
	public String entrysToString() {

		if (entrys == null || entrys.size() < 1){
			return "";
		}

		StringBuilder str = new StringBuilder();

		for (DocumentEntry entry : entrys) {
			if (entry.getName() != null && entry.getPages() != null) {
				if (str.length() > 0){
					str.append(">");
				}
				str.append(entry.getName());
				str.append("<");
				str.append(entry.getPages().toString());
			}
		}

		return str.toString();
	}

	/**
	 * The document map keeps only non-zero rotations: _0 removes the key. The method then walks
	 * the entries in order, counting document-wide pages in ap, to find the entry-relative page
	 * rp. With entries of 2 and 3 pages, page 4 is reached at the second entry's rp 2. Entries
	 * with null pages contribute no page numbers. A page past the last entry changes only the
	 * document map.
	 */
	public void setPageRotation(int page, Constants.ROTATION rotation) {

		// The map can be null here because the null-argument constructor returns before creating
		// it.
		if (pageRotations == null) {
			pageRotations = new TreeMap<>();
		}

		if (rotation.equals(Constants.ROTATION._0)) {
			pageRotations.remove(page);
		} else {
			pageRotations.put(page, rotation);
		}

		if (entrys == null){
			return;
		}

		int ap = 0;

		for (DocumentEntry entry : entrys) {

			Integer entryPages = entry.getPages();

			if (entryPages == null) {
				continue;
			}

			for (int rp = 1; rp <= entryPages; rp++) {

				if (page == ++ap) {

					if (rotation.equals(Constants.ROTATION._0)) {
						entry.getPageRotations().remove(rp);
					} else {
						entry.getPageRotations().put(rp, rotation);
					}

					break;
				}
			}

			// After an entry's inner loop, ap equals page only if that entry held the page, so
			// this stops the walk once it is found.
			if (page == ap) {
				break;
			}
		}
	}

	/**
	 * A page with no stored rotation reads as _0, so unrotated pages need no map entry.
	 */
	public Constants.ROTATION getPageRotation(Integer page) {

		if (pageRotations == null || pageRotations.get(page) == null) {
			return Constants.ROTATION._0;
		}

		return pageRotations.get(page);
	}

	/**
	 * setPageRotations replaces only the current map, so a replacement counts as a change until
	 * resetPageRotationsBackup is called.
	 */
	public boolean pageRotationsHasChanged() {
		return !pageRotations.equals(pageRotationsBackup);
	}

	/**
	 * The snapshot is a separate copy, so later setPageRotation calls change only pageRotations.
	 */
	public void resetPageRotationsBackup() {
        pageRotationsBackup = new TreeMap<>(pageRotations);
	}

	public TreeMap<Integer, Constants.ROTATION> getPageRotations() {
		return pageRotations;
	}

	public void setPageRotations(TreeMap<Integer, Constants.ROTATION> pageRotations) {
		this.pageRotations = pageRotations;
	}

	/**
	 * Writes the format read for field 13. Pages come out in ascending order because of the
	 * TreeMap, and _0 values are skipped. A map with page 2 set to rotation r gives "2<" followed
	 * by r's name.
	 */
	public String pageRotationsToString() {

		if (pageRotations == null || pageRotations.isEmpty()) {
			return "";
		}

		StringBuilder str = new StringBuilder();

		for (Integer p : pageRotations.keySet()) {
			Constants.ROTATION r = pageRotations.get(p);
			if (r != null && !r.equals(Constants.ROTATION._0)) {
				if (str.length() > 0){
					str.append(">");
				}
				str.append(p.toString());
				str.append("<");
				str.append(r.toString());
			}
		}

		return str.toString();
	}

	/**
	 * The list is created on first request and returned itself, so callers change it in place. It
	 * is not part of equals, hashCode or toString.
	 */
	public List<Integer> getSelectedPages() {
		if (selectedPages == null) {
			selectedPages = new LinkedList<>();
		}
		return selectedPages;
	}

	/**
	 * The output is the exact input format of the String constructor. A null String field is
	 * appended as the text "null" and is read back as that text.
	 */
	@Override
	public String toString() {

		return new StringBuilder(200)
				.append(dbIndex)
				.append("^")
				.append(uci)
				.append("^")
				.append(patNumber)
				.append("^")
				.append(userDbIndex)
				.append("^")
				.append(docTypeDbIndex)
				.append("^")
				.append(docDate)
				.append("^")
				.append(senderDbIndex)
				.append("^")
				.append(timestamp)
				.append("^")
				.append(archiveFile)
				.append("^")
				.append(pages)
				.append("^")
				.append(sha1sum)
				.append("^")
				.append(description)
				.append("^")
				.append(entrysToString())
				.append("^")
				.append(pageRotationsToString())
				.append("^")
				.append(acronym)
				.append("^")
				.append(medicalAttendant)
				.append("^")
				.append(readTimestamp)
				.append("^")
				.append(readAcronym)
				.append("^")
				.append(isStigmatizing)
				.append("^")
				.append(isGenomeTest)
				.append("^")
				.append(isDiscussionNecessary)
				.append("^")
				.append(epaStatus)
				.toString();
	}

	/**
	 * These are the values a document keeps when the parsed line omits the field.
	 */
	private Integer dbIndex = -1;
	private String uci = "EVA";
	private String patNumber = "0";
	private Integer userDbIndex = 0;
	private Integer docTypeDbIndex = -1;
	private String docDate = "";
	private Integer senderDbIndex = -1;
	private String timestamp = "";
	private String archiveFile = "";
	private Integer pages = 0;
	private String sha1sum = "";
	private String description = "";
	private List<DocumentEntry> entrys;
	private List<Integer> selectedPages;
	private TreeMap<Integer, Constants.ROTATION> pageRotations;
	private TreeMap<Integer, Constants.ROTATION> pageRotationsBackup;
	private String acronym = "";
	private String medicalAttendant = "";
	private String readTimestamp = "";
	private String readAcronym = "";
	private String isStigmatizing = "";
	private String isGenomeTest = "";
	private String isDiscussionNecessary = "";
	private String epaStatus = "";

	@Override
	public boolean equals(Object o) {

		if (o == null) {
			return false;
		} else if (o == this) {
			return true;
		} else if (!o.getClass().equals(getClass())) {
			return false;
		}

		Document d = (Document) o;

		// Every field except entrys and pageRotations is compared by calling equals on it
		// directly, so those fields must be non-null here.
		return  this.dbIndex.equals(d.dbIndex) &&
				this.uci.equals(d.uci) &&
				this.patNumber.equals(d.patNumber) &&
				this.userDbIndex.equals(d.userDbIndex) &&
				this.docTypeDbIndex.equals(d.docTypeDbIndex) &&
				this.docDate.equals(d.docDate) &&
				this.senderDbIndex.equals(d.senderDbIndex) &&
				this.timestamp.equals(d.timestamp) &&
				this.archiveFile.equals(d.archiveFile) &&
				this.pages.equals(d.pages) &&
				this.sha1sum.equals(d.sha1sum) &&
				this.description.equals(d.description) &&
				(this.entrys == null ? d.entrys == null : this.entrys.equals(d.entrys)) &&
				(this.pageRotations == null ? d.pageRotations == null : this.pageRotations.equals(d.pageRotations)) &&
				this.acronym.equals(d.acronym) &&
				this.medicalAttendant.equals(d.medicalAttendant) &&
				this.readTimestamp.equals(d.readTimestamp) &&
				this.readAcronym.equals(d.readAcronym) &&
				this.isStigmatizing.equals(d.isStigmatizing) &&
				this.isGenomeTest.equals(d.isGenomeTest) &&
				this.isDiscussionNecessary.equals(d.isDiscussionNecessary) &&
				this.epaStatus.equals(d.epaStatus);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, so equal documents get equal hash codes.
		return Objects.hash(dbIndex, uci, patNumber, userDbIndex, docTypeDbIndex, docDate,
				senderDbIndex, timestamp, archiveFile, pages, sha1sum, description, entrys,
				pageRotations, acronym, medicalAttendant, readTimestamp, readAcronym, isStigmatizing,
				isGenomeTest, isDiscussionNecessary, epaStatus);
	}
}

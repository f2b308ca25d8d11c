// Stand-in for the record store of the practice's EVA server, which cannot be had: holds the
// archive's records (documents, doc types, senders, users, ISO images) in its base directory, reads
// the practice data (patients, archivists, archivist parameters, UCIs, workstations) from plain data
// files, and keeps the directories share/ (TMP/, ISO/), evaext/ and evaarc/.
package evaserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Alle Datensätze sind ^-getrennte Felder im Format des Clients (Feld 0 = Schlüssel bei den Arten
 * von {@link Kind}). Die Methoden liefern Kopien; Änderungen werden sofort gespeichert.
 */
public class Store {

	/** Schreibbare Datensatzarten: Datei im Basisverzeichnis und Feldanzahl. */
	public enum Kind {
		DOCTYPE("doctypes.txt", 8), SENDER("senders.txt", 4), USER("users.txt", 7),
		DOCUMENT("documents.txt", 22), ISO_IMAGE("isoimages.txt", 9);

		public final String file;
		public final int size;

		Kind(String file, int size) {
			this.file = file;
			this.size = size;
		}
	}

	/** Feldnummern im Dokument-Datensatz */
	public static final int DOC_UCI = 1, DOC_PNR = 2, DOC_TYPE = 4, DOC_DATE = 5, DOC_SENDER = 6, DOC_TIMESTAMP = 7,
			DOC_FILE = 8, DOC_PAGES = 9, DOC_SHA1 = 10, DOC_DESCRIPTION = 11, DOC_ENTRYS = 12, DOC_ATTENDANT = 15,
			DOC_READ = 16, DOC_EPA = 21;

	private static final LocalDate H_ZERO = LocalDate.of(1840, 12, 31);

	private final File baseDir, dataDir, shareDir, evaextDir, evaarcDir;
	private final Map<Kind, TreeMap<Integer, String[]>> tables = new EnumMap<>(Kind.class);
	private final List<String[]> patients, archivists, archivistPrms, ucis, workstations;
	private int lastDocument;

	public Store(File baseDir, File dataDir) throws IOException {
		this.baseDir = baseDir.getAbsoluteFile();
		this.dataDir = dataDir.getAbsoluteFile();
		shareDir = new File(this.baseDir, "share");
		evaextDir = new File(this.baseDir, "evaext");
		evaarcDir = new File(this.baseDir, "evaarc");
		for (File d : new File[] { getTmpDir(), getIsoDir(), evaextDir, evaarcDir })
			Files.createDirectories(d.toPath());
		patients = read(new File(this.dataDir, "patients.txt"), 19);
		archivists = read(new File(this.dataDir, "archivists.txt"), 9);
		archivistPrms = read(new File(this.dataDir, "archivistprm.txt"), 10);
		ucis = read(new File(this.dataDir, "ucis.txt"), 1);
		workstations = read(new File(this.dataDir, "workstations.txt"), 2);
		for (Kind k : Kind.values()) {
			File f = new File(this.baseDir, k.file);
			// Dokumentarten, Absender und Benutzer kommen beim ersten Start aus den Datendateien
			boolean seed = !f.exists() && k != Kind.DOCUMENT && k != Kind.ISO_IMAGE;
			TreeMap<Integer, String[]> t = new TreeMap<>();
			for (String[] r : read(seed ? new File(this.dataDir, k.file) : f, k.size))
				t.put(Integer.valueOf(r[0]), r);
			tables.put(k, t);
			if (seed)
				save(k);
		}
		File counter = new File(this.baseDir, "lastdocument.txt");
		lastDocument = counter.exists() ? Integer.parseInt(Files.readString(counter.toPath()).trim()) : 0;
		if (!tables.get(Kind.DOCUMENT).isEmpty())
			lastDocument = Math.max(lastDocument, tables.get(Kind.DOCUMENT).lastKey());
	}

	public File getBaseDir() { return baseDir; }
	public File getDataDir() { return dataDir; }
	public File getShareDir() { return shareDir; }
	public File getTmpDir() { return new File(shareDir, "TMP"); }
	public File getIsoDir() { return new File(shareDir, "ISO"); }
	public File getEvaextDir() { return evaextDir; }
	public File getEvaarcDir() { return evaarcDir; }

	/** Stammdaten der Praxis (nur lesen, nicht ändern) */
	public List<String[]> getPatients() { return patients; }
	public List<String[]> getArchivists() { return archivists; }
	public List<String[]> getArchivistPrms() { return archivistPrms; }
	public List<String> getUcis() { return ucis.stream().map(r -> r[0]).toList(); }
	public List<String[]> getWorkstations() { return workstations; }

	/** Patient mit UCI und Nummer oder null */
	public String[] getPatient(String uci, String pnr) {
		return patients.stream().filter(p -> p[0].equals(uci) && p[1].equals(pnr)).findFirst().orElse(null);
	}

	/** Hauptkarte derselben Person (gleicher Name, Vorname, Geburtstag in der UCI): p selbst oder null */
	public String[] getMainPatient(String[] p) {
		if (p[9].equals("1"))
			return p;
		return patients.stream().filter(m -> m[0].equals(p[0]) && m[9].equals("1") && m[2].equals(p[2])
				&& m[3].equals(p[3]) && m[6].equals(p[6])).findFirst().orElse(null);
	}

	/** Alle Datensätze einer Art in Schlüsselreihenfolge */
	public synchronized List<String[]> rows(Kind k) {
		List<String[]> l = new ArrayList<>();
		tables.get(k).values().forEach(r -> l.add(r.clone()));
		return l;
	}

	public synchronized String[] get(Kind k, int key) {
		String[] r = tables.get(k).get(key);
		return r == null ? null : r.clone();
	}

	/** Legt den Datensatz an oder ersetzt ihn (Schlüssel = Feld 0) */
	public synchronized void put(Kind k, String record) throws IOException {
		String[] r = fields(record, k.size);
		tables.get(k).put(Integer.valueOf(r[0]), r);
		save(k);
	}

	/** Höchste bisher vergebene Dokumentnummer */
	public synchronized int getLastDocumentIndex() {
		return lastDocument;
	}

	/**
	 * Archiviert ein neues Dokument: die Zip-Datei aus share/TMP wird nach evaarc/&lt;Nummer/1000&gt;/
	 * verschoben, Nummer, Archivierungszeit und SHA-1 werden gesetzt. Liefert die neue Nummer.
	 */
	public synchronized int archiveDocument(String record) throws IOException {
		String[] r = fields(record, Kind.DOCUMENT.size);
		Path zip = getTmpDir().toPath().resolve(r[DOC_FILE]);
		if (r[DOC_FILE].isEmpty() || !getTmpDir().toPath().equals(zip.getParent()) || !Files.isRegularFile(zip))
			throw new IOException("Archivdatei fehlt: " + zip);
		int index = lastDocument + 1;
		if (r[0].equals("-2"))
			r[DOC_EPA] = "queued";
		r[0] = String.valueOf(index);
		r[DOC_TIMESTAMP] = horolog(LocalDateTime.now());
		r[DOC_SHA1] = sha1(zip.toFile());
		Path target = archiveFile(index, r[DOC_FILE]).toPath();
		Files.createDirectories(target.getParent());
		Files.move(zip, target);
		lastDocument = index;
		Files.writeString(new File(baseDir, "lastdocument.txt").toPath(), index + "\n");
		tables.get(Kind.DOCUMENT).put(index, r);
		save(Kind.DOCUMENT);
		return index;
	}

	/**
	 * Ändert ein vorhandenes Dokument. Archivierungszeit, Archivdatei, Seiten, SHA-1 und Einträge
	 * bleiben, denn sie beschreiben die Zip-Datei.
	 */
	public synchronized boolean updateDocument(String record) throws IOException {
		String[] r = fields(record, Kind.DOCUMENT.size);
		String[] old = tables.get(Kind.DOCUMENT).get(Integer.valueOf(r[0]));
		if (old == null)
			return false;
		for (int i : new int[] { DOC_TIMESTAMP, DOC_FILE, DOC_PAGES, DOC_SHA1, DOC_ENTRYS })
			r[i] = old[i];
		tables.get(Kind.DOCUMENT).put(Integer.valueOf(r[0]), r);
		save(Kind.DOCUMENT);
		return true;
	}

	/** Setzt ein Feld eines vorhandenen Datensatzes */
	public synchronized boolean setField(Kind k, int key, int field, String value) throws IOException {
		String[] r = tables.get(k).get(key);
		if (r == null)
			return false;
		r[field] = value;
		save(k);
		return true;
	}

	/** Löscht Datensatz und Zip-Datei eines Dokuments */
	public synchronized boolean deleteDocument(int index) throws IOException {
		String[] r = tables.get(Kind.DOCUMENT).remove(index);
		if (r == null)
			return false;
		save(Kind.DOCUMENT);
		if (!r[DOC_FILE].isEmpty())
			Files.deleteIfExists(archiveFile(index, r[DOC_FILE]).toPath());
		return true;
	}

	/** Ort der Zip-Datei, wie ihn die Leser berechnen: evaarc/&lt;Nummer/1000&gt;/&lt;Datei&gt; */
	public File archiveFile(int index, String archiveFile) {
		return new File(new File(evaarcDir, String.valueOf(index / 1000)), archiveFile);
	}

	/** Nimmt ISO-Abbilder share/ISO/&lt;Nummer&gt;.iso auf, die noch keinen Datensatz haben */
	public synchronized void scanIsoImages() throws IOException {
		File[] files = getIsoDir().listFiles((d, n) -> n.matches("\\d{1,9}\\.iso"));
		boolean changed = false;
		for (File f : files == null ? new File[0] : files) {
			int id = Integer.parseInt(f.getName().substring(0, f.getName().length() - 4));
			if (tables.get(Kind.ISO_IMAGE).containsKey(id))
				continue;
			tables.get(Kind.ISO_IMAGE).put(id, new String[] { String.valueOf(id), "0", "0", sha1(f),
					String.valueOf(f.length()), String.valueOf(f.length()), "", horolog(LocalDateTime.now()), "" });
			changed = true;
		}
		if (changed)
			save(Kind.ISO_IMAGE);
	}

	private void save(Kind k) throws IOException {
		List<String> lines = new ArrayList<>();
		tables.get(k).values().forEach(r -> lines.add(join(r)));
		write(new File(baseDir, k.file).toPath(), lines);
	}

	/** Schreibt die Zeilen über eine temporäre Datei daneben, damit die Datei nie halb geschrieben ist */
	static void write(Path f, List<String> lines) throws IOException {
		Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
		Files.write(tmp, lines, StandardCharsets.UTF_8);
		Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Liest eine Datendatei: ein Datensatz je Zeile, Leerzeilen und Zeilen mit # übergangen */
	private static List<String[]> read(File f, int size) throws IOException {
		List<String[]> l = new ArrayList<>();
		if (f.exists())
			for (String s : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (!s.isBlank() && !s.startsWith("#"))
					l.add(fields(s, size));
		return List.copyOf(l);
	}

	/** Zerlegt einen Datensatz in genau size Felder (fehlende leer) */
	public static String[] fields(String record, int size) {
		String[] f = Arrays.copyOf(record.split("\\^", -1), size);
		for (int i = 0; i < size; i++)
			if (f[i] == null)
				f[i] = "";
		return f;
	}

	public static String join(String[] fields) {
		return String.join("^", fields);
	}

	/** $H ("Tage,Sekunden", Tag 0 = 31.12.1840, Ortszeit) */
	public static String horolog(LocalDateTime t) {
		return ChronoUnit.DAYS.between(H_ZERO, t.toLocalDate()) + "," + t.toLocalTime().toSecondOfDay();
	}

	/** Tagesteil eines $H-Werts als Datum oder null */
	public static LocalDate day(String h) {
		try {
			return H_ZERO.plusDays(Long.parseLong(h.split(",")[0].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** SHA-1 einer Datei, Hex in Kleinbuchstaben */
	public static String sha1(File f) throws IOException {
		try (InputStream in = Files.newInputStream(f.toPath())) {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] b = new byte[65536];
			for (int n; (n = in.read(b)) > 0;)
				md.update(b, 0, n);
			return HexFormat.of().formatHex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}

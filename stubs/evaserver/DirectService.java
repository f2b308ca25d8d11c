// Stand-in for the "EVA Direct" coupling service of the practice's EVA server (RMI, name EVADIRECT), which
// cannot be had: serves the archive zips and share files, routes commands between the registered programs
// and runs the program's MUMPS command lines on the records of the Store and a small GlobalStore.
package evaserver;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.healthmarketscience.rmiio.GZIPRemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;
import com.healthmarketscience.rmiio.RemoteStreamServer;
import com.healthmarketscience.rmiio.SimpleRemoteInputStream;
import com.healthmarketscience.rmiio.exporter.RemoteStreamExporter;

import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.Globals;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import evaserver.Store.Kind;

public class DirectService implements EVADirectInterface {

	public static final String BIND_NAME = "EVADIRECT";
	private static final Logger LOG = Logger.getLogger(DirectService.class.getName());
	/** Nur über 127.0.0.1 erreichbar */
	private static final RMIServerSocketFactory LOOPBACK = new Loopback();
	/** Feldnamen des Dokument-Datensatzes für ^ARCHIV(Nummer,"Feld") */
	private static final List<String> DOC_FIELDS = List.of("dbIndex", "uci", "patNumber", "userDbIndex", "docTypeDbIndex",
			"docDate", "senderDbIndex", "timestamp", "archiveFile", "pages", "sha1sum", "description", "entrys",
			"pageRotations", "acronym", "medicalAttendant", "readTimestamp", "readAcronym", "isStigmatizing", "isGenomeTest",
			"isDiscussionNecessary", "epaStatus");
	private static DirectService instance;

	private final Store store;
	private final GlobalStore globals;
	private final Map<EVADirectListener, String> listeners = new ConcurrentHashMap<>();
	private final Map<Long, ZipFile> zipFiles = new ConcurrentHashMap<>();
	private final ExecutorService delivery = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "EVADIRECT-Zustellung");
		t.setDaemon(true);
		return t;
	});
	private final RemoteStreamExporter exporter = new RemoteStreamExporter() {
		@Override
		protected Object exportImpl(RemoteStreamServer<?, ?> server) throws RemoteException {
			return UnicastRemoteObject.exportObject(server, 0, null, LOOPBACK);
		}

		@Override
		protected void unexportImpl(RemoteStreamServer<?, ?> server) throws Exception {
			UnicastRemoteObject.unexportObject(server, true);
		}
	};

	private DirectService(Store store) throws IOException, MumpsExecuteException {
		this.store = store;
		globals = new GlobalStore(new File(store.getBaseDir(), "globals.txt").toPath());
	}

	/** Startet die RMI-Registry auf 127.0.0.1:port und bindet den Dienst unter EVADIRECT. */
	public static synchronized DirectService start(Store store, int port) throws Exception {
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		Registry registry = LocateRegistry.createRegistry(port, null, LOOPBACK);
		instance = new DirectService(store);
		registry.rebind(BIND_NAME, UnicastRemoteObject.exportObject(instance, port, null, LOOPBACK));
		LOG.info("EVA-Direct-Dienst auf rmi://127.0.0.1:" + port + "/" + BIND_NAME);
		return instance;
	}

	/* Dateien */

	@Override
	public RemoteInputStream getZipFileInputStream(String zipPath, String entryName, boolean compress, long handle) throws RemoteException {
		try {
			ZipFile zip = zipFiles.get(handle);
			if (zip == null || !new File(zip.getName()).equals(file(zipPath))) {
				closeZipFile(handle);
				zip = new ZipFile(file(zipPath));
				zipFiles.put(handle, zip);
			}
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null || entry.isDirectory())
				throw new IOException("Eintrag " + entryName + " fehlt in " + zipPath);
			final ZipFile z = zip;
			// Mit dem Strom (Ende oder Abbruch beim Client) wird auch das Handle freigegeben.
			return stream(new FilterInputStream(zip.getInputStream(entry)) {
				@Override
				public void close() throws IOException {
					super.close();
					if (zipFiles.remove(handle, z))
						z.close();
				}
			}, compress);
		} catch (IOException ex) {
			closeZipFile(handle);
			throw remote(ex);
		}
	}

	@Override
	public RemoteInputStream getFileInputStream(String path, boolean compress) throws RemoteException {
		try {
			return stream(Files.newInputStream(file(path).toPath()), compress);
		} catch (IOException ex) {
			throw remote(ex);
		}
	}

	@Override
	public void closeZipFile(long handle) {
		ZipFile zip = zipFiles.remove(handle);
		if (zip != null)
			try {
				zip.close();
			} catch (IOException ex) {
				LOG.log(Level.FINE, "closeZipFile", ex);
			}
	}

	@Override
	public ArrayList<String> getZipEntryNames(String zipPath) throws RemoteException {
		try (ZipFile zip = new ZipFile(file(zipPath))) {
			ArrayList<String> names = new ArrayList<>();
			zip.stream().filter(e -> !e.isDirectory()).forEach(e -> names.add(e.getName()));
			return names;
		} catch (IOException ex) {
			throw remote(ex);
		}
	}

	@Override
	public long getFileSize(String path) throws RemoteException {
		try {
			return Files.size(file(path).toPath());
		} catch (IOException ex) {
			throw remote(ex);
		}
	}

	@Override
	public long getZipEntryCompressedSize(String zipPath, String entryName) throws RemoteException {
		return entry(zipPath, entryName).getCompressedSize();
	}

	@Override
	public long getZipEntrySize(String zipPath, String entryName) throws RemoteException {
		return entry(zipPath, entryName).getSize();
	}

	@Override
	public String getPathToEvaarcOnServer() {
		return store.getEvaarcDir().getAbsolutePath();
	}

	@Override
	public String getServerHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException ex) {
			return "localhost";
		}
	}

	@Override
	public String getMyEvaext(String uci, int eio) {
		// Alle Arbeitsplätze laufen auf diesem Rechner: sie erreichen evaext unter demselben Pfad.
		return store.getEvaextDir().getAbsolutePath();
	}

	private ZipEntry entry(String zipPath, String entryName) throws RemoteException {
		try (ZipFile zip = new ZipFile(file(zipPath))) {
			ZipEntry e = zip.getEntry(entryName);
			if (e == null)
				throw new IOException("Eintrag " + entryName + " fehlt in " + zipPath);
			return e;
		} catch (IOException ex) {
			throw remote(ex);
		}
	}

	/** Datei unter evaarc, share oder evaext; andere Pfade werden abgewiesen. */
	private File file(String path) throws IOException {
		File f = new File(path).getCanonicalFile();
		for (File root : new File[] { store.getEvaarcDir(), store.getShareDir(), store.getEvaextDir() })
			if (f.toPath().startsWith(root.getCanonicalFile().toPath()) && f.isFile())
				return f;
		throw new IOException("Datei nicht vorhanden: " + path);
	}

	private RemoteInputStream stream(InputStream in, boolean compress) throws IOException {
		RemoteInputStreamServer server = compress ? new GZIPRemoteInputStream(in) : new SimpleRemoteInputStream(in);
		return exporter.export(server);
	}

	private static RemoteException remote(IOException ex) {
		return new RemoteException(ex.getMessage(), ex);
	}

	/* Listener */

	@Override
	public void addListener(String name, EVADirectListener listener) {
		listeners.put(listener, name == null ? "" : name);
		LOG.info("Angemeldet: " + name);
	}

	@Override
	public void removeListener(EVADirectListener listener) {
		String name = listeners.remove(listener);
		if (name != null)
			LOG.info("Abgemeldet: " + name);
	}

	/** Stellt das Kommando jedem angemeldeten Programm zu, dessen Name auf das Muster passt (asynchron). */
	@Override
	public void sendCommandToListener(String pattern, String command) throws RemoteException {
		Pattern regex;
		try {
			regex = Pattern.compile(pattern);
		} catch (PatternSyntaxException ex) {
			throw new RemoteException("Ungültiges Muster " + pattern, ex);
		}
		listeners.forEach((l, name) -> {
			if (regex.matcher(name).matches())
				delivery.submit(() -> {
					try {
						l.sendCommand(command);
					} catch (ConnectException | ConnectIOException | NoSuchObjectException ex) {
						removeListener(l); // Programm nicht mehr erreichbar
					} catch (RemoteException ex) {
						LOG.log(Level.WARNING, "Zustellung an " + name + " fehlgeschlagen", ex);
					}
				});
		});
	}

	/* MUMPS */

	@Override
	public String executeCommand(String uci, String command) throws MumpsExecuteException {
		return Mumps.execute(new Routines(uci), command);
	}

	@Override
	public String getValue(String uci, String globalReference, boolean escape) throws MumpsExecuteException {
		// false: die Anführungszeichen der Referenz sind schon verdoppelt
		String ref = escape ? globalReference : globalReference.replace("\"\"", "\"");
		Routines r = new Routines(uci);
		Mumps.Ref ref2 = Mumps.parseReference(r, ref);
		String v = r.get(ref2.name(), ref2.subs());
		return v == null ? "" : v;
	}

	@Override
	public Globals getGlobals(String uci, String globalName, int level, String[] subscripts) {
		String name = globalName.startsWith("^") ? globalName : "^" + globalName;
		List<String> subs = List.of(subscripts == null ? new String[0] : subscripts);
		return new Globals(globals.snapshot(name, subs, level));
	}

	@Override
	public void killGlobal(String uci, String globalName, String[] subscripts) throws MumpsExecuteException {
		new Routines(uci).kill(globalName.startsWith("^") ? globalName : "^" + globalName,
				List.of(subscripts == null ? new String[0] : subscripts));
	}

	@Override
	public boolean existsSubnode(String uci, String globalReference) throws MumpsExecuteException {
		Routines r = new Routines(uci);
		Mumps.Ref ref = Mumps.parseReference(r, globalReference);
		return r.data(ref.name(), ref.subs()) >= 10;
	}

	@Override
	public String getHorolog(String uci) {
		return Mumps.horolog();
	}

	@Override
	public Date getServerTime() {
		return new Date();
	}

	/** Globals und Routinen für eine Befehlszeile in einer UCI */
	private final class Routines implements Mumps.Host {

		/**
		 * The UCI is used here only to look up patient records and, when the Store lists no UCIs,
		 * the permitted UCI list. Every global read, set or kill goes to the one shared
		 * GlobalStore, whatever the UCI. On a MUMPS system, by contrast, the UCI selects the
		 * namespace whose globals a command sees.
		 */
		private final String uci;

		Routines(String uci) {
			this.uci = uci;
		}

		@Override
		public String get(String name, List<String> subs) {
			// ^ARCHIV(Nummer,"Feld") und die Absendernamen kommen aus den Datensätzen des Stores
			if (name.equals("^ARCHIV") && subs.size() == 2 && DOC_FIELDS.contains(subs.get(1)) && subs.get(0).matches("\\d{1,9}")) {
				String[] d = store.get(Kind.DOCUMENT, Integer.parseInt(subs.get(0)));
				if (d != null)
					return d[DOC_FIELDS.indexOf(subs.get(1))];
			}
			if (name.equals("^PRM") && subs.size() == 4 && subs.get(0).equals("ARCHIV") && subs.get(1).equals("Sender")
					&& subs.get(3).equals("name") && subs.get(2).matches("\\d{1,9}")) {
				String[] sender = store.get(Kind.SENDER, Integer.parseInt(subs.get(2)));
				if (sender != null)
					return sender[1];
			}
			if (name.equals("^EPA3") && subs.size() == 4 && subs.get(0).equals("patient") && subs.get(2).equals("preferences")
					&& subs.get(3).equals("patientPreferenceBlockUpload") && globals.get(name, subs) == null) {
				String[] p = store.getPatient(uci, subs.get(1));
				if (p != null)
					return String.valueOf(p[18].equals("1"));
			}
			return globals.get(name, subs);
		}

		/**
		 * Only the GlobalStore is asked here. So the ^ARCHIV fields, ^PRM sender names and the
		 * ^EPA3 upload preference that get() answers from the Store records are not seen by
		 * data(), existsSubnode or getGlobals. In MUMPS, $DATA and $GET look at the same nodes.
		 */
		@Override
		public int data(String name, List<String> subs) {
			return globals.data(name, subs);
		}

		@Override
		public void set(String name, List<String> subs, String value) throws MumpsExecuteException {
			try {
				globals.set(name, subs, value);
			} catch (IOException ex) {
				throw new MumpsExecuteException("<DISK> " + ex.getMessage());
			}
		}

		@Override
		public void kill(String name, List<String> subs) throws MumpsExecuteException {
			try {
				globals.kill(name, subs);
			} catch (IOException ex) {
				throw new MumpsExecuteException("<DISK> " + ex.getMessage());
			}
		}

		@Override
		public String call(String label, String routine, List<String> a, boolean function) throws MumpsExecuteException {
			String entry = (function ? "$$" : "") + label + "^" + routine;
			try {
				return switch (entry) {
				// Lizenzen: dieser Server hat keine
				case "$$isLicenseActive^LIZVER" -> "0";
				// Programme auf dem Server werden nicht ausgeführt
				case "$$EJCX^OS" -> throw new MumpsExecuteException("<EJCX> Befehle des Betriebssystems werden auf diesem Server nicht ausgeführt");
				case "$$permittedUciList^UTIL4" -> permittedUciList();
				case "$$GETVAL^UTIL1" -> {
					Mumps.Ref r = Mumps.parseReference(this, arg(a, 0));
					String v = get(r.name(), r.subs());
					yield v == null ? "" : v;
				}
				case "SETVAL^UTIL1" -> {
					Mumps.Ref r = Mumps.parseReference(this, arg(a, 0));
					set(r.name(), r.subs(), arg(a, 1));
					yield "";
				}
				case "SET2^ARCHIV04" -> putRecord(Kind.DOCTYPE, arg(a, 0));
				case "SET2^ARCHIV06" -> putRecord(Kind.SENDER, arg(a, 0));
				case "$$MergeSenders^ARCHIV06" -> mergeSenders(arg(a, 0), arg(a, 1));
				case "KILLDOC^ARCHIV09" -> killDocument(arg(a, 0));
				case "$$CHKDEL^ARCHIV09" -> checkDeleted(arg(a, 0));
				case "RPZIPEJC^ARCHIV09" -> repairZip(arg(a, 0), arg(a, 1).equals("1"));
				case "$$GetArchiveInformation^ARCHIV17" -> archiveInformation(arg(a, 0));
				case "$$GetFormStamps^ARCHIV17" -> formStamps();
				case "$$GetDefaultFormStamp^ARCHIV17" -> Objects.toString(globals.get("^PRM", List.of("ARCHIV", "FORMSTAMP")), "");
				// ePA: das Dokument wird zum Hochladen eingereiht; den Dienst des Gesundheitsnetzes gibt es hier nicht
				case "$$documentToEpa^ARCHIV10" -> arg(a, 0).matches("\\d{1,9}")
						&& store.setField(Kind.DOCUMENT, Integer.parseInt(arg(a, 0)), Store.DOC_EPA, "queued") ? arg(a, 0) : "0";
				case "$$getEpaStatus^EPA3Util" -> epaStatus(arg(a, 0));
				case "$$GetKDLCodes^EPA3Util" -> kdlCodes();
				case "$$GetHauptkarte^PATIENT" -> hauptkarte(arg(a, 0));
				// Any entry point not listed above fails here with the MUMPS error <NOLINE>,
				// whereas a MUMPS server runs the named label of the named routine. A caller that
				// reaches another routine gets this error until a case for it exists.
				default -> throw new MumpsExecuteException("<NOLINE> " + entry);
				};
			} catch (IOException ex) {
				throw new MumpsExecuteException("<DISK> " + entry + ": " + ex.getMessage());
			}
		}

		private String arg(List<String> a, int i) {
			return i < a.size() ? a.get(i) : "";
		}

		/** Legt ^K200(Nummer,UCI) für die erlaubten UCIs an und liefert die Nummer. */
		private String permittedUciList() throws MumpsExecuteException {
			synchronized (globals) {
				String last = globals.lastSubscript("^K200", List.of());
				String id = String.valueOf(last != null && last.matches("\\d{1,9}") ? Integer.parseInt(last) + 1 : 1);
				List<String> ucis = store.getUcis().isEmpty() ? List.of(uci) : store.getUcis();
				for (String u : ucis)
					set("^K200", List.of(id, u), "");
				return id;
			}
		}

		/** Dokumentart bzw. Absender anlegen oder ändern; Antwort "0", Fehler "2 …" */
		private String putRecord(Kind kind, String record) throws IOException {
			if (!record.split("\\^", 2)[0].matches("\\d{1,9}") || record.split("\\^", -1).length > kind.size)
				return "2 Ungültiger Datensatz";
			store.put(kind, record);
			return "0";
		}

		/** Hängt die Dokumente der alten Absender an den Zielabsender und löscht die alten; "1" = erledigt. */
		private String mergeSenders(String ids, String target) throws IOException {
			if (!target.matches("\\d{1,9}") || store.get(Kind.SENDER, Integer.parseInt(target)) == null)
				return "0";
			Set<String> old = new LinkedHashSet<>();
			for (String id : ids.split(","))
				if (id.trim().matches("\\d{1,9}") && !id.trim().equals(target))
					old.add(String.valueOf(Integer.parseInt(id.trim())));
			synchronized (store) {
				for (String[] d : store.rows(Kind.DOCUMENT))
					if (old.contains(d[Store.DOC_SENDER]))
						store.setField(Kind.DOCUMENT, Integer.parseInt(d[0]), Store.DOC_SENDER, target);
				for (String id : old)
					store.setField(Kind.SENDER, Integer.parseInt(id), 2, "true");
			}
			return "1";
		}

		/** Löscht Datensatz und Zip; ein ISO-Abbild (^ARCHIV(Nummer,"volId")) mit dem Dokument wird ungültig. */
		private String killDocument(String id) throws IOException, MumpsExecuteException {
			if (!id.matches("\\d{1,9}") || !store.deleteDocument(Integer.parseInt(id)))
				return "1 Dokument " + id + " nicht vorhanden";
			String volId = globals.get("^ARCHIV", List.of(id, "volId"));
			if (volId != null && volId.matches("\\d{1,9}")) {
				store.setField(Kind.ISO_IMAGE, Integer.parseInt(volId), 1, "-3");
				store.setField(Kind.ISO_IMAGE, Integer.parseInt(volId), 8, Mumps.horolog());
			}
			return "0";
		}

		/** Cache-Ordner (Nummer/10), in deren Zehnergruppe ein vergebenes Dokument nicht mehr vorhanden ist */
		private String checkDeleted(String names) {
			List<String> result = new ArrayList<>();
			int last = store.getLastDocumentIndex();
			for (String n : names.split("\\^"))
				if (n.matches("\\d{1,8}"))
					for (int id = Integer.parseInt(n) * 10; id < Integer.parseInt(n) * 10 + 10 && id <= last; id++)
						if (id > 0 && store.get(Kind.DOCUMENT, id) == null) {
							result.add(n);
							break;
						}
			return String.join("^", result);
		}

		/** Ersetzt die Zip des Dokuments durch die reparierte Kopie in share/TMP (Probelauf: nur prüfen). */
		private String repairZip(String id, boolean dryRun) throws IOException {
			String[] d = id.matches("\\d{1,9}") ? store.get(Kind.DOCUMENT, Integer.parseInt(id)) : null;
			if (d == null || d[Store.DOC_FILE].isEmpty())
				return "1 Dokument " + id + " nicht vorhanden";
			Path repaired = new File(store.getTmpDir(), d[Store.DOC_FILE]).toPath();
			if (!Files.isRegularFile(repaired))
				return "1 Reparierte Datei " + repaired + " fehlt";
			try {
				new ZipFile(repaired.toFile()).close();
			} catch (IOException ex) {
				return "1 Reparierte Datei ist kein gültiges Zip: " + ex.getMessage();
			}
			if (dryRun)
				return "0 Probelauf: Datei " + repaired.getFileName() + " ist gültig";
			Path target = store.archiveFile(Integer.parseInt(id), d[Store.DOC_FILE]).toPath();
			Path tmp = target.resolveSibling(target.getFileName() + ".rep");
			Files.copy(repaired, tmp, StandardCopyOption.REPLACE_EXISTING);
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			store.setField(Kind.DOCUMENT, Integer.parseInt(id), Store.DOC_SHA1, Store.sha1(target.toFile()));
			return "0 Dokument " + id + " repariert";
		}

		/** "TT.MM.JJJJ;Beschreibung" des Dokuments, "" wenn es fehlt */
		private String archiveInformation(String id) {
			String[] d = id.matches("\\d{1,9}") ? store.get(Kind.DOCUMENT, Integer.parseInt(id)) : null;
			java.time.LocalDate date = d == null ? null : Store.day(d[Store.DOC_DATE]);
			return date == null ? "" : date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + ";" + d[Store.DOC_DESCRIPTION];
		}

		/** Stempel aus ^PRM("ARCHIV","FORMSTAMP",Nummer)="Name$&BSNR$&LANR-Text$&LANR1$%LANR2…$&Text" */
		private String formStamps() {
			List<String> l = new ArrayList<>();
			globals.snapshot("^PRM", List.of("ARCHIV", "FORMSTAMP"), 1).getGlobalMap()
					.forEach((nr, node) -> l.add(nr + "$&" + Objects.toString(node.getValue(), "$&$&$&$&")));
			return String.join("$&", l);
		}

		/** Anspruch laut Patientendatensatz (Feld ePA: 1 Zugriff, 0 kein Zugriff) */
		private String epaStatus(String pnr) {
			String[] p = store.getPatient(uci, pnr);
			return p == null ? "" : p[17].equals("1") ? "entitled" : p[17].equals("0") ? "notEntitled" : "";
		}

		/** KDL-Codes aus ^EPA3("KDL",Code)="Anzeige$&Beschreibung$&veraltet" und die der Dokumentarten */
		private String kdlCodes() {
			Map<String, String> codes = new java.util.LinkedHashMap<>();
			globals.snapshot("^EPA3", List.of("KDL"), 1).getGlobalMap()
					.forEach((code, node) -> codes.put(code, code + "$&" + Objects.toString(node.getValue(), code)));
			for (String[] t : store.rows(Kind.DOCTYPE))
				if (!t[6].isBlank())
					codes.putIfAbsent(t[6], t[6] + "$&" + t[6] + "$&$&0");
			return String.join("\u001E", codes.values());
		}

		/** "" wenn der Patient eine Hauptkarte ist, sonst die Nummer der Hauptkarte derselben Person ("" unbekannt) */
		private String hauptkarte(String pnr) throws MumpsExecuteException {
			String[] p = store.getPatient(uci, pnr);
			if (p == null)
				throw new MumpsExecuteException("<UNDEFINED> Patient " + uci + " " + pnr);
			String[] m = store.getMainPatient(p);
			return m == null || m == p ? "" : m[1];
		}
	}

	private static final class Loopback implements RMIServerSocketFactory {
		@Override
		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Loopback;
		}

		@Override
		public int hashCode() {
			return Loopback.class.hashCode();
		}
	}
}

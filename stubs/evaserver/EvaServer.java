// Stand-in for the EVA server of the practice, which cannot be had: answers the client's socket
// protocol (one length-framed request per TCP connection, ISO-8859-15, reply lines "<status> <payload>")
// from the records of its Store, and starts the coupling service DirectService (RMI) beside it.
package evaserver;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

/**
 * Einstellungen (Datei evaserver.properties im Arbeitsverzeichnis oder config=&lt;Datei&gt;, dann
 * Argumente Schlüssel=Wert): port (49152), rmiPort (21000), baseDir (./evaserver-data),
 * dataDir (stubs/evaserver/data), hitLimit (500).
 */
public class EvaServer {

	static final Charset CHARSET = Charset.forName("ISO-8859-15");
	static final Logger LOG = Logger.getLogger("evaserver");

	private final Store store;
	private final ServerSocket serverSocket;
	private final int hitLimit;
	private Thread acceptThread;

	private EvaServer(Store store, ServerSocket serverSocket, int hitLimit) {
		this.store = store;
		this.serverSocket = serverSocket;
		this.hitLimit = hitLimit;
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		File config = new File("evaserver.properties");
		for (String a : args)
			if (a.startsWith("config="))
				config = new File(a.substring(7));
		if (config.exists())
			try (InputStream in = new FileInputStream(config)) {
				settings.load(in);
			}
		for (String a : args)
			if (a.contains("="))
				settings.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		EvaServer server = start(settings);
		DirectService.start(server.getStore(), Integer.parseInt(settings.getProperty("rmiPort", "21000")));
		LOG.info("EVA-Server-Ersatz auf 127.0.0.1:" + server.getPort() + ", Daten in " + server.getStore().getBaseDir());
		server.acceptThread.join();
	}

	/** Startet den Socket-Server (port=0: freier Port, siehe getPort) ohne den RMI-Dienst. */
	public static EvaServer start(Properties settings) throws IOException {
		Store store = new Store(new File(settings.getProperty("baseDir", "evaserver-data")),
				new File(settings.getProperty("dataDir", "stubs/evaserver/data")));
		ServerSocket ss = new ServerSocket(Integer.parseInt(settings.getProperty("port", "49152")), 50,
				InetAddress.getByName("127.0.0.1"));
		EvaServer server = new EvaServer(store, ss, Integer.parseInt(settings.getProperty("hitLimit", "500")));
		server.acceptThread = new Thread(server::acceptLoop, "EvaServer-" + ss.getLocalPort());
		server.acceptThread.setDaemon(true);
		server.acceptThread.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public Store getStore() {
		return store;
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket s = serverSocket.accept();
				Thread t = new Thread(() -> serve(s), "EvaServer-Verbindung");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					LOG.warning(e.toString());
			}
		}
	}

	/** Eine Anfrage je Verbindung: "EIO LL REQUEST NNNNNN PARAM" ohne Zeilenende */
	private void serve(Socket socket) {
		try (socket) {
			socket.setSoTimeout(60_000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			String head = read(in, 7);
			String eio = head.substring(0, 3);
			String request = read(in, Integer.parseInt(head.substring(4, 6).trim()) + 1).trim();
			String param = read(in, Integer.parseInt(read(in, 7).trim()));
			LOG.fine(eio + " " + request + " " + param);
			Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), CHARSET));
			try {
				answer(eio, request, param, socket.getInetAddress(), out);
			} catch (Exception e) {
				LOG.warning(request + " " + param + ": " + e);
				line(out, 9, (e instanceof IOException ? e.getMessage() : e.toString()).replaceAll("[\\r\\n]", " "));
			}
			out.flush();
		} catch (EOFException e) {
			// Verbindung ohne (vollständige) Anfrage geschlossen
		} catch (IOException | RuntimeException e) {
			LOG.warning(e.toString());
		}
	}

	private static String read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, CHARSET);
	}

	private void answer(String eio, String request, String param, InetAddress peer, Writer out) throws IOException {
		switch (request) {
			case "PING" -> line(out, 0, "PONG");
			case "GET_SRV_INFO" -> line(out, 0, "EVA-Server-Ersatz 127.0.0.1:" + getPort() + ", "
					+ store.rows(Store.Kind.DOCUMENT).size() + " Dokumente");
			case "GET_SRV_SHARE" -> line(out, 0, store.getShareDir() + File.separator);
			case "GET_SRV_EVAEXT" -> line(out, 0, store.getEvaextDir() + File.separator);
			case "GET_UCI_LIST" -> list(out, store.getUcis());
			case "GET_EVA_EIO" -> {
				// The socket accepts only loopback connections, so every client shows the same
				// loopback address here and gets the screen number of the first matching row. On
				// the practice's server, each workstation is told apart by its own address.
				String[] w = store.getWorkstations().stream().filter(r -> r[0].equals(peer.getHostAddress())).findFirst().orElse(null);
				if (w == null)
					line(out, 9, "Keine Bildschirmnummer für " + peer.getHostAddress());
				else
					line(out, 0, w[1]);
			}
			case "GET_ARC_JOB_NUM" -> line(out, 0, String.valueOf(store.getLastDocumentIndex()));
			case "GET_PAT_OBJECT" -> {
				List<String> l = new ArrayList<>();
				for (String key : param.split("\\^"))
					if (!key.isBlank())
						l.add(patient(key.trim().split(" +", 2)));
				list(out, l);
			}
			case "GET_PAT_OBJECT_MAIN" -> line(out, 0, mainPatient(param.trim().split(" +", 2)));
			case "GET_PAT_SEARCH" -> patientSearch(param, out);
			case "GET_ARCHIVIST_OBJECT" -> {
				String uci = param.split("\\^")[0];
				list(out, store.getArchivists().stream().filter(a -> uci.equals("*") || a[0].equals(uci)).map(Store::join).toList());
			}
			case "GET_ARCHIVIST_PRM" -> {
				List<String> l = new ArrayList<>();
				for (String uci : store.getUcis()) {
					// eigener Satz der Bildschirmnummer, sonst der Vorgabesatz mit Nummer 0
					String[] p = store.getArchivistPrms().stream().filter(r -> r[0].equals(uci) && r[1].equals(eio)).findFirst()
							.orElse(store.getArchivistPrms().stream().filter(r -> r[0].equals(uci) && r[1].equals("0")).findFirst().orElse(null));
					if (p != null) {
						p = p.clone();
						p[1] = eio;
						l.add(Store.join(p));
					}
				}
				list(out, l);
			}
			case "GET_ARC_USER" -> list(out, records(Store.Kind.USER));
			case "GET_ARC_DOCTYPE" -> list(out, records(Store.Kind.DOCTYPE));
			case "GET_ARC_SENDER" -> list(out, records(Store.Kind.SENDER));
			case "GET_ARC_ISO_IMAGE" -> {
				store.scanIsoImages();
				list(out, records(Store.Kind.ISO_IMAGE));
			}
			case "SET_ARC_USER" -> {
				// alle Benutzer, je 7 Felder, jeder Satz mit ^ abgeschlossen
				String[] f = param.split("\\^", -1);
				int n = 0;
				for (; (n + 1) * 7 <= f.length; n++)
					store.put(Store.Kind.USER, String.join("^", Arrays.copyOfRange(f, n * 7, n * 7 + 7)));
				line(out, 0, String.valueOf(n));
			}
			case "SET_ARC_DOCTYPE" -> {
				store.put(Store.Kind.DOCTYPE, param);
				line(out, 0, "OK");
			}
			case "SET_ARC_SENDER" -> {
				store.put(Store.Kind.SENDER, param);
				line(out, 0, "OK");
			}
			case "SET_ARC_ISO_IMAGE" -> {
				String[] f = Store.fields(param, 4);
				int id = Integer.parseInt(f[0]);
				if (!store.setField(Store.Kind.ISO_IMAGE, id, 1, f[1]))
					throw new IOException("ISO-Abbild " + id + " unbekannt");
				if (f[1].equals("1"))
					store.setField(Store.Kind.ISO_IMAGE, id, 6, Store.horolog(LocalDateTime.now()));
				LOG.info("ISO-Abbild " + id + " Status " + f[1] + " durch " + f[2] + "/" + f[3]);
				line(out, 0, "OK");
			}
			case "SET_ARC_DOCUMENT" -> {
				int index = Integer.parseInt(param.split("\\^", 2)[0]);
				if (index < 0)
					index = store.archiveDocument(param);
				else if (!store.updateDocument(param))
					throw new IOException("Dokument " + index + " unbekannt");
				line(out, 0, String.valueOf(index));
			}
			case "SET_ARC_DOCUMENT_PAGES", "SET_ARC_DOCUMENT_ENTRYS" -> {
				String[] f = param.split("\\^", 2);
				int index = Integer.parseInt(f[0]);
				if (!store.setField(Store.Kind.DOCUMENT, index, request.endsWith("PAGES") ? Store.DOC_PAGES : Store.DOC_ENTRYS, f.length > 1 ? f[1] : ""))
					throw new IOException("Dokument " + index + " unbekannt");
				line(out, 0, String.valueOf(index));
			}
			case "GET_ARC_DOCUMENT" -> documents(param, out);
			default -> line(out, 9, "Unbekannte Anfrage " + request);
		}
	}

	private static void line(Writer out, int status, String payload) throws IOException {
		out.write(status + " " + payload + "\n");
	}

	/** Liste über ServerConnect: "1 Satz" ..., letzter Satz mit Status 0; leer "0 " */
	private static void list(Writer out, List<String> l) throws IOException {
		for (int i = 0; i < l.size() - 1; i++)
			line(out, 1, l.get(i));
		line(out, 0, l.isEmpty() ? "" : l.get(l.size() - 1));
	}

	private List<String> records(Store.Kind k) {
		return store.rows(k).stream().map(Store::join).toList();
	}

	/** Patient zum Schlüssel {UCI, PNR}; unbekannt: nur UCI^PNR (leerer Name) */
	private String patient(String[] key) {
		String uci = key[0], pnr = key.length > 1 ? key[1] : "0";
		String[] p = store.getPatient(uci, pnr);
		return p == null ? uci + "^" + pnr : Store.join(p);
	}

	/** Hauptkarte derselben Person (gleicher Name, Vorname, Geburtstag in der UCI) */
	private String mainPatient(String[] key) {
		String[] p = store.getPatient(key[0], key.length > 1 ? key[1] : "0");
		if (p == null)
			return key[0] + "^0";
		String[] m = store.getMainPatient(p);
		return m == null ? p[0] + "^0" : Store.join(m);
	}

	/**
	 * Patientensuche "UCI^Text": ohne Leerzeichen davor Name ("Nachname Vorname [Geburtsdatum]",
	 * nur Ziffern = Patientennummer), ein Leerzeichen Vorname, zwei Leerzeichen Geburtsdatum oder
	 * Scheinart.
	 */
	private void patientSearch(String param, Writer out) throws IOException {
		String uci = param.split("\\^", 2)[0], text = param.contains("^") ? param.substring(param.indexOf('^') + 1) : "";
		String t = text.trim();
		Predicate<String[]> match;
		if (text.startsWith("  ")) {
			match = t.matches("[A-Za-z]{2}") ? p -> p[8].toUpperCase(Locale.GERMAN).contains(t.toUpperCase(Locale.GERMAN)) : birthDate(t);
		} else if (text.startsWith(" ")) {
			match = p -> lower(p[3]).startsWith(lower(t));
		} else if (t.matches("\\d+")) {
			match = p -> p[1].replaceFirst("^0+(?=.)", "").equals(t.replaceFirst("^0+(?=.)", ""));
		} else {
			List<String> names = new ArrayList<>();
			Predicate<String[]> m = p -> true;
			for (String token : t.split("\\s+"))
				if (token.matches("[\\d.]+") && token.contains("."))
					m = m.and(birthDate(token));
				else
					names.add(token);
			if (!names.isEmpty())
				m = m.and(p -> lower(p[2]).startsWith(lower(names.get(0))));
			if (names.size() > 1)
				m = m.and(p -> lower(p[3]).startsWith(lower(names.get(1))));
			match = m;
		}
		int n = 0;
		for (String[] p : store.getPatients())
			if (p[0].equals(uci) && !t.isEmpty() && match.test(p)) {
				if (n == hitLimit) {
					line(out, 0, ">" + n);
					return;
				}
				line(out, 1, Store.join(p));
				n++;
			}
		line(out, 0, String.valueOf(n));
	}

	private static String lower(String s) {
		return s.toLowerCase(Locale.GERMAN);
	}

	/** Geburtsdatum nach Muster "T.", ".M", ".M.", "T.M.", ".M.JJ", "T.M.JJ", "T.M.JJJJ" gegen TT.MM.JJJJ */
	private static Predicate<String[]> birthDate(String pattern) {
		String[] f = pattern.split("\\.", -1);
		return p -> {
			String[] d = p[12].split("\\.");
			if (d.length != 3)
				return false;
			for (int i = 0; i < 3 && i < f.length; i++)
				if (!f[i].isEmpty() && (!d[i].matches("\\d+") || !f[i].matches("\\d+")
						|| Integer.parseInt(d[i]) % (f[i].length() == 4 ? 10000 : 100) != Integer.parseInt(f[i])))
					return false;
			return true;
		};
	}

	/** GET_ARC_DOCUMENT: "UCI^PNR", "UCI^#" oder die Suche mit zehn Feldern */
	private void documents(String param, Writer out) throws IOException {
		String[] f = param.split("\\^", -1);
		List<String[]> docs = store.rows(Store.Kind.DOCUMENT);
		if (f.length == 2 && f[1].matches("\\d+")) {
			// Dokumentliste des Patienten, ungekennzeichnet, Ende genau "0 "
			for (String[] d : docs)
				if (d[Store.DOC_UCI].equals(f[0]) && d[Store.DOC_PNR].equals(f[1]))
					line(out, 1, Store.join(d));
			line(out, 0, "");
			return;
		}
		Predicate<String[]> match;
		if (f.length == 2 && f[1].equals("#")) {
			// Aufbewahrungsfrist der Dokumentart abgelaufen
			LocalDate today = LocalDate.now();
			match = d -> {
				String[] type = store.get(Store.Kind.DOCTYPE, parseInt(d[Store.DOC_TYPE]));
				int years = type == null ? 0 : parseInt(type[4]);
				LocalDate date = Store.day(d[Store.DOC_DATE]);
				return years > 0 && date != null && date.plusYears(years).isBefore(today);
			};
		} else if (f.length == 10) {
			match = search(f);
		} else {
			line(out, 9, "Ungültige Dokumentanfrage");
			return;
		}
		Set<String> patients = new HashSet<>();
		int n = 0;
		for (String[] d : docs) {
			if (!d[Store.DOC_UCI].equals(f[0]) || !match.test(d))
				continue;
			if (n == hitLimit) {
				line(out, 0, ">" + n);
				return;
			}
			// Zu jedem Dokument ein Patient, wie bei GET_PAT_OBJECT auch der leere (ohne Patient, unbekannt)
			if (patients.add(d[Store.DOC_UCI] + " " + d[Store.DOC_PNR]))
				line(out, 1, "PATIENT_ " + patient(new String[] { d[Store.DOC_UCI], d[Store.DOC_PNR] }));
			line(out, 1, "DOCUMENT " + Store.join(d));
			n++;
		}
		line(out, 0, String.valueOf(n));
	}

	/** UCI ^ [-PNR] ^ Dokumentart ^ Absender ^ von ^ bis ^ Beschreibung ^ Datumsart ^ Betreuer ^ Lesestatus */
	private static Predicate<String[]> search(String[] f) {
		Predicate<String[]> m = d -> true;
		if (f[1].startsWith("-"))
			m = m.and(d -> d[Store.DOC_PNR].equals(f[1].substring(1)));
		if (!f[2].equals("-1") && !f[2].isEmpty())
			m = m.and(d -> d[Store.DOC_TYPE].equals(f[2]));
		if (!f[3].equals("-2") && !f[3].isEmpty())
			m = m.and(d -> d[Store.DOC_SENDER].equals(f[3]));
		if (f[7].equals("1") || f[7].equals("2")) {
			int field = f[7].equals("1") ? Store.DOC_TIMESTAMP : Store.DOC_DATE;
			LocalDate from = Store.day(f[4]), to = Store.day(f[5]);
			m = m.and(d -> {
				LocalDate date = Store.day(d[field]);
				return date != null && (from == null || !date.isBefore(from)) && (to == null || !date.isAfter(to));
			});
		}
		if (!f[6].isEmpty())
			m = m.and(d -> lower(d[Store.DOC_DESCRIPTION]).contains(lower(f[6])));
		if (f[8].equals("Alle Betreuer"))
			m = m.and(d -> !d[Store.DOC_ATTENDANT].isBlank());
		else if (!f[8].isEmpty())
			m = m.and(d -> d[Store.DOC_ATTENDANT].equals(f[8]));
		if (f[9].equals("J"))
			m = m.and(d -> !d[Store.DOC_READ].isEmpty());
		else if (f[9].equals("N"))
			m = m.and(d -> d[Store.DOC_READ].isEmpty());
		return m;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}

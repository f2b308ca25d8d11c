package de.dalredor.evaarchiv;

import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.gui.EvaArchiv;

import evaserver.DirectService;
import evaserver.EvaServer;
import evaserver.Store;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Hilfe für die Tests: startet je JVM einmal den Ersatz-EVA-Server (Socket auf freiem Port ab 49152, RMI auf
 * 21000) und auf Wunsch das Programm, wie Main es tut. Arbeitsverzeichnis ist target/test-run.
 */
public final class TestProgram {

	public static final String EIO = "301";
	/** Patient der Kommando-Datei evaarchivpat.cmd beim Start */
	public static final String CMD_PNR = "1003";

	private static EvaServer server;
	private static int cmdDocument;

	private TestProgram() {
	}

	public static synchronized EvaServer server() throws Exception {
		if (server == null) {
			File base = new File("evaserver-data").getAbsoluteFile();
			FileUtils.deleteDirectory(base);
			Properties settings = new Properties();
			settings.setProperty("baseDir", base.getPath());
			settings.setProperty("dataDir", new File(System.getProperty("evaarchiv.basedir", "../.."), "stubs/evaserver/data").getPath());
			// Ein freier Port, den der Einstellungsdialog zulässt (ab 49152)
			for (int port = 49152; server == null; port++) {
				settings.setProperty("port", String.valueOf(port));
				try {
					server = EvaServer.start(settings);
				} catch (BindException e) {
					// belegt
				}
			}
			DirectService.start(server.getStore(), 21000);
		}
		return server;
	}

	public static Store store() throws Exception {
		return server().getStore();
	}

	/** Legt ein Dokument mit einer TIFF-Seite direkt im Ersatz-Server ab und gibt seine Nummer */
	public static int archiveDirectly(String pnr, int docType, String description) throws Exception {
		Store store = store();
		String zipName = EIO + "_" + System.nanoTime() + ".zip";
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(store.getTmpDir(), zipName).toPath()))) {
			zip.putNextEntry(new ZipEntry("1.tif"));
			ImageIO.write(new BufferedImage(200, 280, BufferedImage.TYPE_BYTE_GRAY), "tiff", zip);
			zip.closeEntry();
		}
		return store.archiveDocument("-1^EVA^" + pnr + "^1^" + docType + "^" + Store.horolog(java.time.LocalDateTime.now()).split(",")[0]
				+ ",0^-1^^" + zipName + "^1^^" + description + "^1.tif<1^^DR^^^^^^^");
	}

	/** Patient aus dem Praxissystem, wie die Patientensuche ihn holt */
	public static Patient patient(String pnr) {
		Vector<String> reply = new Vector<>();
		Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_PAT_OBJECT, "EVA " + pnr);
		return new Patient(reply.firstElement());
	}

	/** Startet das Programm einmal wie Main, mit der Kommando-Datei für Patient CMD_PNR */
	public static synchronized EvaArchiv program() throws Exception {
		if (Globals.evaArchiv == null) {
			server();
			cmdDocument = archiveDirectly(CMD_PNR, 1, "Befund aus der Kommando-Datei");
			Files.writeString(new File(Constants.PAT_COMMAND_FILE_NAME).toPath(), "ARCHIV^EVA^" + CMD_PNR, StandardCharsets.ISO_8859_1);
			Main.main(new String[] { "127.0.0.1", String.valueOf(server.getPort()), String.valueOf(server.getPort()), EIO, "false" });
		}
		return Globals.evaArchiv;
	}

	/** Nummer des Dokuments, das vor dem Start für den Patienten der Kommando-Datei abgelegt wurde */
	public static int cmdDocument() {
		return cmdDocument;
	}

	/** Wartet, bis die Bedingung (auf dem EDT geprüft) zutrifft */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20_000;
		while (System.currentTimeMillis() < end) {
			boolean[] ok = new boolean[1];
			Exception[] failure = new Exception[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					ok[0] = condition.call();
				} catch (Exception e) {
					failure[0] = e;
				}
			});
			if (ok[0]) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Nicht eingetreten: " + what);
	}

	/** Führt etwas auf dem EDT aus und gibt das Ergebnis */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}
}

/*
 * Checks the update path end to end. A jar and a version file are put on the server share, and
 * SearchForUpdateThread must find them and fill a shared list. UpdateThread is then given that
 * same list; it copies the files into tmp/ and writes tmp/evaarchiv.uif, which names each copied
 * file and its target folder. The finally block removes the share and all staged files, so a later
 * run starts without them.
 */
package de.dalredor.evaarchiv.threads;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.logging.ProtocolPane;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.UpdateFileInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Update: SearchForUpdateThread findet es auf der Freigabe des Ersatz-Servers, UpdateThread legt es in tmp/ ab */
class UpdateThreadTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void updateOnTheShareIsFoundAndStaged() throws Exception {
		File share = new File(Globals.serverEvaext + "EVAJTA");
		share.mkdirs();
		Files.writeString(new File(share, "evaarchiv.jar").toPath(), "neue Version");
		// The version file announces 999.0.0 and points its file key at the jar written on the
		// line above, so the search has one jar to report.
		Files.writeString(new File(share, "evaarchiv.ver").toPath(), "EVAArchiv=\nEVAArchiv.version=999.0.0\nEVAArchiv.file=evaarchiv.jar\n");
		File uif = new File("tmp/evaarchiv.uif");
		try {
			LinkedList<UpdateFileInfo> updateFiles = new LinkedList<>();
			// The search runs on the shared executor and only adds entries to updateFiles, so the
			// test polls that list instead of waiting on the thread.
			Constants.SW_EXECUTOR.execute(new SearchForUpdateThread(updateFiles, new ProtocolPane(), Globals.serverEvaext));
			TestProgram.await("Update gefunden", () -> !updateFiles.isEmpty());
			// wie UpdateDialog "Update starten", ohne dessen Rückfrage zum Beenden
			UpdateThread update = new UpdateThread(updateFiles, new ProtocolPane());
			Constants.SW_EXECUTOR.execute(update);
			// Waits at most 20 seconds for the worker's Boolean result; a false result fails the
			// test here.
			assertTrue(update.get(20, TimeUnit.SECONDS));
			assertEquals("neue Version", Files.readString(new File("tmp/evaarchiv.jar").toPath()));
			Properties info = Misc.getProperties(uif);
			// Two entries, jar and ver file, numbered from 1 as src_1/dst_1 and src_2/dst_2.
			assertEquals("2", info.getProperty("file_count"));
			assertEquals(new File("tmp/evaarchiv.jar").getAbsolutePath(), info.getProperty("src_1"));
			assertEquals(new File("tmp/evaarchiv.ver").getAbsolutePath(), info.getProperty("src_2"));
			// Both targets are the current working directory.
			assertEquals(System.getProperty("user.dir"), info.getProperty("dst_1"));
			assertEquals(System.getProperty("user.dir"), info.getProperty("dst_2"));
		} finally {
			// Cleanup also runs when an assertion fails, so a leftover share or staged jar cannot
			// make the next run pass by accident.
			FileUtils.deleteDirectory(share);
			uif.delete();
			new File("tmp/evaarchiv.jar").delete();
			new File("tmp/evaarchiv.ver").delete();
		}
	}
}

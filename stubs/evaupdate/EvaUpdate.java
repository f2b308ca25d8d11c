// Stand-in für evaupdate.jar, das Update-Programm des Herstellers, das nicht zu haben ist.
// Globals.shutDown(2) startet es mit "tmp/evaarchiv.uif <Konsolenausgabe> <Argumente des Programms>":
// es verschiebt jede Datei src_N der Info-Datei (von UpdateThread geschrieben) in ihr Verzeichnis dst_N,
// löscht die Info-Datei und startet EVA Archiv neu wie Globals.shutDown(1).
package evaupdate;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class EvaUpdate {

	public static void main(String[] args) throws IOException {
		File infoFile = new File(args[0]);
		Properties info = new Properties();
		try (Reader reader = new FileReader(infoFile)) {
			info.load(reader);
		}
		int fileCount = Integer.parseInt(info.getProperty("file_count", "0"));
		for (int i = 1; i <= fileCount; i++) {
			Path src = Path.of(info.getProperty("src_" + i));
			Path dir = Files.createDirectories(Path.of(info.getProperty("dst_" + i)));
			Files.move(src, dir.resolve(src.getFileName()), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.delete(infoFile.toPath());

		// Laufzeit wie Misc.getJavaBin(false): jre/evaarchiv, sonst jre/evaclient im Arbeitsverzeichnis
		String dir = System.getProperty("user.dir") + File.separator + "jre" + File.separator;
		String java = System.getProperty("os.name").toLowerCase().contains("windows") ? "javaw.exe" : "java";
		File javaBin = new File(dir + "evaarchiv" + File.separator + "bin" + File.separator + java);
		if (!javaBin.canExecute()) {
			javaBin = new File(dir + "evaclient" + File.separator + "bin" + File.separator + java);
		}
		List<String> argumentList = new ArrayList<>(List.of(javaBin.getPath(), "-jar", "evaarchiv.jar"));
		argumentList.addAll(Arrays.asList(args).subList(2, args.length));
		new ProcessBuilder(argumentList).start();
	}
}

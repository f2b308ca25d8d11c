package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.Constants;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Eine Datei eines Dokuments: vor dem Archivieren der absolute Pfad im Postkorb, danach der Name
 * des Eintrags im Archiv-Zip (z.B. "1.PDF").
 */
public class DocumentEntry {

	/**
	 * @param name  Dateiname bzw. Name des Zip-Eintrags
	 * @param pages Anzahl der Seiten, null falls unbekannt
	 */
	public DocumentEntry(String name, Integer pages) {
		this.name = name;
		this.pages = pages;
	}

	public String getName() {
		return name;
	}

	public Integer getPages() {
		return pages;
	}

	/**
	 * Die Drehungen der Seiten dieses Eintrags, Seite 1-basiert innerhalb des Eintrags. Nie null.
	 */
	public Map<Integer, Constants.ROTATION> getPageRotations() {
		return pageRotations;
	}

	/**
	 * Name and pages only, as in the record "name<pages". The rotations are compared on the
	 * document.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o == null || !o.getClass().equals(getClass())) {
			return false;
		}
		DocumentEntry e = (DocumentEntry) o;
		return Objects.equals(name, e.name) && Objects.equals(pages, e.pages);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, pages);
	}

	private final String name;
	private final Integer pages;
	private final Map<Integer, Constants.ROTATION> pageRotations = new TreeMap<>();
}

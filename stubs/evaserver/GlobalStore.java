// Stand-in for the global database (MUMPS globals such as ^PRM, ^KZ, ^K200) of the practice's EVA server,
// which cannot be had: nested nodes with values, kept as lines ^NAME("sub",…)="value" in a file.
package evaserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import de.dalredor.EVAJavaCouplingInterface.GlobalMap;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

public class GlobalStore {

	/** MUMPS-Reihenfolge: kanonische Zahlen numerisch vor Texten */
	static final Comparator<String> ORDER = (a, b) -> {
		boolean na = Mumps.isCanonic(a), nb = Mumps.isCanonic(b);
		if (na && nb)
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		return na ? -1 : nb ? 1 : a.compareTo(b);
	};

	private static final class Node {
		String value;
		final TreeMap<String, Node> kids = new TreeMap<>(ORDER);
	}

	private final Node root = new Node();
	private final Path file;
	private boolean loading = true;

	public GlobalStore(Path file) throws IOException, MumpsExecuteException {
		this.file = file;
		if (Files.exists(file))
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8))
				if (!line.isBlank() && !line.startsWith(";"))
					Mumps.load(this, line);
		loading = false;
	}

	/** Wert des Knotens oder null, wenn er keinen hat (name mit ^) */
	public synchronized String get(String name, List<String> subs) {
		Node n = node(name, subs, false);
		return n == null ? null : n.value;
	}

	/** $DATA: 0, 1 (Wert), 10 (Unterknoten), 11 (beides) */
	public synchronized int data(String name, List<String> subs) {
		Node n = node(name, subs, false);
		return n == null ? 0 : (n.value != null ? 1 : 0) + (n.kids.isEmpty() ? 0 : 10);
	}

	public synchronized void set(String name, List<String> subs, String value) throws IOException {
		node(name, subs, true).value = value;
		save();
	}

	public synchronized void kill(String name, List<String> subs) throws IOException {
		List<String> path = new ArrayList<>(subs);
		path.add(0, name);
		Node parent = node(null, path.subList(0, path.size() - 1), false);
		// Only the named node goes, and emptied parents stay as keys. After K ^X(1,2) on a tree
		// holding just that node, data gives 10 for ^X and lastSubscript gives 1, where MUMPS $D
		// and $O would give 0 and nothing.
		if (parent != null && parent.kids.remove(path.get(path.size() - 1)) != null)
			save();
	}

	/** Letzter Index unterhalb des Knotens oder null */
	public synchronized String lastSubscript(String name, List<String> subs) {
		Node n = node(name, subs, false);
		return n == null || n.kids.isEmpty() ? null : n.kids.lastKey();
	}

	/** Kopie des Teilbaums, höchstens levels Ebenen tief (mindestens eine) */
	public synchronized GlobalMap snapshot(String name, List<String> subs, int levels) {
		Node n = node(name, subs, false);
		return copy(n == null ? new Node() : n, Math.max(1, levels));
	}

	private static GlobalMap copy(Node n, int levels) {
		GlobalMap m = new GlobalMap(n.value);
		if (levels > 0)
			n.kids.forEach((k, v) -> m.getGlobalMap().put(k, copy(v, levels - 1)));
		return m;
	}

	private Node node(String name, List<String> subs, boolean create) {
		Node n = root;
		List<String> path = new ArrayList<>(subs);
		if (name != null)
			path.add(0, name);
		for (String s : path) {
			Node next = n.kids.get(s);
			if (next == null) {
				if (!create)
					return null;
				n.kids.put(s, next = new Node());
			}
			n = next;
		}
		return n;
	}

	private void save() throws IOException {
		if (loading)
			return;
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, Node> e : root.kids.entrySet())
			dump(e.getKey(), new ArrayList<>(), e.getValue(), lines);
		Store.write(file, lines);
	}

	private static void dump(String name, List<String> subs, Node n, List<String> lines) {
		if (n.value != null)
			lines.add(Mumps.reference(name, subs) + "=" + Mumps.literal(n.value));
		n.kids.forEach((k, v) -> {
			List<String> s = new ArrayList<>(subs);
			s.add(k);
			dump(name, s, v, lines);
		});
	}
}

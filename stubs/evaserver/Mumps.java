// Stand-in for the MUMPS interpreter of the practice's EVA server, which cannot be had: runs the command
// lines the program sends (W, S, K, N, D, Q with postconditions; operators _ ! & = ' ? + - > <; the
// functions $G $D $H $NA $C $E $L $P $TR; $$label^ROUTINE and D label^ROUTINE through the host).
package evaserver;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

final class Mumps {

	/** Globals and routines of the server */
	interface Host {
		String get(String name, List<String> subs) throws MumpsExecuteException;

		int data(String name, List<String> subs) throws MumpsExecuteException;

		void set(String name, List<String> subs, String value) throws MumpsExecuteException;

		void kill(String name, List<String> subs) throws MumpsExecuteException;

		/** $$label^routine(args) (function) or D label^routine(args): value resp. written text */
		String call(String label, String routine, List<String> args, boolean function) throws MumpsExecuteException;
	}

	record Ref(String name, List<String> subs) {
		boolean global() {
			return name.startsWith("^");
		}
	}

	/** Zahl am Anfang eines Texts (MUMPS wertet nur diesen Teil numerisch) */
	private static final java.util.regex.Pattern NUMBER = java.util.regex.Pattern.compile("^[+-]?(\\d+\\.?\\d*|\\.\\d+)");

	private final Host host;
	private final String s;
	private final Map<String, String> locals = new HashMap<>();
	private final StringBuilder out = new StringBuilder();
	private int p;

	private Mumps(Host host, String line) {
		this.host = host;
		this.s = line;
	}

	/** Führt die Befehlszeile aus und liefert die Ausgabe */
	static String execute(Host host, String line) throws MumpsExecuteException {
		Mumps m = new Mumps(host, line);
		try {
			m.run();
		} catch (RuntimeException ex) {
			throw new MumpsExecuteException("<SYNTAX> " + line + " (" + ex.getMessage() + ")");
		}
		return m.out.toString();
	}

	/** Referenz aus Text (z.B. ^PRM("A",1)); Indirektion mit @ erlaubt */
	static Ref parseReference(Host host, String text) throws MumpsExecuteException {
		Mumps m = new Mumps(host, text);
		try {
			Ref r = m.reference();
			if (m.p != text.length())
				throw new IllegalArgumentException("Zeichen " + (m.p + 1));
			return r;
		} catch (RuntimeException ex) {
			throw new MumpsExecuteException("<SYNTAX> " + text + " (" + ex.getMessage() + ")");
		}
	}

	/** Liest eine Zeile ^NAME(…)="Wert" der Global-Datei */
	static void load(GlobalStore store, String line) throws MumpsExecuteException {
		Mumps m = new Mumps(null, line);
		try {
			Ref r = m.reference();
			m.expect('=');
			String v = m.atom();
			if (!r.global() || m.p != line.length())
				throw new IllegalArgumentException();
			store.set(r.name(), r.subs(), v);
		} catch (RuntimeException | IOException ex) {
			throw new MumpsExecuteException("Fehlerhafte Zeile: " + line);
		}
	}

	static String reference(String name, List<String> subs) {
		if (subs.isEmpty())
			return name;
		List<String> l = new ArrayList<>();
		subs.forEach(x -> l.add(isCanonic(x) ? x : literal(x)));
		return name + "(" + String.join(",", l) + ")";
	}

	static String literal(String text) {
		return "\"" + text.replace("\"", "\"\"") + "\"";
	}

	static boolean isCanonic(String x) {
		return x.matches("-?(0|[1-9]\\d*)(\\.\\d*[1-9])?|-?\\.\\d*[1-9]") && !x.equals("-0");
	}

	static String horolog() {
		return Store.horolog(LocalDateTime.now());
	}

	/* Befehle */

	private void run() throws MumpsExecuteException {
		while (p < s.length()) {
			if (peek() == ' ') {
				p++;
				continue;
			}
			int start = p;
			while (p < s.length() && Character.isLetter(peek()))
				p++;
			String cmd = s.substring(start, p).toUpperCase();
			// A ; comment in the line ends up here with no command letters and throws, whereas in
			// MUMPS ; starts a comment that is skipped.
			if (cmd.isEmpty())
				throw new IllegalArgumentException("Befehl erwartet bei Zeichen " + (p + 1));
			boolean doIt = true;
			if (peek() == ':') {
				p++;
				doIt = truth(expr());
			}
			boolean hasArgs = peek() == ' ' && ++p < s.length() && peek() != ' ';
			if (!doIt) {
				skipArgs();
				continue;
			}
			// Only the first letter is checked. Commands other than W, S, K, N, D and Q, such as
			// IF, FOR, GOTO or HALT, throw here, whereas MUMPS runs them.
			switch (cmd.charAt(0)) {
			case 'W' -> {
				do {
					// # writes a newline here, whereas in MUMPS it starts a new page.
					if (peek() == '!' || peek() == '#') {
						p++;
						out.append('\n');
					} else
						out.append(expr());
				} while (hasArgs && accept(','));
			}
			case 'S' -> {
				do {
					Ref r = reference();
					expect('=');
					assign(r, expr());
				} while (accept(','));
			}
			case 'K' -> {
				if (!hasArgs)
					locals.clear();
				else
					do {
						Ref r = reference();
						// A local is removed by name with its subscripts ignored, so K X(1)
						// removes all of X, unlike MUMPS, which kills only that node.
						if (r.global())
							host.kill(r.name(), r.subs());
						else
							locals.remove(r.name());
					} while (accept(','));
			}
			// NEW is read past and ignored, so the named locals keep their values instead of being
			// hidden as in MUMPS.
			case 'N' -> skipArgs();
			case 'D' -> {
				do {
					String[] lr = entryRef();
					out.append(call(lr, false));
				} while (accept(','));
			}
			case 'Q' -> {
				return;
			}
			default -> throw new IllegalArgumentException("Befehl " + cmd + " wird nicht unterstützt");
			}
		}
	}

	/**
	 * Local arrays throw here and in value, whereas MUMPS allows subscripted locals.
	 */
	private void assign(Ref r, String value) throws MumpsExecuteException {
		if (r.global())
			host.set(r.name(), r.subs(), value);
		else if (r.subs().isEmpty())
			locals.put(r.name(), value);
		else
			throw new IllegalArgumentException("lokale Felder werden nicht unterstützt");
	}

	private void skipArgs() {
		int depth = 0;
		boolean quoted = false;
		for (; p < s.length(); p++) {
			char c = peek();
			if (c == '"')
				quoted = !quoted;
			else if (!quoted && c == '(')
				depth++;
			else if (!quoted && c == ')')
				depth--;
			else if (!quoted && depth == 0 && c == ' ')
				return;
		}
	}

	/* Ausdrücke (MUMPS: streng von links nach rechts) */

	private String expr() throws MumpsExecuteException {
		String v = atom();
		while (p < s.length()) {
			char c = peek();
			boolean not = c == '\'' && p + 1 < s.length() && "=?<>&!".indexOf(s.charAt(p + 1)) >= 0;
			if (not)
				c = s.charAt(++p);
			// The MUMPS operators / \ # ** [ ] and ]] are not among these, so they end the
			// expression instead of being applied.
			if ("_!&=?+-*<>".indexOf(c) < 0) {
				if (not)
					p--;
				break;
			}
			p++;
			String r = c == '?' ? pattern() : atom();
			String res = switch (c) {
			case '_' -> v + r;
			case '!' -> bool(truth(v) || truth(r));
			case '&' -> bool(truth(v) && truth(r));
			case '=' -> bool(v.equals(r));
			case '?' -> bool(v.matches(r));
			case '<' -> bool(num(v).compareTo(num(r)) < 0);
			case '>' -> bool(num(v).compareTo(num(r)) > 0);
			case '+' -> canonic(num(v).add(num(r)));
			case '-' -> canonic(num(v).subtract(num(r)));
			default -> canonic(num(v).multiply(num(r)));
			};
			v = not ? bool(!truth(res)) : res;
		}
		return v;
	}

	String atom() throws MumpsExecuteException {
		char c = peek();
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			for (p++;; p++) {
				if (s.charAt(p) == '"') {
					if (p + 1 < s.length() && s.charAt(p + 1) == '"')
						p++;
					else
						break;
				}
				sb.append(s.charAt(p));
			}
			p++;
			return sb.toString();
		}
		if (Character.isDigit(c) || c == '.') {
			int start = p;
			while (p < s.length() && (Character.isDigit(peek()) || peek() == '.'))
				p++;
			return canonic(num(s.substring(start, p)));
		}
		if (c == '-' || c == '+') {
			p++;
			BigDecimal n = num(atom());
			return canonic(c == '-' ? n.negate() : n);
		}
		if (c == '\'') {
			p++;
			return bool(!truth(atom()));
		}
		if (c == '(') {
			p++;
			String v = expr();
			expect(')');
			return v;
		}
		if (s.startsWith("$$", p)) {
			p += 2;
			return call(entryRef(), true);
		}
		if (c == '$')
			return intrinsic();
		Ref r = reference();
		String v = value(r);
		if (v == null)
			throw new IllegalArgumentException("<UNDEFINED> " + reference(r.name(), r.subs()));
		return v;
	}

	private String intrinsic() throws MumpsExecuteException {
		int start = ++p;
		while (p < s.length() && Character.isLetter(peek()))
			p++;
		String f = s.substring(start, p).toUpperCase();
		if (f.equals("H") || f.equals("HOROLOG"))
			return horolog();
		expect('(');
		String v;
		switch (f) {
		case "G", "GET" -> {
			Ref r = reference();
			v = value(r);
			String def = accept(',') ? expr() : "";
			v = v == null ? def : v;
		}
		case "D", "DATA" -> {
			Ref r = reference();
			v = String.valueOf(r.global() ? host.data(r.name(), r.subs()) : locals.containsKey(r.name()) ? 1 : 0);
		}
		case "NA", "NAME" -> {
			Ref r = reference();
			v = reference(r.name(), r.subs());
		}
		default -> {
			List<String> a = new ArrayList<>();
			do
				a.add(expr());
			while (accept(','));
			v = function(f, a);
		}
		}
		expect(')');
		return v;
	}

	private static String function(String f, List<String> a) {
		String x = a.get(0);
		switch (f) {
		case "C", "CHAR": {
			StringBuilder sb = new StringBuilder();
			// $C(-1) throws here, because appendCodePoint rejects -1, whereas MUMPS gives an empty
			// string for -1.
			a.forEach(n -> sb.appendCodePoint(num(n).intValue()));
			return sb.toString();
		}
		case "E", "EXTRACT": {
			int from = a.size() > 1 ? num(a.get(1)).intValue() : 1, to = a.size() > 2 ? num(a.get(2)).intValue() : from;
			from = Math.max(from, 1);
			to = Math.min(to, x.length());
			return from > to ? "" : x.substring(from - 1, to);
		}
		case "L", "LENGTH":
			return String.valueOf(a.size() > 1 ? x.split(java.util.regex.Pattern.quote(a.get(1)), -1).length : x.length());
		case "P", "PIECE": {
			String[] parts = x.split(java.util.regex.Pattern.quote(a.get(1)), -1);
			// A fourth argument, which MUMPS uses as the last piece of a range, is ignored, so
			// only one piece comes back.
			int n = a.size() > 2 ? num(a.get(2)).intValue() : 1;
			return n >= 1 && n <= parts.length ? parts[n - 1] : "";
		}
		case "TR", "TRANSLATE": {
			StringBuilder sb = new StringBuilder();
			for (char c : x.toCharArray()) {
				int i = a.get(1).indexOf(c);
				if (i < 0)
					sb.append(c);
				else if (a.size() > 2 && i < a.get(2).length())
					sb.append(a.get(2).charAt(i));
			}
			return sb.toString();
		}
		default:
			throw new IllegalArgumentException("<FUNCTION> $" + f);
		}
	}

	/** label^ROUTINE oder ^ROUTINE */
	private String[] entryRef() {
		String label = name();
		// A label without ^routine, which MUMPS allows after D and $$, fails here.
		expect('^');
		return new String[] { label, name() };
	}

	/** Name aus Buchstaben, Ziffern und % ab der aktuellen Stelle (auch leer) */
	private String name() {
		int start = p;
		while (p < s.length() && (Character.isLetterOrDigit(peek()) || peek() == '%'))
			p++;
		return s.substring(start, p);
	}

	private String call(String[] lr, boolean function) throws MumpsExecuteException {
		List<String> args = new ArrayList<>();
		if (accept('(') && !accept(')')) {
			do {
				if (accept('.'))
					args.add(name());
				else
					args.add(expr());
			} while (accept(','));
			expect(')');
		}
		return host.call(lr[0], lr[1], args, function);
	}

	private Ref reference() throws MumpsExecuteException {
		if (accept('@'))
			return parseReference(host, atom());
		int start = p;
		String name = (accept('^') ? "^" : "") + name();
		if (name.isEmpty() || name.equals("^"))
			throw new IllegalArgumentException("Name erwartet bei Zeichen " + (start + 1));
		List<String> subs = new ArrayList<>();
		if (accept('(')) {
			do
				subs.add(expr());
			while (accept(','));
			expect(')');
		}
		return new Ref(name, subs);
	}

	private String value(Ref r) throws MumpsExecuteException {
		if (r.global())
			return host.get(r.name(), r.subs());
		if (!r.subs().isEmpty())
			throw new IllegalArgumentException("lokale Felder werden nicht unterstützt");
		return locals.get(r.name());
	}

	/** Mustervergleich (z.B. 1.N, 3U1"-".E) als regulärer Ausdruck */
	private String pattern() throws MumpsExecuteException {
		StringBuilder re = new StringBuilder();
		while (p < s.length() && (Character.isDigit(peek()) || peek() == '.')) {
			int start = p;
			while (Character.isDigit(peek()))
				p++;
			String min = s.substring(start, p), max = min;
			if (accept('.')) {
				start = p;
				while (p < s.length() && Character.isDigit(peek()))
					p++;
				max = s.substring(start, p);
				min = min.isEmpty() ? "0" : min;
			}
			if (peek() == '"')
				re.append("(?:").append(java.util.regex.Pattern.quote(atom())).append(')');
			else {
				StringBuilder cls = new StringBuilder();
				while (p < s.length() && "ACELNPUacelnpu".indexOf(peek()) >= 0)
					cls.append(switch (Character.toUpperCase(s.charAt(p++))) {
					case 'A' -> "a-zA-Z";
					case 'C' -> "\\p{Cntrl}";
					case 'L' -> "a-z";
					case 'N' -> "0-9";
					case 'P' -> "\\p{Punct} ";
					case 'U' -> "A-Z";
					default -> "\\s\\S";
					});
				re.append('[').append(cls).append(']');
			}
			re.append('{').append(min).append(',').append(max).append('}');
		}
		return re.toString();
	}

	/* Hilfen */

	private static boolean truth(String v) {
		return num(v).signum() != 0;
	}

	private static String bool(boolean b) {
		return b ? "1" : "0";
	}

	private static BigDecimal num(String v) {
		java.util.regex.Matcher m = NUMBER.matcher(v);
		// Exponent forms such as 1E3, which MUMPS reads as 1000, count only up to the E here and
		// give 1.
		return m.find() ? new BigDecimal(m.group().endsWith(".") ? m.group() + "0" : m.group()) : BigDecimal.ZERO;
	}

	private static String canonic(BigDecimal n) {
		String t = n.signum() == 0 ? "0" : n.stripTrailingZeros().toPlainString();
		return t.replaceFirst("^(-?)0\\.", "$1.");
	}

	private char peek() {
		return p < s.length() ? s.charAt(p) : '\0';
	}

	private boolean accept(char c) {
		if (peek() != c)
			return false;
		p++;
		return true;
	}

	private void expect(char c) {
		if (!accept(c))
			throw new IllegalArgumentException("'" + c + "' erwartet bei Zeichen " + (p + 1));
	}
}

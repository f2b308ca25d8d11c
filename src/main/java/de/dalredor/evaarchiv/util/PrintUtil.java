/*
 * Turns the paper sizes a print service reports into display labels, which are mostly German. A
 * static table is filled once when the class loads and maps normalized media names to labels.
 * getMediaSizes asks a PrintService for its supported Media values, keeps only paper-size names,
 * normalizes each one and looks it up in that table, so the table alone decides which sizes a
 * caller can offer.
 */
package de.dalredor.evaarchiv.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;

public class PrintUtil {
	
	/**
	 * Public and mutable, so entries other code adds or replaces change what every later
	 * getMediaSizes call returns. Keys must already be in the normalized form built in
	 * getMediaSizes (spaces as hyphens, '#' as 'n'), or they never match.
	 */
	public static Map<String, String> mediaSizeNameMap = new HashMap<>();
	
	static {
		// Keys are matched case-sensitively against the normalized name, and a blank label here
		// makes getMediaSizes skip that size just as if the key were missing.
		mediaSizeNameMap.put("iso-4a0", "4A0 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-2a0", "2A0 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a0", "A0 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a1", "A1 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a2", "A2 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a3", "A3 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a4", "A4 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a5", "A5 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a6", "A6 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a7", "A7 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a8", "A8 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a9", "A9 (ISO/DIN & JIS)");
		mediaSizeNameMap.put("iso-a10", "A10 (ISO/DIN & JIS)");
		
		mediaSizeNameMap.put("iso-b0", "B0 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b1", "B1 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b2", "B2 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b3", "B3 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b4", "B4 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b5", "B5 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b6", "B6 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b7", "B7 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b8", "B8 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b9", "B9 (ISO/DIN)");
		mediaSizeNameMap.put("iso-b10", "B10 (ISO/DIN)");
		
		mediaSizeNameMap.put("jis-b0", "B0 (JIS)");
		mediaSizeNameMap.put("jis-b1", "B1 (JIS)");
		mediaSizeNameMap.put("jis-b2", "B2 (JIS)");
		mediaSizeNameMap.put("jis-b3", "B3 (JIS)");
		mediaSizeNameMap.put("jis-b4", "B4 (JIS)");
		mediaSizeNameMap.put("jis-b5", "B5 (JIS)");
		mediaSizeNameMap.put("jis-b6", "B6 (JIS)");
		mediaSizeNameMap.put("jis-b7", "B7 (JIS)");
		mediaSizeNameMap.put("jis-b8", "B8 (JIS)");
		mediaSizeNameMap.put("jis-b9", "B9 (JIS)");
		mediaSizeNameMap.put("jis-b10", "B10 (JIS)");

		mediaSizeNameMap.put("iso-c0", "C0 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c1", "C1 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c2", "C2 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c3", "C3 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c4", "C4 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c5", "C5 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c6", "C6 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c7", "C7 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c8", "C8 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c9", "C9 (ISO/DIN)");
		mediaSizeNameMap.put("iso-c10", "C10 (ISO/DIN)");
		
		mediaSizeNameMap.put("na-letter", "Letter");
		mediaSizeNameMap.put("na-legal", "Legal");

		mediaSizeNameMap.put("executive", "Executive");
		mediaSizeNameMap.put("ledger", "Ledger");
		mediaSizeNameMap.put("tabloid", "Tabloid");
		mediaSizeNameMap.put("invoice", "Invoice");
		mediaSizeNameMap.put("folio", "Folio");
		mediaSizeNameMap.put("quarto", "Quarto");

		mediaSizeNameMap.put("japanese-postcard", "Postkarte (JIS)");
		mediaSizeNameMap.put("oufuko-postcard", "Doppelte Postkarte (JIS)");
		
		mediaSizeNameMap.put("a", "Millimeterpapier A");
		mediaSizeNameMap.put("b", "Millimeterpapier B");
		mediaSizeNameMap.put("c", "Millimeterpapier C");
		mediaSizeNameMap.put("d", "Millimeterpapier D");
		mediaSizeNameMap.put("e", "Millimeterpapier E");
		
		mediaSizeNameMap.put("iso-designated-long", "ISO Designated Long");
		
		// These two keys share one label, so a service that reports both sizes puts that label
		// into the result twice.
		mediaSizeNameMap.put("italian-envelope", "Italy-Umschlag");
		mediaSizeNameMap.put("italy-envelope", "Italy-Umschlag");
		
		mediaSizeNameMap.put("invite-envelope", "Einladungsumschlag");
		mediaSizeNameMap.put("monarch-envelope", "Monarch-Umschlag");
		mediaSizeNameMap.put("personal-envelope", "Persönlicher Umschlag");
		mediaSizeNameMap.put("na-number-9-envelope", "Umschlag Nr. 9");
		mediaSizeNameMap.put("na-number-10-envelope", "Umschlag Nr. 10");
		mediaSizeNameMap.put("na-number-11-envelope", "Umschlag Nr. 11");
		mediaSizeNameMap.put("na-number-12-envelope", "Umschlag Nr. 12");
		mediaSizeNameMap.put("na-number-14-envelope", "Umschlag Nr. 14");
		mediaSizeNameMap.put("na-6x9-envelope", "6x9-Umschlag");
		mediaSizeNameMap.put("na-7x9-envelope", "7x9-Umschlag");
		mediaSizeNameMap.put("na-9x11-envelope", "9x11-Umschlag");
		mediaSizeNameMap.put("na-9x12-envelope", "9x12-Umschlag");
		mediaSizeNameMap.put("na-10x13-envelope", "10x13-Umschlag");
		mediaSizeNameMap.put("na-10x14-envelope", "10x14-Umschlag");
		mediaSizeNameMap.put("na-10x15-envelope", "10x15-Umschlag");
		
		mediaSizeNameMap.put("na-5x7", "5 x 7-Papier");
		mediaSizeNameMap.put("na-8x10", "8 x 10-Papier");
	}
	
	/**
	 * Labels come back in the order the service lists its media.
	 */
	public static List<String> getMediaSizes(PrintService ps) {
		Object values = ps.getSupportedAttributeValues(Media.class, null, null);
		if (values == null) {
			// A service that reports no Media support gets an immutable empty list. Every other
			// result is a new ArrayList that the caller may change.
			return Collections.emptyList(); 
		}
		// Relies on the service returning an array of Media for the Media category.
		Media[] mediaNames = (Media[]) values;
		// Sized for every reported value, which is an upper bound because non-size entries and
		// unknown sizes are skipped.
		List<String> mediaSizeList = new ArrayList<>(mediaNames.length);
		for (Media mediaName : mediaNames) {
			// Skips media values that are not paper-size names, such as trays.
			if (mediaName instanceof MediaSizeName) {
				// Normalizes before the lookup, so a name "a b#c" becomes "a-bnc". Unknown names
				// fall back to the empty string.
				String mediaSizeName = mediaSizeNameMap.
						getOrDefault(mediaName.toString().replace(' ', '-').replace('#', 'n'), "");
				// Drops names with no label or a blank one, so unsupported sizes never reach the
				// caller.
				if (!mediaSizeName.trim().isEmpty()) {
					mediaSizeList.add(mediaSizeName);
				}
			}
		}
		
		return mediaSizeList;
	}

}

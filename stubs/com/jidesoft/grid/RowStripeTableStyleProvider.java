// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.awt.Color;

/** Alternating row backgrounds: view row i gets colors[i % colors.length]. */
public class RowStripeTableStyleProvider {
	private final Color[] colors;

	public RowStripeTableStyleProvider(Color... colors) {
		this.colors = colors.clone();
	}

	Color colorAt(int row) {
		return colors.length == 0 ? null : colors[Math.floorMod(row, colors.length)];
	}
}

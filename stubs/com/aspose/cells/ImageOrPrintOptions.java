// Stand-in für Aspose.Cells (com.aspose.cells.ImageOrPrintOptions), das kein Repository anbietet.
// Es wird immer PNG erzeugt; Größe nach setDesiredSize oder A4 bei der Auflösung (Vorgabe 96 dpi).
package com.aspose.cells;

public class ImageOrPrintOptions
{
	int desiredWidth, desiredHeight, horizontalResolution = 96, verticalResolution = 96;

	/** Bildtyp (der Aufrufer wählt PNG); der Stand-in schreibt immer PNG. */
	public void setImageType(int imageType) {}

	/** Alle Spalten eines Blatts auf einer Seite: so verhält sich der Stand-in immer. */
	public void setAllColumnsInOnePagePerSheet(boolean value) {}

	public void setDesiredSize(int width, int height, boolean keepAspectRatio)
	{
		desiredWidth = width;
		desiredHeight = height;
	}

	public void setHorizontalResolution(int dpi) { horizontalResolution = dpi; }

	public void setVerticalResolution(int dpi) { verticalResolution = dpi; }
}

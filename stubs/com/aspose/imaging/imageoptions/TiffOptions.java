// Stand-in für Aspose.Imaging (com.aspose.imaging.imageoptions.TiffOptions), das kein Repository
// anbietet. Kompressionsnummern wie beim Aufrufer: 8 für 1-Bit-Seiten (CCITT T.6), 3 für Seiten
// mit Alpha (LZW); 0 = Kompression der Quellseite beibehalten (siehe Image.save).
package com.aspose.imaging.imageoptions;

public class TiffOptions
{
	private int compression;

	/** Das Aspose-Ausgabeformat wird nicht ausgewertet: es wird immer TIFF geschrieben. */
	public TiffOptions(int expectedFormat) {}

	public int getCompression() { return compression; }

	public void setCompression(int compression) { this.compression = compression; }
}

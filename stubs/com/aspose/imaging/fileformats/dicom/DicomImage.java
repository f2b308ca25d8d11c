// Stand-in für Aspose.Imaging (com.aspose.imaging.fileformats.dicom.DicomImage), das kein Repository
// anbietet: DICOM liest kein angebotenes Paket; der Stand-in liefert eine Seite mit einem Hinweis.
package com.aspose.imaging.fileformats.dicom;

import com.aspose.imaging.Image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class DicomImage extends Image
{
	public DicomImage()
	{
		image = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, 512, 512);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
		g.drawString("DICOM: keine Anzeige verfügbar", 40, 260);
		g.dispose();
	}

	public Image[] getDicomPages()
	{
		return new Image[] { this };
	}

	public int getPageCount()
	{
		return getDicomPages().length;
	}
}

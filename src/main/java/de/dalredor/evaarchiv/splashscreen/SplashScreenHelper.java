package de.dalredor.evaarchiv.splashscreen;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Version;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SplashScreen;
import java.awt.geom.RoundRectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SplashScreenHelper {

    /**
     * Start time used to log the elapsed milliseconds with every message.
     */
    private long startupTime;

    private SplashScreen splashScreen;
    private Graphics2D g2d;

    private Logger logger;

    private int width;
    private int height;

    /**
     * Bar interior, one pixel inside the drawn outline, which setMessage clears before painting
     * the new fill.
     */
    private Shape innerShape;

    /**
     * Initialisiert den Splashscreen
     *
     * @param logger Der Logger
     * @param show Soll der Splashscreen angezeigt werden?
     * @param startupTimestamp Startup
     */
    public SplashScreenHelper(Logger logger, boolean show, long startupTimestamp) {
        this.logger = logger;
        this.startupTime = startupTimestamp;
        try {
            // With no splash image configured this returns null, and unsupported toolkits throw.
            // Either way g2d stays null, so setMessage draws nothing.
            splashScreen = SplashScreen.getSplashScreen();
        } catch (UnsupportedOperationException e) {
            this.logger.log(java.util.logging.Level.WARNING, "Keine Unterstützung für die Anzeige des Startbildschirms",
                    e);
            return;
        }
        if (splashScreen == null || !splashScreen.isVisible()) {
            this.logger.log(java.util.logging.Level.INFO, "Der Startbildschirm ist deaktiviert oder wurde bereits geschlossen");
            return;
        }
        if (!show) {
            this.logger.log(java.util.logging.Level.INFO, "Der Startbildschirm wurde vom Benutzer deaktiviert");
            this.dispose();
        } else {
            g2d = splashScreen.createGraphics();
            if (g2d == null) {
                logger.log(java.util.logging.Level.WARNING, "Das Graphics-Objekt des Splashscreens konnte nicht erzeugt werden.");
                return;
            }
            this.width = splashScreen.getBounds().width;
            this.height = splashScreen.getBounds().height;
            // The progress bar reaches x = 295, so images narrower than 300 or lower than 100
            // pixels are closed instead of drawn on.
            if (width < 300 || height < 100) {
                this.logger.log(java.util.logging.Level.WARNING, "Der Startbildschirm ist zu klein");
                this.dispose();
                return;
            }
            final Image icon = Icons.getImageIcon("64", "abasoft", "evaarchiv").getImage();
            Font programLabelFont = g2d.getFont().deriveFont(45.0f).deriveFont(Font.BOLD);
            Font versionLabelFont = g2d.getFont().deriveFont(14.0f).deriveFont(Font.PLAIN);
            final String programLabelText = "EVA Archiv";
            final String versionLabelText = Version.getVersion();
            final String abasoftLabelText = "© 2008 - 2026 Beispielsoftware AG";

            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2d.setPaint(Color.BLACK);
            g2d.setFont(programLabelFont);

            FontMetrics fm1 = g2d.getFontMetrics(programLabelFont);
            g2d.drawImage(icon, 15, 15, null, null);
            // The title is centred horizontally with its baseline one line height from the top.
            // The version below is right-aligned 20 pixels from the edge at half that height.
            g2d.drawString(programLabelText, width / 2 - fm1.stringWidth(programLabelText) / 2, fm1.getHeight());

            // This smaller font stays set on g2d, so the status text that setMessage draws later
            // uses it too.
            g2d.setFont(versionLabelFont);

            FontMetrics fm2 = g2d.getFontMetrics(versionLabelFont);
            g2d.drawString(versionLabelText, width - (fm2.stringWidth(versionLabelText) + 20), fm1.getHeight() / 2);

            g2d.setPaint(Constants.ABASOFT_ROT);
            g2d.drawString(abasoftLabelText, width - (fm2.stringWidth(abasoftLabelText) + 20), height - 15);
            g2d.draw(new RoundRectangle2D.Double(20, height - 30, 275, 20, 15, 15));
            splashScreen.update();

            innerShape = new RoundRectangle2D.Double(21, height - 29, 274, 19, 15, 15);
        }
    }

    /**
     * Zeichnet in den sichtbaren Splashscreen die übergebene Werte und Texte.
     *
     * @param percent Prozentwert
     * @param aktion Aktion
     */
    public void setMessage(int percent, String aktion) {
        logger.log(java.util.logging.Level.INFO, (System.currentTimeMillis() - startupTime) + " ms: " + percent + "% - " + aktion);
        if (splashScreen != null && splashScreen.isVisible() && (g2d != null)) {
            g2d.setPaint(Color.WHITE);
            g2d.fill(innerShape);
            g2d.setPaint(Constants.ABASOFT_BLAU);
            // The fill width is 274 * percent / 100 in integer arithmetic, so 50 gives 137 pixels
            // and 100 fills the whole interior.
            g2d.fill(new RoundRectangle2D.Double(21, height - 29, 274 * percent / 100, 19, 15, 15));
            g2d.setPaint(Color.BLACK);
            // The text sits inside the bar; earlier text vanishes because the interior was filled
            // white first.
            g2d.drawString(aktion + "…", 30, height - 15);
            splashScreen.update();
        }
    }

    /**
     * Schließt den Splashscreen.
     */
    public void dispose() {
        if (splashScreen != null) {
            logger.log(java.util.logging.Level.FINE, "Der Startbildschirm wird geschlossen");
            if (splashScreen.isVisible()) {
                try {
                    splashScreen.close();
                } catch (IllegalStateException e) {
                    this.logger.log(java.util.logging.Level.INFO, "Fehler beim Schließen des Startbildschirms", e);
                }
            }
            // Clearing the reference makes later setMessage calls skip drawing and keeps a second
            // dispose from closing again.
            splashScreen = null;
        }
        if (g2d != null) g2d.dispose();
    }
}

package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.Timer;

/**
 * Status bar showing free / used / total / max heap in MiB. It refreshes every 5 seconds and is
 * coloured by how much heap can still be allocated.
 */
public class MemInfoToolBar extends JToolBar {

	//Runtime instance, speichert momentanen Speicherbelag
	private Runtime runtime = Runtime.getRuntime();
	private long freeMem = runtime.freeMemory();
	private long totalMem = runtime.totalMemory();
	/**
	 * Read only once. Only free and total memory are refreshed by the timer.
	 */
	private long maxMem = runtime.maxMemory();

	//Labels, die den Speicherbelag, den momentan verwendeten und den momentan freien Speicher darstellen
	private JLabel freeMemLabel = new JLabel(Misc.longBytesToMiB(freeMem));
	private JLabel usedMemLabel = new JLabel(Misc.longBytesToMiB(totalMem - freeMem));
	private JLabel totalMemLabel = new JLabel(Misc.longBytesToMiB(totalMem));

	//Timer, der periodisch die Speicherinfos holt und die Labels aktualisiert
	private Timer updateTimer;

	public MemInfoToolBar() {
		//Erstelle die passenden Labels
		JLabel maxMemLabel = new JLabel(Misc.longBytesToMiB(maxMem) + " MiB ");

		//Tooltipps erstellen
		freeMemLabel.setToolTipText("Freier Speicher");
		usedMemLabel.setToolTipText("Verwendeter Speicher");
		totalMemLabel.setToolTipText("Gesamter Speicher");
		maxMemLabel.setToolTipText("Maximaler Speicher");

		//Borders und Prettiness
		setBorder(BorderFactory.createLoweredBevelBorder());
		setBackground(Color.GREEN);
		setFloatable(false);
		setOpaque(true);

		//Labels hinzufügen
		add(new GcAction());
		add(freeMemLabel);
		add(new JLabel(" / "));
		add(usedMemLabel);
		add(new JLabel(" / "));
		add(totalMemLabel);
		add(new JLabel(" / "));
		add(maxMemLabel);

		//Nicht fokussierbar
		for (Component c : getComponents()) {
			c.setFocusable(false);
		}

		//Timer erstellen und starten
		//Timer feuert alle 5 sekunden
		updateTimer = new Timer(5000, new GetMemInfoAction());
		updateTimer.setRepeats(true);
		updateTimer.start();
	}

	private class GetMemInfoAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			//Speicherinfos holen, und die Labels refreshen
			freeMem = runtime.freeMemory();
			totalMem = runtime.totalMemory();
			freeMemLabel.setText(Misc.longBytesToMiB(freeMem));
			usedMemLabel.setText(Misc.longBytesToMiB(totalMem - freeMem));
			totalMemLabel.setText(Misc.longBytesToMiB(totalMem));

			//Setze Hintergrundfarbe der Statuszeile entsprechend des Speicherbelags
			if (maxMem - totalMem + freeMem < 100000000) {
				setBackground(Color.RED);
			} else if (maxMem - totalMem + freeMem < 200000000) {
				setBackground(Color.ORANGE);
			} else {
				setBackground(Color.GREEN);
			}
		}

	}

	private class GcAction extends AbstractAction {

		public GcAction() {
			putValue(SMALL_ICON, Icons.getSmallImageIcon("devices", "media-flash"));
			putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("devices", "media-flash"));
			putValue(SHORT_DESCRIPTION, "Anklicken zur Speicherbereinigung (Garbage Collection)");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			runtime.gc();
		}

	}

}

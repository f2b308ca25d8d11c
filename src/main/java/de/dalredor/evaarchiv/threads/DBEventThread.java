/*
 * A low-priority daemon thread that watches the server connection and mirrors its state into the
 * shared database info label. It waits 3 s, then sends a GET_ARC_JOB_NUM request every 30 s over a
 * ServerConnect. When the state flips to online, it builds a new ServerConnect and restarts the
 * network through Globals. Every flip also updates Globals.serverIsOnline and shows a tray
 * message. Interrupting the thread ends the loop, and the finally block sends SHUTDOWN if the
 * server was last seen online.
 */
package de.dalredor.evaarchiv.threads;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.logging.MyLogger;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Color;
import java.awt.TrayIcon;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * Polls the server every 30 seconds, restarts the network after a reconnect and
 * shows the connection state in the GUI.
 */
public class DBEventThread extends Thread {
	private String simpleThreadName;
	private ServerConnect serverConnect;

	public DBEventThread() {
		this.setDaemon(true);
		this.simpleThreadName = this.getClass().getSimpleName();
		this.setName(simpleThreadName);
		this.setPriority(MIN_PRIORITY);
	}

	@Override
	public void run() {
		MyLogger myLogger = new MyLogger("de.dalredor.evaarchiv.nwchk", "nwchk", false, true);
		Logger logger = myLogger.getLogger();
		// The handler is set inside run so that uncaught exceptions go to this thread's own
		// logger.
		this.setUncaughtExceptionHandler(new ThreadUncaughtExceptionHandler(logger));
		logger.info(simpleThreadName + " " + this.getState());
		try {
			Thread.sleep(3000); // 3s warten
			serverConnect = new ServerConnect(logger, Globals.EIO, Globals.serverIP, Globals.serverPort1, 10_000);
			// The first state comes from whether the server string is non-empty, not from a
			// request status as in the loop.
			srvIsOnline = !serverConnect.getServerString().isEmpty();
			prevIsOnline = srvIsOnline;
			if (srvIsOnline) {
				serverConnect.sendRequest(serverReply, Constants.CLI_REQUEST.GET_ARC_JOB_NUM, "");
			} else {
				// firstElement throws on an empty Vector, so this entry keeps serverReply
				// non-empty while offline.
				serverReply.add("0");
			}
			setGUI(false, srvIsOnline); // set initial state
			while (!isInterrupted()) {
				Thread.sleep(30_000);
				// The network is restarted whenever the connector or its direct link is missing,
				// whatever the server state is.
				if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
					Globals.startNetwork();
				}
				int srvStatus = serverConnect.sendRequest(serverReply, Constants.CLI_REQUEST.GET_ARC_JOB_NUM, "");
				// Only status 0 counts as online; any other value counts as offline.
				srvIsOnline = (srvStatus == 0);
				if (srvIsOnline != prevIsOnline) {
					if (srvIsOnline) { // Reconnect!
						serverConnect = new ServerConnect(logger, Globals.EIO, Globals.serverIP, Globals.serverPort1, 10_000);
						Globals.startNetwork();
					}
					Globals.serverIsOnline = srvIsOnline;
					setGUI(true, srvIsOnline);
					prevIsOnline = srvIsOnline;
					// The continue skips the plain refresh below, so the label is updated once per
					// cycle.
					continue;
				}
				setGUI(false, srvIsOnline);
			}// while
		} catch (InterruptedException e) {
			logger.fine(simpleThreadName + " " + e.toString());
		} finally {
			// send SHUTDOWN to the server
			if (srvIsOnline) {
				// No reply is wanted here, so null is passed instead of a reply vector.
				serverConnect.sendRequest(null, Constants.CLI_REQUEST.GET_SRV_INFO, "SHUTDOWN");
			}
			logger.info(simpleThreadName + " TERMINATING");
			myLogger.dispose();
		} // finally
	}// run

	/**
	 * stateChanged is true only on an online/offline flip, and only then does a tray message
	 * appear. The texts are stored in fields that the Runnable reads when it runs on the Event
	 * Dispatch Thread.
	 */
	private void setGUI(boolean stateChanged, boolean isOnline) {
		if (Globals.evaArchiv == null) {
			return;
		}
		if (isOnline) {
			labelTxt = serverReply.firstElement();
			toolTipTxt = "Verbunden mit " + serverConnect.getServerString();
		} else {
			labelTxt = "0";
			toolTipTxt = "Die Verbindung mit " + serverConnect.getServerIP() + " ist unterbrochen!";
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				EvaArchiv.dbInfoLabel.setText(labelTxt);
				EvaArchiv.dbInfoLabel.setToolTipText(toolTipTxt);
				EvaArchiv.dbInfoLabel.setBackground(isOnline ? Color.GREEN : Color.RED);
				EvaArchiv.dbInfoLabel.setIcon(isOnline ? conIcon : disIcon);
				EvaArchiv.dbInfoLabel.validate();

				if (stateChanged) {
					Globals.sysTrayDisplayMessage(toolTipTxt, isOnline ? TrayIcon.MessageType.INFO : TrayIcon.MessageType.ERROR);
				}
			}
		});
	}

	/**
	 * Capacity 1; its first element becomes the label text while online.
	 */
	private Vector<String> serverReply = new Vector<String>(1);
	/**
	 * prevIsOnline keeps the previous cycle's state, so reconnects and tray messages happen only
	 * on a change.
	 */
	private volatile boolean srvIsOnline, prevIsOnline;

	private String labelTxt;
	private String toolTipTxt = "";
	private Icon conIcon = Icons.getImageIcon("16", "actions", "network-connect");
	private Icon disIcon = Icons.getImageIcon("16", "actions", "network-disconnect");

}// class //

/*
 * Sends one request at a time to the server over a new TCP connection and collects the reply
 * lines. sendRequest connects through getConnectedSocket and writes the line built by
 * Protocol.processRequest. It then lets readReply gather lines into the caller's vector, closes
 * everything and returns the status. One static lock shared by all instances keeps each request's
 * whole exchange apart from all others. The constructor sends a first request whose answer fills
 * serverString and localIP, and test repeats it to show the result in a dialog.
 */
package de.dalredor.evaarchiv.net;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ServerConnect {

    /**
     * Sperre, damit im ganzen Programm immer nur eine Socket-Verbindung gleichzeitig aufgebaut wird.
     */
    private static final Lock socketLock = new ReentrantLock();

    private final Logger logger;
    /**
     * Three-character identifier placed at the start of every request; Protocol rejects any other
     * length with CLI_BAD_REQUEST.
     */
    private String EIO = "";
    private String serverString = "";
    /**
     * Message of the most recent failure in sendRequest; a later successful request does not reset
     * it.
     */
    private String lastException = "";
    // IP-Adresse des Servers
    private String serverIP = "";
    /**
     * Local address of the connected socket, set only by GET_SRV_INFO requests such as the ones in
     * the constructor and test.
     */
    private String localIP = "";

    private int serverPort = 0;
    /**
     * Read timeout in ms set on each socket; a read that waits longer ends the request with
     * SRV_TIMEOUT.
     */
    private int socketTimeout = 5000;

    /**
     * Vorbelegung mit den Eigenschaften über den Konstruktor.
     * @param logger Der Logger
     * @param EIO Kennung (3 Zeichen)
     * @param serverIP Adresse (IP- oder DNS-Name) des Servers
     * @param serverPort Port des Servers
     * @param socketTimeout Timeout (in ms)
     */
    public ServerConnect(Logger logger, String EIO, String serverIP, int serverPort, int socketTimeout) {
        super();
        this.logger = logger;
        this.EIO = EIO;
        this.serverIP = serverIP;
        this.serverPort = serverPort;
        this.socketTimeout = socketTimeout;
        // Abfrage serverString und localIP
        Vector<String> reply = new Vector<>();
        this.sendRequest(reply, Constants.CLI_REQUEST.GET_SRV_INFO, "STARTUP");
        // firstElement cannot throw here, because sendRequest leaves an empty string in the reply
        // whenever nothing was received. An unreachable server therefore yields an empty
        // serverString instead of an exception.
        this.serverString = reply.firstElement();
    }

    public String getEIO() {
        return EIO;
    }

    public void setEIO(String EIO) {
        this.EIO = EIO;
    }

    public String getLastException() {
        return lastException;
    }

    public String getLocalIP() {
        return localIP;
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        this.serverIP = serverIP;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerString() {
        return serverString;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Sendet eine Anfrage an den Server und legt die Antwort im übergebenen Puffer ab.
     * @param reply Puffer für die Antwort
     * @param request Request vom Client
     * @param param Parameter für den Server
     * Aufbau der Anfrage:
     * 0     EIO (3 Zeichen)
     * 1     Requestlänge in Zeichen (2 Zeichen)
     * 2     Request
     * 3     Parameterlänge in Bytes (6 Zeichen)
     * 4     Parameter
     * @return Status der Antwort, 9 bei Fehler
     */
    public final int sendRequest(Vector<String> reply, Constants.CLI_REQUEST request, String param) {
        // Status stays 9 unless readReply returns normally. Connection and protocol failures are
        // caught, logged and stored in lastException, so callers judge the outcome by the status
        // and the reply.
        Socket socket = null;
        PrintWriter pw = null;
        BufferedReader br = null;
        // Fehler
        int status = 9;
        if (reply == null)
            reply = new Vector<>();
        else
            reply.clear();
        // vorbereiten
        final String connectInfo = this.serverIP + ":" + this.serverPort + " - " + request + " - ";
        this.logger.finest(connectInfo + "Verbindungsversuch");
        // Verbindung herstellen
        try {
            // If the thread is interrupted while waiting here, the method returns 9 and the reply
            // holds one empty element.
            socketLock.lockInterruptibly();
            // The lock is held for connecting, sending, reading and closing, so requests from
            // different threads run one after another. getConnectedSocket takes the same reentrant
            // lock again, which succeeds because this thread already owns it.
            try {
                try {
                    socket = ServerConnect.getConnectedSocket(this.logger, this.serverIP, this.serverPort, this.socketTimeout);
                    if (socket == null) {
                        // Turning a null socket into an IOException routes it through the shared
                        // catch block, which logs it and records the message.
                        throw new IOException("Socket == null");
                    }
                    // bei GET_SRV_INFO lokale IP merken
                    if (request.equals(Constants.CLI_REQUEST.GET_SRV_INFO))
                        localIP = socket.getLocalAddress().getHostAddress();

                    // Both directions use Constants.evaCharset, so the byte count Protocol writes
                    // into the header matches the bytes actually sent.
                    Writer osw = new OutputStreamWriter(socket.getOutputStream(), Constants.evaCharset);
                    InputStreamReader isr = new InputStreamReader(socket.getInputStream(), Constants.evaCharset);
                    pw = new PrintWriter(osw, true);
                    br = new BufferedReader(isr);
                    this.logger.finer(connectInfo + "Verbindung hergestellt - " + socket.toString());

                    // Abfrage vorbereiten und absenden
                    String out = Protocol.processRequest(this.EIO, request, param);
                    if (Constants.LOGGER.isLoggable(java.util.logging.Level.FINEST))
                        this.logger.finest("Sende: " + out);
                    // print adds no line end, so only the byte count in the header marks the end
                    // of the parameter. flush pushes the line out before the blocking read starts.
                    pw.print(out);
                    pw.flush();
                    // Antwort verarbeiten
                    status = readReply(reply, br);

                } catch (NoSuchElementException e) {
                    this.logger.severe(connectInfo + "Keine Daten empfangen");
                    this.lastException = e.getMessage();
                } catch (ProtocolException e) {
                    this.logger.severe(connectInfo + "Protokoll-Fehler - " + e);
                    this.lastException = e.getMessage();
                } catch (IOException e) {
                    this.logger.severe(connectInfo + "Keine Verbindung - " + e);
                    this.lastException = e.getMessage();
                } finally {
                    // leere Antwort, falls nichts empfangen wurde
                    if (reply.isEmpty())
                        reply.addElement("");
                    // Schließe Verbindungen
                    if (pw != null)
                        pw.close();
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            // ignoriert
                        }
                    }
                    // Closing the socket still happens under the lock, so the next request
                    // connects only after this one is closed. A failed reader close is ignored,
                    // but a failed socket close is logged and recorded.
                    if (socket != null) {
                        try {
                            socket.close();
                            this.logger.finest(connectInfo + "Verbindung geschlossen");
                        } catch (IOException e) {
                            this.logger.severe(connectInfo + "Schließen der Verbindung fehlgeschlagen - " + e);
                            this.lastException = e.getLocalizedMessage();
                        }
                    }
                }
            } finally {
                socketLock.unlock();
            }
        } catch (InterruptedException e) {
            // leere Antwort, Interrupt-Status erhalten
            Thread.currentThread().interrupt();
            reply.addElement("");
        }
        return status;
    }

    /**
     *  Holt einen Socket
     * @return Connected Socket or null.
     */
    public static Socket getConnectedSocket(Logger logger, String serverIP, int serverPort, int socketTimeout) {
        // Makes up to Globals.maxConnectAttempts attempts, each with a fresh Socket whose connect
        // is limited to Globals.connectTimeout ms, and sleeps that same time after each failure.
        // With 3 attempts and 1000 ms, an unreachable server can take about six seconds before
        // null is returned.
        Socket socket = null;
        SocketAddress socketAddress = new InetSocketAddress(serverIP, serverPort);
        int tries;
        for (tries = 1; tries <= Globals.maxConnectAttempts; tries++) {
            try {
                // Called on its own, this lock keeps connection attempts apart from other
                // requests. Called from sendRequest, the outer hold remains, so other threads also
                // wait through the pauses between attempts.
                socketLock.lockInterruptibly();
                try {
                    socket = new Socket();
                    try {
                        // The read timeout is set before connect so it governs every later
                        // readLine; TCP_NODELAY sends the small request without delay.
                        socket.setSoTimeout(socketTimeout);
                        socket.setTcpNoDelay(true);
                        socket.connect(socketAddress, Globals.connectTimeout);
                        // wenn connect erfolgreich, dann Socket zurückgeben
                        if (socket.isConnected()) {
                            return socket;
                        }
                    } catch (IOException e) {
                        logger.fine(e.toString() + " - Port " + serverPort + " - Verbindungsversuch " + tries);
                    }
                } finally {
                    socketLock.unlock();
                }
                Thread.sleep(Globals.connectTimeout);
            } catch (InterruptedException e) {
                // An interrupt while waiting for the lock or during the pause stops all further
                // attempts and returns null, which sendRequest reports as no connection.
                return null;
            }
        }
        if (tries > Globals.maxConnectAttempts)
            logger.severe("Die maximale Anzahl " + Globals.maxConnectAttempts
                    + " der Verbindungsversuche mit " + socketAddress + " wurde Überschritten (Timeout: " + Globals.connectTimeout + " ms)");
        return null;
    }

    /**
     * Verbindung testen
     * @param cp Parent-Fenster für den Dialog
     */
    public void test(Component cp) {
        // Times one GET_SRV_INFO request in ms and replaces serverString with the first reply
        // line. An empty line is shown as a failed connection, together with the status and
        // lastException.
        Vector<String> sendReply = new Vector<>(1);
        long before = System.currentTimeMillis();
        int status = this.sendRequest(sendReply, Constants.CLI_REQUEST.GET_SRV_INFO, "");
        long after = System.currentTimeMillis();
        this.serverString = sendReply.firstElement();
        if (this.serverString.equals("")) {
            SimpleDialog.show(cp, "Test der Netzwerkverbindung", "Keine Verbindung mit " + this.serverIP + ":" + this.serverPort
                            + "\nStatus: " + status + "\nFehler: " + this.lastException, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION,
                            Icons.getImageIcon("48", "actions", "network-disconnect"));
        } else {
            SimpleDialog.show(cp, "Test der Netzwerkverbindung", "Verbindung mit " + this.serverIP + ":" + this.serverPort
                            + ":\n" + this.serverString + "\nAntwortdauer des Servers: " + (after - before) + " ms",
                            JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
                            Icons.getImageIcon("48", "actions", "network-connect"));
        }
    }

    /**
     * Antwort des Servers auswerten und im übergebenen Puffer Ablegen.
     */
    private int readReply(Vector<String> reply, BufferedReader br) throws ProtocolException {
        // vorbereiten
        String line = "";
        // Reads lines until one carries a status other than 1. Each line needs at least two
        // characters: the first is the status digit, and the text from the third character on is
        // added to reply. For "1 a" then "0 b", reply becomes [a, b] and 0 is returned; "3 x"
        // throws SRV_ERROR 3, keeping lines already added.
        int status = 1;
        Constants.LOGGER.isLoggable(java.util.logging.Level.FINEST);
        // Antwort beziehen
        while (status == 1) {
            try {
                line = br.readLine();
            } catch (SocketTimeoutException e) {
                // A read longer than socketTimeout becomes SRV_TIMEOUT, other I/O errors become
                // NET_IO, and end of stream before a final line becomes SRV_CLOSED.
                throw new ProtocolException("SRV_TIMEOUT");
            } catch (java.io.IOException e) {
                this.logger.severe(e.toString());
                throw new ProtocolException("NET_IO");
            }
            if (line == null) {
                throw new ProtocolException("SRV_CLOSED");
            }
            if (line.length() < 2)
                throw new ProtocolException("SRV_BAD_REPLY");
            // Status
            try {
                // Only the first character is parsed and the second is skipped whatever it is; a
                // non-digit status gives SRV_BAD_REPLY.
                status = Integer.parseInt(line.substring(0, 1));
            } catch (NumberFormatException e) {
                throw new ProtocolException("SRV_BAD_REPLY");
            }
            // Fehler
            if (status > 1)
                throw new ProtocolException("SRV_ERROR " + status);
            // Antwort
            reply.add(line.substring(2));
        }
        // Fehler, wenn keine Daten geliefert wurden
        if (reply.isEmpty()) {
            throw new ProtocolException("SRV_NO_DATA");
        }
        return status;
    }
}

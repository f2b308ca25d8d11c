/*
 * Plain pair of a log level and message text, consumed by ProtocolPane.addToProtocol.
 */
package de.dalredor.evaarchiv.logging;

import java.util.logging.Level;

public class ProtocolEntry {

  public Level logLevel;
  public String message;

  public ProtocolEntry(Level logLevel, String message) {
    this.logLevel = logLevel;
    this.message = message;
  }

}

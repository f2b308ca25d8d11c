/*
 * Read-only monospaced text pane that appends protocol entries line by line and colors those above
 * INFO red. Each entry is also forwarded to the application logger.
 */
package de.dalredor.evaarchiv.logging;

import de.dalredor.evaarchiv.Constants;

import java.awt.Color;
import java.awt.Font;
import java.util.logging.Level;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

@SuppressWarnings("serial")
public class ProtocolPane extends JTextPane {

  public ProtocolPane() {
    super();
    // Field initializers have already run after super(), so both attribute sets exist here.
    StyleConstants.setForeground(simpleAttributeSetError, Color.red);

    // output Panel setzen
    setEditable(false);
    setCharacterAttributes(simpleAttributeSetNormal, true);
    setFont(new Font("Monospaced", Font.PLAIN, getFont().getSize() + 2));
  }

  /**
   * Add a new protocol entry to the internal protocol document.
   * 
   * @param protocolEntry
   *          log level and message of the entry
   */
  public void addToProtocol(ProtocolEntry protocolEntry) {

    // WARNING and SEVERE use the red set; INFO and lower levels such as CONFIG and FINE use the
    // normal one.
    SimpleAttributeSet sas = protocolEntry.logLevel.intValue() > Level.INFO.intValue() ? simpleAttributeSetError : simpleAttributeSetNormal;

    try {
      // Inserting at the current length appends, so entries keep their arrival order.
      styledProtocolDocument.insertString(styledProtocolDocument.getLength(), protocolEntry.message + "\n", sas);
    } catch (BadLocationException e) { // should not occur, just to be sure
      Constants.LOGGER.warning(e.toString());
    }

    // The regex is an escaped newline, so line breaks are stripped and a multi-line message
    // reaches the logger as one line.
    Constants.LOGGER.log(protocolEntry.logLevel, protocolEntry.message.replaceAll("\\\n", ""));
  }

  private final StyledDocument styledProtocolDocument = getStyledDocument();
  private final SimpleAttributeSet simpleAttributeSetNormal = new SimpleAttributeSet();
  private final SimpleAttributeSet simpleAttributeSetError = new SimpleAttributeSet();
}

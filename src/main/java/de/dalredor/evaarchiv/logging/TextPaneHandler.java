/*
 * Logging handler that appends formatted records to a read-only monospaced text area in a scroll
 * pane and keeps the view at the newest line. Records are formatted without source or stack trace.
 * Flush and close do nothing, so the text stays until clear is called.
 */
package de.dalredor.evaarchiv.logging;

import java.awt.Dimension;
import java.awt.Font;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class TextPaneHandler extends Handler {

	private final JTextArea textArea;
	private LogFormatter logFormatter = new LogFormatter(false, false);
	private final JScrollPane protocolScrollPane;
	private final JScrollBar vScrollBar;

	protected TextPaneHandler() {
		textArea = new JTextArea() { // at least as wide as the viewport, scrolls horizontally instead of tracking the viewport width
			@Override
			public void setSize(Dimension d) {
				// The parent is the scroll pane's viewport; widening to its width keeps the area
				// from being narrower than the visible view.
				if (d.width < getParent().getSize().width) {
					d.width = getParent().getSize().width;
				}
				super.setSize(d);
			}

			@Override
			public boolean getScrollableTracksViewportWidth() {
				return false;
			}
		};

		textArea.setEditable(false);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 13));
		protocolScrollPane = new JScrollPane(textArea);

		// Return the vertical scroll bar
		vScrollBar = protocolScrollPane.getVerticalScrollBar();
	}

	public JScrollPane getScrollPane() {
		return protocolScrollPane;
	}

	public JTextArea getTextArea() {
		return textArea;
	}

	public void clear() {
		textArea.setText("");
	}

	@Override
	public void publish(LogRecord record) {
		// Past 9,999,999 characters the first 99,999 are cut once per record, keeping the text
		// near ten million characters; the cut may fall inside a line.
		if (textArea.getText().length() > 9_999_999) {
			textArea.replaceRange("", 0, 99_999);
		}
		textArea.append(logFormatter.format(record));

		// Maximum minus visible amount scrolls to the bottom. On the event thread this happens at
		// once, while from other threads it is queued with invokeLater. A scroll bar the user is
		// dragging is left where it is.
		if (SwingUtilities.isEventDispatchThread()) {
			if (!vScrollBar.getValueIsAdjusting()) {
				vScrollBar.setValue(vScrollBar.getMaximum() - vScrollBar.getVisibleAmount());
			}
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (!vScrollBar.getValueIsAdjusting()) {
						vScrollBar.setValue(vScrollBar.getMaximum() - vScrollBar.getVisibleAmount());
					}
				}
			});
		}
	}

	@Override
	public void flush() {
		// ignore
	}

	@Override
	public void close() {
		// ignore
	}
}

/*
 * A modal Swing dialog that lets the user pick a font family, style, size, underline and colour,
 * starting from a given text attribute set. The constructor builds the components and preselects
 * entries from a copy of the incoming attributes. Every change to a list, the underline box or the
 * colour box calls updatePreview, which redraws a sample text. After the dialog closes, showDialog
 * writes the choices back into the copied set and returns a further copy, or returns null when
 * CancelAction has cleared the copy.
 */
package de.dalredor.evaarchiv.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import net.miginfocom.swing.MigLayout;

public class FontChooserDialog extends JDialog
{

	/**
	 * The owner is used only to centre the dialog. titleText must be non-null, because
	 * initComponents calls isEmpty on it.
	 */
	public FontChooserDialog(Component owner, SimpleAttributeSet aset, String titleText)
	{
		initComponents(owner, aset, titleText);
	}


	/**
	 * The dialog is modal, so setVisible blocks until OK, Cancel, Escape or the window's close
	 * button hides it. The result is null if the dialog was cancelled or closed.
	 */
	public SimpleAttributeSet showDialog()
	{
		this.setVisible(true);
		return getAttributes();
	}

	/**
	 * Read once when the class loads, so fonts installed while the program runs are not listed.
	 */
	private static final String[]									fontFamilies		= GraphicsEnvironment.getLocalGraphicsEnvironment()
																								.getAvailableFontFamilyNames();

	/**
	 * The order matters: initComponents picks an entry by index from the bold and italic flags.
	 * getAttributes and updatePreview test for the substrings "Fett" and "Kursiv", so "Fett
	 * Kursiv" sets both flags.
	 */
	private static final String[]									fontStyles			=
																								{ "Normal", "Fett", "Kursiv", "Fett Kursiv" };

	private static final Integer[]									fontSizes			=
																								{ 8, 10, 12, 14, 18, 24, 36 };

	/**
	 * Parallel to fontColorNames: the name at index i belongs to the colour at index i, and
	 * updatePreview and the renderer rely on this.
	 */
	private static final Color[]									fontColors			=
																								{ Color.BLACK, Color.BLUE, Color.CYAN, Color.LIGHT_GRAY, Color.GRAY, Color.DARK_GRAY, Color.GREEN, Color.MAGENTA, Color.ORANGE, Color.PINK, Color.RED,
																								Color.YELLOW };

	private static final String[]									fontColorNames		=
																								{ "Schwarz", "Blau", "Cyan", "Hellgrau", "Grau", "Dunkelgrau", "Grün", "Violett", "Orange", "Rosa", "Rot", "Gelb" };

	/**
	 * A copy of the caller's attributes, which is filled in only when the dialog closes. Null
	 * means the dialog was cancelled.
	 */
	private MutableAttributeSet									fontAttributes;
	/**
	 * The colour currently chosen. updatePreview updates it from the combo box, and the renderer
	 * shows it together with fontColorName for the closed box.
	 */
	private Color													fontColor;
	private String													fontColorName;

	private JList<String>											fontFamilyList;
	private JList<String>											fontStyleList;
	private JList<Integer>											fontSizeList;
	private JScrollPane												fontFamilyListScrollPane;
	private JScrollPane												fontStyleListScrollPane;
	private JScrollPane												fontSizeListScrollPane;
	private JLabel													fontFamilyLabel;
	private JLabel													fontStyleLabel;
	private JLabel													fontSizeLabel;
	private JLabel													colorLabel;
	private JTextField												fontFamilyTextField;
	private JTextField												fontStyleTextField;
	private JTextField												fontSizeTextField;
	private JTextField												previewTextField;
	private JCheckBox												underlineCheckBox;

	private JButton													okButton;
	private JButton													cancelButton;
	private JPanel													effectPanel;
	private JPanel													previewPanel;
	private JPanel													buttonPanel;
	private Action													okAction;
	private Action													cancelAction;

	private ListSelectionListener									listSelectListener;

	private JComboBox<Color>										colorComboBox;


	private void initComponents(Component owner, AttributeSet aset, String titleText)
	{
		// Working on a copy leaves the caller's set unchanged. Attributes this dialog does not
		// edit are passed through to the result.
		fontAttributes = new SimpleAttributeSet(aset);
		fontColor = StyleConstants.getForeground(fontAttributes);

		fontFamilyList = new JList<String>(fontFamilies);
		fontFamilyList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		fontFamilyList.setLayoutOrientation(JList.VERTICAL);
		fontFamilyList.setVisibleRowCount(-1);
		fontFamilyListScrollPane = new JScrollPane(fontFamilyList);
		fontFamilyListScrollPane.setPreferredSize(new Dimension(250, 180));

		fontStyleList = new JList<String>(fontStyles);
		fontStyleList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		fontStyleList.setLayoutOrientation(JList.VERTICAL);
		fontStyleList.setVisibleRowCount(-1);
		fontStyleListScrollPane = new JScrollPane(fontStyleList);

		fontSizeList = new JList<Integer>(fontSizes);
		fontSizeList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		fontSizeList.setLayoutOrientation(JList.VERTICAL);
		fontSizeList.setVisibleRowCount(-1);
		fontSizeListScrollPane = new JScrollPane(fontSizeList);

		fontFamilyLabel = new JLabel("Schriftart:");
		fontFamilyLabel.setDisplayedMnemonic(KeyEvent.VK_A);
		fontFamilyLabel.setLabelFor(fontFamilyList);

		fontStyleLabel = new JLabel("Schriftschnitt:");
		fontStyleLabel.setDisplayedMnemonic(KeyEvent.VK_S);
		// Without this index, the mnemonic would underline the first "S". Index 7 underlines the
		// lowercase "s" of "schnitt" instead.
		fontStyleLabel.setDisplayedMnemonicIndex(7);
		fontStyleLabel.setLabelFor(fontStyleList);

		fontSizeLabel = new JLabel("Schriftgröße:");
		fontSizeLabel.setDisplayedMnemonic(KeyEvent.VK_G);
		fontSizeLabel.setLabelFor(fontSizeList);

		fontFamilyTextField = new JTextField(StyleConstants.getFontFamily(fontAttributes));
		fontFamilyTextField.setEditable(false);
		fontFamilyTextField.setEnabled(false);
		fontStyleTextField = new JTextField();
		fontStyleTextField.setEditable(false);
		fontStyleTextField.setEnabled(false);
		fontSizeTextField = new JTextField("" + StyleConstants.getFontSize(fontAttributes));
		fontSizeTextField.setEditable(false);
		fontSizeTextField.setEnabled(false);

		underlineCheckBox = new JCheckBox("Unterstrichen");
		underlineCheckBox.setMnemonic(KeyEvent.VK_U);
		underlineCheckBox.setSelected(StyleConstants.isUnderline(fontAttributes));

		colorComboBox = new JComboBox<Color>(fontColors);
		// The selection matches by Color.equals, that is by RGBA value. The colour name is then
		// read from the same index of the parallel name array.
		colorComboBox.setSelectedItem(fontColor);
		colorComboBox.setRenderer(new ColorComboBoxRenderer());
		colorComboBox.setPreferredSize(new Dimension(150, 10));
		fontColorName = fontColorNames[colorComboBox.getSelectedIndex()];

		colorLabel = new JLabel("Farbe:");
		colorLabel.setDisplayedMnemonic(KeyEvent.VK_F);
		colorLabel.setLabelFor(colorComboBox);

		effectPanel = new JPanel(new MigLayout());
		effectPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Effekte"));
		effectPanel.add(underlineCheckBox);
		effectPanel.add(colorLabel, "gap 30");
		effectPanel.add(colorComboBox);

		previewTextField = new JTextField();
		previewTextField.setEditable(false);
		previewTextField.setPreferredSize(new Dimension(200, 100));
		previewTextField.setHorizontalAlignment(SwingConstants.CENTER);
		previewPanel = new JPanel(new BorderLayout());
		previewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Vorschau"));
		previewPanel.add(previewTextField, BorderLayout.CENTER);

		okAction = new OkAction();
		okButton = new JButton(okAction);

		cancelAction = new CancelAction();
		cancelButton = new JButton(cancelAction);

		// Both buttons are in the size group "sg", so they get equal widths. "gap push" pushes
		// them to the right edge, below the full-width separator.
		buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
		buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
		buttonPanel.add(okButton, "sg,gap push");
		buttonPanel.add(cancelButton, "sg");

		// The first three rows form the three columns: labels, read-only text fields and lists.
		// Preview, effects and buttons each span the full width.
		setLayout(new MigLayout("", "[]15[]", ""));
		add(fontFamilyLabel);
		add(fontStyleLabel);
		add(fontSizeLabel, "wrap");
		add(fontFamilyTextField, "growx");
		add(fontStyleTextField, "growx");
		add(fontSizeTextField, "growx, wrap");
		add(fontFamilyListScrollPane, "grow");
		add(fontStyleListScrollPane, "grow");
		add(fontSizeListScrollPane, "grow, wrap");
		add(previewPanel, "grow, span, wrap");
		add(effectPanel, "grow, span, wrap");
		add(buttonPanel, "grow, span");

		// An empty titleText adds nothing. For example, "Brief" gives " EVA Archiv - Schriftart
		// wählen - Brief".
		setTitle(" EVA Archiv - Schriftart wählen" + (titleText.isEmpty() ? "" : " - " + titleText));
		setModal(true);

		rootPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Mapping the key in the WHEN_IN_FOCUSED_WINDOW input map lets Escape cancel whichever
		// component has focus. setDefaultButton lets Enter trigger OK.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", cancelAction);
		rootPane.setDefaultButton(okButton);
		// The window's close button cancels as well.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// CancelAction does not read its event, so passing null is enough.
				cancelAction.actionPerformed(null);
			}
		});

		pack();
		this.setResizable(false);
		this.setLocationRelativeTo(owner);

		// This runs after pack() so that scrolling to the selected entry uses the laid-out list
		// sizes. It runs before the listeners are added, so these selections do not each trigger a
		// preview. A family or size that is not an entry of its list leaves that list without a
		// selection; the incoming value is then kept until the user picks another.
		fontFamilyList.setSelectedValue(StyleConstants.getFontFamily(fontAttributes), true);
		// Both flags map to index 3, italic alone to 2, bold alone to 1, and neither to 0.
		if (StyleConstants.isBold(fontAttributes) && StyleConstants.isItalic(fontAttributes))
			fontStyleList.setSelectedValue(fontStyles[3], true);
		else if (StyleConstants.isItalic(fontAttributes))
			fontStyleList.setSelectedValue(fontStyles[2], true);
		else if (StyleConstants.isBold(fontAttributes))
			fontStyleList.setSelectedValue(fontStyles[1], true);
		else
			fontStyleList.setSelectedValue(fontStyles[0], true);
		// The int size is autoboxed and compared with Integer.equals. For example, size 11 matches
		// no entry, so getSelectedFontSize keeps returning 11.
		fontSizeList.setSelectedValue(StyleConstants.getFontSize(fontAttributes), true);

		// A single listener is shared by all three lists, because every selection change needs the
		// same full redraw.
		listSelectListener = new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				updatePreview();
			}
		};

		fontFamilyList.addListSelectionListener(listSelectListener);
		fontStyleList.addListSelectionListener(listSelectListener);
		fontSizeList.addListSelectionListener(listSelectListener);
		underlineCheckBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				updatePreview();
			}
		});
		colorComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updatePreview();
			}
		});

		// This draws the first preview, since the preselections above ran before any listener was
		// attached.
		updatePreview();
	}


	/**
	 * A null fontAttributes is returned as null. Once cancelled, every later call returns null,
	 * because only initComponents assigns a new set.
	 */
	private SimpleAttributeSet getAttributes()
	{
		if (fontAttributes == null)
			return null;

		StyleConstants.setFontFamily(fontAttributes, getSelectedFontFamily());
		StyleConstants.setFontSize(fontAttributes, getSelectedFontSize());
		StyleConstants.setBold(fontAttributes, fontStyleList.getSelectedValue().contains("Fett"));
		StyleConstants.setItalic(fontAttributes, fontStyleList.getSelectedValue().contains("Kursiv"));
		StyleConstants.setUnderline(fontAttributes, underlineCheckBox.isSelected());
		StyleConstants.setForeground(fontAttributes, fontColor);

		// The dialog's working set is returned as a copy, so the caller never shares it.
		return new SimpleAttributeSet(fontAttributes);
	}


	private void updatePreview()
	{
		// When nothing is selected the index is -1, and the previous colour and name are kept.
		if (colorComboBox.getSelectedIndex() > -1)
		{
			fontColor = fontColors[colorComboBox.getSelectedIndex()];
			fontColorName = fontColorNames[colorComboBox.getSelectedIndex()];
		}
		// The Font is built from scratch on each call, so a style or underline that is switched
		// off simply leaves its key out of the map.
		Map<TextAttribute, Object> attributeMap = new HashMap<TextAttribute, Object>();
		attributeMap.put(TextAttribute.FAMILY, getSelectedFontFamily());
		attributeMap.put(TextAttribute.SIZE, getSelectedFontSize());
		if (underlineCheckBox.isSelected())
			attributeMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL);
		if (fontStyleList.getSelectedValue().contains("Fett"))
			attributeMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
		if (fontStyleList.getSelectedValue().contains("Kursiv"))
			attributeMap.put(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE);
		attributeMap.put(TextAttribute.FOREGROUND, fontColor);

		// The read-only text fields above the lists show the current choice, including a kept
		// incoming value when its list has no selection.
		fontFamilyTextField.setText(getSelectedFontFamily());
		fontStyleTextField.setText(fontStyleList.getSelectedValue());
		fontSizeTextField.setText(Integer.toString(getSelectedFontSize()));

		previewTextField.setText("AaBbCcIiMmWwXxYyZz");
		previewTextField.setFont(new Font(attributeMap));
	}


	private String getSelectedFontFamily()
	{
		// This falls back to the incoming family when the list has no selection. For example, a
		// family that is not installed is kept unchanged.
		return fontFamilyList.isSelectionEmpty() ? StyleConstants.getFontFamily(fontAttributes) : fontFamilyList.getSelectedValue();
	}


	private int getSelectedFontSize()
	{
		return fontSizeList.isSelectionEmpty() ? StyleConstants.getFontSize(fontAttributes) : fontSizeList.getSelectedValue();
	}

	/**
	 * Only hides the dialog. fontAttributes stays set, so showDialog goes on to return the chosen
	 * attributes.
	 */
	private class OkAction extends AbstractActions.AbstractOkAction
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			setVisible(false);
		}
	}


	private class CancelAction extends AbstractActions.AbstractCancelAction
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// This is cleared before hiding, so that getAttributes finds null when the blocked
			// setVisible(true) in showDialog returns.
			fontAttributes = null;
			setVisible(false);
		}
	}

	/**
	 * index -1 is the closed combo box itself. It shows the fontColor and fontColorName fields,
	 * which updatePreview sets from the selection.
	 */
	private class ColorComboBoxRenderer extends DefaultListCellRenderer
	{
		public ColorComboBoxRenderer()
		{
			super();
			// Opaque, so the selection background of the list is painted behind the text and
			// swatch.
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (index > -1)
			{
				setText(fontColorNames[index]);
				setIcon(getColorImageIcon(fontColors[index]));
			} else
			{
				setText(fontColorName);
				setIcon(getColorImageIcon(fontColor));
			}
			return this;
		}
	}


	/**
	 * Creates a new 20 by 10 pixel swatch on every call. The 16 pixel fill height is clipped to
	 * the image, so the whole swatch takes the colour.
	 */
	private static ImageIcon getColorImageIcon(Color color)
	{
		BufferedImage bi = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = bi.createGraphics();

		g2.setColor(color);
		g2.fillRect(0, 0, 20, 16);

		g2.dispose();

		return new ImageIcon(bi);
	}

}

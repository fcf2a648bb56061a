/*
 * A clickable picture of two hands on which each of ten fingers has a small marker at a fixed
 * panel position. Moving the mouse sets a hovered finger. Clicking toggles a finger in the
 * selection list, after a HansPanelAction approves the add or remove. Painting draws the picture
 * and then one marker per finger, coloured by its selected and hovered state and shaped by
 * clipShape. Mouse input is ignored while the panel is disabled.
 */
package br.com.selvelin.izbio.gui.forms.panel;

import br.com.selvelin.izbio.api.Finger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Painel para seleção de extremidades das mão humana ou partes.
 * 
 */
public class HandsPanel extends JPanel {

	private static final long serialVersionUID = -4820971054633339196L;
	/**
	 * Shape codes for setClipShape. CLEAR draws no markers at all.
	 */
	public static final int SQUARE = 0;
	public static final int CIRCLE = 1;
	public static final int ELLIPSE = 2;
	public static final int CLEAR = 3;
	/**
	 * These set both the drawn marker size and the hit box used by getFingerAt.
	 */
	public static final int FINGER_WIDTH = 15;
	public static final int FINGER_HEIGHT = 15;

	private static final int PicSize = 304;
	/**
	 * Top-left corner of each finger's marker in panel pixels. The left-hand x values run 14 to
	 * 121 and the right-hand ones 168 to 275, mirrored around the picture's middle.
	 */
	private static final int MinimoEsquerdo_X = 14;
	private static final int AnelarEsquerdo_X = 35;
	private static final int MedioEsquerdo_X = 58;
	private static final int IndicadorEsquerdo_X = 79;
	private static final int PolegarEsquerdo_X = 121;
	private static final int MinimoDireito_X = 275;
	private static final int AnelarDireito_X = 254;
	private static final int MedioDireito_X = 231;
	private static final int IndicadorDireito_X = 210;
	private static final int PolegarDireito_X = 168;
	private static final int MinimoEsquerdo_Y = 40;
	private static final int AnelarEsquerdo_Y = 19;
	private static final int MedioEsquerdo_Y = 9;
	private static final int IndicadorEsquerdo_Y = 24;
	private static final int PolegarEsquerdo_Y = 84;
	private static final int MinimoDireito_Y = 40;
	private static final int AnelarDireito_Y = 19;
	private static final int MedioDireito_Y = 9;
	private static final int IndicadorDireito_Y = 24;
	private static final int PolegarDireito_Y = 84;

	private Image image;
	int clipShape;
	/**
	 * Selected fingers in click order. The click handler adds only fingers not already contained,
	 * so clicks never create duplicates.
	 */
	List<Finger> selectedFingers = new ArrayList<Finger>();
	private Map<Finger, Point> fingerMap;
	/**
	 * The finger under the mouse, or null when none is. It is only updated while the panel is
	 * enabled.
	 */
	private Finger active;
	private HansPanelAction handsPanelAction;

	static final BasicStroke stroke = new BasicStroke(2.0f);

	public HandsPanel() {
		loadImage();
		fingerMap = createFingerMap();

		// By default drawShape paints no markers until setClipShape picks another shape.
		clipShape = CLEAR;
		this.setBackground(Color.white);

		createFingerMap();

		// The default policy. A remove needs the user to answer Yes in a confirm dialog, and an
		// add is accepted for any finger not yet selected.
		handsPanelAction = new HansPanelAction() {

			public boolean onRemove(HandsPanel panel, Finger finger) {
				if (selectedFingers.contains(finger)) {
					if (JOptionPane
							.showConfirmDialog(
									panel,
									"Deseja remover as impressões digitais do dedo selecionado?",
									"Acme Controle",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
						return true;
					}
				}

				return false;

			}

			public boolean onAdd(final HandsPanel panel, final Finger finger) {
				return !selectedFingers.contains(finger);
			}
		};

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				jPanel1MouseClicked(e);
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent evt) {
				jPanel1MouseMoved(evt);
			}
		});
	}

	/**
	 * @return the handsPanelAction
	 */
	public HansPanelAction getHandsPanelAction() {
		return handsPanelAction;
	}

	/**
	 * @param handsPanelAction
	 *            the handsPanelAction to set
	 */
	public void setHandsPanelAction(HansPanelAction handsPanelAction) {
		this.handsPanelAction = handsPanelAction;
	}

	/**
	 * Builds a new map on each call. Only the map stored in the constructor is used for painting
	 * and hit tests.
	 */
	public Map<Finger, Point> createFingerMap() {
		Map<Finger, Point> fingerMap = new HashMap<Finger, Point>();
		fingerMap.put(Finger.MinimoEsquerdo, new Point(MinimoEsquerdo_X,
				MinimoEsquerdo_Y));
		fingerMap.put(Finger.AnelarEsquerdo, new Point(AnelarEsquerdo_X,
				AnelarEsquerdo_Y));
		fingerMap.put(Finger.MedioEsquerdo, new Point(MedioEsquerdo_X,
				MedioEsquerdo_Y));
		fingerMap.put(Finger.IndicadorEsquerdo, new Point(IndicadorEsquerdo_X,
				IndicadorEsquerdo_Y));
		fingerMap.put(Finger.PolegarEsquerdo, new Point(PolegarEsquerdo_X,
				PolegarEsquerdo_Y));
		fingerMap.put(Finger.MinimoDireito, new Point(MinimoDireito_X,
				MinimoDireito_Y));
		fingerMap.put(Finger.AnelarDireito, new Point(AnelarDireito_X,
				AnelarDireito_Y));
		fingerMap.put(Finger.MedioDireito, new Point(MedioDireito_X,
				MedioDireito_Y));
		fingerMap.put(Finger.IndicadorDireito, new Point(IndicadorDireito_X,
				IndicadorDireito_Y));
		fingerMap.put(Finger.PolegarDireito, new Point(PolegarDireito_X,
				PolegarDireito_Y));
		return fingerMap;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D gr = (Graphics2D) g;
		gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth();
		int h = getHeight();

		int iw = image.getWidth(this);
		int ih = image.getHeight(this);
		// Centres the picture. For example, a 400-pixel-wide panel with a 300-pixel-wide image
		// gives x = 50.
		int x = (w - iw) / 2;
		int y = (h - ih) / 2;

		gr.drawImage(image, x, y, this);
		gr.setStroke(stroke);
		paintFingerprints(gr);

	}

	private int getMinimum(int a, int b) {
		return Math.min(a, b);
	}

	private void loadImage() {
		try {
			image = ImageIO.read(HandsPanel.class
					.getResource("HandsPanelHands.png"));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void setClipShape(int clipShape) {
		this.clipShape = clipShape;
		repaint();
	}

	/**
	 * Fill colours: red for a selected finger under the mouse, green for selected, blue for
	 * hovered only. Otherwise the fill is light gray with a dashed gray outline.
	 */
	private void paintFingerprints(Graphics2D screen2D) {
		Stroke lastStroke = screen2D.getStroke();
		for (Finger finger : Finger.values()) {
			Color borderColor = Color.black;
			if (selectedFingers.contains(finger)) {
				if (isAtive(finger)) {
					screen2D.setPaint(Color.red);
				} else {
					screen2D.setPaint(Color.green);
				}
			} else {
				if (isAtive(finger)) {
					screen2D.setPaint(Color.blue);
				} else {
					float dash[] = { 1.4f };
					screen2D.setColor(new Color(220, 220, 220));
					screen2D.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT,
							BasicStroke.JOIN_ROUND, 1.4f, dash, 0.0f));
					borderColor = Color.gray;
				}
			}

			// The fill colour is read back with getColor, because setPaint with a Color also sets
			// the current colour.
			drawShape(screen2D, getPartPosition(finger).x,
					getPartPosition(finger).y, FINGER_WIDTH, FINGER_HEIGHT,
					screen2D.getColor(), borderColor);
			// Restored after every finger, because only the idle case switches to a dashed stroke,
			// and the next marker would otherwise inherit it.
			screen2D.setStroke(lastStroke);
		}
	}

	/**
	 * Returns the position for the specified finger
	 * 
	 * @param f
	 *            the finger
	 * @return the position of the finger
	 */
	public Point getPartPosition(Finger f) {
		return this.fingerMap.get(f);
	}

	private boolean isAtive(Finger finger) {
		return active == finger;
	}

	/**
	 * Get the Finger containing point
	 * 
	 * @param x
	 *            the X coordinate of the point to test
	 * @param y
	 *            the Y coordinate of the point to test
	 * @return the finger found, or null otherwise
	 */
	public Finger getFingerAt(int x, int y) {
		// The bounds are inclusive, so each hit box is 16 pixels wide. For the left little finger
		// at (14,40), a click at (29,55) hits and one at (30,40) misses. The first finger in enum
		// order wins.
		for (Finger finger : Finger.values()) {
			Point point = fingerMap.get(finger);
			if ((x >= point.x) && (x <= (point.x + FINGER_WIDTH))
					&& (y >= point.y) && (y <= (point.y + FINGER_HEIGHT))) {
				return finger;
			}
		}
		return null;
	}

	/**
	 * SQUARE and CIRCLE use the smaller of w and h, which is 15 with the current constants.
	 * ELLIPSE uses both. The caller's colour is restored at the end.
	 */
	private void drawShape(Graphics2D screen2D, int x, int y, int w, int h,
			Color color, Color borderColor) {
		Color lastColor = screen2D.getColor();
		screen2D.setColor(color);
		switch (clipShape) {
		case SQUARE:
			int smallestSide = getMinimum(w, h);
			if (color != null) {
				screen2D.fill(new Rectangle2D.Double(x, y, smallestSide,
						smallestSide));
			}
			screen2D.setColor(borderColor);
			screen2D.draw(new Rectangle2D.Double(x, y, smallestSide,
					smallestSide));
			break;
		case CIRCLE:
			int diameter = getMinimum(w, h);
			if (color != null) {
				screen2D.fill(new Ellipse2D.Double(x, y, diameter,
						diameter));
			}
			screen2D.setColor(borderColor);
			screen2D.draw(new Ellipse2D.Double(x, y, diameter, diameter));
			break;
		case ELLIPSE:
			if (color != null) {
				screen2D.fill(new Ellipse2D.Double(x, y, w, h));
			}
			screen2D.setColor(borderColor);
			screen2D.draw(new Ellipse2D.Double(x, y, w, h));
			break;
		case CLEAR:
			break;
		}
		screen2D.setColor(lastColor);
	}

	/**
	 * Hovering outside every marker clears active, so the highlight follows the mouse off a
	 * marker.
	 */
	private void jPanel1MouseMoved(MouseEvent evt) {
		if (!isCapturing()) {
			return;
		}
		Finger finger = getFingerAt(evt.getX(), evt.getY());
		if (finger != null) {
			if (active != finger) {
				active = finger;
			}
		} else {
			active = null;
		}
		validate();
		repaint();
	}

	/**
	 * A click on a selected finger asks onRemove, and a click on an unselected one asks onAdd. A
	 * missing action blocks both changes.
	 */
	private void jPanel1MouseClicked(MouseEvent evt) {
		if (!isCapturing()) {
			return;
		}
		Finger finger = getFingerAt(evt.getX(), evt.getY());

		if (finger != null) {

			if (selectedFingers.contains(finger)) {
				if ((handsPanelAction != null)
						&& handsPanelAction.onRemove(HandsPanel.this, finger)) {

					selectedFingers.remove(finger);
				}
				active = null;
			} else if ((handsPanelAction != null)
					&& handsPanelAction.onAdd(HandsPanel.this, finger)) {

				selectedFingers.add(finger);
			}
		}
		// Clicking re-sets the hover to the finger under the cursor, including one just
		// deselected, and repaints so the new state shows at once.
		active = getFingerAt(evt.getX(), evt.getY());
		repaint();
	}

	/**
	 * Selection and hover are driven by the component's enabled flag. setEnabled(false) freezes
	 * both.
	 */
	private boolean isCapturing() {
		 return isEnabled();
	}

	/**
	 * Returns a {@link List}<{@link Finger}> from this Panel
	 * 
	 * @return the list
	 */
	public List<Finger> getFingerprints() {
		// The live list is returned, not a copy. Changes made by the caller show up in painting
		// and in later clicks.
		return selectedFingers;
	}
}

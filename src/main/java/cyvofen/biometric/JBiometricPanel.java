/*
 * Swing component that shows a biometric image scaled by a display mode and can overlay the
 * minutiae of a template. The setters change the image, template or mode while holding the
 * component's lock, fire property changes and repaint. paintComponent takes the same lock and
 * passes that state to the static paintBuffer, which sizes and centres the picture and then draws
 * the markers. Setting a new image drops any template and empties the scaled-image cache.
 */
package cyvofen.biometric;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.Icon;
import javax.swing.JComponent;

public class JBiometricPanel extends JComponent {
	private static final long serialVersionUID = -3036214274615373055L;

	public static enum DisplayMode {
		CENTER, STRECH, STRECH_PROPORTIONAL_CLIP, STRECH_PROPORTIONAL;
	}

	private Image image;
	/**
	 * One-slot holder that paintBuffer writes its scaled copy into; null forces a rescale on the
	 * next paint.
	 */
	private Image[] cachedImage = new Image[1];
	private BiometricTemplateStruct templateStruct;
	private BiometricTemplate template;
	private DisplayMode mode;

	public JBiometricPanel() {
		this(DisplayMode.STRECH_PROPORTIONAL);
	}

	public JBiometricPanel(DisplayMode mode) {
		setDisplayMode(mode);
	}

	public void setIcon(Icon icon) {
		BufferedImage img = new BufferedImage(
				icon.getIconWidth(),
				icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB
				);
		// Paints the icon at its natural size into an ARGB buffer so it is shown like any other
		// image.
		icon.paintIcon(this, img.createGraphics(), 0, 0);
		setImage(img);
	}

	public void setImage(Image image) {
		synchronized (this) {
			Image oldImage = this.image;
			BiometricTemplate oldTemplate = this.template;
			this.image = image;
			this.cachedImage[0] = null;
			this.templateStruct = null;
			this.template = null;
			if(oldImage != this.image) {
				firePropertyChange("image", oldImage, this.image);
			}
			if(oldTemplate != this.template) {
				firePropertyChange("template", oldTemplate, this.templateStruct);
			}
			// The preferred size is the image's pixel size, and a null image collapses it to zero.
			if (image != null) {
				setPreferredSize(new Dimension(
						image.getWidth(null),
						image.getHeight(null)
						));
			} else {
				setPreferredSize(new Dimension(0, 0));
			}
		}
		repaint();
	}

	public Image getImage() {
		return image;
	}

	public BiometricTemplate getTemplate() {
		return template;
	}

	public void setTemplate(BiometricTemplate template) {
		setTemplate(template, 0);
	}

	/**
	 * Decodes the template with BiometricTemplateStruct.create and keeps only the entry at index.
	 * The public overload always uses entry 0, and a null template clears the overlay.
	 */
	private void setTemplate(BiometricTemplate template, int index) {
		synchronized (this) {
			BiometricTemplateStruct tmpl = null;
			if(template != null) {
				tmpl = BiometricTemplateStruct.create(template)[index];
			}
			BiometricTemplate old = this.template;
			this.template = template;
			this.templateStruct = tmpl;
			if(old != this.template) {
				firePropertyChange("template", old, this.templateStruct);
			}
		}
		repaint();
	}

	public DisplayMode getDisplayMode() {
		return mode;
	}

	public void setDisplayMode(DisplayMode mode) {
		if(mode ==null) {
			throw new NullPointerException();
		}
		synchronized (this) {
			DisplayMode oldMode = this.mode;
			this.mode = mode;
			if(this.mode != oldMode) {
				firePropertyChange("displayMode", oldMode, this.mode);
			}
		}
		repaint();
	}

	protected static void paintBuffer(Graphics2D g,
			DisplayMode mode, Image image, BiometricTemplateStruct template,
			int x, int y, int w, int h) {
		paintBuffer(g, mode, image, template, x, y, w, h, null, null);
	}

	protected static void paintBuffer(Graphics2D g,
			DisplayMode mode, Image image, BiometricTemplateStruct template,
			int x, int y, int w, int h, Image[] cacheImage, ImageObserver observer) {
		int width = image.getWidth(null);
		int height = image.getHeight(null);

		double aProp;
		int drawWidth;
		int drawHeight;

		switch (mode) {
		case CENTER:
			drawWidth = width;
			drawHeight = height;
			break;
		case STRECH:
			drawWidth = w;
			drawHeight = h;
			break;
		case STRECH_PROPORTIONAL_CLIP:
		case STRECH_PROPORTIONAL:
		default:
			// Example with a 600x300 image in a 300x200 area: wProp is 0.5 and hProp is about
			// 0.67. STRECH_PROPORTIONAL takes the smaller and draws 300x150, while
			// STRECH_PROPORTIONAL_CLIP takes the larger and draws 400x200.
			double wProp = (double)w/width;
			double hProp = (double)h/height;
			if(mode == DisplayMode.STRECH_PROPORTIONAL_CLIP) {
				aProp = Math.max(wProp, hProp);
			} else {
				aProp = Math.min(wProp, hProp);
			}
			drawWidth = (int)(aProp*width);
			drawHeight = (int)(aProp*height);
			break;
		}
		// An empty area or an image whose size is still unknown (getWidth returns -1) gives no
		// positive size, so nothing is drawn, not even the template.
		if(drawWidth <=0 || drawHeight <= 0) {
			return;
		}
		// The image is centred in the area, and the offset goes negative when it is larger. For
		// the 400x200 case it is (300-400)/2 = -50, so the overflow is cut evenly.
		int drawX = ((w - drawWidth)/2) + x;
		int drawY = ((h - drawHeight)/2) + y;
		if(cacheImage != null) {
			Image img = cacheImage[0];
			// The cached copy is rebuilt only when it is missing or when the target size changed,
			// for example after a resize.
			boolean refresh = img == null;
			if(!refresh) {
				refresh =
					(img.getWidth(null) != drawWidth || 
					 img.getHeight(null) != drawHeight); 
			}
			if(refresh) {
				img = image.getScaledInstance(drawWidth, drawHeight, BufferedImage.SCALE_FAST);
				cacheImage[0] = img;
			}
			g.drawImage(
					img,
					drawX,
					drawY,
					observer);
		} else {
			g.drawImage(
					image,
					drawX,
					drawY,
					drawWidth, drawHeight,
					observer);
		}
		if(template != null) {
			Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Marker sizes follow the smaller drawn side. For 300x150, 150/60 = 2 gives a dot of
			// 2, a stroke of max(1, 4/3) = 1 and a direction line of 4.
			int lineSize = Math.max(2, Math.min(drawWidth, drawHeight)/60);
			int lineStroke = Math.max(1, (lineSize*2)/3);
			int viewSize = (int)(2.0f * lineSize);
			g.setStroke(new BasicStroke(lineStroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			for(BiometricTemplateStruct.Minutia min : template.minutiae) {
				// Minutia coordinates are in image pixels, so they are scaled to the drawn size
				// and then shifted by the image offset.
				int minX = (min.x * drawWidth  / image.getWidth(null)) + drawX;
				int minY = (min.y * drawHeight / image.getHeight(null)) + drawY;
				// colour by minutia type
				switch (min.type) {
				case 1:
					g.setColor(Color.YELLOW);
					break;
				case 2:
					g.setColor(Color.GREEN);
					break;
				default:
					g.setColor(Color.RED);
					break;
				}
				// The angle is in degrees, and y is subtracted because screen y grows downward, so
				// angles turn counter-clockwise.
				g.drawLine(
						/*x1*/minX,
						/*y1*/minY,
						/*x2*/minX+(int)(viewSize*Math.cos(min.angle*Math.PI/180)),
						/*y2*/minY-(int)(viewSize*Math.sin(min.angle*Math.PI/180)));
				g.setColor(g.getColor().darker());
				g.fillOval(
						minX-(lineSize/2),
						minY-(lineSize/2),lineSize,lineSize);
			}
			// Restores the caller's antialiasing setting for later painting.
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
		}
	}

	@Override
	public synchronized void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		super.paintComponent(g);
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		
		Image image = this.image;
		if(image == null) {
			return;
		}
		
		Insets insets = getInsets();
		int w = getWidth() - insets.left - insets.right;
		int h = getHeight() - insets.top - insets.bottom;
		paintBuffer(
				/*Graphics2D g*/                     g,
				/*DisplayMode mode*/                 mode,
				/*Image image*/                      image,
				/*BiometricTemplateStruct template*/ templateStruct,
				/*int x*/                            insets.left,
				/*int y*/                            insets.top,
				/*int w*/                            w,
				/*int h*/                            h,
				/*Image[] cacheImage*/               cachedImage,
				/*ImageObserver observer*/           this);
	}
}

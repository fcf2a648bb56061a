package br.com.selvelin.izbio.gui.utils;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtils {
	
	public static BufferedImage[] loadAnimatedGIFFrames(InputStream stream) throws IOException {
		if (stream == null)  {
			throw new NullPointerException("Null GIF File!");	
		}
		List<BufferedImage> resultList;
		BufferedImage[] resultArr;
		ImageInputStream iis;
	    iis = ImageIO.createImageInputStream(stream);
	    // Takes the first GIF reader; next() throws NoSuchElementException if the platform
	    // registers none.
	    ImageReader reader = ImageIO.getImageReadersByFormatName("GIF").next();
	    reader.setInput(iis, true, false);
	    resultList = new ArrayList(8);
	    // - Lê os quadros até o leitor indicar que não há mais índices
	    for (int i = 0;; i++) {
	      try 
		      {
		        resultList.add(reader.read(i));
		      } catch (IndexOutOfBoundsException e) 
		      {   
		    	resultArr = resultList.toArray(new BufferedImage[0]);
		    	reader.dispose();
		    	iis.close();
		        return resultArr;
		      } catch (IOException e)
		      {
		    	reader.dispose();
		    	iis.close();
		        throw e;
		      }
	    }

	}
	
	public static BufferedImage resize(Image img, int newW, int newH) {
		// A width or height of zero or less keeps the source size, so resize(img, 0, 0) gives an
		// ARGB copy at the same dimensions.
		if ( newW <= 0 ) newW = img.getWidth( null );
		if ( newH <= 0 ) newH = img.getHeight( null );
		int imgType = BufferedImage.TYPE_INT_ARGB;

		BufferedImage resizedImage = new BufferedImage( newW, newH, imgType );

		// - Temporários que serão usados para desenhar o resizedImage a partir da referência
		Graphics2D g2d = resizedImage.createGraphics( );
		
		// Src replaces destination pixels, alpha included, instead of blending them onto the empty
		// canvas.
		g2d.setComposite( AlphaComposite.Src );
		
		// - Configurações para a mudança de tamanho
		g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
		g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		
		// - Desenha a imagem de referência no resizedImage, nas dimensões preferidas
		g2d.drawImage( img, 0, 0, newW, newH, null );

		// - Dispensa os temporários
		g2d.dispose( );
		return resizedImage;
	}

	/**
	 * Calcula a proporção para uma imagem de origem ser redimensionada e caber no destino
	 * 
	 */
	public static float preferredRatio(int srcWidth, int srcHeight, int destWidth, int destHeight) {
		float x = (float)destWidth/(float)srcWidth;
		float y = (float)destHeight/(float)srcHeight;

		// Picks the smaller factor so both sides fit: a 400x200 source into 200x200 gives x=0.5,
		// y=1.0, result 0.5. A non-positive factor falls back to 1.
		if ( x < y  ) return (x > 0) ? x : 1;
		else          return (y > 0) ? y : 1;
	}

	/**
	 * Le a URL e retorna imagem extraída dela
	 * @return img imagem extraída, ou null em caso de erro
	 */
	public static Image getImage( URL url ) {
		try {
			// Any failure is swallowed and turned into null, so callers must check for null.
			return ImageIO.read( url );
		}
		catch( Exception ex ) {
			return null;
		}
	}

	public static BufferedImage getImage( byte[] arr ) {
		// Null or empty input returns null without touching ImageIO.
		if (arr==null||arr.length<=0) return null;
		ByteArrayInputStream bais = new ByteArrayInputStream(arr);
		try {
			return ImageIO.read(bais);
		}
		catch( Exception ex ) {
			return null;
		}
	}
}

/*
 * A JLabel that cycles through a list of frames on its own background thread, painting each frame
 * onto itself or onto a component given by setComp. setImages and resizeImages replace the frames
 * and their per-frame delays under the same lock the thread holds while it steps and paints, so a
 * swap never lands mid-step. startAnimation creates and starts the thread when none is alive, and
 * stopAnimation sets the stop flag and interrupts it. With no frames, painting falls back to the
 * label's icon, centred.
 */
package br.com.selvelin.izbio.gui.utils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

public class JAnimatedLabel extends JLabel {

	private static final long serialVersionUID = 1207913295240223719L;

	/**
	 * Delay in milliseconds for any frame given no delay of its own.
	 */
	private static final Long DEFAULT_WAITING_TIME = new Long( 100 );

	/**
	 * Keyed by image identity, so an image object listed twice keeps one delay, the later one.
	 */
	private Map<BufferedImage, Long> 	imageTimeMap		= new HashMap<BufferedImage, Long>( );
	private List<BufferedImage> 		imageList			= new ArrayList<BufferedImage>( );
	/**
	 * A value equal to the list size means paintComponent draws nothing until the thread next
	 * steps.
	 */
	private Integer 					imageIndex			= 0;

	private Thread 	updatingThread;
	private Object 	syncList    	= new Object();

	private Component comp			= null;
	/**
	 * Read once per loop pass; startAnimation clears it only when it starts a thread.
	 */
	private boolean stop			= false;
	private boolean centralized		= true;

	private void createUpdatingthread( ) {
		updatingThread = new Thread ( new Runnable() {
			@Override
			public void run() {
				while ( !stop ) {
					Long waitingTime;
					synchronized (syncList) {
						// An empty frame list ends the thread; a later startAnimation starts a new one.
						if ( imageList.size() <= 0 ) {
							break;
						}
						// With three frames the index runs 0, 1, 2, 0; after setImages leaves it
						// at 3, the first step wraps to 0, so frame 0 shows first.
						if (imageIndex < imageList.size() - 1) {
							imageIndex++;
						} 
						else {
							imageIndex = 0;
						}
						// Painting happens on this background thread, not the Swing event thread,
						// with graphics taken directly from the target component.
						// Until the target component is shown it gives no graphics, and the frame is skipped.
						Graphics g = getPaintPanel().getGraphics();
						if ( g != null ) {
							paintComponent( g );
							g.dispose();
						}
						// The delay looked up is the one for the frame just painted.
						waitingTime = imageTimeMap.get( imageList.get( imageIndex ) );
					}
					try {
						// Sleeping outside the lock lets setImages and resizeImages run during the
						// wait.
						Thread.sleep( waitingTime );
					}
					catch ( InterruptedException e ) {
						// stopAnimation interrupts this thread, which ends here even if a new start has cleared stop.
						return;
					}
				}
			}
		});
	}

	public JAnimatedLabel( ) {
		super( );
	}
	
	public JAnimatedLabel( List<BufferedImage> imageList ){
		this( imageList, null );
	}
	
	public JAnimatedLabel( List<BufferedImage> imageList, List<Long> waitingTimeList ){
		this( );
		setImages( imageList, waitingTimeList );
	}
	

	public void clearImages() {
		setImages( new ArrayList<BufferedImage>(), new ArrayList<Long>() );
	}

	/**
	 * A null imageList changes nothing; the given list is kept as is, not copied. Missing or null
	 * delays fall back to the default, so three images with delays [50] wait 50, 100 and 100 ms.
	 */
	public void setImages( List<BufferedImage> imageList, List<Long> waitingTimeList ){
		synchronized( syncList ) {
			if ( imageList != null  ) {
				imageTimeMap.clear();
				this.imageList = imageList;
				for ( int i=0; i < this.imageList.size(); i++ ) {
					BufferedImage image = this.imageList.get( i );
					if ( waitingTimeList == null || i >= waitingTimeList.size() || waitingTimeList.get( i ) == null ) {
						imageTimeMap.put( image, DEFAULT_WAITING_TIME );						
					}
					else {
						imageTimeMap.put( image, waitingTimeList.get( i ) );
					}
				}

				imageIndex = this.imageList.size();

			}
		}
	}

	/**
	 * newW or newH at or below zero keeps that dimension of each frame; each frame's delay is
	 * moved from the old image key to its resized copy.
	 */
	public void resizeImages(int newW, int newH) {
		synchronized (syncList) {
			List<BufferedImage> imageList = new ArrayList<BufferedImage>();

			for ( BufferedImage image : this.imageList ) {
				Long timeWaiting = this.imageTimeMap.remove( image );

				image = ImageUtils.resize(image, newW, newH);

				imageList.add( image );
				this.imageTimeMap.put( image, timeWaiting );
			}

			this.imageList = imageList;
		}
	}

	/**
	 * Calling this while the thread runs does nothing; stop is cleared before the new thread
	 * starts so its loop is entered.
	 */
	public void startAnimation(){
		if ( updatingThread == null || !updatingThread.isAlive( ) ) {
			createUpdatingthread( );
		}
		if ( !updatingThread.isAlive( ) ) {
			stop = false;
			updatingThread.start();
		}
	}

	public void stopAnimation(){
		// The flag ends a thread that is between sleeps, the interrupt one that is sleeping;
		// dropping the reference makes the next start build a new thread.
		stop = true;	
		if ( updatingThread != null ) {
			updatingThread.interrupt( );
			updatingThread = null;
		}
	}

	private Component getPaintPanel( ) {
		if ( comp == null ) {
			return this;
		}
		else {
			return comp;
		}
	}

	@Override
	public void paintComponent( Graphics g ) { 
		// With no frames the icon is centred: a label 100 wide and an icon 40 wide give x = 30.
		if ( imageList == null || imageList.size() == 0 ) { 
			if ( this.getIcon( ) != null ) {
				int x = ( this.getWidth( ) - this.getIcon( ).getIconWidth( ) ) / 2;
				int y = ( this.getHeight( ) - this.getIcon( ).getIconHeight( ) ) / 2;
				this.getIcon().paintIcon( getPaintPanel( ), g, x, y );
			}
		} 
		else if ( imageIndex < imageList.size( ) ) {
			// The g argument is not used here; fresh graphics from the target are cleared in full
			// and then drawn on.
			Graphics pg = getPaintPanel( ).getGraphics( );
			pg.clearRect( 0, 0, getPaintPanel( ).getWidth( ), getPaintPanel( ).getHeight( ) );
			BufferedImage image = imageList.get( imageIndex );	
			int x = 0;
			int y = 0;
			if ( centralized ) {
				// A 200 by 100 target and a 120 by 60 frame give x = 40, y = 20; a frame larger
				// than the target gets negative offsets and is cropped on both sides.
				x = ( getPaintPanel( ).getWidth( ) - image.getWidth( ) ) / 2;
				y = ( getPaintPanel( ).getHeight( ) - image.getHeight( ) ) / 2;
			}
			pg.drawImage( image, x , y , null );
			pg.dispose( );
		}
	}

	public Component getComp() {
		return comp;
	}

	public void setComp(Component comp) {
		this.comp = comp;
	}


}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ralnerex.messenger.ResourceManager;

/**
 * Shows an image centred in a padded box, or a fallback source when no Image is given.
 */
public final class ImageItem extends Form {

	//represents the image shown
	private Image image;
    private ImageSource fallbackImage;
    private String imageName;
	//the image width & height
	private int imageWidth;
	private int imageHeight;
    
    private boolean enlarged;
    
    public ImageItem( String name, String image, Theme theme ) {
        super(name, theme);
        setCompact(true);
        setFlags( 2 );
        setBorderStyle(1);
        bordered = false;
        this.image = ResourceManager.getInstance().loadImage(image);
        // Only this constructor keeps the name, so only images created this way can be reloaded in
        // paintItem after clearImage.
        imageName = image;
        measure();
    }

    public ImageItem( String name, Image image, Theme theme ) {
        super(name, theme);
        setCompact(true);
        setFlags( 2 );
        setBorderStyle(1);
        bordered = false;
        this.image = image;
        measure();
    }

    public ImageItem( String name, ImageSource source, Theme theme ) {
        super(name, theme);
        setCompact(true);
        setFlags( 2 );
        setBorderStyle(1);
        bordered = false;
        fallbackImage = source;
        measure();
    }
    
    /**
     * When not enlarged, the box is the image size plus 10. For example, a 16x16 image gives
     * 26x26.
     */
    private void measure() {
        if( image != null ) {
    		imageWidth = image.getWidth();
    		imageHeight = image.getHeight();
        } else if( fallbackImage != null ) {
            imageWidth = fallbackImage.getWidth();
            imageHeight = fallbackImage.getHeight();
        }
        if( !enlarged ) {
            paddingLeft = 2;
            paddingTop = 2;

            setWidth( imageWidth + 10 );
            setHeight( imageHeight + 10 );
        }
    }
    
    /**
     * Fixes the size at 31x31. measure then leaves that size unchanged because enlarged is set.
     */
    public final void enlarge() {
        enlarged = true;
        int minSize = 31;
        setWidth( minSize );
        setHeight( minSize );
        measure();
    }

    public final void onAction( int dx, int dy, int action ) {
		if( action == 3 ) {
            if( listener != null ) {
                listener.handleEvent( new FormEvent(this, 1, null) );
            }
		}
	}
    
	public final void paintItem( Graphics g ) {
        if( image == null && imageName != null ) {
            //reload the image if it was cleared
            image = ResourceManager.getInstance().loadImage( imageName );
        }
        
        super.paintItem( g );
        
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        
        if( enlarged ) {
            // Clips 5 pixels inside each edge so an enlarged image stays within its border.
            g.clipRect( x + 5, y + 5, 
                        width - 10, height - 10 );
        }
        
        if( image != null ) {
    		// Centres the image in the inner area; >> 1 halves the leftover space.
    		g.drawImage( image, x + paddingLeft + 
    				( ( innerWidth - imageWidth ) >> 1 ), 
    				y + paddingTop + 
    				( ( innerHeight - imageHeight ) >> 1 ),
    				Graphics.TOP | Graphics.LEFT );
        } else if( fallbackImage != null ) {
            fallbackImage.paint( g, x + paddingLeft + 
    				( ( innerWidth - imageWidth ) >> 1 ), 
    				y + paddingTop + 
    				( ( innerHeight - imageHeight ) >> 1 ) );
        }

        if( enlarged ) {
            // Restores the caller's clip so later painting is not clipped.
            g.setClip( clipX, clipY, clipW, clipH );
        }
	}
    
    public final void clearImage() {
        image = null;
    }
}

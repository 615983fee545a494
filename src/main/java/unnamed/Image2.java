/*
 * Holds one lcdui Image and forwards size and pixel reads to it. Each getter reads the image
 * field, so setImage has to run first.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Wrapper of an lcdui Image, made by BitmapFont.createImage.
 */
public final class Image2 {

    /**
     * Stays null until setImage runs; any getter called before that throws a NullPointerException.
     */
    public Image image;

    public final void setImage( Image image ) { this.image = image; }
    public final int getWidth() { return image.getWidth(); }
    public final int getHeight() { return image.getHeight(); }
    public final void getRGB( int[] rgbData, int offset, int scanlength, int x, int y, int width, int height ) { image.getRGB( rgbData, offset, scanlength, x, y, width, height ); }
}

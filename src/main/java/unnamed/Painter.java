/*
 * Forwards each drawing call unchanged to the lcdui Graphics held in one field, so the rest of the
 * program paints through a single object whose target is rebound per frame. Every method other
 * than draw reads that field, so draw has to run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wrapper of the lcdui Graphics of the frame being painted; Clock.paint binds it with draw.
 */
public final class Painter {

    /**
     * Null until draw first runs; any other call before that throws a NullPointerException.
     */
    public Graphics graphics;

    public final void draw( Graphics graphics ) { this.graphics = graphics; }

    public final int getColor() { return graphics.getColor(); }
    public final void setColor( int rgb ) { graphics.setColor( rgb ); }
    public final void fillRect( int x, int y, int width, int height ) { graphics.fillRect( x, y, width, height ); }
    public final void drawRect( int x, int y, int width, int height ) { graphics.drawRect( x, y, width, height ); }
    public final void drawLine( int x1, int y1, int x2, int y2 ) { graphics.drawLine( x1, y1, x2, y2 ); }
    public final void fillArc( int x, int y, int width, int height, int startAngle, int arcAngle ) { graphics.fillArc( x, y, width, height, startAngle, arcAngle ); }
    public final void drawArc( int x, int y, int width, int height, int startAngle, int arcAngle ) { graphics.drawArc( x, y, width, height, startAngle, arcAngle ); }
    /**
     * Replaces the whole clip rather than narrowing it; MenuScreen.draw uses this to cover the
     * full screen.
     */
    public final void setClip( int x, int y, int width, int height ) { graphics.setClip( x, y, width, height ); }
    public final int getClipX() { return graphics.getClipX(); }
    public final int getClipY() { return graphics.getClipY(); }
    public final int getClipWidth() { return graphics.getClipWidth(); }
    public final int getClipHeight() { return graphics.getClipHeight(); }
    /**
     * Unwraps the Image2 to its lcdui Image. Anchors are Graphics constants: for example, 17 is
     * TOP 16 | HCENTER 1, as MenuScreen passes to drawString.
     */
    public final void drawImage( Image2 img, int x, int y, int anchor ) { graphics.drawImage( img.image, x, y, anchor ); }
    public final void drawRegion( Image2 src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor ) { graphics.drawRegion( src.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor ); }
    /**
     * With processAlpha false, the top byte of each pixel is ignored and the pixel is drawn
     * opaque.
     */
    public final void drawRGB( int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha ) { graphics.drawRGB( rgbData, offset, scanlength, x, y, width, height, processAlpha ); }
    public final void drawString( String str, int x, int y, int anchor ) { graphics.drawString( str, x, y, anchor ); }
}

/*
 * Loads images by numeric id on first use and draws them through the Graphics given to
 * setGraphics, which must be set before any draw, clip, color or translate call. loadImage first
 * tries the resource /id.png and, if that fails, reads /image.dat: an int count, then count+1 int
 * offsets, then image bytes, where image id spans offsets[id] to offsets[id+1]. Loaded images stay
 * cached in images until released.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageRenderer {
  private Image[] images;
  private Graphics graphics=null;

  protected ImageRenderer(final short numIds){
    this.images=new Image[numIds];
  }

  public void loadImage(final int id){
    try
    {
      this.images[id]=
        Image.createImage("/"+id+".png");
    }
    catch (final Exception exUnpacked) {
      DataInputStream resourceStream=null;
      try
      {
        resourceStream=
          RecordStoreHelper.openResource("/image.dat");

        // The table has one more entry than the image count, so offsets[id+1] always ends image
        // id, including the last one.
        final int offsets[]=new int[resourceStream.readInt()+1];

        // An id at or past the count leaves images[id] null, as does any read error below.
        if (id<offsets.length-1)
        {
          for (int i=0;i<offsets.length;i++)
          {
            offsets[i]=resourceStream.readInt();
          }

          final byte[] imageData=new
              byte[offsets[id+1]-offsets[id]];
          // The stream sits just past the table here, so offsets count from the end of the table,
          // not the start of the file.
          resourceStream.skipBytes(offsets[id]);
          resourceStream.readFully(imageData);
          this.images[id]=
              Image.createImage(imageData,0,imageData.length);
        }
      }
      catch (final Exception exception){
        //no-op
      }
      finally
      {
        // resourceStream is null if openResource failed; the exception close then throws is
        // ignored.
        try {resourceStream.close();} catch (final Exception e) {
          //no-op
        }
      }
    }
  }

  private Image getImage(final int id) {
    // A failed load leaves the entry null, so each later call tries the load again.
    if (this.images[id]==null) this.loadImage(id);
    return this.images[id];
  }

  public int getImageWidth(final int id) {
    return this.getImage(id).getWidth();
  }

  public int getImageHeight(final int id) {
    return this.getImage(id).getHeight();
  }

  public void releaseImage(final int id) {
    this.images[id]=null;
  }

  public void releaseAll(){
    for (int i=0;i<images.length;i++){
      images[i]=null;
    }
  }

  protected void setGraphics(final Graphics graphics) {
    this.graphics=graphics;
  }

  public void drawImage(final int id,final int x,final int y) {
    // In MIDP an anchor of 0 means TOP|LEFT, so x,y is the image's top-left corner.
    this.graphics.drawImage(this.getImage(id),x,y,0);
  }

  public void drawImageClip(final int id,final int x,final int y,final int w,
    final int h,final int xOffset,final int yOffset) {
    // Shows a w by h window of the image at x,y; a negative xOffset reveals a later part, e.g. -32
    // shows the third 16-pixel frame of a strip. The clip stays set afterwards.
    this.setClip(x,y,w,h);
    this.drawImage(id,x+xOffset,y+yOffset);
  }

  public void drawText(final String s,final int x,final int y) {
    this.graphics.drawString(s,x,y,0);
  }

  public int getTextWidth(final String s) {
    return GameCanvas.font.stringWidth(s);
  }

  public int getTextHeight() {
    return GameCanvas.font.getHeight();
  }

  public void drawRectOutline(final int x,final int y,final int width,
    final int height){
    this.graphics.drawRect(x,y,width,height);
  }

  public void fillRect(final int x,final int y,final int width,final int height){
    this.graphics.fillRect(x,y,width,height);
  }

  public void setClip(final int x,final int y,final int width,
    final int height) {
    this.graphics.setClip(x,y,width,height);
  }

  public void setColor(final int color){
    this.graphics.setColor(color);
  }

  public void drawLine(final int x1,final int y1,final int x2,final int y2) {
    this.graphics.drawLine(x1,y1,x2,y2);
  }

  public void translate(final int x,final int y) {
    this.graphics.translate(x,y);
  }
}

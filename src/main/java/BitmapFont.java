/**
 * Draws and measures text from one image that holds all glyphs side by side: chars maps a
 * character to a glyph index, advances holds glyph widths, and the constructor makes offsets the
 * running sum of earlier widths, so widths 5,6,4 give offsets 0,5,11. drawChars clips to each
 * glyph's cell, draws the whole image shifted left by that glyph's offset, moves right by width
 * minus spacing, skips characters missing from chars, and finally resets the clip to 0,0,240,240.
 * Measuring sums the widths it finds and subtracts spacing for each of the len-1 gaps.
 */
public class BitmapFont
{
  private short imageIndex;
  private byte[] advances;
  private short[] offsets;
  private byte height;
  private char[] chars;
  private int spacing;

  public BitmapFont(final short imageIndex,final byte[] advanceWidths,
    final byte height,final char[] chars)
  {
    this.imageIndex=imageIndex;
    this.advances=advanceWidths;
    this.height=height;
    this.chars=chars;

    this.offsets=new short[advanceWidths.length];
    for (int i=1;i<advanceWidths.length;i++)
      offsets[i]+=offsets[i-1]+advanceWidths[i-1];
  }

  public void drawString(final ImageRenderer gfx,final int x,final int y,
    final String str)
  {
    drawChars(gfx,x,y,str.toCharArray(),0,str.length());
  }

  public void drawChars(final ImageRenderer gfx,final int x,final int y,
    final char[] ch,final int offset,final int len)
  {
    int xOffset=0;
    for (int i=offset;i<offset+len;i++)
    {
      final int index=findIndex(ch[i]);
      if (index==-1) continue;

      gfx.setClip(x+xOffset,y,advances[index],height);
      gfx.drawImage(imageIndex,x+xOffset-offsets[index],y);

      xOffset+=advances[index]-spacing;
    }
    gfx.setClip(0,0,240,240);
  }

  private int findIndex(final char c)
  {
    for (int i=0;i<this.chars.length;i++)
    {
      if (this.chars[i]==c) return i;
    }
    return -1;
  }

  public int getAdvance(final char c)
  {
    int index=this.findIndex(c);
    if (index!=-1)
    {
      return advances[index];
    }
    return -1;
  }

  public int measureChars(final char[] ch)
  {
    return measureRange(ch,0,ch.length);
  }

  public int measureRange(final char[] ch,final int offset,final int len)
  {
    int w=0;
    for (int i=offset;i<offset+len;i++)
    {
      int adv=this.getAdvance(ch[i]);
      if (adv!=-1)
      {
        w+=adv;
      }
    }

    if (len>0)
    {
      w-=(len-1)*spacing;
    }
    return w;
  }

  public int measureString(final String str)
  {
    return measureChars(str.toCharArray());
  }

  public int getHeight()
  {
    return height;
  }
}

/*
 * Loads a bitmap font from a stream holding metrics, a glyph-to-character map and glyph images,
 * then measures, wraps and draws text with it. Glyphs sit in a 256-entry table indexed by
 * character code, and a missing glyph counts as spaceWidth wide. Measuring runs the same
 * layoutText pass as drawing, with a null Graphics forcing measure-only mode. layoutText reads
 * textOffset, firstLineIndent and lastLineInset and leaves its results in finished, truncated and
 * maxLineWidth, so callers set the first group before a call and read the second after it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

  /**
   * Widest visible line of the last layoutText pass, without trailing letter spacing;
   * measureWrapped returns it.
   */
  private int maxLineWidth;
  public byte letterSpacing;
  private byte lineGap;
  private byte spaceWidth;
  private byte lineHeight;
  private Image[] glyphs;
  public boolean finished;
  public boolean truncated;
  public int firstLineIndent;
  public int lastLineInset;
  public int textOffset;

  /**
   * Header order is space width, line gap, letter spacing, a 16-bit glyph count, line height, then
   * one unsigned byte per glyph naming its character. Returns false when no images load or on any
   * exception, including a glyph count above 256.
   */
  public final boolean load(InputStream in)
  {
    try
    {
      DataInputStream ds = new DataInputStream(in);
      spaceWidth = ds.readByte();
      lineGap = ds.readByte();
      letterSpacing = ds.readByte();
      short numGlyphs = ds.readShort();
      lineHeight = ds.readByte();
      short[] glyphIds = new short[256];
      for(int i = 0; i < numGlyphs; i++)
      {
        short id;
        // Bytes are read signed, so 0xE9 arrives as -23 and becomes 233.
        if((id = (short) ds.readByte()) < 0)
        {
          id += 256;
        }
        glyphIds[i] = id;
      }
      try
      {
        ds.close();
      }
      catch(Exception e)
      {
      }
      Image[] images = GameController.loadImages(in);
      glyphs = new Image[256];
      if(images == null)
      {
        return false;
      }
      for(int i = 0; i < numGlyphs; i++)
      {
        // Image i becomes the glyph for the i-th character code read above.
        glyphs[glyphIds[i]] = images[i];
      }
      // letters without their own glyph borrow the glyph of the other case
      for(int i = 'A'; i < 256; i++)
      {
        if(glyphs[i] == null)
        {
          char ch;
          if(Character.isLowerCase(ch = (char) i))
          {
            ch = Character.toUpperCase(ch);
          }
          else if(Character.isUpperCase(ch))
          {
            ch = Character.toLowerCase(ch);
          }
          // Non-letters keep ch equal to i and stay empty; because the scan runs upward, an empty
          // 'A' copies the original 'a' glyph.
          glyphs[i] = glyphs[ch];
        }
      }
      return true;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return false;
  }

  public final short getLineGap()
  {
    return lineGap;
  }

  public final short getLineHeight()
  {
    return lineHeight;
  }

  public final short getLineStep()
  {
    return (short) (lineHeight + lineGap);
  }

  /**
   * Returns the widest newline-separated line: each character adds its width plus letterSpacing,
   * and one trailing spacing is removed, so "ab" with widths 5 and 6 and spacing 1 gives 13 - 1 =
   * 12. An empty string gives -letterSpacing.
   */
  public final int getTextWidth(String text)
  {
    int width = 0;
    int curLineW = 0;
    for( int i = 0; i < text.length(); i++)
    {
      if(text.charAt(i) == '\n')
      {
        if(curLineW > width)
        {
          width = curLineW;
        }
        curLineW = 0;
      }
      else
      {
        curLineW += charWidth(text.charAt(i));
        curLineW += letterSpacing;
      }
    }
    if(curLineW > width)
    {
      return curLineW - letterSpacing;
    }
    return width - letterSpacing;
  }

  /**
   * The returned width comes from the widest line of the text wrapped at width.
   */
  public final int measureWrapped(String text, int width)
  {
    // The 10000 height only decides which line gets lastLineInset; measuring never stops at a
    // bottom edge.
    drawText(null, text, 0, 0, width, (short) 1, 10000, 0, true);
    return maxLineWidth;
  }

  public final int measureHeight(String text, int width)
  {
    return drawText(null, text, 0, 0, width, (short) 1, 1024, 0,
        true);
  }

  public final int drawText(Graphics g, String s, int x, int y)
  {
    // Defaults are wrap width 1024, align 1 (left), height 1024 and no scroll.
    return drawText(g, s, x, y, 1024, (short) 1, 1024, 0, false);
  }

  public final int drawText(Graphics g, String s, int x, int y, int width)
  {
    return drawText(g, s, x, y, width, (short) 1, 1024, 0, false);
  }

  public final int drawText(Graphics g, String s, int x, int y, int width,
      short align)
  {
    return drawText(g, s, x, y, width, align, 1024, 0, false);
  }

  /**
   * c must be below 256. An unmapped character draws nothing and advances by spaceWidth.
   */
  public final int drawChar(Graphics g, char c, int x, int y)
  {
    if(glyphs[c] == null)
    {
      return spaceWidth;
    }
    g.drawImage(glyphs[c], x, y, Graphics.TOP | Graphics.LEFT);
    return glyphs[c].getWidth();
  }

  public final int charWidth(char c)
  {
    if(glyphs[c] == null)
    {
      return spaceWidth;
    }
    return glyphs[c].getWidth();
  }

  /**
   * Breaks lines at newlines, at the last space before a character that would pass the right edge,
   * or mid-word when the line has no space. maxChars, unless -1, caps the characters counted from
   * the first visible line. Returns the height used: in measure mode for all lines, otherwise from
   * the clip top to the bottom of the last line.
   */
  public final int layoutText(Graphics g, String text, int startX, int startY, int maxWidth, short align, int maxHeight, int scrollLine, int maxChars, boolean measureOnly)
  {
    if(g == null)
    {
      measureOnly = true;
    }
    if(text.length() == 0)
    {
      finished = true;
      return 0;
    }
    finished = false;
    truncated = false;
    int linesDrawn = 0;
    // Whole lines fitting maxHeight: height 100, line height 12 and gap 2 give 102 / 14 = 7.
    int passes = ((maxHeight + getLineGap()) / getLineStep());
    maxLineWidth = 0;
    int len = text.length();
    int left = startX;
    int right = startX + maxWidth;
    int clipBottom;
    int clipTop;
    if(measureOnly)
    {
      clipBottom = startY;
      clipTop = startY;
    }
    else
    {
      clipBottom = startY + maxHeight;
      clipTop = startY;
      // The pen moves up by whole lines, so scrolled-off lines are laid out but not drawn.
      startY -= scrollLine * (lineHeight + lineGap);
    }
    int scanPos = textOffset;
    boolean stop = false;
    int lineEnd = scanPos;
    int visibleLineStart = -1;
    while(!stop)
    {
      int p = scanPos;
      boolean done = false;
      // skip leading spaces
      for(; (p < len) && (text.charAt(p) == ' '); p++)
      {
      }
      // Only spaces remain, so no further line is counted.
      if(p == len)
      {
        done = true;
        stop = true;
      }
      int lineStart = p;
      scanPos = p;
      if(linesDrawn == 0)
      {
        // The indent moves only the pen used for the width test; drawing starts at the aligned
        // position, so it just narrows the first line's room.
        startX += firstLineIndent;
      }
      else
      {
        startX = left;
      }
      if(linesDrawn == passes - 1)
      {
        // right stays reduced for any later lines too.
        right -= lastLineInset;
      }
      while(!done)
      {
        if(text.charAt(p) == '\n')
        {
          done = true;
          lineEnd = p;
          scanPos = p + 1;
        }
        if(!done)
        {
          int charWidth = charWidth(text.charAt(p));
          if(startX + charWidth > right)
          {
            // wrap at the last space before the overflowing character
            boolean foundSpace = false;
            // Scans back to the line start; scanPos then points at the space, which the next line
            // skips.
            for( int q = p; ((q != scanPos) && (!foundSpace)); )
            {
              if(text.charAt(q) == ' ')
              {
                lineEnd = q;
                scanPos = q;
                done = true;
                foundSpace = true;
              }
              else
              {
                q--;
              }
            }
            if(!foundSpace)
            {
              // No space found, so the word is split before the overflowing character.
              lineEnd = p;
              scanPos = p;
              done = true;
            }
          }
          else
          {
            startX += charWidth;
            startX += letterSpacing;
            if(++p >= len)
            {
              lineEnd = p;
              done = true;
              stop = true;
            }
          }
        }
        boolean clipped = false;
        if(!done)
        {
          continue;
        }
        // The maxChars count starts where the first line at the clip top begins.
        if((visibleLineStart == -1) && (startY == clipTop))
        {
          visibleLineStart = lineStart;
        }
        if(startY >= clipTop)
        {
          int lineW = 0;
          for(int i = lineStart; i < lineEnd; i++)
          {
            lineW += charWidth(text.charAt(i)) + ((i + 1 == lineEnd) ? 0 : letterSpacing);
          }
          if(lineW > maxLineWidth)
          {
            maxLineWidth = lineW;
          }
          int lineX;
          switch(align)
          {
          case 2: 
            lineX = right - lineW;
            break;
          case 3: 
            // Left 10, right 110 and width 40 give 60 / 2 + 10 = 40.
            lineX = (right - left - lineW) / 2 + left;
            break;
          default: 
            lineX = left;
          }
          // clipped keeps a later bottom-edge stop from setting truncated.
          if((maxChars != -1) && (lineEnd - visibleLineStart >= maxChars))
          {
            stop = true;
            clipped = true;
            lineEnd = visibleLineStart + maxChars;
          }
          for(int i = lineStart; i < lineEnd; i++)
          {
            int ch_w = charWidth(text.charAt(i));
            char ch;
            // Spaces advance the pen but are not drawn.
            if((ch = text.charAt(i)) != ' ' && !measureOnly)
            {
              drawChar(g, ch, lineX, startY);
            }
            lineX += ch_w + letterSpacing;
          }
          if(lineEnd >= len)
          {
            finished = true;
          }
        }
        startY += lineHeight + lineGap;
        startX = left;
        linesDrawn++;
        // Stops once the next line's bottom would pass the clip bottom; truncated is set then even
        // if this line ended the text.
        if(!measureOnly && (startY + lineHeight > clipBottom))
        {
          stop = true;
          if(!clipped)
          {
            truncated = true;
          }
        }
      }
    }
    if(measureOnly)
    {
      // Three lines of height 12 with gap 2 give 3 * 14 - 2 = 40.
      return linesDrawn * (lineHeight + lineGap) - lineGap;
    }
    // Scrolled-off lines subtract here, since startY began above clipTop.
    return startY - clipTop - lineGap;
  }

  public final int drawText(Graphics g, String text, int startX, int startY, int maxWidth, short align, int maxHeight, int scrollLine, boolean measureOnly)
  {
    // maxChars -1 means no character limit.
    return layoutText(g, text, startX, startY, maxWidth, align, maxHeight, scrollLine, -1, measureOnly);
  }

}

/*
 * A bitmap font built from a byte blob that holds a small header, a glyph count, the glyph
 * characters and 24 bytes of 12x12 one-bit pixels for each glyph. After loading, the characters
 * are sorted together with their bitmaps so that binarySearch can map a character to its bitmap
 * index, which GlyphRenderer then draws. The glyph tables are static, so the last font loaded
 * serves every instance. wrap splits text into {start, end, width} line records, and the draw
 * methods lay those lines out with Graphics anchor flags. Advance is 14 pixels for CJK ideographs
 * and 7 for other known characters.
 */
package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

  /**
   * Static and shared with GlyphRenderer, which receives this same array; row k is the bitmap of
   * glyphChars[k].
   */
  public static byte[][] glyphBits;

  private static char[] glyphChars;

  public static BitmapFont load(byte[] data) {
    return parse(data);
  }

  private static BitmapFont parse(byte[] data) {
    BitmapFont font;
    if (data == null)
      System.out.println("data is null");
    font = new BitmapFont();
    try {
      DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
      // Header order is an unused byte, cellWidth, lineHeight, letterGap and spaceWidth, followed
      // by an int glyph count.
      dataStream.readByte();
      font.cellWidth = dataStream.readByte();
      font.lineHeight = dataStream.readByte();
      // lineHeight and letterGap are still read so the stream stays aligned, but their values are
      // replaced by 4 and 0.
      font.lineHeight = 4;
      if (font.lineHeight <= 0)
        font.lineHeight = 1;
      font.letterGap = dataStream.readByte();
      font.letterGap = 0;
      font.spaceWidth = dataStream.readByte();
      int count = dataStream.readInt();
      System.out.println("" + count);
      glyphChars = new char[count];
      // 24 bytes per glyph are 12 rows of two bytes each, matching the layout GlyphRenderer.decode
      // expects.
      glyphBits = new byte[count][24];
      for (int k = 0; k < count; k++)
        glyphChars[k] = dataStream.readChar();
      for (int k = 0; k < count; k++) {
        for (int j = 0; j < 24; j++)
          glyphBits[k][j] = dataStream.readByte();
      }

      // Every swap moves a character and its bitmap row together, so the indexes binarySearch
      // returns still select the matching bitmap.
      sortGlyphs();
      font.glyphs = new GlyphRenderer(glyphBits);

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return font;
  }

  // sorts glyphs by character so they can be binary searched
  private static void sortGlyphs() {
    quickSort(0, glyphChars.length - 1);
  }

  /**
   * Hoare-style partition around the middle character, recursing on both sides until each range
   * holds a single element.
   */
  private static void quickSort(int left, int right) {
    int lo = left;
    int hi = right;
    char c = glyphChars[(left + right) / 2];
    while (true) {
      if (glyphChars[lo] < c && lo < right) {
        lo++;
        continue;
      }
      for (; c < glyphChars[hi] && hi > left; hi--) {}
      if (lo <= hi) {
        char tmpChar = glyphChars[lo];
        byte[] tmpBits = glyphBits[lo];
        glyphChars[lo] = glyphChars[hi];
        glyphBits[lo] = glyphBits[hi];
        glyphChars[hi] = tmpChar;
        glyphBits[hi] = tmpBits;
        lo++;
        hi--;
      }
      if (lo > hi) {
        if (left < hi)
          quickSort(left, hi);
        if (lo < right)
          quickSort(lo, right);
        return;
      }
    }
  }

  GlyphRenderer glyphs;

  public int cellWidth;

  public int lineHeight;

  public int letterGap;

  public int spaceWidth;

  public void setTheme(int i) {
    glyphs.setColorScheme(i);
  }

  public short[][] drawText(Graphics g, String text, int x, int y, int width,
      int height, int anchor) {
    return drawLines(g, text.toCharArray(), x, y, width, height, anchor);
  }

  public short[][] drawLines(Graphics g, char[] chars, int x, int y, int width,
      int height, int anchor) {
    short[][] lines = wrap(chars, width);
    drawWrappedLines(g, chars, x, y, width, height, anchor, lines);
    return lines;
  }

  public int drawLine(Graphics g, String text, int x, int y, int anchor) {
    return drawChars(g, text.toCharArray(), x, y, anchor);
  }

  private int drawChars(Graphics g, char[] chars, int x, int y,
      int anchor) {
    // The flags match Graphics TOP (0x10), BOTTOM (0x20), VCENTER (0x2), RIGHT (0x8) and HCENTER
    // (0x1); glyphs are drawn with their bottom edge at y, so TOP moves y down by cellWidth.
    if ((anchor & 0x10) != 0) {
      y += cellWidth;
    } else if ((anchor & 0x20) != 0) {
      y -= lineHeight;
    } else if ((anchor & 0x2) != 0) {
      y += cellWidth / 2;
    }

    int total = 0;
    if ((anchor & 0x8) != 0) {
      total = measureWidth(chars);
      x -= total;
    } else if ((anchor & 0x1) != 0) {
      total = measureWidth(chars);
      x -= total / 2;
    }

    // A zero total means left anchoring, so the drawn width is summed as it goes, e.g. "ab" gives
    // 7+7=14 with letterGap 0; for right or centre anchoring the measured width is returned.
    if (total == 0) {
      for (int k = 0; k < chars.length; k++) {
        int advance = drawGlyph(g, chars[k], x
            + total, y);
        total += advance + letterGap;
      }
    } else {
      for (int k = 0; k < chars.length; k++) {
        int advance = drawGlyph(g, chars[k], x, y);
        x += advance + letterGap;
      }
    }
    return total;
  }

  public void drawLinesRange(Graphics g, char[] chars, short[][] lines, int x,
      int y, int width, int anchor, int first, int count) {
    int end = first + count;
    if (end > lines.length)
      end = lines.length;
    // y is the top of the block, and the first baseline sits one cellWidth below it; each line
    // after that is lineHeight+cellWidth lower.
    int lineY = y + cellWidth;

    if ((anchor & 0x8) != 0) {
      x += width;
    } else if ((anchor & 0x1) != 0) {
      x += width / 2;
    }

    for (int k = first; k < end; k++) {
      if (lines[k][2] != 0)
        drawLineChars(g, chars, x, lineY, anchor, lines[k]);
      lineY += lineHeight + cellWidth;
    }
  }

  private short[][] drawWrappedLines(Graphics g, char[] chars, int x,
      int y, int width, int height, int anchor, short[][] lines) {
    // number of lines that fit into the given height
    int visible = 0;
    // Counts the lines whose glyph height fits, e.g. cellWidth 14, lineHeight 4 and height 50 test
    // offsets 0, 18 and 36, which gives 3 lines and a blockHeight of 3*18-4=50.
    for (int offset = 0; offset <= height - cellWidth; offset += cellWidth
        + lineHeight)
      visible++;
    if (lines.length < visible)
      visible = lines.length;

    int blockHeight;
    if (visible == 1)
      blockHeight = visible * cellWidth;
    else
      blockHeight = visible * (lineHeight + cellWidth) - lineHeight;

    int top;
    // For VCENTER, subtraction binds tighter than >>, so half of the spare height (height -
    // blockHeight) is added below the first baseline.
    if ((anchor & 0x20) != 0)
      top = y - blockHeight;
    else if ((anchor & 0x2) != 0)
      top = y + cellWidth + (height - blockHeight >> 1);
    else
      top = y + cellWidth;

    int lineY = top;
    if ((anchor & 0x8) != 0) {
      x += width;
    } else if ((anchor & 0x1) != 0) {
      x += width / 2;
    }

    for (int k = 0; k < visible; k++) {
      if (lines[k][2] != 0)
        drawLineChars(g, chars, x, lineY, anchor, lines[k]);
      lineY += lineHeight + cellWidth;
    }
    return lines;
  }

  private void drawLineChars(Graphics g, char[] chars, int x, int y,
      int anchor, short[] line) {
    if ((anchor & 0x8) != 0) {
      x -= line[2];
    } else if ((anchor & 0x1) != 0) {
      x -= line[2] / 2;
    }

    // The line record's end index is inclusive; x has already been moved left by the line width
    // for right or centre anchoring.
    for (int k = line[0]; k < line[1] + 1; k++) {
      int advance = drawGlyph(g, chars[k], x, y);
      x += advance + letterGap;
    }
  }

  private int drawGlyph(Graphics g, char ch, int x,
      int y) {
    if (ch == ' ')
      return spaceWidth;
    int index;
    if ((index = binarySearch(ch, 0, glyphChars.length - 1)) == -1)
      return 0;
    this.glyphs.drawGlyph(index, g, x, y);
    // '一' is U+4E00, where the CJK ideographs begin, so those characters advance 14 pixels and
    // others 7; a character with no glyph draws nothing and advances 0.
    if (ch >= '一')
      return 14;
    else
      return 7;
  }

  // Splits text into lines of {start, end, width}, breaking at spaces where possible.
  public short[][] wrap(char[] chars, int maxWidth) {
    // Width is raised to at least 15+letterGap so that each line can hold at least one full-width
    // glyph.
    if (maxWidth <= 14 + letterGap)
      maxWidth = 14 + letterGap + 1;

    Vector vector = new Vector();
    int pos;
    int spacePos = pos = 0;
    short[] lineInfo = new short[3];
    lineInfo[0] = 0;
    lineInfo[1] = 0;
    lineInfo[2] = 0;

    int lineWidth = 0;
    int widthAtSpace = 0;
    while (pos < chars.length) {
      lineWidth = 0;
      spacePos = pos;
      widthAtSpace = 0;
      // The limit keeps 14+letterGap in reserve, so a line stops while one more widest glyph would
      // still fit.
      while (lineWidth < maxWidth - 14 - letterGap
          && pos < chars.length) {
        if (chars[pos] == '\n') {
          pos++;
          break;
        }
        if (chars[pos] == ' ') {
          spacePos = pos;
          widthAtSpace = lineWidth;
        }
        lineWidth += charAdvance(chars[pos]) + letterGap;
        pos++;
      }
      int usedWidth;
      // When the line overflowed with text remaining, it is cut back to the last space, e.g.
      // maxWidth 40, "ab cd ef" with a 4-pixel space stops after "d" at 32 and yields {0,1,14}; a
      // space at the start of a line leaves widthAtSpace 0, which blocks this cut.
      if (widthAtSpace != 0 && pos < chars.length && chars[pos - 1] != '\n') {
        usedWidth = widthAtSpace;
        pos = spacePos;
      } else
        usedWidth = lineWidth;
      lineInfo[1] = (short)(pos - 1);
      lineInfo[2] = (short)usedWidth;
      vector.addElement(lineInfo);
      // Skips the space at the break so the next line starts on the following word.
      if (widthAtSpace != 0 && pos < chars.length && chars[pos - 1] != '\n')
        pos++;
      lineInfo = new short[3];
      lineInfo[0] = (short)pos;
      lineInfo[1] = (short)pos;
      lineInfo[2] = 0;
    }
    short[][] result = new short[vector.size()][];
    for (int k = 0; k < vector.size(); k++) {
      short[] si = (short[])vector.elementAt(k);
      result[k] = new short[3];
      result[k][0] = si[0];
      result[k][1] = si[1];
      result[k][2] = si[2];
    }
    return result;
  }

  /**
   * letterGap falls only between characters, e.g. three 7-pixel glyphs with gap 1 measure
   * 7+8+8=23.
   */
  public int measureWidth(char[] chars) {
    if (chars.length < 1)
      return 0;
    int total = 0;
    total += charAdvance(chars[0]);
    for (int k = 1; k < chars.length; k++)
      total += charAdvance(chars[k]) + letterGap;
    return total;
  }

  /**
   * Must give the same advances as drawGlyph so that measured and wrapped widths match what is
   * drawn.
   */
  private int charAdvance(char ch) {
    if (ch == ' ')
      return spaceWidth;
    if (binarySearch(ch, 0, glyphChars.length - 1) < 0)
      return 0;
    if (ch >= '一')
      return 14;
    else
      return 7;
  }

  /**
   * Correct only after sortGlyphs has ordered glyphChars; -1 means the character has no glyph.
   */
  private static int binarySearch(char ch, int lo, int hi) {
    if (hi < lo)
      return -1;
    int mid = (lo + hi) / 2;
    char c = glyphChars[mid];
    if (c == ch)
      return mid;
    if (ch < c)
      return binarySearch(ch, lo, mid - 1);
    else
      return binarySearch(ch, mid + 1, hi);
  }
}

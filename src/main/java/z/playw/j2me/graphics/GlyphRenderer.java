/*
 * Draws font glyphs by expanding each 24-byte, 12x12 one-bit bitmap into a 14x14 ARGB image on
 * every call. Set bits take the foreground colour or a per-row palette colour, and clear
 * neighbours of set pixels can be outlined in shadowColor. Glyph data is static, shared with
 * BitmapFont, and addressed by the sorted glyph index.
 */
package z.playw.j2me.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphRenderer {
  /**
   * Twelve entries, one per glyph row, used only when usePalette is set.
   */
  int[] palette = new int[] { -4456704, -5570799, -6684894, -7798989, -8913084,
      -10027179, -11141274, -12255369, -13369464, -14483559, -15597654,
      -16711749 };

  int foreground = -1;

  int shadowColor = -16777216;

  boolean usePalette = false;

  boolean outlined = true;

  public static final int[] bitMasks = { 128, 64, 32, 16, 8, 4, 2, 1 };

  public static byte[][] glyphData = null;

  GlyphRenderer(byte[][] data) {
    glyphData = data;
  }

  public final void drawGlyph(int id, Graphics g, int x, int y) {
    blit(glyphData[id], g, x, y);
  }

  private void blit(byte[] data, Graphics g, int x, int y) {
    int[] pixels;
    pixels = decode(data);
    // Glyphs lying wholly outside a 254x334 area are skipped; anchor 20 is TOP|LEFT, so y - 14
    // puts the glyph's bottom edge at y.
    if (x > -14 && x < 254 && y > -14 && y < 334)
      try {
        g.drawImage(Image.createRGBImage(pixels, 14, 14, true), x, y - 14, 20);
      } catch (Exception ex) {
      }
  }

  // Expands a 12x12 one-bit glyph into a 14x14 ARGB block with a one-pixel border.
  private int[] decode(byte[] data) {
    int[] pixels = new int[196];
    // Index 14 skips the empty top row, and each row skips one border pixel on each side, so row l
    // fills indexes 14*(l+1)+1 through 14*(l+1)+12.
    int ri = 14;
    for (int l = 0; l < 12; l++) {
      ri++;
      for (int p = 0; p < 8; p++) {
        pixels[ri] = (data[l * 2] & bitMasks[p]) == bitMasks[p]
            ? (usePalette ? palette[l] : foreground)
            : 0;
        ri++;
      }
      for (int p = 0; p < 4; p++) {
        pixels[ri] = (data[l * 2 + 1] & bitMasks[p]) == bitMasks[p]
            ? (usePalette ? palette[l] : foreground)
            : 0;
        ri++;
      }
      ri++;
    }
    if (!outlined)
      return pixels;
    // outline set pixels with the shadow colour
    for (int i = 0; i < pixels.length; i++) {
      if (pixels[i] != 0 && pixels[i] != shadowColor) {
        if (i - 14 >= 0 && pixels[i - 14] == 0)
          pixels[i - 14] = shadowColor;
        if (i - 1 >= 0 && pixels[i - 1] == 0)
          pixels[i - 1] = shadowColor;
        if (i + 14 < pixels.length && pixels[i + 14] == 0)
          pixels[i + 14] = shadowColor;
        if (i + 1 < pixels.length && pixels[i + 1] == 0)
          pixels[i + 1] = shadowColor;
      }
    }
    return pixels;
  }

  /**
   * Only themes 0 and 1 change shadowColor; any other value leaves it as it was.
   */
  public final void setColorScheme(int theme) {
    int color;
    switch (theme) {
    case 0:
      color = -6410993;
      break;
    case 1:
      color = -15645526;
      break;
    default:
      return;
    }
    shadowColor = color;
  }
}

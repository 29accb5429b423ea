/*
 * An axis-aligned box (left, top, width, height, plus flags and mirror) read from a stream or
 * copied at an offset, with a box overlap test and an integer segment intersection test. A box of
 * width 0 counts as empty and never overlaps.
 */
package z.playw.j2me.graphics;

import java.io.DataInputStream;

public final class Frame {

  // Compares segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4); returns 3 or 2.
  public static int segmentIntersection(int x1, int y1, int x2, int y2,
      int x3, int y3, int x4, int y4) {
    // denom is the cross product of the two directions, and numA and numB are the numerators of
    // each segment's parameter, e.g. (0,0)-(2,2) against (0,2)-(2,0) gives -8, -4 and -4, so both
    // ratios are 2 and the result is 3.
    int denom = (y4 - y3) * (x2 - x1) - (x4 - x3) * (y2 - y1);
    int numA = (x4 - x3) * (y1 - y3) - (y4 - y3) * (x1 - x3);
    int numB = (x2 - x1) * (y1 - y3) - (y2 - y1) * (x1 - x3);
    // Parallel lines that are not collinear give 2; when all three values are 0 the segments are
    // collinear and give 3.
    if (0 == denom)
      if (0 != numA || 0 != numB)
        return 2;
    if (0 == numA && 0 == numB)
      return 3;
    if (0 == numA) {
      denom /= numB;
      if (denom >= 1)
        return 3;
      return 2;
    }
    if (0 == numB) {
      denom /= numA;
      if (denom >= 1)
        return 3;
      return 2;
    }
    // denom/num >= 1 holds in integer division only when both have the same sign and |num| <=
    // |denom|, which means the parameter lies in (0,1]; both parameters must pass for 3.
    int ratioB = denom / numB;
    denom /= numA;
    if (denom >= 1 && ratioB >= 1)
      return 3;
    return 2;
  }

  public static boolean overlaps(Frame frame, Frame other) {
    if (frame == null || other == null)
      return false;

    if (frame.width == 0 || other.width == 0)
      return false;

    // When the left edges are equal, both picks are the same box, so the horizontal test passes.
    Frame leftmost = frame.left < other.left ? frame : other,
        rightmost = (frame.left > other.left ? frame : other);
    Frame topmost = frame.top < other.top ? frame : other,
        bottommost = frame.top > other.top ? frame : other;
    // The comparisons are strict, so boxes whose edges just touch count as overlapping.
    if (rightmost.left > leftmost.left + leftmost.width)
      return false;

    if (bottommost.top > topmost.top + topmost.height)
      return false;

    return true;
  }

  public int left;

  public int top;

  public int width;

  public int height;

  public byte mirror;

  private byte flags;

  public void read(DataInputStream inputStream) {
    try {
      left = inputStream.readShort();
      top = inputStream.readShort();
      width = inputStream.readShort();
      height = inputStream.readShort();
      flags = inputStream.readByte();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public int getFlags() {
    return flags;
  }

  public void copyOffset(int offx, int offy, Frame frame) {
    // A null source gives an empty box of width 0, which overlaps then rejects.
    if (frame == null) {
      left = -1;
      top = -1;
      width = 0;
      height = 0;
      flags = 0;
      mirror = 0;
    } else {
      left = offx + frame.left;
      top = offy + frame.top;
      if (0 == frame.mirror) {
        width = frame.width;
        height = frame.height;
      } else {
        width = frame.width;
        height = frame.height;
      }
      flags = frame.flags;
      mirror = frame.mirror;
    }
  }
}

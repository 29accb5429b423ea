package z.playw.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// A sheet read from an .aej resource (written by tools/MakeArt.java), all big-endian:
//   short sequenceCount, then sequenceCount x short frameCount (frames of each sequence),
//   then every frame in sequence order: short duration (ms), short left, top, width, height
//   (the filled rectangle, relative to the sprite's x,y), int colour (0xRRGGBB), byte boxCount,
//   per box: byte present (0 = absent, nothing follows), then Frame.read
//   (short left, top, width, height, byte flags; relative to the sprite's x,y).
// Frames are numbered in file order; frameIds maps a position (getFrameIndex) to a frame id.
public final class Animation {

	public byte[] frameIds;

	public byte palette;

	private int[] seqStart;

	private int[] seqTotal;

	// per frame: duration, left, top, width, height
	private short[][] frames;

	private int[] colour;

	private Frame[][] boxes;

	public Animation(byte[] data, int unused, boolean flag) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int seqCount = in.readShort();
			seqStart = new int[seqCount + 1];
			seqTotal = new int[seqCount];
			for (int s = 0; s < seqCount; s++) {
				seqStart[s + 1] = seqStart[s] + in.readShort();
			}
			int n = seqStart[seqCount];
			frames = new short[n][5];
			colour = new int[n];
			boxes = new Frame[n][];
			frameIds = new byte[n];
			for (int s = 0; s < seqCount; s++) {
				for (int i = seqStart[s]; i < seqStart[s + 1]; i++) {
					for (int k = 0; k < 5; k++) {
						frames[i][k] = in.readShort();
					}
					colour[i] = in.readInt();
					boxes[i] = new Frame[in.readByte()];
					for (int k = 0; k < boxes[i].length; k++) {
						if (in.readByte() != 0) {
							boxes[i][k] = new Frame();
							boxes[i][k].read(in);
						}
					}
					seqTotal[s] += frames[i][0];
					frameIds[i] = (byte) i;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// position (index into frameIds) of the frame shown at time t; the last frame once a non-looping sequence has ended
	public int getFrameIndex(int seq, long t, boolean loop) {
		int total = seqTotal[seq];
		if (t < 0 || total <= 0) {
			t = 0;
		} else if (loop) {
			t %= total;
		}
		int i = seqStart[seq];
		int last = seqStart[seq + 1] - 1;
		while (i < last && t >= frames[i][0]) {
			t -= frames[i][0];
			i++;
		}
		return i;
	}

	public boolean isFinished(int seq, int t) {
		return t >= seqTotal[seq];
	}

	// draws the frame shown at time t; returns -1 (drawing nothing) once a non-looping sequence has ended
	public int draw(Graphics g, int seq, long t, int x, int y, boolean loop) {
		if (!loop && t >= seqTotal[seq]) {
			return -1;
		}
		int i = getFrameIndex(seq, t, loop);
		drawFrame(g, frameIds[i] & 0xff, x, y, (byte) 0);
		return i - seqStart[seq];
	}

	// a palette other than 0 tints the colour (stunned, clones, trails)
	public void drawFrame(Graphics g, int frameId, int x, int y, byte flags) {
		short[] r = frames[frameId];
		g.setColor(palette == 0 ? colour[frameId] : colour[frameId] ^ (palette * 0x404040 & 0xffffff));
		g.fillRect(x + r[1], y + r[2], r[3], r[4]);
	}

	// box k of the frame shown at time t, null when that frame has no such box
	public Frame getFrame(int seq, long t, boolean loop, int box) {
		Frame[] b = boxes[getFrameIndex(seq, t, loop)];
		return box < b.length ? b[box] : null;
	}

	public Vector getBoxes(int seq, long t, boolean loop) {
		Frame[] b = boxes[getFrameIndex(seq, t, loop)];
		Vector v = new Vector();
		for (int i = 0; i < b.length; i++) {
			if (b[i] != null) {
				v.addElement(b[i]);
			}
		}
		return v;
	}

	public int getWidth(int seq, int n) {
		return frames[seqStart[seq] + n][3];
	}

	public int getHeight(int seq, int n) {
		return frames[seqStart[seq] + n][4];
	}

	public int getFrameWidth(int seq, long t, boolean loop) {
		return frames[getFrameIndex(seq, t, loop)][3];
	}

	public int getFrameHeight(int seq, long t, boolean loop) {
		return frames[getFrameIndex(seq, t, loop)][4];
	}

	public void setPalette(int p) {
		palette = (byte) p;
	}
}

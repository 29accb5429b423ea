/*
 * Reads jar resources by name: loadData copies a stream into a byte array and loadImage builds an
 * Image, both printing a message and returning null on failure instead of throwing.
 */
package z.playw.j2me.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

	private static ResourceLoader instance;

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	// the bytes of resource "/name" in the jar, or null when it is missing
	public byte[] loadData(String name) {
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			System.out.println("missing resource " + name);
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public Image loadImage(String name) {
		try {
			// The leading slash makes the name absolute from the jar root instead of relative to
			// this class's package.
			return Image.createImage("/" + name);
		} catch (Exception ex) {
			System.out.println("missing image " + name);
			return null;
		}
	}
}

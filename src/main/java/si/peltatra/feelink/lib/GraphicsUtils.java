package si.peltatra.feelink.lib;

import android.graphics.Bitmap;

/**
 * Bitmap helpers.
 */
public class GraphicsUtils {

	/**
	 * Returns a blurred copy of the bitmap (three box-blur passes per direction, which is close to a
	 * gaussian blur); the source is left as it is. A null bitmap or a radius below 1 gives null.
	 */
	public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
		if (sentBitmap == null || radius < 1)
			return null;

		Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);

		for (int pass = 0; pass < 3; pass++) {
			BoxBlur(pix, tmp, w, h, radius, true);
			BoxBlur(tmp, pix, w, h, radius, false);
		}

		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * One running-sum box blur along rows (horizontal) or columns; edge pixels are repeated.
	 */
	private static void BoxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int div = 2 * r + 1;

		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * w : line;
			int a = 0, rr = 0, g = 0, b = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[start + Clamp(i, len) * step];
				a += p >>> 24; rr += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			int half = div / 2;
			for (int i = 0; i < len; i++) {
				out[start + i * step] = (((a + half) / div) << 24) | (((rr + half) / div) << 16)
						| (((g + half) / div) << 8) | ((b + half) / div);
				int pOut = in[start + Clamp(i - r, len) * step];
				int pIn = in[start + Clamp(i + r + 1, len) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				rr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int Clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}

/*
 * Keeps decoded images in static hashtables keyed by string ids and draws them whole or as a
 * clipped rectangle of a larger sheet. initTables fills frameData (equal-width strips), frameInfo
 * (source rectangles) and namedIds, and lookups depend on it having run. Ids in namedIds stay
 * cached as one sheet image and are drawn through a clip window, not cut into separately cached
 * frames. loadImageFrame builds cache entries from a bundled PNG and alpha/palette bytes read
 * through Prefs, via decodeImage and applyPalette, and drawSprite calls it lazily on a cache miss.
 * Draw helpers that narrow the clip reset it to the shared clipX/clipY/clipWidth/clipHeight
 * afterwards, so the base clip must be changed through setClipRegion.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

/**
 * Caches and draws images and sprite frames.
 */
public class ImageCache {
	/**
	 * Cache from id to Image; a strip frame is stored under "id_frame", for example "1005_3".
	 * Filled by loadImageFrame, replaced by tintImages, emptied by clearImages and removeImage.
	 */
	public static final Hashtable images = new Hashtable();

	public static final Hashtable frameData = new Hashtable();	//0 = number of frames, 1 = frame width, 2 = frame height
	public static final Hashtable frameInfo = new Hashtable();	//0 = image id, 1234 = source rect (x, y, width, height)

	public static Image fallbackImage = null;

	public static int currentId = -1;
	public static Image offscreen;
	public static int scale = 1;
	/**
	 * When true, loadImageFrame tints each newly cached image with strength 255, which makes it
	 * grayscale (see tintPixels).
	 */
	public static boolean tinting = false;
	/**
	 * Base clip rectangle that drawing helpers restore after a temporary clip; the defaults cover
	 * a 240x320 area.
	 */
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipWidth = 240;
	public static int clipHeight = 320;
	/**
	 * 16x16 ARGB tiles, one int per pixel, filled by setAlphaLayer and setColorLayer and drawn by
	 * the matching draw methods.
	 */
	public static int[] alphaLayer = new int[256];
	public static int[] colorLayer = new int[256];
	public static boolean colorLayerOn = false;
	/**
	 * A negative value means no fade is active; Screen.drawFade draws this as an alpha level and
	 * lowers it by 255 / fadeStep per call, so fadeStep must not be zero.
	 */
	public static int fadeLevel = -1;
	public static int fadeStep = 1;

	public static boolean charTick = false;
	/**
	 * Used as a set: only the presence of a key is tested, and the empty-string values are never
	 * read.
	 */
	public static Hashtable namedIds = new Hashtable();

    /**
     * Registers the frame tables for sprite strips and sliced images.
     */
    public static void initTables() {
		// Strip entries follow the field comment above, so "1005" is 6 frames of 38x48 laid side
		// by side.
		frameData.put("209", new byte[]{2, 10, 12});
		frameData.put("1001", new byte[]{7, 9, 10});
		frameData.put("1002", new byte[]{6, 12, 12});
		frameData.put("1005", new byte[]{6, 38, 48});
		frameData.put("1007", new byte[]{1, 24, 24});
		frameData.put("1017", new byte[]{4, 14, 7});
		frameData.put("1024", new byte[]{4, 12, 12});
		
		frameData.put("1020", new byte[]{4, 8, 15});
		// Registering the strip id here makes it load as one image whose frames are shown by
		// shifting it under a clip window.
		namedIds.put("1020","");
		
		namedIds.put("1001","");
		namedIds.put("1002","");
		namedIds.put("1007","");
		namedIds.put("1017","");
		
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 12; x++) {
				// Keys run down each column first: key = x*3 + y + 1, so x=1, y=2 gives key 6 with
				// source (24, 48, 24, 24) on sheet 1000; the 12x3 grid uses keys 1..36.
				frameInfo.put("" + (x * 3 + y + 1), new int[]{1000, x * 24, y * 24, 24, 24});
			}
		}
		
		namedIds.put("1000","");
		
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++)
			{
				// Same 24x24 layout continuing after key 36: keys 37..45 on sheet 1025.
				frameInfo.put("" + (x * 3 + y + 1 + 36), new int[]{1025, x * 24, y * 24, 24, 24});
			}
		}
		
		namedIds.put("1025","");
		
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 14; x++)
			{
				// Continues after key 45: 14 columns give keys 46..87 on sheet 1027.
				frameInfo.put("" + (x * 3 + y + 1 + 45), new int[]{1027, x * 24, y * 24, 24, 24});
			}
		}

		namedIds.put("1027","");
		
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 8; x++)
			{
				// Continues after key 87: keys 88..111 on sheet 1029, as do the next two blocks
				// (112..135 and 136..159).
				frameInfo.put("" + (x * 3 + y + 1 + 87), new int[]{1029, x * 24, y * 24, 24, 24});
			}
		}
		
		namedIds.put("1029","");
		
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (x * 3 + y + 1 + 111), new int[]{1046, x * 24, y * 24, 24, 24});
			}
		}
		
		namedIds.put("1046","");
		
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (x * 3 + y + 1 + 135), new int[]{1047, x * 24, y * 24, 24, 24});
			}
		}

		namedIds.put("1047","");
		
		// Single-row sheets of eight 20x30 cells; keys 500..507 map to sheet 500 at x = 0..140.
		// Each following block shifts both key and sheet id by 8, so key 509 is sheet 508 at x=20.
		// These sheets are not in namedIds, so each key is cut out and cached under its own id.
		int offset = 0;
		for (int y = 0; y < 1; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (offset+500), new int[]{500, x * 20, y * 30, 20, 30});

				offset++;
			}
		}

		offset = 0;
		for (int y = 0; y < 1; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (offset+8 + 500), new int[]{508, x * 20, y * 30, 20, 30});

				offset++;
			}
		}

		offset = 0;
		for (int y = 0; y < 1; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (offset+16 + 500), new int[]{516, x * 20, y * 30, 20, 30});

				offset++;
			}
		}

		offset = 0;
		for (int y = 0; y < 1; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (offset+24 + 500), new int[]{524, x * 20, y * 30, 20, 30});

				offset++;
			}
		}

		offset = 0;
		for (int y = 0; y < 1; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (offset+32 + 500), new int[]{532, x * 20, y * 30, 20, 30});

				offset++;
			}
		}

		offset = 0;
		for (int y = 0; y < 1; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (offset+40 + 500), new int[]{540, x * 20, y * 30, 20, 30});

				offset++;
			}
		}

		offset = 0;
		for (int y = 0; y < 1; y++) {
			for (int x = 0; x < 8; x++)
			{
				frameInfo.put("" + (offset+48 + 500), new int[]{548, x * 20, y * 30, 20, 30});

				offset++;
			}
		}

		// Individual 20x30 cells on sheets 556 and 564; x advances by 20 per cell.
		frameInfo.put("556", new int[]{556, 0, 0, 20, 30});
		frameInfo.put("558", new int[]{556, 40, 0, 20, 30});

		frameInfo.put("559", new int[]{556, 60, 0, 20, 30});
		frameInfo.put("560", new int[]{556, 80, 0, 20, 30});
		frameInfo.put("561", new int[]{556, 100, 0, 20, 30});
		frameInfo.put("562", new int[]{556, 120, 0, 20, 30});
		frameInfo.put("563", new int[]{556, 140, 0, 20, 30});
		frameInfo.put("564", new int[]{564, 0, 0, 20, 30});
		frameInfo.put("565", new int[]{564, 20, 0, 20, 30});

		frameInfo.put("570", new int[]{564, 120, 0, 20, 30});
		frameInfo.put("571", new int[]{564, 140, 0, 20, 30});

		// 48x48 strips registered in namedIds: cached whole and drawn frame by frame through a
		// clip window.
		frameData.put("1010", new byte[]{5, 48, 48});
		namedIds.put("1010","");

		frameData.put("1011", new byte[]{10, 48, 48});
		namedIds.put("1011","");

		frameData.put("1018", new byte[]{10, 48, 48});
		namedIds.put("1018","");

		frameData.put("1022", new byte[]{10, 48, 48});
		namedIds.put("1022","");
		
		frameData.put("1031", new byte[]{6, 48, 48});
		namedIds.put("1031","");

		frameData.put("1032", new byte[]{5, 48, 48});
		namedIds.put("1032","");

		frameData.put("1033", new byte[]{4, 48, 48});
		namedIds.put("1033","");

		frameData.put("1034", new byte[]{5, 48, 48});
		namedIds.put("1034","");

		frameData.put("1050", new byte[]{5, 48, 48});
		namedIds.put("1050","");

		frameData.put("1051", new byte[]{10, 48, 48});
		namedIds.put("1051","");
		
		// Sheet 904 is cut into 72x20 rows: key 699 is row 0 and keys 700..706 are rows 1..7.
		frameInfo.put("700", new int[]{904, 0, 20, 72, 20});
		frameInfo.put("701", new int[]{904, 0, 40, 72, 20});
		frameInfo.put("702", new int[]{904, 0, 60, 72, 20});
		frameInfo.put("703", new int[]{904, 0, 80, 72, 20});
		frameInfo.put("704", new int[]{904, 0, 100, 72, 20});
		frameInfo.put("705", new int[]{904, 0, 120, 72, 20});
		frameInfo.put("706", new int[]{904, 0, 140, 72, 20});
		frameInfo.put("699", new int[]{904, 0, 0, 72, 20});
		namedIds.put("904","");
		for (int y = 0; y < 4; y++) {
			// Keys 707..710 take the narrower 60x20 rows at y = 160, 180, 200, 220.
			frameInfo.put("" + (y+9+698), new int[]{904, 0, 160 + y * 20, 60, 20});
		}
 
		// Each of these keys is a sheet of its own with the rectangle at its origin; none are in
		// namedIds, so each is cached under its key.
		frameInfo.put("401", new int[]{401, 0, 0, 23, 55});
		frameInfo.put("400", new int[]{400, 0, 0, 24, 59});
		frameInfo.put("402", new int[]{402, 0, 0, 20, 60});
		frameInfo.put("403", new int[]{403, 0, 0, 55, 32});
		frameInfo.put("404", new int[]{404, 0, 0, 68, 45});
		frameInfo.put("405", new int[]{405, 0, 0, 48, 40});
		frameInfo.put("406", new int[]{406, 0, 0, 24, 58});
		frameInfo.put("407", new int[]{407, 0, 0, 22, 56});
		frameInfo.put("408", new int[]{408, 0, 0, 22, 56});
		frameInfo.put("409", new int[]{409, 0, 0, 50, 50});
		frameInfo.put("410", new int[]{410, 0, 0, 70, 60});
		frameInfo.put("411", new int[]{411, 0, 0, 40, 64});
		frameInfo.put("412", new int[]{412, 0, 0, 50, 34});

		// Sheet 1014 cut into 24x14 rows, keys 600..607 at y = 0, 14, ..., 98.
		frameInfo.put("600", new int[]{1014, 0, 0, 24, 14});
		frameInfo.put("601", new int[]{1014, 0, 14, 24, 14});
		frameInfo.put("602", new int[]{1014, 0, 28, 24, 14});
		frameInfo.put("603", new int[]{1014, 0, 42, 24, 14});
		frameInfo.put("604", new int[]{1014, 0, 56, 24, 14});
		frameInfo.put("605", new int[]{1014, 0, 70, 24, 14});
		frameInfo.put("606", new int[]{1014, 0, 84, 24, 14});
		frameInfo.put("607", new int[]{1014, 0, 98, 24, 14});
		namedIds.put("1014","");

	}

	/**
	 * Width of the frameInfo source rectangle; 0 for ids that have only strip data or are unknown.
	 */
	public static final int getWidth(String id) {
		int[] data = (int[]) frameInfo.get(id);

		if (data != null) {
			return data[3];
		}
		return 0;
	}

	/**
	 * Height of the frameInfo source rectangle; 0 for ids not in frameInfo.
	 */
	public static final int getHeight(String id) {
		int[] data = (int[]) frameInfo.get(id);

		if (data != null) {
			return data[4];
		}
		return 0;
	}


	/**
	 * drawRect covers x..x+width, so the panel is painted in the (width-1)x(height-1) interior
	 * under a narrowed clip, and the base clip is then restored. attr 1 gives a white border; any
	 * other value gives gray.
	 */
	public static final void drawFrame(Graphics g, int x, int y, int width, int height, int attr) {
		if(attr == 1)
			g.setColor(255,255,255);
		else
			g.setColor(80,80,80);

		g.drawRect(x,y,width,height);
		g.clipRect(x+1,y+1,width-1,height-1);
		
		Main.drawPanel(g, x+1,y+1,width-1,height-1);
		
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void clearImages() {
		images.clear();
		// Requests collection so the released images can be freed.
		System.gc();
	}

	public static final void removeImage(String id) {
		images.remove(id);
	}

	/**
	 * Moves green and blue toward red by at most n each, never past it, and keeps alpha. Example:
	 * (200,100,250) with n=50 becomes (200,150,200); with n=255 both reach red, giving gray
	 * (200,200,200).
	 */
	public static void tintPixels(int[] src, int n) {
		int w = src.length;

		for (int i = 0; i < w; i++) {
			int a = 0;
			int rgb = (src[i] & 0x00FFFFFF);
			int alpha = (src[i] & 0xFF000000);
			int r2 = ((rgb & 0xFF0000) >> 16);
			int g2 = ((rgb & 0xFF00) >> 8);
			int b2 = (rgb & 0xFF);

			if (g2 > r2) {
				g2 -= n;

				if (g2 < r2) {
					g2 = r2;
				}
			} else if (g2 < r2) {
				g2 += n;

				if (g2 > r2) {
					g2 = r2;
				}
			}

			if (b2 > r2) {
				b2 -= n;

				if (b2 < r2) {
					b2 = r2;
				}
			} else if (b2 < r2) {
				b2 += n;

				if (b2 > r2) {
					b2 = r2;
				}
			}

			a |= (r2 << 16);
			a |= (g2 << 8);
			a |= (b2);

			// Adding alpha equals OR-ing it, since the low 24 bits and the top byte do not
			// overlap.
			src[i] = a + alpha;
		}
	}

	/**
	 * Black with alpha a in every pixel; only the low 8 bits of a survive the shift into the top
	 * byte.
	 */
	public static void setAlphaLayer(int a) {
		for (int i = 0; i < 256; i++) {
			alphaLayer[i] = a << 24;
		}
	}

	public static void setColorLayer(int a, int rgb) {
		for (int i = 0; i < 256; i++) {
			// rgb is OR-ed in, so any bits it has above the low 24 would merge with the alpha
			// byte.
			colorLayer[i] = (a << 24 | rgb);
		}
	}

	public static void drawColorLayer(Graphics g, int x, int y) {
		// Draws one 16x16 tile with per-pixel alpha; larger areas need repeated calls, as
		// Screen.drawFade does.
		g.drawRGB(colorLayer, 0, 16, x, y, 16, 16, true);
	}

	public static void drawAlphaLayer(Graphics g, int x, int y) {
		g.drawRGB(alphaLayer, 0, 16, x, y, 16, 16, true);
	}

	/**
	 * Replaces each cached image named in ids with a tinted RGB copy under the same key; ids not
	 * in the cache are skipped.
	 */
	public static void tintImages(int n, String[] ids) {
		for (int i = 0; i < ids.length; i++) {
			Image img = (Image) images.get(ids[i]);

			if (img != null) {
				int[] rgb = new int[img.getHeight() * img.getWidth()];

				img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

				tintPixels(rgb, n);

				Image img2 = Image.createRGBImage(rgb, img.getWidth(), img.getHeight(), true);

				img = null;

				images.remove(ids[i]);
				images.put(ids[i], img2);

				img2 = null;
				rgb = null;
			}
		}
	}

	/**
	 * data holds a 4-byte size header and then one alpha byte per pixel; palette holds two bytes
	 * per pixel. Each pixel gets its alpha plus the expanded palette colour or, with no palette,
	 * the RGB already in rgb (taken from the PNG).
	 */
	public static void applyPalette(int[] rgb, byte[] data, byte[] palette) {
		try {
			// palette entries are RGB565, high byte first
			int w = data.length - 4;
			int p = 0;

			for(int i = 0; i < w; i++) {
				int a = 0;
				// The signed byte is sign-extended, but after shifting left by 24 only its low 8
				// bits remain, so -1 becomes alpha 0xFF.
				byte alpha = data[i + 4];

				if(palette != null) {
					int r= 0;
					int g= 0;
					int b= 0;

					int rgb565 = 0;
					// p<<1 indexes the two-byte palette entry of pixel p.
					rgb565 |= (palette[p<<1] & 0x00FF) << 8;
					rgb565 |= (palette[(p<<1)+1] & 0x00FF) ;
					rgb565 &= 0x0000FFFF;

					// Scales the 5- and 6-bit channels to 0..255: 0xF800 gives (255,0,0) and
					// 0xFFFF gives (255,255,255).
					r = (rgb565 >> 11) * 255 / 31;
					g = ((rgb565 >> 5) & 0x003F) * 255/ 63;
					b = (rgb565 & 0x001F) * 255 / 31;

					a = (r & 0x000000ff) << 16;
					a |= (g & 0x000000ff) << 8;
					a |= (b & 0x000000ff);

					p++;
				} else
					a = rgb[i] & 0x00FFFFFF;

				rgb[i] = a + (alpha << 24);
			}

		} catch (Exception e) {
			// A short palette or rgb array stops the loop here; pixels not yet processed keep
			// their previous values.
			e.printStackTrace();
		}
	}

	public static final Image decodeImage(Image image, byte[] data, byte[] palette) {
		// Width and height are read big-endian from the header: bytes 0 and 24 give 24.
		int width = (data[1] & 0x00FF) + ((data[0] & 0x00FF) << 8);
		int height = (data[3] & 0x00FF) + ((data[2] & 0x00FF) << 8);
		int[] rgb = new int[width * height];

		if (image != null) {
			// Seeds rgb with the PNG's pixels so they show through when there is no palette; the
			// scanline uses the image's own width, so it must match the header width.
			image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		}

		applyPalette(rgb, data, palette);

		Image img = Image.createRGBImage(rgb, width, height, true);
		rgb = null;
		image = null;

		data = null;

		return img;
	}

	public static final boolean loadImageDefault(String id) {
		// Plain ids and ids in namedIds load as one image; other strips load each frame 1..count
		// under "id_frame", and this branch returns true whatever the per-frame results are.
		if (frameData.get(id) == null || namedIds.get(id) != null) {
			return loadImageFrame(id, -1);
		} else {
			byte[] info = (byte[]) frameData.get(id);

			for (int i = 0; i < info[0]; i++) {
				loadImageFrame(id, i+1);
			}
			return true;
		}
	}

    /**
     * Loads an image or one frame of a strip into the cache. A bundled PNG is
     * used as the base; when alpha data is found it is combined with the
     * palette data into an RGB image.
     */
    public static final boolean loadImageFrame(String id, int frame) {
		Image image = null;
		byte[] data = null;
		byte[] palette = null;

		// A negative frame checks the whole-image key and a positive frame checks "id_frame";
		// frame 0 skips both checks.
		if (frame < 0 && images.get(id) != null) {
			return true;
		}

		if (frame > 0 && images.get(id + "_" + frame) != null) {
			return true;
		}

		try {
			// The source is chosen in order: a frameInfo rectangle cut from sheet info[0] (cached
			// under id even when frame is given), then a strip frame for a positive frame,
			// otherwise the whole resource.
			if (frameInfo.get(id) != null) {
				int[] info = (int[]) frameInfo.get(id);

				try {

					image = Image.createImage("/" + info[0] + ".png");

					if (image != null) {
						// Crops the PNG to the source rectangle; a missing PNG is ignored so the
						// Prefs data alone can still build the image.
						image = Image.createImage(image, info[1], info[2], info[3], info[4], 0);
					}
				} catch (Exception e) {
				}

				// The first four bytes returned are read as the sheet's width and height and
				// passed to the palette read.
				data = Prefs.readFrame("/" + info[0] + "", info[1], info[2], info[3], info[4], 1, -1, -1);

				if(data != null) {
					int sw = ((data[1] & 0x00FF) + (data[0] & 0x00FF) * 256);
					int sh = ((data[3] & 0x00FF) + (data[2] & 0x00FF) * 256);

					palette = Prefs.readFrame("/" + info[0] + "", info[1], info[2], info[3], info[4], 2,sw, sh);

					// Rewrites the header with the rectangle's size, big-endian (24 becomes 0,
					// 24), so decodeImage builds a crop-sized image.
					data[0] = (byte)(info[3] / 256);
					data[1] = (byte)(info[3] % 256);

					data[2] = (byte)(info[4] / 256);
					data[3] = (byte)(info[4] % 256);
				}

			} else if (frame > 0) {
				// If id has no strip data, strip is null and the exception below makes the call
				// return false.
				byte[] strip = (byte[]) frameData.get(id);

				try {

					image = Image.createImage("/" + id + ".png");
					if (image != null) {
						// Frame n (1-based) starts at x = (n-1) * frame width: frame 3 of "1005"
						// is cut at x=76, 38x48.
						image = Image.createImage(image, (frame - 1) * strip[1], 0, strip[1], strip[2], 0);
					}
				} catch (Exception e) {
				}

				int len = strip[1] * strip[2];

				// len is the pixel count of one frame; the alpha range starts at (frame-1)*len and
				// the palette range at twice that, since each palette entry has two bytes.
				data = Prefs.readRange("/" + id + "", (frame - 1) * len, len, 4);
				palette = Prefs.readRange("/" + id + "", (frame - 1) * len * 2, len * 2, 0);


				if(data != null) {
					data[0] = (byte)(strip[1] / 256);
					data[1] = (byte)(strip[1] % 256);

					data[2] = (byte)(strip[2] / 256);
					data[3] = (byte)(strip[2] % 256);
				}

				// Cached as "id_frame" to match the cache check above and drawSprite's lookup.
				id += "_" + frame;
			} else {
				try {
					image = Image.createImage("/" + id + ".png");
				} catch (Exception e) {
				}

				// The data is split as a 4-byte header, len alpha bytes, then 2*len palette bytes;
				// a 10x10 image has alpha at 4..103 and palette at 104..303.
				data = Prefs.readAll("/" + id + "");

				if(data != null) {
					int len = ((data[1] & 0x00FF) + (data[0] & 0x00FF) * 256) * ((data[3] & 0x00FF) + (data[2] & 0x00FF) * 256);

					palette = new byte[len * 2];
					System.arraycopy(data, 4 + len, palette, 0, len * 2);

					byte[] alpha = new byte[4 + len];
					System.arraycopy(data, 0, alpha, 0, 4 + len);
					data = alpha;
				}
			}

			// Without alpha data, the plain PNG is cached as it is.
			if (data != null) {
				image = decodeImage(image, data, palette);

				data = null;
				palette = null;

				System.gc();
			}

			if (image != null) {
				images.put(id, image);

				if (tinting) {
					// Tinting right after caching replaces the fresh entry with its tinted copy.
					tintImages(255, new String[]{id});
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the base clip that every draw helper here restores to.
	 */
	public static void setClipRegion(Graphics g, int x, int y, int width, int height) {
		clipX = x;
		clipY = y;

		clipWidth = width;
		clipHeight = height;

		g.setClip(x, y, width, height);
	}

	/**
	 * Draws within the current clip, intersected with the sprite's window.
	 */
	public static final void drawSpriteAt(Graphics g, int id, int frame, int x, int y, int anchor) {
		drawSprite(g,id,frame,x,y,anchor,true);
	}
	public static final void drawSprite(Graphics g, int id, int frame, int x, int y, int anchor, boolean clip) {
		// With clip false, the clip is widened so the sprite can be drawn outside the base clip;
		// it is restored at the end.
		if(!clip)
			g.setClip(0, 0, 1000, 1000);

		try {
			if (frameInfo.get("" + id) != null) {
				int[] info_image = (int[]) frameInfo.get("" + id);
				Image img = null;

				// If the source sheet is in namedIds, the whole sheet is cached under the sheet id
				// and shown through a window; otherwise the cut rectangle is cached under this id.
				String namedFrame = (String) namedIds.get("" + info_image[0]);

				if(namedFrame != null)
					img = (Image) images.get("" + info_image[0]);
				else
					img = (Image) images.get("" + id);

				if (img == null) {
					if(namedFrame != null) {
						loadImageFrame("" + info_image[0], -1);
						img = (Image) images.get("" + info_image[0]);
					} else {
						loadImageFrame("" + id, -1);
						img = (Image) images.get("" + id);
					}
				}

				if(namedFrame != null) {
					int nx = x;
					int ny = y;

					// BOTTOM moves up by the height, HCENTER left by half the width and RIGHT left
					// by the full width; other anchor bits act as top-left. A 24x24 frame at
					// (100,200) with HCENTER|BOTTOM gets window (88,176).
					if ((anchor & Graphics.BOTTOM) != 0) {
						ny -= info_image[4];
					}

					if ((anchor & Graphics.HCENTER) != 0) {
						nx -= (info_image[3] >> 1);
					}

					if ((anchor & Graphics.RIGHT) != 0)
						nx -= info_image[3];

					if(clip)
						g.clipRect(nx, ny, info_image[3], info_image[4]);
					else
						g.setClip(nx, ny, info_image[3], info_image[4]);

					// Shifting the sheet by the source origin shows only the rectangle in the
					// window: key 6, source (24,48), draws the sheet at (nx-24, ny-48).
					g.drawImage(img, nx - info_image[1], ny - info_image[2], Graphics.LEFT|Graphics.TOP);
				} else
					g.drawImage(img, x, y, anchor);

				g.setClip(clipX,clipY,clipWidth,clipHeight);
			} else {

				String namedFrame = (String) namedIds.get("" + id);
				Image img;

				// Non-named strips use the per-frame "id_frame" cache; named strips and frame -1
				// use the whole image.
				if(frame >= 0 && namedFrame == null)
				{
					img = (Image) images.get("" + id + "_" + frame);
				}
				else
					img = (Image) images.get("" + id);

				if (img == null) {
					if(namedFrame != null || frame == -1) {
						loadImageFrame("" + id, -1);

						img = (Image) images.get("" + id);
					} else {
						loadImageFrame("" + id, frame);

						img = (Image) images.get("" + id + "_" + frame);
					}
				}

				if (img != null) {
					if (frame == -1) {
						g.drawImage(img, x, y, anchor);
					} else if(frame > 0) {
						if(namedFrame != null) {
							byte[] info = (byte[]) frameData.get("" + id);

							if (info != null && info[0] != -1) {
								int nx = x;
								int ny = y;

								// Same anchor handling as above, except that RIGHT is not applied
								// here.
								if ((anchor & Graphics.BOTTOM) != 0) {
									ny -= info[2];
								}

								if ((anchor & Graphics.HCENTER) != 0) {
									nx -= (info[1] >> 1);
								}


								if(clip)
									g.clipRect(nx, ny, info[1], info[2]);
								else
									g.setClip(nx, ny, info[1], info[2]);

								// Frames beyond the count are not drawn; otherwise the strip
								// slides left by (frame-1) frame widths, so "1010" frame 3 is
								// drawn at nx-96.
								if (info[0] >= frame)
									g.drawImage(img, nx - info[1] * (frame - 1), ny, Graphics.LEFT|Graphics.TOP);

								g.setClip(clipX,clipY,clipWidth,clipHeight);
							}

							info = null;
						} else
							g.drawImage(img, x, y, anchor);
					}


					img = null;
				}
			}
		} catch (Exception e) {
			// On any exception nothing more is drawn and the base clip is restored.
			g.setClip(clipX,clipY,clipWidth,clipHeight);
		}
		if(!clip)
			g.setClip(clipX,clipY,clipWidth,clipHeight);
	}

	public static final Image getCachedImage(String id, int frame) {
		Image image = null;

		// Only whole images are returned; any other frame gives null even when "id_frame" is
		// cached.
		if (frame == -1) {
			if ((image = (Image) images.get(id)) != null) {
				return image;
			}
		}
		return null;
	}

	public static final void createOffscreen(int w, int h) {
		// Drops the previous buffer before allocating the new mutable image.
		releaseOffscreen();

		offscreen = Image.createImage(w, h);
	}

	public static final Graphics getOffscreenGraphics() {
		if (offscreen != null) {
			// Returns null until createOffscreen has been called.
			return offscreen.getGraphics();
		}
		return null;
	}

	/**
	 * Draws the offscreen image at the given position, clipped to the given rectangle.
	 */
	public static final void drawOffscreen(Graphics g, int dx, int dy, int srcX, int srcY, int srcW, int srcH) {
		// The rectangle is in destination coordinates and is intersected with the current clip,
		// while the image itself is placed at dx, dy.
		g.clipRect(srcX, srcY, srcW, srcH);
		g.drawImage(offscreen, dx, dy, Graphics.LEFT | Graphics.TOP);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final void releaseOffscreen() {
		if (offscreen != null) {
			offscreen = null;
			System.gc();
		}
	}

    public static final void openScreen(Main parent, Screen screen, int transition) {
		// Transition counters are reset before the switch; setScreen ignores a null screen.
		Main.gameCanvas.transitionType = transition;
		Main.gameCanvas.frameCounter = 0;
		Main.gameCanvas.transitionProgress = 0;

		setScreen(parent, screen);
	}

	public static final void setScreen(Main parent, Screen screen) {
		if(screen != null)
			screen.attach(parent, screen);
	}

	public static final void applyFont(Graphics g) {
		// Small bold system font.
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
	}

	public static void drawOutlinedString(Graphics g, String txt, int x, int y, int color, int borderColor, int align) {

		// A negative borderColor skips the outline; the four 1-pixel offsets are drawn first so
		// the main text lies on top.
		if (borderColor >= 0) {
			g.setColor(borderColor);
			g.drawString(txt, x + 1, y, align);
			g.drawString(txt, x - 1, y, align);
			g.drawString(txt, x, y + 1, align);
			g.drawString(txt, x, y - 1, align);
		}

		g.setColor(color);
		g.drawString(txt, x, y, align);
	}
}

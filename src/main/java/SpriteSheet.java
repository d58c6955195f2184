import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds per-frame sprite data read from images.bin and up to four page images. All state is
 * static, so constructing another instance reloads the shared tables.
 */
public final class SpriteSheet {
	public static Image pageImages[];
	public static int   clipY = -1;			// Y coordinate to clip at

	/* Sprite information arrays */
	public static byte imagesCount = 0;
	public static byte ofsX[];
	public static byte ofsY[];
	public static byte wArr[];
	public static byte hArr[];
	public static byte fX[];
	public static byte fY[];
	public static byte pl[];

	public SpriteSheet()
	{
		DataInputStream dis;
		byte b[] = new byte[1];

		/* Load our source image(s) */
		pageImages = new Image[4];
		for (int i=0; i<4; i++) {
			/* Load our page */
			try {
				// A page that fails to load leaves its slot null; frames pointing at it through pl
				// only fail when drawn.
				pageImages[i]=Image.createImage("/page"+i+".png");
			}
			catch (Exception e) {
			}
		}
		
		/* Read in our sprite information */
		try {
			dis = new DataInputStream(this.getClass().getResourceAsStream("/images.bin"));
			
			/* Read our image count */
			dis.read(b, 0, 1);
			// The count is a signed byte, so the file can describe at most 127 frames.
			imagesCount = b[0];
			
			/* Now read our arrays */
			ofsX = new byte[imagesCount];
			// The tables are stored back to back in this order (ofsX, ofsY, wArr, hArr, fX, fY,
			// pl), each imagesCount bytes long; changing the read order misaligns every table.
			dis.readFully(ofsX, 0, imagesCount);

			ofsY = new byte[imagesCount];
			dis.readFully(ofsY, 0, imagesCount);

			wArr = new byte[imagesCount];
			dis.readFully(wArr, 0, imagesCount);

			hArr = new byte[imagesCount];
			dis.readFully(hArr, 0, imagesCount);

			fX = new byte[imagesCount];
			dis.readFully(fX, 0, imagesCount);

			fY = new byte[imagesCount];
			dis.readFully(fY, 0, imagesCount);

			pl = new byte[imagesCount];
			dis.readFully(pl, 0, imagesCount);
			
			/* Close stream */
			dis.close();
		}
		catch (Exception e) {
			
		}
	}
	
	/* Draw a frame offset by its frame origin, clipped at clipY if set */
	public final void drawFrameClipped(Graphics g, int draw_x, int draw_y, int frameToPaint)
	{
		// Widths and heights are signed bytes, so values above 127 read back negative.
		int nLineHeight = hArr[frameToPaint];
		/* Set our clipping region */
		draw_x-=fX[frameToPaint];
		// fX/fY shift the point so the given position is the frame's origin, e.g. draw_y 50 with
		// fY 10 puts the top edge at 40.
		draw_y-=fY[frameToPaint];
		if (clipY != -1)
		{
			// The frame starts at or below the clip line, so nothing of it is visible.
			if (draw_y >= clipY) {
				return;
			}
			else if ((draw_y+nLineHeight) >= clipY) {
				// The frame straddles clipY and only the part above it is shown, e.g. top 40,
				// height 20, clipY 50 gives a 10-pixel-high clip.
				g.setClip(draw_x, draw_y, wArr[frameToPaint], clipY - draw_y);
			}
			else {
				g.setClip(draw_x, draw_y, wArr[frameToPaint], nLineHeight);
			}
		}
		else /* Default */
		{
			g.setClip(draw_x, draw_y, wArr[frameToPaint], nLineHeight);
		}

		// The whole page is drawn shifted by the frame's position within it; the clip set above
		// leaves only this frame's rectangle visible.
		g.drawImage(pageImages[pl[frameToPaint]],draw_x-ofsX[frameToPaint], draw_y-ofsY[frameToPaint], 0);
	}

	/* Draw a frame at the given position without origin offset */
	public static final void drawFrame (Graphics g, int draw_x, int draw_y, int frameToPaint)
	{
		// Any exception here, such as a bad index or an unloaded page, skips the frame without
		// drawing.
		try {
			final int nLineHeight = hArr[frameToPaint];

			g.setClip(draw_x, draw_y, wArr[frameToPaint], nLineHeight);
			g.drawImage(pageImages[pl[frameToPaint]], draw_x-ofsX[frameToPaint], draw_y-ofsY[frameToPaint], 0);
		}
		catch (Exception e) {
		}
	}

	public final int getWidth(int frame)
	{
		return wArr[frame];
	}
	
	public final int getHeight(int frame)
	{
		return hArr[frame];
	}
	
	/* Release the page images to free memory */
	public static final void releaseImages()
	{
		int i;

		for (i=0; i<4; i++)
			pageImages[i] = null;
		System.gc();
	}

}

/*
 * Builds a full-screen panel shown before a race: the constructor loads localized label strings, a
 * background image and three track images, and fills a translucent pixel buffer. paint layers the
 * background, an OK button, the translucent text box, the picture for Formula's current level and
 * label text chosen by level and championship mode. A confirm key moves state from 0 to 1, and
 * each later paint advances it, loading the race at state 3 and showing it once Formula reports it
 * loaded.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen pre-race panel: draws the menu background, a translucent text box, an OK button and
 * the labels for the level in Formula.level.
 */
public final class MenuCanvas2 extends Canvas
{
	InputStream stream;
	byte[] bytes;
	StringBuffer text;
	/**
	 * Only slots 0 to 45 are filled by the constructor; the rest stay null.
	 */
	String[] labels = new String[100];
	/**
	 * Nothing in this class changes it, so the box stays at y 39.
	 */
	int scrollOffset;
	Image background;
	int frameCount;
	int state;
	Image[] trackImages = new Image[3];

	public MenuCanvas2()
	{
		this.setFullScreenMode(true);

		Image tmpImg = Image.createImage(122, 100);
		Graphics tmpG = tmpImg.getGraphics();
		tmpG.setColor(0,0,0);
		tmpG.fillRoundRect(0, 0, 122 , 100, 20, 20);


		pixels = new int[tmpImg.getWidth() * tmpImg.getHeight()];
		tmpImg.getRGB(pixels, 0, tmpImg.getWidth(), 0, 0, tmpImg.getWidth(), tmpImg.getHeight());

		// semi-transparent black panel
		for (int i = 0; i < tmpImg.getWidth() * tmpImg.getHeight() ; i++)
		{
			// Overwrites every pixel, rounded corners included, with alpha 0x99 black, so the box
			// drawn by drawRGB is a uniform translucent rectangle.
			pixels[i] = 0x99000000;
		}


		try
		{
			stream = getClass().getResourceAsStream("/text" + Formula.getInstance().languageCodes[Formula.getInstance().languageIndex] + ".txt");
			bytes = new byte[stream.available()];
			new DataInputStream(stream).readFully(bytes);
			stream.close();
			text = new StringBuffer(new String(bytes, "UTF-8"));

			int start = 1, stop = 1, index = 0;
			// Parsing starts at index 1, skipping the first character; the first loop pass
			// overwrites this seed value.
			labels[index] = text.charAt(1) + "";

			for (int i = 1; i < 46; i++) labels[i] = "";
			// labels are separated by '_'
			while (stop != text.length() && index != 46)
			{
				while (text.charAt(stop) != '_' && stop != text.length() - 1) stop++;
				// Each piece runs from start up to, not including, stop; text "Xab_cd_" yields
				// "ab" then "cd", after which stop equals the length and the loop ends.
				char[] buffer = new char[stop - start];
				text.getChars(start, stop, buffer, 0);
				labels[index] = new String(buffer);
				stop++;
				index++;
				start = stop;
			}


			stream = getClass().getResourceAsStream("/res/menu_pic.png");
			bytes = new byte[stream.available()];
			new DataInputStream(stream).readFully(bytes);
			stream.close();

			// The first 100 bytes of the resource are skipped when decoding.
			background = Image.createImage(bytes, 100, bytes.length - 100);

			trackImages[0] = Image.createImage("/res/track1.png");
			trackImages[1] = Image.createImage("/res/track2.png");
			trackImages[2] = Image.createImage("/res/track3.png");
		}
		catch(Exception e)
		{
			// Any field not yet assigned when the failure occurs stays null.
			e.printStackTrace();
		}
	}

	protected final void paint(Graphics g)
	{
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		int h = getHeight();

		g.setColor(0, 0, 0);
		// On a 176 by 208 screen this frame starts at x 127, y 188, and is 47 by 17 pixels.
		g.fillRoundRect(getWidth() - 2 - 45 - 2, h - 6 * 4 + 6 - 2, 47, 17, 18, 8);
		g.setColor(100, 100, 100);
		g.drawRoundRect(getWidth() - 2 - 45 - 2, h - 6 * 4 + 6 - 2, 47, 17, 18, 8);
		g.setColor(230, 230, 230);
		g.drawRoundRect(getWidth() - 1 - 45 - 2, h - 6 * 4 + 7 - 2, 45, 15, 18, 8);

		g.setColor(255, 255, 255);
		// Scan length 122 matches the buffer width; the top edge works out to 39 plus
		// scrollOffset.
		g.drawRGB(pixels, 0, 122, 4, 59 + scrollOffset + 5 + 2 - 27, 122, 100, true);

		g.setColor(130, 130, 130);
		g.drawRoundRect(1, 59 + scrollOffset + 5 + 2 - 27, 124, 100, 20, 20);
		g.setColor(230, 230, 230);
		g.drawRoundRect(3, 59 + 2 + scrollOffset + 5 + 2 - 27, 120, 96, 20, 20);

		if (state == 0) g.setColor(0xffffff);
		else g.setColor(100, 100, 100);
		g.drawString("OK", getWidth() - 24, h - 6 + 3, Graphics.BOTTOM | Graphics.HCENTER);

		g.setColor(0xffffff);
		// level must be 1 to 3 or this index goes out of range.
		g.drawImage(trackImages[Formula.getInstance().level - 1], 6, 68, Graphics.TOP | Graphics.LEFT);

		// Shifts the text below so a string drawn at 80,70 lands at 45,43; the matching translate
		// afterwards restores the origin.
		g.translate(-35, -27);

		if(Formula.getInstance().championship)
		{
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			if (Formula.getInstance().level == 2)
			{
				g.drawString(labels[16] + " 1", 80, 70, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[17], 80, 90, Graphics.TOP | Graphics.LEFT);

				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				g.drawString(labels[38], 80, 110, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[42], 80, 130, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[43], 80, 150, Graphics.TOP | Graphics.LEFT);
			}
			if (Formula.getInstance().level == 1)
			{
				g.drawString(labels[16] + " 2", 80, 70, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[18], 80, 90, Graphics.TOP | Graphics.LEFT);

				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

				g.drawString(labels[39], 80, 110, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[42], 80, 130, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[43], 80, 150, Graphics.TOP | Graphics.LEFT);
			}
			if (Formula.getInstance().level == 3)
			{
				g.drawString(labels[16] + " 3", 80, 70, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[25], 80, 90, Graphics.TOP | Graphics.LEFT);

				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

				g.drawString(labels[40], 80, 110, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[41], 80, 122, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[42], 80, 134, Graphics.TOP | Graphics.LEFT);
				g.drawString(labels[43], 80, 146, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			g.drawString(labels[16] + " 1", 80, 70, Graphics.TOP | Graphics.LEFT);
			g.drawString(labels[17], 80, 90, Graphics.TOP | Graphics.LEFT);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString(labels[11], 80, 110, Graphics.TOP | Graphics.LEFT);
		}
		g.translate(35, 27);
		frameCount ++;
		if (state == 3) Formula.getInstance().loadRace();
		if (Formula.getInstance().raceLoaded && state >= 2) Formula.getInstance().showRace();
		// After OK, state counts up once per repaint; at 3 the race is loaded, and once it is
		// loaded showRace runs from state 2 on.
		if (state > 0) state++;
	}

	public final void keyPressed(int keyCode)
	{
		// The method does not repaint, so state only advances on the next paint; another press
		// during the countdown sets it back to 1.
		if (keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7) state = 1;
	}
	int[] pixels;
}

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash sequence. A promo image is shown for 4 s, then the logo slides in, then the menu
 * opens.
 */
public final class SplashScreen extends Canvas {

	Image promoImage;
	boolean showPromo = true;
	int startTime;
	Image logoImage;
	boolean showLogo;
	int x;

	public SplashScreen() {
		setFullScreenMode(true);
		try {
			loadImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Truncating to int still gives correct differences, because int subtraction wraps around.
		startTime = (int) System.currentTimeMillis();
	}

	private void loadImages() throws Exception {

		try {
			promoImage = Image.createImage("/reclama.png");
			logoImage = Image.createImage("/logo.png");

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Paints current screen with its components
	 * 
	 * @param g
	 *            {@link Graphics} instance used to paint with
	 */
	protected void paint(Graphics g) {

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (showPromo) {
			g.drawImage(promoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (((int) System.currentTimeMillis() - startTime) >= 4000) {
				showPromo = false;
				showLogo = true;
			}
		} else if (showLogo) {
			if (x < 128) {
				x += 4;
			} else {
				// This call runs on every paint after x reaches 128, so each repaint creates a new
				// menu until this canvas stops being painted.
				showMenu();
			}
			// Example: the logo's x moves from 130 down to 2 in steps of 4, which takes 32 frames.
			g.drawImage(logoImage, 130 - x, 44, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(255, 0, 0);

		g.setColor(0, 0, 0);

	}

	public void keyReleased(int keyCode) {
	}

	public void keyPressed(int keyCode) {

	}

	private static void showMenu() {
		Formula.getInstance().showMenu();
	}

}

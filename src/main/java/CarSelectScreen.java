/*
 * Shows a spinning 3D car for picking one of three cars, with a 2D menu drawn over the rendered
 * scene. The constructor builds everything once: it loads a world scene and one car model, splits
 * the model into chassis, wheel and detail meshes under a spinning group, loads the selected car's
 * texture, the UI images and a '_'-separated string table, then adds an ambient light. Formula's
 * timer calls repaint, so paint runs every 40 ms. Each paint spins the car and renders the scene,
 * and if a car change is under way it also slides the camera off one side and back in from the
 * other, swapping the chassis texture while the car is out of view. keyPressed changes Formula's
 * currentcar to start that slide, and opens the panel only for a car that GameSettings marks as
 * unlocked.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class CarSelectScreen extends Canvas {
	private Graphics3D renderer;
	/**
	 * Replaced by the loaded world in loadScene; if loading throws first, the light is added to
	 * this empty world instead.
	 */
	World scene = new World();
	private Light light;
	/**
	 * Camera X offset during a car change, moving in 0.5 steps between -17 and 17; 0 is the
	 * resting, centred position.
	 */
	float cameraX;

	private Background background = new Background();
	private Camera camera = new Camera();

	float offsetX;
	float offsetY;
	/**
	 * Degrees the car group turns about Z on every paint.
	 */
	float spinSpeed = 5;

	float[] cameraPosition = new float[3];

	Mesh bodyMesh;

	/**
	 * loadScene fills only index 0 of these arrays.
	 */
	Mesh[] chassisMeshes = new Mesh[6];
	Mesh[][] wheelMeshes = new Mesh[2][4];
	Mesh[][] detailMeshes = new Mesh[2][4];
	Appearance car1Appearance;

	StringBuffer textBuffer;
	String[] strings = new String[150];
	Image rightArrow, leftArrow;
	Image lockImage;
	/**
	 * While animating is true, the left and right keys are ignored; animDirection true moves the
	 * camera toward +X.
	 */
	boolean animating, animDirection;
	Texture2D carTexture;
	Image menuBackground;
	Image2D carImage2D;
	Image carImage;
	Group carGroup = new Group();
	Group[] carGroups = new Group[6];
	InputStream is;
	byte[] data;

	public CarSelectScreen() {
		setFullScreenMode(true);
		try {
			loadScene();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// create light for later rendering
		light = new Light();
		light.setColor(0xFFFFFF);
		light.setIntensity(1.9f);
		light.setMode(Light.AMBIENT);
		// The light is added after loadScene so that it goes into the loaded world, not the one
		// replaced there.
		scene.addChild(light);
	}

	private void loadScene() throws Exception {
		// initialize 3D engine renderer
		renderer = Graphics3D.getInstance();
		scene = (World) Loader.load("/res/rot.m3g")[0];

		// set up 3d camera
		
		camera.setPerspective(55, (float) getWidth() / (float) getHeight(), 1f,
				200.0f);
		
		scene.setActiveCamera(camera);

		for (int index = 0; index < 1; index++) {
			carGroups[index] = new Group();

			World carScene = (World) Loader.load("/res/cars/"
					+ Formula.getInstance().cars[index] + ".m3g")[0];

			// find looks up objects by their user ID inside the loaded file.
			chassisMeshes[index] = (Mesh) carScene.find(28);
			wheelMeshes[index][0] = (Mesh) carScene.find(12);
			wheelMeshes[index][1] = (Mesh) carScene.find(18);
			wheelMeshes[index][2] = (Mesh) carScene.find(34);
			wheelMeshes[index][3] = (Mesh) carScene.find(40);

			// Only the fourth wheel is shifted, by 8 units along Y in its own frame.
			wheelMeshes[index][3].translate(0, 8, 0);

			detailMeshes[index][0] = (Mesh) carScene.find(50);
			detailMeshes[index][1] = (Mesh) carScene.find(56);
			detailMeshes[index][2] = (Mesh) carScene.find(62);
			detailMeshes[index][3] = (Mesh) carScene.find(68);

			for (int i = 0; i < 4; i++) {
				// Each detail mesh gets alpha blending set on its own Appearance.
				Appearance appearance = detailMeshes[index][i]
						.getAppearance(0);

				CompositingMode mode = new CompositingMode();

				mode.setBlending(CompositingMode.ALPHA);
				appearance.setCompositingMode(mode);
				detailMeshes[index][i].setAppearance(0, appearance);
			}
			// An M3G node may have only one parent, so each mesh is detached from carScene before
			// addChild, which would otherwise throw.
			carScene.removeChild(chassisMeshes[index]);
			for (int i = 0; i < 4; i++) {
				carScene.removeChild(wheelMeshes[index][i]);
				carScene.removeChild(detailMeshes[index][i]);
				carGroups[index].addChild(wheelMeshes[index][i]);
				carGroups[index].addChild(detailMeshes[index][i]);
			}
			carGroups[index].addChild(chassisMeshes[index]);
			carGroup.addChild(carGroups[index]);

			// The group starts hidden and is scaled to 0.16; index 0 is enabled again once its
			// texture is set.
			carGroups[index].setRenderingEnable(false);
			carGroups[index].setTranslation(0, 0, 0);
			carGroups[index].setScale(.16f, .16f, .16f);
		}
		is = getClass().getResourceAsStream(
				"/res/cars/"
						+ Formula.getInstance().carTextures[Formula.getInstance().currentcar]
						+ "_.png");
		// available() is taken as the full resource length, and readFully fills exactly that many
		// bytes.
		data = new byte[is.available()];
		new DataInputStream(is).readFully(data);
		is.close();
		// The image is decoded from byte 100 onward, so the first 100 bytes of the file are
		// ignored.
		carImage = Image.createImage(data, 100, data.length - 100);
		carImage2D = new Image2D(Image2D.RGB, carImage);
		carTexture = new Texture2D(carImage2D);

		car1Appearance = chassisMeshes[0].getAppearance(0);
		car1Appearance.setTexture(0, carTexture);
		chassisMeshes[0].setAppearance(0, car1Appearance);

		carGroups[0].setRenderingEnable(true);

		// The mesh with ID 12 in the menu world is placed and then hidden near the end of this
		// method.
		bodyMesh = (Mesh) scene.find(12);

		scene.addChild(camera);

		scene.addChild(carGroup);

		lockImage = Image.createImage("/res/locked.png");
		leftArrow = Image.createImage("/res/s_left.png");
		rightArrow = Image.createImage("/res/s_right.png");

		is = getClass().getResourceAsStream("/res/menu_pic.png");
		data = new byte[is.available()];
		new DataInputStream(is).readFully(data);
		is.close();
		menuBackground = Image.createImage(data, 100, data.length - 100);

		try {
			is = getClass().getResourceAsStream(
					"/text" + Formula.getInstance().languageCodes[Formula.getInstance().languageIndex]
							+ ".txt");
			data = new byte[is.available()];
			new DataInputStream(is).readFully(data);
			is.close();

			textBuffer = new StringBuffer(new String(data, "UTF-8"));

			// extracting language strings from the file
			int i = 1, j = i, counter = 0;
			// This placeholder is overwritten by the loop's first entry.
			strings[counter] = "" + textBuffer.charAt(1);

			// Entries 1 to 113 start as empty strings, so a short or failed file draws blanks
			// instead of nulls.
			for (int m = 1; m < 114; ++m) {
				strings[m] = "";
			}
			// Character 0 is skipped, and j marks where each entry starts. For "Xab_cd_e", the
			// loop stores "ab" from 1 to 3, then "cd" from 4 to 6. It then stops the scan at the
			// last index 7 and stores "" because getChars excludes i. At most 114 entries are
			// stored.
			while (i != textBuffer.length() && counter != 114) {

				while (textBuffer.charAt(i) != '_' && i != textBuffer.length() - 1) {
					i++;
				}

				char[] c = new char[i - j];
				textBuffer.getChars(j, i, c, 0);

				strings[counter++] = new String(c);
				i++;
				j = i;

			}
		} catch (Exception e) {
			/* No need to throw exception here */
		}

		camera.setOrientation(90, 1, 0, 0);

		camera.getTranslation(cameraPosition);
		offsetX = cameraPosition[0];
		offsetY = cameraPosition[1];

		offsetX = 0;
		offsetY = 0;

		Image image = Image.createImage(122, 95);
		Graphics g = image.getGraphics();
		g.setColor(0x000000);

		g.fillRoundRect(0, 0, 122, 95, 20, 20);

		int[] pixel = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixel, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight());
		for (int i = 0; i < image.getWidth() * image.getHeight(); i++) {
			// The loop replaces every pixel read back, so the result is a uniform grey with alpha
			// 0xBB.
			pixel[i] = 0xBB666666;
		}

		// A screen-sized composite that becomes the scene background, so it is drawn behind every
		// 3D frame.
		Image backgroundImage = Image.createImage(getWidth(), getHeight());
		Graphics backgroundGraphics = backgroundImage.getGraphics();

		backgroundGraphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		backgroundGraphics.setColor(230, 230, 230);
		backgroundGraphics.drawRoundRect(3, 41, 120, 91, 20, 20);

		// With processAlpha true, the translucent grey is blended over the menu picture inside the
		// box.
		backgroundGraphics.drawRGB(pixel, 0, 122, 4, 39, 122, 95, true);

		backgroundGraphics.setColor(0x828282);
		backgroundGraphics.drawRoundRect(1, 39, 124, 95, 20, 20);
		backgroundGraphics.setColor(0xe6e6e6);
		backgroundGraphics.drawRoundRect(3, 41, 120, 91, 20, 20);
		backgroundGraphics.drawRoundRect(4, 42, 118, 89, 20, 20);

		background.setImage(new Image2D(Image2D.RGB, backgroundImage));
		background.setColor(0);
		scene.setBackground(background);

		bodyMesh.setTranslation(0, 0, -1f);
		bodyMesh.setScale(.35f, .35f, .35f);
		bodyMesh.postRotate(90, 0, 0, 1);
		bodyMesh.setRenderingEnable(false);
		// The camera stays at Y -20 and Z 9.5; paint changes only X.
		camera.setTranslation(0, -20, 9.5f);
		camera.postRotate(-20, 1, 0, 0);

	}

	protected void paint(Graphics g) {

		// The car turns on every frame, whether or not a car change is under way.
		carGroup.postRotate(spinSpeed, 0, 0, 1);
		if (animating) {
			if (animDirection) {
				// Trace for the next car: cameraX goes 0.5, 1 ... 17 over 34 frames, jumps to -17,
				// then climbs back to 0 and stops. Steps of 0.5 are exact in float, so the == 0
				// test is reached.
				if (cameraX < 17) {
					cameraX += .5;
					if (cameraX == 0) {
						animating = false;
					}
				} else {
					cameraX = -17;
					// The texture is swapped while the camera is at the far edge. Any failure is
					// ignored and leaves the old texture.
					try {
						is = getClass()
								.getResourceAsStream(
										"/res/cars/"
												+ Formula.getInstance().carTextures[Formula.getInstance().currentcar]
												+ "_.png");
						data = new byte[is.available()];
						new DataInputStream(is).readFully(data);
						is.close();
						carImage = Image.createImage(data, 100, data.length - 100);

						carImage2D = new Image2D(Image2D.RGB, carImage);
						carTexture = new Texture2D(carImage2D);

						car1Appearance = chassisMeshes[0].getAppearance(0);
						car1Appearance.setTexture(0, carTexture);
						chassisMeshes[0].setAppearance(0, car1Appearance);
					} catch (Exception e) {
					}
				}

			} else {
				// This branch mirrors the one above: the camera moves toward -17, wraps to 17 and
				// climbs back to 0.
				if (cameraX > -17) {
					cameraX -= .5;
					if (cameraX == 0) {
						animating = false;
					}
				} else {
					cameraX = 17;
					try {
						is = getClass()
								.getResourceAsStream(
										"/res/cars/"
												+ Formula.getInstance().carTextures[Formula.getInstance().currentcar]
												+ "_.png");
						data = new byte[is.available()];
						new DataInputStream(is).readFully(data);
						is.close();
						carImage = Image.createImage(data, 100, data.length - 100);
						carImage2D = new Image2D(Image2D.RGB, carImage);
						carTexture = new Texture2D(carImage2D);

						car1Appearance = chassisMeshes[0].getAppearance(0);
						car1Appearance.setTexture(0, carTexture);
						chassisMeshes[0].setAppearance(0, car1Appearance);
					} catch (Exception e) {
					}
				}
			}
			// The camera is moved only during a car change.
			camera.setTranslation(cameraX, -20, 9.5f);
		}

		// bindTarget and releaseTarget must pair. The 2D drawing below comes after the release, so
		// it lands on top of the render.
		renderer.bindTarget(g);
		renderer.setViewport(0, 0, getWidth(), getHeight());
		renderer.render(scene);
		renderer.releaseTarget();

		int height = getHeight();

		// Lets draw bottom button soft keys

		// Soft Key Box
		int left_button_length = 47;
		int right_button_length = 47;

		int button_radius = 8;

		int button_height = 17;

		g.setColor(0, 0, 0);
		// The top is height - 20 and the box is 17 tall, so it ends 3 pixels above the bottom.
		g.fillRoundRect(0, height - 24 + 6 - 2, left_button_length,
				button_height, 18,
				button_radius);

		// Soft Key Box Border
		g.setColor(100, 100, 100);
		g.drawRoundRect(0, height - 24 + 6 - 2,
				left_button_length,
				button_height, 18,
				button_radius);

		g.setColor(0xe6e6e6);

		// Soft Key Box Inner Border
		g.drawRoundRect(1, height - 23 + 6 - 2,
				left_button_length - 2,
				button_height - 2, 18,
				button_radius);

		g.setColor(0, 0, 0);
		// left_button_length is used for the right box's X; it equals right_button_length (47).
		g.fillRoundRect(getWidth() - 2 - left_button_length, height - 24 + 6
				- 2, right_button_length, button_height,
				18, button_radius);

		// Soft Key Box Border
		g.setColor(100, 100, 100);
		g.drawRoundRect(getWidth() - 2 - left_button_length, height - 24 + 6
				- 2, right_button_length, button_height,
				18, button_radius);

		g.setColor(0xe6e6e6);

		// Soft Key Box Inner Border
		g.drawRoundRect(getWidth() - 1 - left_button_length, height - 23 + 6
				- 2, right_button_length - 2, button_height - 2,
				18, button_radius);

		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

		g.setColor(255, 255, 255);

		// strings[22] and strings[23] are the soft key labels.
		g.drawString(strings[22], 24, height - 6 + 3, Graphics.BOTTOM | Graphics.HCENTER);
		g.drawString(strings[23], getWidth() - 24, height - 6 + 3, Graphics.BOTTOM | Graphics.HCENTER);

		// Both arrows are drawn 5 pixels above the vertical centre, one at each side edge.
		g.drawImage(leftArrow, 2, height / 2 - 5, Graphics.TOP | Graphics.LEFT);
		g.drawImage(rightArrow, getWidth() - 2, height / 2 - 5,
				Graphics.RIGHT | Graphics.TOP);
		// Car 2 shows a lock while data[4] is 0.
		if (Formula.getInstance().currentcar == 2
				&& GameSettings.getInstance().data[4] == 0) {
			g.drawImage(lockImage, getWidth() / 2, getHeight() / 2,
					Graphics.HCENTER | Graphics.TOP);
		}

		// Heading

		String heading = "Car select";

		g.setColor(0xe6e6e6);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// The heading sits just above the grey box, whose border starts at Y 39.
		g.drawString(heading, 3, 27, Graphics.LEFT | Graphics.TOP);
	}

	public void keyReleased(int keyCode) {
	}

	public void keyPressed(int keyCode) {
		// Any of these codes moves to the next car, wrapping from 2 to 0; currentcar changes at
		// once, before the slide plays.
		if ((keyCode == -62 || keyCode == KEY_NUM6 || keyCode == -4)
				&& !animating) {
			if (Formula.getInstance().currentcar < 2) {
				Formula.getInstance().currentcar++;
				animating = true;
				animDirection = true;
			} else {
				Formula.getInstance().currentcar = 0;
				animating = true;
				animDirection = true;
			}
		}
		// Any of these codes moves to the previous car, wrapping from 0 to 2.
		if ((keyCode == -61 || keyCode == KEY_NUM4 || keyCode == -3)
				&& !animating) {
			if (Formula.getInstance().currentcar > 0) {
				Formula.getInstance().currentcar--;
				animating = true;
				animDirection = false;
			} else {
				Formula.getInstance().currentcar = 2;
				animating = true;
				animDirection = false;
			}
		}
		// Car n is selectable only when data[n + 2] is 1.
		if ((keyCode == -26 || keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -7)
				&& GameSettings.getInstance().data[Formula.getInstance().currentcar + 2] == 1) {
			// This check has no animating guard, so a confirm during a slide acts on the car
			// already chosen.
			Formula.getInstance().showPanel();
		}

		if (keyCode == -6) {
			// showMenu cancels this screen's repaint timer and drops the reference to it.
			Formula.getInstance().showMenu();
		}
	}
}

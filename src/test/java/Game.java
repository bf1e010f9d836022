import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in this JVM as the README's headless command does (each test class has its own
 * JVM), and plays it through its screen.
 */
class Game {
	static GameScreen screen;

	static GameScreen start() throws InterruptedException {
		Headless.main(new String[] {"--appclassloader", "system", "GameMain"});
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		while (display.getCurrent() == null) {
			sleep(20);
		}
		screen = (GameScreen) display.getCurrent();
		return screen;
	}

	/** Starts the game, passes the language menu and loads the scene. */
	static void play(String scene) throws InterruptedException {
		if (screen == null) {
			start();
			press(GameScreen.FIRE);
		}
		synchronized (screen) {
			GameEngine.gotoScene(scene, null, true);
		}
	}

	static void press(int action) {
		screen.keyPressed(screen.getKeyCode(action));
	}

	static void fire(String name) {
		GameScreen.activeElement = element(name);
		press(GameScreen.FIRE);
	}

	static UiElement element(String name) {
		return GameEngine.findElement(name);
	}

	/** Paints the screen and returns its pixels as 0xRRGGBB, row by row. */
	static int[] paint() {
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.paint(image.getGraphics());
		int[] pixels = new int[screen.getWidth() * screen.getHeight()];
		image.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
		for (int index = 0; index < pixels.length; index++) {
			pixels[index] &= 0xffffff;
		}
		return pixels;
	}

	static int pixel(int x, int y) {
		return paint()[y * screen.getWidth() + x];
	}

	static void sleep(int millis) throws InterruptedException {
		Thread.sleep(millis);
	}
}

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.pelbelix.MIDletBridge;

/**
 * The MIDlet and the helpers shared by the other classes. Stored values are kept in memory as
 * {text, one-letter type} pairs.
 */
public final class GameMain extends MIDlet {
	public static boolean animFinished;
	public static boolean initialized;
	public static boolean setupDone;
	public static boolean setupPending;
	public static boolean stateChanged;
	public static boolean sleeping;
	public static boolean menusReset;
	public static boolean soundEnabled = true;
	private static Hashtable values = new Hashtable();
	private static Random generator = new Random();
	private GameScreen screen;

	protected void startApp() {
		if (screen != null) {
			return;
		}
		PaletteCache.loadPaletteTable();
		GameScreen.font = new BitmapFont("");
		GameScreen.fontHeight = BitmapFont.getHeight();
		screen = new GameScreen();
		GameEngine.gotoScene("start", null, false);
		Display.getDisplay(this).setCurrent(screen);
		new Thread(screen).start();
	}
	protected void pauseApp() {
		Media.stopSound();
	}
	protected void destroyApp(boolean unconditional) {
		if (screen != null) {
			screen.running = false;
		}
	}
	static DataInputStream openResource(String name) {
		return new DataInputStream(MIDletBridge.getResourceAsStream(GameMain.class, "/" + name));
	}
	static byte[] readBytes(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int count; (count = input.read(buffer)) > 0;) {
			output.write(buffer, 0, count);
		}
		input.close();
		return output.toByteArray();
	}
	/**
	 * Walks the chunks after the 8-byte PNG signature; each is a length, a 4-letter type, the data
	 * and a CRC. Returns the index of the data of the first chunk of that type, or -1.
	 */
	static int findChunk(byte[] png, String type) {
		int index = 8;
		while (index + 8 <= png.length) {
			int length = (png[index] & 0xff) << 24 | (png[index + 1] & 0xff) << 16
				| (png[index + 2] & 0xff) << 8 | png[index + 3] & 0xff;
			if (new String(png, index + 4, 4).equals(type)) {
				return index + 8;
			}
			index += length + 12;
		}
		return -1;
	}
	static String resourceName(Object key) {
		return "img/" + key + ".png";
	}
	static int min(int a, int b) {
		return a < b ? a : b;
	}
	static int max(int a, int b) {
		return a > b ? a : b;
	}
	static boolean toBoolean(Object value) {
		return ScriptInterpreter.toInt(value) != 0;
	}
	static int random(int range) {
		return generator.nextInt(range);
	}
	static long freeMemory() {
		return Runtime.getRuntime().freeMemory();
	}
	static void storeValue(String key, String value, String type) {
		values.put(key, new String[] {value, type});
	}
	static String lookupString(String key) {
		String[] entry = (String[]) values.get(key);
		return entry == null ? null : entry[0];
	}
	static String lookupType(String key) {
		String[] entry = (String[]) values.get(key);
		return entry == null ? null : entry[1];
	}
	static void removeValue(String key) {
		values.remove(key);
	}
	static String typeCode(char type) {
		return String.valueOf(type);
	}
	static Object getVariable(String name) {
		String value = lookupString(name);
		if (value != null && lookupType(name).charAt(0) == 'I') {
			return new Integer(Integer.parseInt(value));
		}
		return value;
	}
	/**
	 * The top-left corner of an image drawn at x, y under transform index t. The oFFs offset turns
	 * with the image, and transforms 2 and 3 swap its width and height.
	 */
	static int alignX(int x, int width, int height, int offsetX, int offsetY, int t) {
		switch (t) {
			case 1 :
				return x - offsetX - width;
			case 2 :
			case 3 :
				return x - offsetY - height;
		}
		return x + offsetX;
	}
	static int alignY(int y, int width, int height, int offsetX, int offsetY, int t) {
		switch (t) {
			case 2 :
				return y + offsetX;
			case 3 :
				return y - offsetX - width;
		}
		return y + offsetY;
	}
	/**
	 * A scene holds only element scripts (kind 1), registered under the element's name.
	 */
	static ScriptValue findScript(int kind, String name) {
		return (ScriptValue) ScriptValue.registry.get(name);
	}
	static void activateScript(ScriptValue script) {
		if (script != null && script.hasEntry(0)) {
			script.evaluate(0, null, null, false);
		}
	}
	static void reloadControls(boolean resetFocus) {
		if (resetFocus) {
			GameScreen.activeElement = GameScreen.defaultElement;
		}
		GameScreen.updateElements();
	}
	/**
	 * The code of the language chosen at setup, until setupScript has run it.
	 */
	static String getSetupScript() {
		if (setupPending) {
			int id = ScriptInterpreter.toInt(getVariable("sys_language"));
			for (int index = 0; index < LanguageCodes.languageIds.length; index++) {
				if (LanguageCodes.languageIds[index] == id) {
					return LanguageCodes.languageCodes[index];
				}
			}
		}
		return "";
	}
}

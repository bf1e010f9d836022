import java.io.DataInputStream;
import java.util.Vector;

/**
 * Loads scenes and runs the opcodes that ScriptInterpreter hands on.
 */
final class GameEngine {
	public static boolean loading;
	private static String currentScene;

	/**
	 * Layout of scn/NAME.scn: a short string count and the strings as UTF, a byte element count and
	 * the element records, a byte script count and per script a 1-based name index and its record.
	 */
	static void gotoScene(String scene, String entry, boolean reload) {
		if (!reload && scene.equals(currentScene)) {
			GameScreen.activeElement = findElement(entry);
			return;
		}
		loading = true;
		Vector list = new Vector();
		try {
			DataInputStream input = GameMain.openResource("scn/" + scene + ".scn");
			String[] strings = new String[input.readShort()];
			for (int index = 0; index < strings.length; index++) {
				strings[index] = input.readUTF();
			}
			for (int count = input.readUnsignedByte(); count > 0; count--) {
				list.addElement(new UiElement(input, strings));
			}
			ScriptValue.registry.clear();
			for (int count = input.readUnsignedByte(); count > 0; count--) {
				String name = strings[input.readUnsignedByte() - 1];
				ScriptValue.registry.put(name, new ScriptValue(input, strings));
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		loading = false;
		currentScene = scene;
		CachedImage.imageList.removeAllElements();
		GameScreen.elements = list;
		GameScreen.defaultElement = GameScreen.activeElement = findElement(entry);
		GameScreen.initElement = null;
		GameMain.initialized = false;
		GameScreen.updateElements();
		GameMain.initialized = true;
		if (GameScreen.initElement != null) {
			GameScreen.initElement.getProperty(56, null, false);
		}
	}
	static UiElement findElement(String name) {
		for (int index = 0; index < GameScreen.elements.size(); index++) {
			UiElement element = (UiElement) GameScreen.elements.elementAt(index);
			if (name != null && name.equals(element.name)) {
				return element;
			}
		}
		return null;
	}
	static Object executeOpcode(ScriptInterpreter interpreter, int opcode, Object[] args) {
		UiElement host = interpreter.host;
		switch (opcode) {
			case 21 :
				// give: adds to a counter, by 1 unless a second argument gives the amount
				String counter = (String) args[0];
				ScriptValue.setCounter(counter, ScriptValue.getCounter(counter)
					+ (args.length > 1 ? ScriptInterpreter.toInt(args[1]) : 1));
				break;
			case 22 :
				// menu: the script waits (mode 5) until an entry is chosen
				String menuScript = (String) args[0];
				SelectionMenu menu = GameScreen.openMenu();
				menu.setTitle(ScriptValue.getString(menuScript));
				menu.setBackground(ScriptValue.getSprite(menuScript));
				for (int index = 1; index < args.length; index++) {
					menu.addEntry(args[index], ScriptValue.getString((String) args[index]));
				}
				interpreter.mode = 5;
				break;
			case 24 :
				// play: frame 6 of the host element, once unless an argument gives the count
				host.repeatCount = args.length > 0 ? ScriptInterpreter.toInt(args[0]) : 1;
				host.animStartTime = 0;
				GameMain.animFinished = false;
				break;
			case 30 :
				// frame: the host element plays one frame once
				host.animStartTime = 0;
				GameScreen.frameElement = host;
				GameScreen.frameIndex = ScriptInterpreter.toInt(args[0]);
				break;
		}
		return null;
	}
}

/*
 * Holds one compiled script section: an optional default value, a 57-slot table of bytecode
 * offsets into data, and the shared string table. evaluate runs a ScriptInterpreter from a slot's
 * offset, and when the slot is empty it returns the given fallback instead. Static helpers keep a
 * registry of sections by name and read or write game variables and "inv-" counters through
 * GameMain. They also hold a single pending interpreter, which resumePending runs when
 * isTimerActive sees the expiry time pass.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

final class ScriptValue {
	private Object defaultValue;
	private String[] strings;
	private  int[] offsets;
	public  byte[] data;
	public static Hashtable registry =  new Hashtable();
	public static String lastString;
	public static Object lastValue;
	public static SelectionMenu currentScreen;
	public static long lastTime;
	public static long expiryTime;
	/**
	 * Record layout is a default tag (1 is a string index, 2 is an unsigned short, and any other
	 * tag means no default), a slot count, then that many (slot byte, offset short) pairs, then a
	 * short length and that many bytecode bytes.
	 */
	ScriptValue(DataInputStream input, String[] strings) {
		try {
			this.strings = strings;
			 switch(input.readUnsignedByte()) {
				case 1:
				  defaultValue = getStringAt(input.readUnsignedByte());
				  break;
				case 2:
				  defaultValue = new Integer(input.readUnsignedShort());
				  break;
			} 		
			// -1 marks an empty slot, and hasEntry and opensMenu rely on it; each slot byte read
			// below must be under 57.
			offsets = new int[57];
			for(int index=0; index<offsets.length; index++){
				offsets[index] = -1;
			}
			int slotCount = input.readUnsignedByte();
			for(int index=0; index<slotCount; index++){
				offsets[input.readUnsignedByte()] = input.readUnsignedShort();
			}
			data = new byte[input.readUnsignedShort()];
			input.readFully(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns 0 when the entry is unset, the number for an 'I' entry, the parsed value for a
	 * numeric 'S' entry, and 1 for a non-numeric 'S' entry; "abc" stored as 'S' gives 1.
	 */
	static int getInt(String entryName) {
		String stored = GameMain.lookupString(entryName);
		String type = null;
		Object converted = null;
		if (stored != null) {
			type = GameMain.lookupType(entryName);
			if ( type.charAt(0) == 'S') {
				converted = stored;
			} else if ( type.charAt(0) == 'I') {
				converted = new Integer(Integer.parseInt(stored));
			}
		}
		if (converted == null) {
			return 0;
		} else if (converted instanceof Integer) {
			return ((Integer) converted).intValue();
		} else if (converted instanceof String) {
			try {
				return Integer.parseInt((String) converted);
			} catch (Exception e) {
			}
		}
		return 1;
	}
	/**
	 * The sprite name comes from slot 4, falling back to the section's default value, and the
	 * image is added to imageList at most once.
	 */
	static CachedImage getSprite(String scriptName) {
		ScriptValue section = (ScriptValue) registry.get(scriptName);
		Object spriteName = section.getValueOf(4, null, null);
		if (spriteName == null) {
			spriteName = section.defaultValue;
		}
		CachedImage sprite = CachedImage.getImage(spriteName, 0);
		if (sprite != null && !CachedImage.imageList.contains(sprite)) CachedImage.imageList.addElement(sprite);
		return sprite;
	}

	/**
	 * Returns null for an unregistered name; otherwise returns the slot's result, or defaultValue
	 * when that slot is empty.
	 */
	static Object getValue(String scriptName,	int field, Object defaultValue,	UiElement itemContext) {
		ScriptValue section = (ScriptValue) registry.get(scriptName);
		if (section == null)
			return null;
		return section.evaluate(field, defaultValue, null, false);
	}

	static String getString(String name) {
		return (String) getValue(name, 1, "?", null);
	}
	/**
	 * The handle is cleared before run so that, if the resumed script registers a new pending
	 * interpreter, the new one is not wiped out afterwards.
	 */
	static void resumePending(){
		if(ScriptInterpreter.activeInterpreter != null){
			ScriptInterpreter pending = ScriptInterpreter.activeInterpreter;
			ScriptInterpreter.activeInterpreter = null;
			pending.run(null);
		}	
	}
	static void clearCounter(String name) {
		GameMain.removeValue("inv-" + name);
	}
	static void setCounter(String name, int value) {
		GameMain.storeValue(
			"inv-" + name,
			Integer.toString(value),
			GameMain.typeCode('V'));
	}
	/**
	 * A null value is ignored and an Integer 0 deletes the variable; any type other than String or
	 * Integer is ignored.
	 */
	static void setVariable(String name, Object value) {
		if (value == null) return;
		if (value instanceof String) {
			GameMain.storeValue(name, (String) value, GameMain.typeCode('S'));
		} else if (value instanceof Integer) {
			if (((Integer) value).intValue() == 0) {
				GameMain.removeValue(name);
			} else {
				GameMain.storeValue(name, value.toString(), GameMain.typeCode('I'));
			}
		}
	}
	/**
	 * Returns true while the expiry time lies ahead. The first call after it passes resets
	 * expiryTime to 0 and resumes the pending interpreter, so that resume happens only once.
	 */
	static boolean isTimerActive(){
		if ((expiryTime > 0) && (System.currentTimeMillis() < expiryTime)) {
			return true;
		} else {
			if (expiryTime > 0) {
				expiryTime = 0;
				resumePending();
			}
		}
		return false;
	}
	/**
	 * Reads the counter stored under the "inv-" prefix and returns 0 when it is absent.
	 */
	static int getCounter(String name) {
		String value = GameMain.lookupString("inv-" + name);
		return value != null ? ScriptInterpreter.toInt(value) : 0;
	}
	static void clearHandle(){
		if (ScriptInterpreter.activeInterpreter != null) {
			ScriptInterpreter.activeInterpreter = null;
		}
	}
	final Object getValueOf(int propertyIndex, Object context, UiElement element) {
		return evaluate(propertyIndex, context, element, false);
	}
	final Object evaluate(
		int propertyIndex,
		Object context,
		UiElement element,
		boolean skipRuntime) {
		if (!hasEntry(propertyIndex)) {
			return context;
		}
		ScriptInterpreter interpreter =
			new ScriptInterpreter(this, offsets[propertyIndex], element);
		return interpreter.run(context);
	}
	/**
	 * String indices in the records are 1-based.
	 */
	public final String getStringAt(int index) {
		return strings[index - 1];
	}
	/**
	 * Scans slots 1 to 56 (slot 0 is skipped) and stops at the first one whose code contains
	 * opcode 22.
	 */
	final boolean opensMenu(int param) {
		boolean result = false;
		for (int propertyIndex = 1;
			!result && propertyIndex <= 56;
			propertyIndex++) {
			if (offsets[propertyIndex] != -1) {
				ScriptInterpreter interpreter =
					new ScriptInterpreter(
						this,
						offsets[propertyIndex],
						null);
				result = interpreter.seekOpcode(22);
			}
		}
		return result;
	}
	final boolean hasEntry(int script) {
		return offsets[script] != -1;
	}
}

/*
 * Stand-in for the phone port's bridge, which no registry serves. It only hands the game the
 * resources of its own class path, as the port's bridge hands it those of the application.
 */
package org.pelbelix;

import java.io.InputStream;

public final class MIDletBridge {
	public static InputStream getResourceAsStream(Class caller, String name) {
		return MIDletBridge.class.getResourceAsStream(name);
	}
}

/*
 * Checks menus: one opened by the asker element's script, whose choice resumes that script with
 * the chosen value and label, and one whose entry has no label script, which must still paint and
 * accept a choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {
	@Test
	public void menuChoiceResumesTheWaitingScript() throws InterruptedException {
		Game.play("test");
		Game.fire("asker");
		SelectionMenu menu = SelectionMenu.top();
		assertEquals("ASK", menu.title);
		assertEquals("NO", menu.labels.elementAt(1));
		Game.press(GameScreen.DOWN);
		// DOWN only moves the selection; the script is still waiting.
		assertNull(GameMain.getVariable("declined"));
		Game.press(GameScreen.FIRE);
		assertNull(SelectionMenu.top());
		assertEquals("no", ScriptValue.lastValue);
		assertEquals("NO", ScriptValue.lastString);
		assertEquals(new Integer(1), GameMain.getVariable("declined"));
	}

	@Test
	public void menuPaintsEntriesWhoseLabelScriptIsMissing() throws InterruptedException {
		Game.play("test");
		// Built under the screen's lock, so neither the run loop nor paint sees a half-built menu.
		synchronized (Game.screen) {
			GameScreen.openMenu().addEntry("nosuch", ScriptValue.getString("nosuch"));
		}
		Game.paint();
		// Passes if painting and choosing throw nothing.
		Game.press(GameScreen.FIRE);
	}
}

/*
 * Checks the language menu shown at start: choosing its second entry stores language id 2, and
 * that language's script then runs only once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SetupTest {
	@Test
	public void languageChoiceIsStoredAndRunsItsScriptOnce() throws InterruptedException {
		Game.start();
		assertEquals("fr", SelectionMenu.top().labels.elementAt(1));
		Game.press(GameScreen.DOWN);
		Game.press(GameScreen.FIRE);
		assertNull(SelectionMenu.top());
		assertEquals(new Integer(2), GameMain.getVariable("sys_language"));
		// the fr script adds 1 to sys_palette, once however often the elements update
		Game.sleep(200);
		// The key forces another element update after those of the run loop.
		Game.press(GameScreen.RIGHT);
		assertEquals(new Integer(1), GameMain.getVariable("sys_palette"));
	}
}

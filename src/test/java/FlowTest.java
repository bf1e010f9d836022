/*
 * Checks scripted flow on the test scene: variables set by fired elements and the visibility that
 * follows from them, focus movement, goto with an entry element, counters given and taken, and a
 * sleeping script that blocks keys until it resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class FlowTest {
	@Before
	public void load() throws InterruptedException {
		Game.play("test");
	}

	@Test
	public void firedElementChangesVariableAndElementsUpdate() {
		assertFalse(Game.element("lamp").visible);
		Game.fire("switch");
		assertEquals(new Integer(1), GameMain.getVariable("lit"));
		assertTrue(Game.element("lamp").visible);
	}

	@Test
	public void focusMovesOverVisibleActiveNamedElementsAndWraps() {
		GameScreen.activeElement = Game.element("switch");
		// UP steps back to the previous qualifying element, horn, and RIGHT steps forward to
		// switch again.
		Game.press(GameScreen.UP);
		assertEquals("horn", GameScreen.activeElement.name);
		Game.press(GameScreen.RIGHT);
		assertEquals("switch", GameScreen.activeElement.name);
		// purse is hidden while the counter is empty
		GameScreen.activeElement = Game.element("thief");
		Game.press(GameScreen.DOWN);
		// nap is the next element moveFocus accepts after thief.
		assertEquals("nap", GameScreen.activeElement.name);
	}

	@Test
	public void gotoWithEntryFocusesItAndRunsSlot7() {
		// Firing away goes to scene test2 with entry target, whose script sets arrived.
		Game.fire("away");
		assertEquals("target", GameScreen.activeElement.name);
		assertEquals(new Integer(1), GameMain.getVariable("arrived"));
		// a goto to the scene shown only moves the focus
		GameEngine.gotoScene("test2", "other", false);
		assertEquals("other", GameScreen.activeElement.name);
		// arrived still being 1 shows no script ran on the second goto.
		assertEquals(new Integer(1), GameMain.getVariable("arrived"));
	}

	@Test
	public void giveThenTakeCountsDownAndClearsAtZero() {
		Game.fire("bank");
		Game.fire("thief");
		// One coin remains after the first take, so purse is visible; the second take reaches zero
		// and removes the stored inv-coins value.
		assertEquals(1, ScriptValue.getCounter("coins"));
		assertTrue(Game.element("purse").visible);
		Game.fire("thief");
		assertNull(GameMain.lookupString("inv-coins"));
		assertFalse(Game.element("purse").visible);
	}

	@Test
	public void sleepResumesAfterItsDelayAndNotBefore() throws InterruptedException {
		Game.fire("nap");
		Game.sleep(150);
		assertNull(GameMain.getVariable("woke"));
		// 150 ms is shorter than the nap's delay, so the script is still asleep.
		assertTrue(GameMain.sleeping);
		Object lit = GameMain.getVariable("lit");
		Game.fire("switch");
		assertEquals("keys wait while a script sleeps", lit, GameMain.getVariable("lit"));
		// Polls for up to about one second in 20 ms steps.
		for (int wait = 0; wait < 50 && GameMain.sleeping; wait++) {
			Game.sleep(20);
		}
		assertEquals(new Integer(1), GameMain.getVariable("woke"));
	}
}

/*
 * Checks timed animation on the test scene by painting through Game and sampling pixels: a frame
 * list changing image after its first duration, the play opcode counting its repeats down, and a
 * timed play holding still while a menu is open. The game started in this JVM is shared, and each
 * test reloads the scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class AnimationTest {
	@Before
	public void load() throws InterruptedException {
		Game.play("test");
	}

	@Test
	public void frameListShowsTheSecondImageAfterTheFirstDuration() throws InterruptedException {
		assertEquals(0xff0000, Game.pixel(5, 105));
		Game.sleep(700);
		assertEquals(0x0000ff, Game.pixel(5, 105));
	}

	@Test
	public void playRunsFrame6TwiceThenDrawsTheOwnImage() throws InterruptedException {
		Game.fire("player");
		assertFalse(GameMain.animFinished);
		assertEquals(0x0000ff, Game.pixel(35, 105));
		Game.sleep(700);
		// One play of frame 6 has ended; one of the two remains.
		assertEquals(1, Game.element("player").repeatCount);
		assertEquals(0x0000ff, Game.pixel(35, 105));
		Game.sleep(700);
		assertEquals(0xff0000, Game.pixel(35, 105));
		assertTrue(GameMain.animFinished);
	}

	@Test
	public void openMenuHoldsTheTimedPlayWhereItWas() throws InterruptedException {
		Game.fire("player");
		Game.sleep(100);
		Game.fire("asker");
		for (int wait = 0; wait < 15; wait++) {
			Game.paint();
			Game.sleep(80);
		}
		// FIRE closes the asker menu; repeatCount still at 2 after more than a second shows the
		// play did not advance while the menu was open.
		Game.press(GameScreen.FIRE);
		assertEquals(2, Game.element("player").repeatCount);
		assertEquals(0x0000ff, Game.pixel(35, 105));
	}
}

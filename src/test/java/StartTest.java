/*
 * Checks the start scene: its four elements, the six-entry language menu over it, the door's size
 * and anchor, and sample pixels of the door, the background and the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startSceneIsLoadedAndPainted() throws InterruptedException {
		GameScreen screen = Game.start();
		assertEquals(4, GameScreen.elements.size());
		assertEquals(6, SelectionMenu.top().getItemCount());
		Game.press(GameScreen.FIRE);

		UiElement door = Game.element("door");
		assertEquals(24, door.width);
		assertEquals(40, door.height);
		assertEquals(0, door.anchorX);
		assertEquals(0, door.anchorY);
		int[] pixels = Game.paint();
		int width = screen.getWidth();
		// The door's colour at column 88, row 120, and the background colour at column 4, row 150.
		assertEquals(0x806040, pixels[120 * width + 88]);
		assertEquals(0x102030, pixels[150 * width + 4]);
		boolean glyph = false;
		// Grey anywhere in row 13 between columns 60 and 115 counts as a glyph of the title.
		for (int x = 60; x < 116; x++) {
			glyph |= pixels[13 * width + x] == 0x808080;
		}
		assertTrue("the title's glyphs", glyph);
	}
}

/*
 * Checks drawing and sound against the test and room scenes: the bounds of mirrored and
 * quarter-turned images against the pixels actually drawn, palette selection through sys_palette,
 * image-list entries that their flags allow or hide, and the MIDI player's loop count and closing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MediaTest {
	@Before
	public void load() throws InterruptedException {
		Game.play("test");
	}

	/** The bounds of the pixels of colour between columns left and right, as {x, y, width, height}. */
	private static int[] drawn(int[] pixels, int colour, int left, int right) {
		int width = Game.screen.getWidth();
		// Minimums start past any real value and maximums at -1, so when no pixel matches, the
		// returned width and height come out negative.
		int minX = width, minY = pixels.length, maxX = -1, maxY = -1;
		for (int index = 0; index < pixels.length; index++) {
			// Pixels are row-major: index = y × width + x.
			int x = index % width, y = index / width;
			if (pixels[index] == colour && x >= left && x < right) {
				minX = Math.min(minX, x);
				minY = Math.min(minY, y);
				maxX = Math.max(maxX, x);
				maxY = Math.max(maxY, y);
			}
		}
		return new int[] {minX, minY, maxX - minX + 1, maxY - minY + 1};
	}

	@Test
	public void mirroredAndRotatedBoundsMatchTheDrawnImage() {
		// No focus, so no outline is painted over the images.
		GameScreen.activeElement = null;
		int[] pixels = Game.paint();
		UiElement mirrored = Game.element("m1");
		UiElement rotated = Game.element("m2");
		// The mirrored image is searched in columns 0 to 109 and the rotated one in columns 110 to
		// 175.
		int[] drawn = drawn(pixels, 0x00ff00, 0, 110);
		// 87 follows alignX's mirror case: x minus the offset minus the image width of 10.
		assertEquals(100 - 3 - 10, mirrored.drawX);
		assertEquals(mirrored.drawX, drawn[0]);
		assertEquals(mirrored.drawY, drawn[1]);
		assertEquals(10, drawn[2]);
		assertEquals(20, drawn[3]);
		drawn = drawn(pixels, 0x00ff00, 110, 176);
		assertEquals(rotated.drawX, drawn[0]);
		assertEquals(rotated.drawY, drawn[1]);
		// A quarter turn swaps the 10 × 20 image to 20 × 10.
		assertEquals(20, drawn[2]);
		assertEquals(10, drawn[3]);
		// contains matches the drawn top-left edge exactly, one pixel in each direction.
		assertTrue(rotated.contains(drawn[0], drawn[1]));
		assertFalse(rotated.contains(drawn[0] - 1, drawn[1]));
		assertFalse(rotated.contains(drawn[0], drawn[1] - 1));
	}

	@Test
	public void paletteImageTakesTheStoredPaletteThatSysPaletteSelects() throws InterruptedException {
		// Set before the room scene loads.
		ScriptValue.setVariable("sys_palette", new Integer(2));
		Game.play("room");
		assertEquals(0x202080, Game.pixel(100, 170));
	}

	@Test
	public void imageListDrawsOnlyTheEntriesItsFlagsAllow() {
		assertEquals(0xff0000, Game.pixel(65, 155));
		// A hidden entry leaves the black fill that paint draws first.
		assertEquals(0, Game.pixel(85, 155));
	}

	@Test
	public void soundPlaysItsCountAndStops() throws Exception {
		Game.fire("horn");
		Player player = Media.player;
		// Player has no getter for the loop count, so the emulator player's private field is read
		// by reflection.
		Field loops = player.getClass().getDeclaredField("iLoopCount");
		loops.setAccessible(true);
		assertEquals(3, loops.getInt(player));
		Media.stopSound();
		// stopSound closes the player and drops the reference.
		assertEquals(Player.CLOSED, player.getState());
		assertNull(Media.player);
	}
}

import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Image transforms by index, and the one MIDI sound that plays at a time.
 */
final class Media {
	// Index bit 2 (values 2 and 3) turns the image a quarter, swapping its width and height.
	static final int[] transforms =
		{Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90};
	static Player player;

	/**
	 * Plays snd/NAME.mid count times. A device that cannot play is only reported.
	 */
	static void playSound(String name, int count) {
		try {
			player = Manager.createPlayer(GameMain.openResource("snd/" + name + ".mid"), "audio/midi");
			player.setLoopCount(count);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	static void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}

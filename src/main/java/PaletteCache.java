/*
 * Replaces the palette chunk inside PNG-style image bytes with a stored alternate palette and
 * builds an Image from the result. loadPaletteTable must run first: it fills a table that maps
 * each name to byte offsets into palettes.bin. loadPaletteImage then reads one stored chunk at
 * such an offset and splices it into the image bytes over the existing PLTE chunk.
 */
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class PaletteCache {
	/**
	 * Stays null until loadPaletteTable runs, so that call has to come before any loadPaletteImage
	 * call.
	 */
	private static Hashtable paletteTable = null;

	/**
	 * paletteIndex is 1-based into the name's offset array. Returns null when the name is unknown
	 * or palettes.bin cannot be read; the whole file is read again on each call.
	 */
	public static Image loadPaletteImage(byte[] imageData, String name, int paletteIndex) {
		int[] offsets = (int[]) paletteTable.get(name);
		if (offsets == null) return null;
		byte[] palettes = null;
		try {
			palettes = GameMain.readBytes(GameMain.openResource("plts/palettes.bin"));
		} catch (Exception e) {
			return null;
		}
		// Block size is the big-endian length stored at the offset plus 12 for the length, type
		// and CRC fields; a stored length of 48 copies 60 bytes.
		byte[] paletteBlock =
			new byte
				[((palettes[offsets[paletteIndex - 1]] & 0xff) << 24
					| (palettes[offsets[paletteIndex - 1] + 1] & 0xff) << 16
					| (palettes[offsets[paletteIndex - 1] + 2] & 0xff) << 8
					| palettes[offsets[paletteIndex - 1] + 3] & 0xff)
					+ 12];
		System.arraycopy(palettes, offsets[paletteIndex - 1], paletteBlock, 0, paletteBlock.length);
		// chunkStart is treated as the start of the old chunk's length field, and chunkEnd is the
		// offset just past its CRC.
		int chunkStart = GameMain.findChunk(imageData, "PLTE") - 8;
		int chunkEnd =
			 chunkStart+ 12+ ((imageData[chunkStart] & 0xff) << 24
			| (imageData[chunkStart + 1] & 0xff) << 16
			| (imageData[chunkStart + 2] & 0xff) << 8
			| imageData[chunkStart + 3] & 0xff);
		// Output is the bytes before the old chunk, then the new chunk, then the bytes after the
		// old chunk.
		byte[] result =
			new byte[chunkStart
				+ paletteBlock.length
				+ (imageData.length - chunkEnd)];
		System.arraycopy(imageData, 0, result, 0, chunkStart);
		System.arraycopy(paletteBlock, 0, result, chunkStart, paletteBlock.length);
		System.arraycopy(
			imageData,
			chunkEnd,
			result,
			chunkStart + paletteBlock.length,
			imageData.length - chunkEnd);
		return Image.createImage(result, 0, result.length);
	}
	public static void loadPaletteTable() {
		paletteTable = new Hashtable();
		try {
			DataInputStream input = GameMain.openResource("plts/palettes.pdt");
			short rowCount = input.readShort();
			// Each row is a UTF name, a one-byte count, then that many int offsets.
			for (int index = 0; index < rowCount; index++) {
				String name = input.readUTF();
				byte paletteCount = input.readByte();
				int[] offsets = new int[paletteCount];
				for (int paletteIndex = 0; paletteIndex < paletteCount;
					paletteIndex++) {
					offsets[paletteIndex] = input.readInt();
				}
				paletteTable.put(name, offsets);
			}
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/*
 * Loads PNG images by key and keeps them in a static list ordered from most to least recently
 * used. getImage finds an entry by key, variant and type and moves it to the front. On a miss it
 * reads the resource, takes the size from the IHDR chunk and the draw offsets from the oFFs chunk,
 * and evicts entries from the back until free memory covers the image. It then decodes the image,
 * going through PaletteCache when the sys_palette or sys_paletteObj variable is nonzero and the
 * key is in the matching name list. createFromResource builds an uncached image from a path.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class CachedImage
{
    /**
     * Keys recolored with sys_palette; this list is checked before imageNames.
     */
    private static String[] paletteImageNames = {
        "ceiling", "floor", "light", "walls",
        "corridor_ceiling", "corridor_floor",
        "corridor0_frontA", "corridor0_frontB", "corridor0_side",
        "corridor1_frontA", "corridor1_frontB", "corridor1_sideA", "corridor1_sideB",
        "corridor2_sideA", "corridor2_sideB"
    };

    /**
     * Keys recolored with sys_paletteObj, used only when sys_palette is 0 or the key is not in
     * paletteImageNames.
     */
    private static String[] imageNames = {
        "deadplant", "desk", "drawer", "paper1", "paper3", "plant", "shelf1", "shelf2", "shelf3", "windowlight",
        "lockerroom_locker_01", "dark_floor", "dark_chair", "dark_chair_blood", "dark_wall_front", "karensoffice_body",
        "corridor_doorblock_close", "corridor_doorblock_side", "corridor_doorFrame_close",
        "corridor_doorFrame_front",
        "corridor_doorFrame_side", "corridor_doorWindow_close", "corridor_doorWindow_front", "corridor_doorWindow_side",
        "corridor_door_close", "corridor_door_front", "corridor_door_side", "corridor_elevator_close",
        "corridor_elevator_side", "corridor_stairsDown_close", "corridor_painting_close", "corridor_painting_frame",
        "corridor_painting_side", "corridor_stairsDown_side", "corridor_stairsUp_close", "corridor_stairsUp_side",
        "corridor_window_close", "corridor_window_front"
    };

    /**
     * The front holds the most recently requested entry; eviction removes entries from the back.
     */
    static Vector cache = new Vector();
    public static Vector imageList = new Vector();
    /**
     * Compared in equals; every instance keeps the value 1.
     */
    private int type = 1;
    private Object key; // resource key
    private int variant;
    public Image image;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    private CachedImage(int type, Object key, int variant)
    {
        // type is not stored, the field keeps its default
        this.key = key;
        this.variant = variant;
    }

    public static CachedImage getImage(Object key, int variant)
    {
        CachedImage ci = new CachedImage(1, key, variant);
        // The new object serves only as a probe: Vector.indexOf finds an equal entry through
        // equals on key, variant and type.
        int idx = cache.indexOf(ci);
        if (idx > -1)
        {
            ci = (CachedImage)cache.elementAt(idx);
            // The entry is removed here and inserted again at index 0 below, so a hit moves to the
            // front and cannot be evicted by the loop that makes room for its own load.
            cache.removeElement(ci);
        }

        // Runs on a miss, and also on a hit whose earlier load failed, because a failed load
        // leaves image null but still caches the entry.
        if (ci.image == null)
        {
            try
            {
                byte[] data = GameMain.readBytes(
                    GameMain.openResource(GameMain.resourceName(key)));
                int offset = GameMain.findChunk(data, "IHDR");
                // PNG IHDR data starts with the width and then the height, each a 4-byte
                // big-endian int, assembled here byte by byte from the offset findChunk returns.
                ci.width = (data[offset++] & 255) << 24 |
                    (data[offset++] & 255) << 16 |
                    (data[offset++] & 255) << 8 |
                    (data[offset++] & 255);
                ci.height = (data[offset++] & 255) << 24 |
                    (data[offset++] & 255) << 16 |
                    (data[offset++] & 255) << 8 |
                    (data[offset++] & 255);
                offset = GameMain.findChunk(data, "oFFs");
                // oFFs holds the x and y offsets as 4-byte big-endian ints; they serve as the
                // anchor in drawFrame and copyDimensions.
                ci.offsetX =
                    (data[offset++] & 255) << 24 |
                    (data[offset++] & 255) << 16 |
                    (data[offset++] & 255) << 8 |
                    (data[offset++] & 255);
                ci.offsetY =
                    (data[offset++] & 255) << 24 |
                    (data[offset++] & 255) << 16 |
                    (data[offset++] & 255) << 8 |
                    (data[offset++] & 255);
                // Estimates 4 bytes per pixel, so 100 by 50 needs 20000 bytes; a product that
                // overflows to a negative number becomes 0.
                int needed = GameMain.max(0, ci.width * ci.height << 2);
                // drop cached images until the new one fits in memory
                while (GameMain.freeMemory() < needed && !cache.isEmpty())
                {
                    cache.removeElement(cache.lastElement());
                }
                int palette = ScriptInterpreter.toInt(
                                         GameMain.getVariable("sys_palette"));
                int paletteObj = ScriptInterpreter.toInt(
                                            GameMain.getVariable("sys_paletteObj"));
                boolean found = false;
                // Check if optimized palette function need
                if (palette != 0)
                {
                    for (int j = 0; j < paletteImageNames.length; j++) {
                        // A match means key is a String, so the cast below holds.
                        if (key.equals(paletteImageNames[j]))
                        {
                            found = true;
                            ci.image = PaletteCache.loadPaletteImage(data,
                                (String)key, palette);
                            break;
                        }
                    }
                }

                if (!found && paletteObj != 0)
                {
                    for (int j = 0; j < imageNames.length; j++) {
                        if (key.equals(imageNames[j]))
                        {
                            found = true;
                            ci.image = PaletteCache.loadPaletteImage(data,
                                (String)key, paletteObj);
                            break;
                        }
                    }
                }

                if (!found)
                {
                    // Used for every key that is in neither list, and for listed keys when the
                    // matching variable is 0.
                    ci.image = Image.createImage(data, 0, data.length);
                }
            }
            catch (Exception ex)
            {
            }
        }
        // Also runs when loading threw, so the caller always gets an object, with image possibly
        // null and the size fields possibly only partly set.
        cache.insertElementAt(ci, 0);
        return ci;
    }

    /**
     * Unlike getImage, this reads the given resource path rather than the name derived from key,
     * skips the cache and palettes, and returns null if anything fails.
     */
    public static CachedImage createFromResource(String resource, String key)
    {
        CachedImage ci = new CachedImage(1, key, 0);
        try
        {
            byte[] data = GameMain.readBytes(GameMain.openResource(resource));
            int offset = GameMain.findChunk(data, "IHDR");
            ci.width = (data[offset++] & 255) << 24 |
                (data[offset++] & 255) << 16 |
                (data[offset++] & 255) << 8 |
                (data[offset++] & 255);
            ci.height = (data[offset++] & 255) << 24 |
                (data[offset++] & 255) << 16 |
                (data[offset++] & 255) << 8 |
                (data[offset++] & 255);
            offset = GameMain.findChunk(data, "oFFs");
            ci.offsetX =
                (data[offset++] & 255) << 24 |
                (data[offset++] & 255) << 16 |
                (data[offset++] & 255) << 8 |
                (data[offset++] & 255);
            ci.offsetY =
                (data[offset++] & 255) << 24 |
                (data[offset++] & 255) << 16 |
                (data[offset++] & 255) << 8 |
                (data[offset++] & 255);
            ci.image = Image.createImage(data, 0, data.length);
        }
        catch (Exception ex)
        {
            ci = null;
        }
        return ci;
    }

    /**
     * Goes through getImage, so it also loads and caches the image.
     */
    public static void copyDimensions(UiElement obj, Object key, int variant)
    {
        CachedImage ci = getImage(key, variant);
        obj.width = ci.width;
        obj.height = ci.height;
        obj.anchorX = ci.offsetX;
        obj.anchorY = ci.offsetY;
    }

    /**
     * Transform 0 draws directly. Others draw the whole image through Media.transforms[transform],
     * with the position adjusted for that transform. Nothing is drawn while image is null.
     */
    public final void drawFrame(Graphics g, int px, int py, int transform)
    {
        if (image != null)
        {
            px = GameMain.alignX(
                px, this.width, this.height, this.offsetX, this.offsetY,
                transform);
            py = GameMain.alignY(
                py, this.width, this.height, this.offsetX, this.offsetY, transform);
            if (transform == 0)
            {
                g.drawImage(image, px, py, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawRegion(image, 0, 0, width, height, Media.transforms[transform], px, py,
                             Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Unlike drawFrame, it neither checks image for null nor applies the offsets; anch is passed
     * straight to drawImage.
     */
    public final void drawPlain(Graphics g, int px, int py, int anch)
    {
        // non-animated
        g.drawImage(image, px, py, anch);
    }

    /**
     * Vector.indexOf in getImage relies on this, and key must not be null in a compared entry.
     */
    public final boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        else if (! (obj instanceof CachedImage))
        {
            return false;
        }
        else
        {
            CachedImage ci = (CachedImage)obj;
            return (ci.type == type &&
                    ci.key.equals(key) &&
                    ci.variant == variant);
        }
    }

}

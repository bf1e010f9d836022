/*
 * Holds one menu's entries, cursor and scroll state, and keeps a static stack of open menus whose
 * top is the last element. Entry ids and labels are stored in parallel vectors at the same index.
 * Changes set refreshNeeded, and adding entries also sets needsRedraw.
 */
import java.util.Vector;

final class SelectionMenu

{
    public static Vector stack = new Vector();
    public int textAlign;
    int lastSelection = -1;

    int rowCount;
    int focusX;
    int focusY;
    int scrollStep;
    int itemWidth;
    int itemHeight;
    int paddingLeft;
    int paddingTop;
    int paddingRight;
    int paddingBottom;
    int columns;
    int rows;
    int cursorRow;
    int cursorCol;
    int minWidth;
    int maxWidth;
    int maxHeight;
    int scrollOffset;
    CachedImage backgroundImage;
    Vector items = new Vector();
    Vector labels = new Vector();
    Vector history;
    Vector actions;
    int selectedIndex;

    boolean wrapEnabled;
    boolean changedFlag;
    boolean scrollingDown;
    boolean visible = true;
    String title;
    private int state = 0;
    private int result = 0;
    String[] optionNames = null;
    boolean enabledFlag = true;
    String[][] optionTable = null;

    boolean needsRedraw = true;
    int offset = 0;
    public int anchor = -1;
    boolean loopEnabled = false;
    String titleKey = null;
    String subtitleText = null;

    boolean refreshNeeded = true; // text changed

    int markerX = -1;
    int markerY = -1;
    boolean finished = false;

    /**
     * Returns null when the stack is empty, so callers need not check hasEntries first.
     */
    static SelectionMenu top()
    {
        return stack.size()==0 ? null : (SelectionMenu) stack.lastElement();
    }

    static boolean hasEntries()
    {
        return stack.size() > 0;
    }

    static void pop()
    {
        if (hasEntries())
        {
            // removeElement drops the first match by identity, so a menu pushed twice is removed
            // at its earlier position.
            stack.removeElement(top());
        }
    }

    static void clearAll()
    {
        stack.removeAllElements();
    }

    public final int getState()
    {
        return state;
    }

    public final Object getCurrentItem()
    {
        // selectedIndex must be a valid index; on an empty menu elementAt throws.
        return items.elementAt(selectedIndex);
    }

    public final void moveNext()
    {
        // Wraps past the last entry: with 3 entries, index 2 goes to 0, and a negative
        // scrollOffset is reset to 0.
        if (++selectedIndex >= items.size())
        {
            selectedIndex = 0;
            scrollOffset = (scrollOffset >= 0) ? scrollOffset : 0;
        }
        refreshNeeded = true;
    }

    public final void activate(int msg)
    {
        // Sets the value that getState returns; msg is not read.
        state = 1;
        System.out.println(state);

    }

    public final void setFocus(int x, int y)
    {
        focusX = x;
        focusY = y;
    }

    public final void addItem(int id, String text)
    {
        addEntry(new Integer(id), text);
    }

    public final void setBackground(CachedImage img)
    {
        backgroundImage = img;
    }

    public final void addEntry(Object id, String text)
    {
        items.addElement(id);
        labels.addElement(text);
        needsRedraw = true;
        refreshNeeded = true;
    }

    public final void setTitle(String txt)
    {
        title = txt;
        enabledFlag = true;
        refreshNeeded = true;
    }

    public final void setLabels(String key, String subtitle)
    {
        titleKey = key;
        subtitleText = subtitle;
    }

    public final int getResult()
    {
        return result;
    }

    public final void movePrevious()
    {
        // Wraps below 0: with 4 entries, index 0 goes to 3, and with no entries it becomes -1.
        selectedIndex = (--selectedIndex >= 0) ? selectedIndex :
            (items.size() - 1);
        scrollOffset += (scrollOffset < 0) ? 1 : 0;
        refreshNeeded = true;
    }

    public final void setResult(int r)
    {
        result = r;
    }

    public final int getItemCount()
    {
        return items.size();
    }

    public final void scrollDown()
    {
        // Moves scrollOffset toward 0 only when it is negative.
        scrollOffset += (scrollOffset < 0) ? 1 : 0;
        scrollingDown = true;
        refreshNeeded = true;
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final void scrollUp()
    {
        // Decrements only after scrollDown has set scrollingDown, which nothing here clears.
        scrollOffset -= scrollingDown ? 1 : 0;
        refreshNeeded = true;
    }


}//SelectionMenu

/*
 * Draws the scene that GameEngine.gotoScene loads into elements, with focus held in activeElement
 * and menus taken from SelectionMenu's stack, while the MIDlet starts run on its own thread.
 * paint, keyPressed, pointerPressed and the lock-holding part of run all synchronize on the
 * screen, so a resumed script or an element update never interleaves with a key, a tap or a paint;
 * tests take the same lock before changing the scene. Every handled key or tap ends by updating
 * all elements and asking for a repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Paints the scene's elements in scene order with the top menu over them, and turns keys into
 * focus moves, element events and menu choices. Its thread resumes sleeping scripts and updates
 * the elements when a script flagged a change.
 */
final class GameScreen extends Canvas implements Runnable {
	public static BitmapFont font;
	public static int fontHeight;
	/**
	 * paint keeps a one-shot frame on screen only while this is set, and keyPressed ignores keys
	 * while it is.
	 */
	public static boolean animating;
	/**
	 * gotoScene clears this before its first update and afterwards calls property 56 on it if the
	 * update left it set.
	 */
	public static UiElement initElement;
	/**
	 * The focused element, or null; paint outlines it and FIRE calls its handleEvent.
	 */
	public static UiElement activeElement;
	/**
	 * The focus gotoScene set for the scene's entry, which reloadControls restores.
	 */
	public static UiElement defaultElement;
	/**
	 * gotoScene replaces this list as a whole rather than editing it.
	 */
	public static Vector elements = new Vector();
	// The element playing a one-shot frame (opcode 30), and that frame.
	static UiElement frameElement;
	static int frameIndex;
	/**
	 * The language menu from runSetup; choose tells it apart from script menus by identity.
	 */
	private static SelectionMenu setupMenu;
	/**
	 * destroyApp clears this, and the loop ends on its next pass.
	 */
	boolean running = true;

	public void run() {
		while (running) {
			synchronized (this) {
				if (GameMain.sleeping && !ScriptValue.isTimerActive()) {
					// The resumed script may have gone to sleep again.
					GameMain.sleeping = ScriptValue.expiryTime > 0;
				}
				// Both flags are cleared before the update, so a change flagged during it is
				// applied on the next pass instead of being lost.
				if (GameMain.stateChanged || GameMain.menusReset) {
					GameMain.stateChanged = false;
					GameMain.menusReset = false;
					updateElements();
				}
			}
			// Requested outside the lock; paint takes the lock itself when it runs.
			repaint();
			try {
				// About 20 passes a second, so a sleeping script resumes and a flagged change is
				// applied within about 50 ms.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
	protected synchronized void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// A local reference keeps the loop on one list even if elements is replaced.
		Vector list = elements;
		for (int index = 0; index < list.size(); index++) {
			UiElement element = (UiElement) list.elementAt(index);
			// Layers are drawn in this order and later ones cover earlier ones: animation, the
			// timed play while repeatCount is above zero, the one-shot frame, then the element
			// itself.
			element.paintAnimated(g, 0, 0);
			if (element.repeatCount > 0) {
				element.paintTimed(g, 0, 0);
			}
			if (element == frameElement) {
				element.paintFrame(g, 0, 0, frameIndex);
				// The frame stays while animating; after that it is shown for one paint only.
				if (!animating) {
					frameElement = null;
				}
			}
			element.paint(g, 0, 0, width, height);
		}
		if (activeElement != null) {
			g.setColor(0xffff00);
			// drawRect covers width + 1 pixels, so the outline sits one pixel outside the element:
			// at drawX 10 with width 20 it runs from column 9 to column 30.
			g.drawRect(activeElement.drawX - 1, activeElement.drawY - 1, activeElement.width + 1,
				activeElement.height + 1);
		}
		SelectionMenu menu = SelectionMenu.top();
		if (menu != null) {
			int lineHeight = fontHeight + 2;
			int y = 8;
			g.setColor(0x202020);
			// One line for the title plus one per item, plus 8 pixels of padding; with a font
			// height of 10 and two items, that is 3 × 12 + 8 = 44.
			g.fillRect(8, y, width - 16, (menu.getItemCount() + 1) * lineHeight + 8);
			if (menu.backgroundImage != null) {
				menu.backgroundImage.drawFrame(g, (width - menu.backgroundImage.width) / 2, y, 0);
			}
			font.drawString(g, menu.title, width / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
			for (int index = 0; index < menu.getItemCount(); index++) {
				y += lineHeight;
				font.drawString(g, (String) menu.labels.elementAt(index), width / 2, y + 4,
					Graphics.HCENTER | Graphics.TOP);
				// The selection is marked by a 6-pixel square at the left, not by recolouring the
				// label.
				if (index == menu.getSelectedIndex()) {
					g.setColor(0xffff00);
					g.fillRect(16, y + 6, 6, 6);
				}
			}
		}
	}
	protected synchronized void keyPressed(int keyCode) {
		// While a script sleeps or an animation runs, keys are dropped, not queued, and nothing is
		// updated.
		if (GameMain.sleeping || animating) {
			return;
		}
		int action = getGameAction(keyCode);
		SelectionMenu menu = SelectionMenu.top();
		// An open menu takes every key; LEFT and RIGHT do nothing then.
		if (menu != null) {
			if (action == UP) {
				menu.movePrevious();
			} else if (action == DOWN) {
				menu.moveNext();
			} else if (action == FIRE) {
				choose(menu);
			}
		} else if (action == FIRE) {
			if (activeElement != null) {
				activeElement.handleEvent();
			}
		} else if (action == UP || action == LEFT) {
			moveFocus(-1);
		} else if (action == DOWN || action == RIGHT) {
			moveFocus(1);
		}
		updateElements();
		repaint();
	}
	protected synchronized void pointerPressed(int x, int y) {
		UiElement hit = null;
		// The last hit in scene order wins, which is the element painted on top.
		for (int index = 0; index < elements.size(); index++) {
			UiElement element = (UiElement) elements.elementAt(index);
			if (element.contains(x, y)) {
				hit = element;
			}
		}
		if (hit != null) {
			activeElement = hit;
			hit.handleEvent();
		}
		updateElements();
		repaint();
	}
	/**
	 * The setup menu's choice is the language; any other choice resumes the script waiting for it.
	 */
	private static void choose(SelectionMenu menu) {
		// The chosen value and label are left in ScriptValue for the resumed script to read.
		ScriptValue.lastValue = menu.getCurrentItem();
		ScriptValue.lastString = (String) menu.labels.elementAt(menu.getSelectedIndex());
		SelectionMenu.pop();
		// Cleared before resuming, so a menu the resumed script opens becomes the new current
		// screen.
		ScriptValue.currentScreen = null;
		// For the setup menu the value is the language id; setupPending lets getSetupScript return
		// its code.
		if (menu == setupMenu) {
			setupMenu = null;
			ScriptValue.setVariable("sys_language", ScriptValue.lastValue);
			GameMain.setupDone = true;
			GameMain.setupPending = true;
		}
		ScriptValue.resumePending();
	}
	/**
	 * Moves the focus to the next visible, active, named element in scene order, wrapping.
	 */
	private static void moveFocus(int step) {
		int count = elements.size();
		// With no focus, indexOf gives -1, so a forward step first tries index 0; a backward step
		// is moved to 0 and first tries the last element: with 5 elements, (0 - 1 + 5) % 5 = 4.
		int index = elements.indexOf(activeElement);
		if (index < 0 && step < 0) {
			index = 0;
		}
		// At most count tries, with the current element tried last; if none qualifies, the focus
		// stays. With no elements the loop never runs, so the modulo never divides by zero.
		for (int tried = 0; tried < count; tried++) {
			index = (index + step + count) % count;
			UiElement element = (UiElement) elements.elementAt(index);
			if (element.visible && element.active && element.name != null) {
				activeElement = element;
				return;
			}
		}
	}
	static void updateElements() {
		Vector list = elements;
		for (int index = 0; index < list.size(); index++) {
			((UiElement) list.elementAt(index)).update();
		}
	}
	static SelectionMenu openMenu() {
		SelectionMenu menu = new SelectionMenu();
		// Pushed on top of the stack; paint and keys only ever use the top menu.
		SelectionMenu.stack.addElement(menu);
		ScriptValue.currentScreen = menu;
		return menu;
	}
	static void reset() {
		// Clears menus, focus and the animation state but leaves the elements loaded.
		SelectionMenu.clearAll();
		ScriptValue.currentScreen = null;
		activeElement = null;
		animating = false;
		frameElement = null;
	}
	static void runSetup() {
		setupMenu = openMenu();
		// Each item's value is the language id and its label the language code.
		for (int index = 0; index < LanguageCodes.languageIds.length; index++) {
			setupMenu.addItem(LanguageCodes.languageIds[index], LanguageCodes.languageCodes[index]);
		}
	}
	static void runScript(String name, boolean keepPending) {
		if (!keepPending) {
			ScriptValue.clearHandle();
		}
		ScriptValue.getValue(name, 0, null, null);
	}
}

/*
 * Represents an on-screen element read from a binary record, whose appearance is driven by the
 * ScriptValue registered under its name. update re-reads script properties such as visibility,
 * image, colour, text, alignment and seven animation frame lists, reports whether anything
 * changed, and computes the draw and hit bounds. paint draws the element's static form.
 * paintAnimated, paintFrame and paintTimed play frame list 0, an indexed list and list 6 through
 * drawFrame, where each list is a flat array of four entries per segment: image, duration, x
 * offset, y offset. paintFrame and paintTimed share animStartTime, and pausedTime freezes progress
 * while a selection menu is open; contains uses the bounds computed by update.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class UiElement {
	/**
	 * For type 1 this holds an image name or number, which is passed to CachedImage.
	 */
	private Object value;
	public int type;
	public ScriptValue script;
	public int x;
	public int y;
	public int width;
	public int height;
	public int anchorX;
	public int anchorY;
	public int drawX;
	public int drawY;
	public boolean active;
	String name;
	public long animTime;
	public long animStartTime;
	public int repeatCount;
	public boolean visible;
	/**
	 * Frame lists indexed 0 to 6, filled by update from slots 18 to 23 and 53.
	 */
	private Object[][] frameData;
	private int[] frameDurations;
	private int color;
	private String text;
	private int alignFlags;
	/**
	 * -1 means not paused; otherwise it holds the elapsed milliseconds frozen at the moment the
	 * pause began.
	 */
	private int pausedTime;
	private int[] frameCounts;
	private int[][] frameOffsets;
	private int transform;
	/**
	 * A positive clipRight means the bounds are cached, so computeBounds returns early.
	 */
	private int clipRight;
	private int clipBottom;
	/**
	 * The type byte picks the record layout. Type 1 reads a position, a transform index and a value
	 * that is either a 1-based string index or an unsigned short. Types 2 to 6 read a rectangle. A
	 * name index of 0 means unnamed. Read errors are swallowed, leaving later fields at their
	 * defaults.
	 */
	UiElement(DataInputStream input, String[] strings) {
		// These defaults are set before reading so they still hold when the read fails partway.
		color = 0xffffff;
		text = null;
		pausedTime = -1;
		try {
			animTime = 0;
			visible = true;
			active = false;
			type = input.readUnsignedByte();
			switch (type) {
				case 1 :
					x = input.readShort();
					y = input.readShort();
					transform = input.readUnsignedByte();
					 // A tag other than 1 or 2 leaves value null.
					 switch (input.readUnsignedByte()){ 
						 case 1 :
						   value = strings[input.readUnsignedByte() - 1];
						   break; 
						 case 2 :
		 			       value = new Integer(input.readUnsignedShort());
		 			       break; 
					 } 					 
					break;
				case 2 :
				case 3 :
				case 4 :
				case 5 :
				case 6 :
					x = input.readShort();
					y = input.readShort();
					width = input.readShort();
					height = input.readShort();
					break;
			}
			int nameIndex = input.readUnsignedByte();
			if (nameIndex != 0) {
				name = strings[nameIndex - 1];
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Fills drawX, drawY, clipRight and clipBottom, which contains and paint then use. To force a
	 * recompute, clipRight is set to 0 first, as update does when the image changes.
	 */
	private void computeBounds() {
		if (clipRight > 0) {
			return;
		}
		if (type == 1) {
			CachedImage.copyDimensions(this, value, transform);
			drawX = GameMain.alignX(x, width, height, anchorX, anchorY, transform);
			drawY = GameMain.alignY(y, width, height, anchorX, anchorY, transform);
			// With bit 2 of transform set, width and height swap in the bounds.
			if ((transform & 2) == 0) {
				clipRight = drawX + width;
				clipBottom = drawY + height;
			} else {
				clipRight = drawX + height;
				clipBottom = drawY + width;
			}
		} else if (type == 6) {
			drawX = 0;
			drawY = 0;
			clipRight = 0xff;
			clipBottom = 0xff;
		} else {
			drawX = x;
			drawY = y;
			clipRight = x+ width;
			clipBottom = y + height;
		}
	}
	/**
	 * Durations are added up segment by segment, and the first segment whose running end exceeds
	 * elapsed is drawn. With durations 100 and 200, an elapsed time of 150 passes 100 and stops at
	 * 300, so segment 1 is drawn. An empty image name draws nothing.
	 */
	private void drawFrame(Graphics g, int elapsed, int originX, int originY, int frameIndex) {
		Object[] frame = frameData[frameIndex];
		int segmentCount = frameCounts[frameIndex];
		Object newValue = value;
		int accumulated = 0;
		for (int index = 0; index < segmentCount; index++) {
			accumulated += ScriptInterpreter.toInt(frame[(index << 2) + 1]);
			if (elapsed < accumulated) {
				Object segmentValue = frame[index << 2];
				if (segmentValue.equals("")) return;
				int offsetX = 0;
				int offsetY = 0;
				if (!segmentValue.equals(newValue)) {
					// When frame offsets exist, a segment with a different image moves the
					// element's own x and y, and that move persists after this call.
					if (frameOffsets != null && frameOffsets[frameIndex] != null) {
						x = frameOffsets[frameIndex][index << 1];
						y = frameOffsets[frameIndex][(index << 1) + 1];
					}
					newValue = segmentValue;
				}
				offsetX = ScriptInterpreter.toInt(frame[(index << 2) + 2]);
				offsetY = ScriptInterpreter.toInt(frame[(index << 2) + 3]);
				CachedImage.getImage(newValue, transform).drawFrame(
					g,
					x - originX + offsetX,
					y - originY + offsetY,
					transform);
				return;
			}
		}
		// no segment covers the elapsed time: draw the element's own image
		CachedImage.getImage(newValue, transform).drawFrame(g, x - originX, y - originY, transform);
	}
	/**
	 * Runs slot 54 for its effects and returns this element; it returns null when there is no
	 * script or no such slot.
	 */
	public final UiElement handleEvent() {
		if ( ( script == null) || !script.hasEntry(54) ) {
			return null;
		}
		getProperty(54, null, false);
		return this;
	}
	/**
	 * The script is bound lazily from the registry by name on first use. An element with no name
	 * and no script returns defaultValue.
	 */
	public final Object getProperty(
		int slot,
		Object defaultValue,
		boolean param) {
		if (script == null) {
			if(name == null){
				return defaultValue;
			}
			script = (ScriptValue) ScriptValue.registry.get(name);
		}
		return script.evaluate(
			slot,
			defaultValue,
			this,
			false);
	}
	public final String getLabel() {
		return (String) getProperty(1, "?", false);
	}
	/**
	 * Loops frame list 0 and restarts when elapsed reaches the list's total duration. It pauses
	 * when the top menu's textAlign is 17, 9, 30 or 27.
	 */
	public final void paintAnimated(Graphics g, int originX, int originY) {
		if (name == null || !visible || frameData == null || frameData[0] == null) {
			return;
		}
		boolean paused = false;
		if (SelectionMenu.hasEntries()) {
			int menuAlign = SelectionMenu.top().textAlign;
			if (menuAlign == 17 || menuAlign == 9 || menuAlign == 30 || menuAlign == 27) {
				paused = true;
			}
		}
		int elapsed = 0;
		// The first call only records the start time and draws at elapsed 0.
		if (animTime == 0) {
			animTime = System.currentTimeMillis();
		} else {
			elapsed = 
				paused && pausedTime != -1
					? pausedTime
					: (int) (System.currentTimeMillis() - animTime);
			if (elapsed >= frameDurations[0]) {
				animTime = System.currentTimeMillis();
				elapsed = 0;
			}
		}
		// While paused, animTime is shifted to now minus pausedTime on each paint, so the
		// animation resumes from the frozen point. If it paused at 400 ms, elapsed continues from
		// 400.
		if (paused) {
			if (pausedTime == -1) {
				pausedTime = elapsed;
			}
			animTime = 
				System.currentTimeMillis() - (long) pausedTime;
		} else {
			pausedTime = -1;
		}
		drawFrame(g, elapsed, originX, originY, 0);
	}
	/**
	 * One-shot playback. It sets GameScreen.animating at the start, and on the first call past the
	 * list's duration it clears the flag and the start time and draws nothing.
	 */
	public final void paintFrame(Graphics g, int originX, int originY, int frameIndex) {
		if ( ( name== null) ||  ( frameData == null) || ( frameData[frameIndex] == null) ) {
			return;
		}
		int elapsed = 0;
		if (animStartTime == 0) {
			GameScreen.animating = true;
			animStartTime = System.currentTimeMillis();
		} else {
			elapsed = (int) (System.currentTimeMillis() - animStartTime);
			if (elapsed >= frameDurations[frameIndex]) {
				GameScreen.animating = false;
				animStartTime = 0;
				return;
			}
		}
		drawFrame(g, elapsed, originX, originY, frameIndex);
	}
	/**
	 * A named element that has frame list 0 set, or any list set while repeatCount is positive,
	 * skips its static drawing here because the animated painters draw it.
	 */
	public final void paint(Graphics g, int originX, int originY, int viewWidth,
		int viewHeight) {
		if (!visible) return;
		if (name != null) {
			for (int frameIndex = 0; frameIndex < 7; frameIndex++) {
				if (frameData[frameIndex] != null && (repeatCount > 0 || frameIndex == 0))
					return;
			}
		}
		// Elements outside the view are culled using the cached bounds, and type 2 is never drawn.
		if (
			clipRight < 0
				|| clipBottom < 0
				|| drawX > viewWidth
				|| drawY > viewHeight
				|| type == 2) {
			return;
		}
		if (type == 4) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
		}else if(type == 6){
			Object imageNames = getProperty(49, null, false);
			Object transforms = getProperty(50, null, false);
			Object visibleFlags = getProperty(48, null, false);
			Object xCoords = getProperty(51, null, false);
			Object yCoords = getProperty(52, null, false);
			if ( imageNames == null
				|| transforms == null
				|| visibleFlags == null
				|| xCoords == null
				|| yCoords == null){
				return;
			}
			Object[] imageList = (Object[]) imageNames;
			Object[] transformList = (Object[]) transforms;
			Object[] flagList = (Object[]) visibleFlags;
			Object[] xList = (Object[]) xCoords;
			Object[] yList = (Object[]) yCoords; 
			// Only as many images are drawn as the shortest of the five lists has entries.
			int count =
				GameMain.min(
					GameMain.min(
						GameMain.min(GameMain.min(imageList.length, transformList.length), flagList.length),
						xList.length),
					yList.length);
			for(int index=0; index<count; index++){
				if (GameMain.toBoolean(flagList[index])) {
					CachedImage.getImage(imageList[index], ScriptInterpreter.toInt(transformList[index])).drawFrame(
						g,
						ScriptInterpreter.toInt(xList[index]),
						ScriptInterpreter.toInt(yList[index]),
						ScriptInterpreter.toInt(transformList[index]));
				}
			}
		}else if(type == 5) {
			if(text != null) {
				int textX = x;
				int alignment;
				// alignFlags 2 anchors at the right edge, 1 at the centre and anything else at the
				// left. Text is centred vertically, so a height of 20 with a 12-pixel font draws
				// at y+4.
				if(alignFlags == 2) {
					textX += width;
					alignment = Graphics.RIGHT | Graphics.TOP;
				} else if (alignFlags == 1) {
					textX += width >> 1;
					alignment = Graphics.HCENTER | Graphics.TOP;
				} else {
					alignment = Graphics.LEFT | Graphics.TOP;
				}
				GameScreen.font.drawString(g, text, textX, y + ((height - GameScreen.fontHeight) >> 1), alignment);
			}
		} else {
			CachedImage.getImage(value, transform).drawFrame(g, x, y, transform);
			// Bar images are drawn only when slot 38 is true; slot 39 chooses the direction and
			// defaults to horizontal.
			Object scrollVisible = getProperty(38, null, false);
			if (scrollVisible == null || !GameMain.toBoolean(scrollVisible)) {
				return;
			}
			Object horizontalProp = getProperty(39, null, false);
			boolean horizontal = true;
			if (horizontalProp != null) {
				horizontal = GameMain.toBoolean(horizontalProp);
			}
			Object scrollBar = getProperty(41, null, false);
			if (scrollBar != null) {
				Object[] scrollBarData = (Object[]) scrollBar;
				String barImageName = (String) scrollBarData[0];
				int offset = ScriptInterpreter.toInt(scrollBarData[1]);
				int length = ScriptInterpreter.toInt(scrollBarData[2]);
				CachedImage scrollBarImage = CachedImage.getImage(barImageName, 0);
				// offset is a 1-based cell position and the image is tiled length times. With
				// offset 3 and an 8-pixel image in horizontal mode, drawing starts at x+16.
				if (scrollBarImage != null && offset > 0 && length >= 0) {
					int stepWidth = scrollBarImage.width;
					int stepHeight = scrollBarImage.height;
					int barX = x;
					int barY = y;
					if (horizontal) {
						barX += (offset - 1) * stepWidth;
					} else {
						barY += (offset - 1) * stepHeight;
					}
					for (; length > 0; length--) {
						g.drawImage(scrollBarImage.image, barX, barY, Graphics.TOP | Graphics.LEFT);
						if (horizontal) {
							barX += stepWidth;
						} else {
							barY += stepHeight;
						}
					}
				}
			}
			// Slot 42 uses the same name, offset and length layout and is drawn after slot 41, so
			// it appears on top.
			Object thumbBar = getProperty(42, null, false);
			if (thumbBar != null) {
				Object[] thumbBarData = (Object[]) thumbBar;
				String barImageName = (String) thumbBarData[0];
				int offset = ScriptInterpreter.toInt(thumbBarData[1]);
				int length = ScriptInterpreter.toInt(thumbBarData[2]);
				CachedImage thumbImage = CachedImage.getImage(barImageName, 0);
				if (thumbImage != null && offset > 0 && length >= 0) {
					int stepWidth = thumbImage.width;
					int stepHeight = thumbImage.height;
					int barX = x;
					int barY = y;
					if (horizontal) {
						barX += (offset - 1) * stepWidth;
					} else {
						barY += (offset - 1) * stepHeight;
					}
					for (; length > 0; length--) {
						g.drawImage(thumbImage.image, barX, barY, Graphics.TOP | Graphics.LEFT);
						if (horizontal) {
							barX += stepWidth;
						} else {
							barY += stepHeight;
						}
					}
				}
			}
		}
	}
	/**
	 * Returns true when something drawable changed. Unnamed elements only compute their bounds.
	 */
	public final boolean update() {
		boolean changed = false;
		if (name == null) {
			computeBounds();
		} else {
			GameMain.activateScript(GameMain.findScript(1, name));
			// The fallback is 1, so an element whose script lacks slot 5 or 6 stays active and
			// visible.
			active = GameMain.toBoolean(getProperty(6, new Integer(1), false));
			boolean visibleFlag = GameMain.toBoolean(getProperty(5, new Integer(1), false));
			// A visibility change counts only for the drawn types 1, 4, 5 and 6.
			if ((type == 1 || type == 4 || type == 5 || type == 6) && visible != visibleFlag) {
				changed = true;
			}
			visible = visibleFlag;
			if (type == 1) {
				Object imageName = getProperty(3, null, false);
				if (imageName != null) {
					// Only a replaced image resets clipRight and recomputes the bounds for the new
					// size; the first assignment leaves the cached bounds as they are.
					if (value == null) {
						value = imageName;
						changed = true;
					} else if (!value.equals(imageName)) {
						value = imageName;
						changed = true;
						clipRight = 0;
						computeBounds();
					}
				}
				// While slot 38 is true and GameMain.animFinished is false, every update reports a
				// change.
				if (!GameMain.animFinished && !changed && GameMain.toBoolean(getProperty(38, new Integer(0), false)))
					changed = true;
			} else if (type == 4 || type == 5) {
				int newColor = 0xffffff;
				Object colorValue = getProperty(36, null, false);
				if(colorValue != null) {
					newColor = ScriptInterpreter.toInt(colorValue);	
				}
				if(color != newColor) {
					color = newColor;
					changed = true;
				} 
				if(type == 5) {
					Object textValue = getProperty(37, null, false);
					String newText = null;
					if(textValue != null) {
						if(textValue instanceof String) {
							newText = (String) textValue;
						} else if(textValue instanceof Integer) {
							newText = ((Integer) textValue).toString();
						}
					}
					boolean mismatch = false;
					if (text == null)  {
						if(newText != null) {
							mismatch=true;
						}
					} else if (!text.equals(newText)) {
						mismatch=true;
					}
					if (mismatch) {
						text=newText;
						changed = true;
					}
					
					Object alignment = getProperty(47, null, false);
					int newFlags = 0;
					if(alignment != null){
						newFlags = ScriptInterpreter.toInt(alignment);
					}
					if(alignFlags != newFlags){
						alignFlags = newFlags;
						changed = true;
					}
				}				
			} 
			// All frame tables are rebuilt on every update, and the old lists are kept only to
			// detect changes.
			Object[][] oldFrameData = frameData;
			frameData = new Object[7][];
			frameCounts = new int[7];
			frameDurations = new int[7];
			frameOffsets = new int[7][];
			int[] frameSlots =
				{
					18,
					19,
					20,
					21,
					22,
					23,
					53};
			for (int frameIdx = 0; frameIdx < 7; frameIdx++) {
				Object oldFrameList =
					oldFrameData == null ? null : oldFrameData[frameIdx];
				Object newFrameList =
					getProperty(frameSlots[frameIdx], null, false);
				if (newFrameList != null) {
					frameData[frameIdx] = (Object[]) newFrameList;
					// With four entries per segment, [a,100,0,0,b,50,2,2] has 2 segments and a
					// total duration of 150 ms.
					int segCount =
						(frameCounts[frameIdx] =
							frameData[frameIdx].length >> 2);
					int totalDuration = 0;
					for (int seg = 0; seg < segCount; seg++) {
						totalDuration +=
							ScriptInterpreter.toInt(frameData[frameIdx][(seg << 2) + 1]);
					}
					frameDurations[frameIdx] = totalDuration;
					frameOffsets = null;
					boolean entriesDiffer = false;
					if (oldFrameList == null) {
						changed = true;
					} else if (
						((Object[]) oldFrameList).length
							!= ((Object[]) newFrameList).length) {
						changed = true;
					} else {
						// Lists of equal length are compared entry by entry with equals, and the
						// loop stops at the first difference.
						for (int slot = 0;slot < ((Object[]) newFrameList).length &&!entriesDiffer;slot++) {
							entriesDiffer = !((Object[]) newFrameList)[slot].equals(((Object[]) oldFrameList)[slot]);
						}
						changed = changed || entriesDiffer;
					}
					if (frameOffsets == null)
						continue;
					int slot = 0;
					for (int src = 0;src < ((Object[]) newFrameList).length; src += 4) {
						if (((Object[]) newFrameList)[src].equals("") || src > 0
								&& ((Object[]) newFrameList)[src].equals(((Object[]) newFrameList)[src - 4])&& src != 0) {
							if (!((Object[]) newFrameList)[src].equals(""))  {
								frameOffsets[frameIdx][slot] = frameOffsets[frameIdx][slot - 2];
								frameOffsets[frameIdx][slot + 1] = frameOffsets[frameIdx][slot - 1];
							} else {
								frameOffsets[frameIdx][slot] = 0;
								frameOffsets[frameIdx][slot + 1] = 0;
							}
						} else {
							CachedImage frameImage =
								CachedImage.getImage(
									((Object[]) newFrameList)[src],
									transform);
							frameOffsets[frameIdx][slot] =
								x + anchorX - frameImage.offsetX;
							frameOffsets[frameIdx][slot + 1] =
								y - anchorY + frameImage.offsetY;
						}
						slot += 2;
					}
				} else {
					// A list that existed before and is now absent also counts as a change.
					changed = changed || oldFrameList != null;
				}
			}
			if (visible)
				computeBounds();
			// Slot 7 runs, and a change is reported, on each update until GameMain.initialized is
			// set.
			if (!GameMain.initialized) {
				getProperty(7, null, false);
				changed = true;
			}
			// The first element whose script has slot 56 becomes GameScreen.initElement, and the
			// active element is reset to the default.
			if (GameScreen.initElement == null && script.hasEntry(56)) {
				GameScreen.initElement = this;
				GameScreen.activeElement = GameScreen.defaultElement;
			}
			// Before setup is done, the element named setupScript resets the screen and runs
			// setup, while any other element marks setup as done. After that, setupScript runs the
			// stored setup script when it is non-empty.
			if (!GameMain.setupDone) {
				if (name.equals("setupScript")) {
					GameMain.setupPending = false;
					GameScreen.reset();
					GameScreen.runSetup();
				} else {
					GameMain.setupDone = true;
				}
			} else {
				if ("setupScript".equals(name)) {
					if (GameMain.getSetupScript().length() > 0) {
						GameScreen.runScript(GameMain.getSetupScript(), false);
					}
					GameMain.setupPending = false;
				}
			}
		}
		return changed;
	}
	/**
	 * The bounds are inclusive on all four edges, and hidden or inactive elements never match.
	 */
	public final boolean contains(int x, int y) {
		if ( ( !visible ) || ( !active ) || x < drawX || x > clipRight || y < drawY || y > clipBottom) {
			return false;
		}
		return true;
	}
	public final String getText() {
		return (String) getProperty(30, null, false);
	}
	/**
	 * Plays frame list 6 repeatCount times. After the last pass it draws the static image once
	 * when visible and sets GameMain.animFinished.
	 */
	public final void paintTimed(Graphics g, int originX, int originY) {
		if (name == null || frameData == null || frameData[6] == null) return;
		int elapsed = 0;
		if (animStartTime == 0) {
			animStartTime = System.currentTimeMillis();
		} else {
			elapsed = (int) (System.currentTimeMillis() - animStartTime);
			if (elapsed >= frameDurations[6]) {
				 // The count is decremented before the check, so a repeatCount of 2 plays the list
				 // twice, and 0 or 1 plays it once.
				 if ( --repeatCount <= 0 ) { 
				   animStartTime = 0; 
				   if ( visible ) { 
				     CachedImage.getImage(value, transform).drawFrame( g, x - originX, y - originY,transform); 
				   } 
				    GameMain.animFinished = true; 
				    return;
				 } else { 
				   animStartTime = System.currentTimeMillis(); 
				 }
			}
		}
		// Any open selection menu freezes this animation, unlike paintAnimated, which checks only
		// certain alignments.
		boolean selectionActive = SelectionMenu.hasEntries();
		if (selectionActive) {
			if (pausedTime == -1) pausedTime = elapsed;
			animStartTime = System.currentTimeMillis() - pausedTime;
		} else {
			pausedTime = -1;
		}
		drawFrame(g, elapsed, originX, originY, 6);
	}
}

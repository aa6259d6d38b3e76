import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{

	private static short[][]	shortTables;
	private static boolean		activeFlag					= false;
	private static int		lastX;
	private static int		viewHeight;
	private static int[]	menuItems;
	private static Font		fontMedium					= Font.getFont(Font.FACE_PROPORTIONAL, 
																Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font		fontLarge					= Font.getFont(Font.FACE_PROPORTIONAL, 
																Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font		font						= Font.getFont(Font.FACE_SYSTEM, 
																Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int		fontIndex;
	private static int		lastKeyCode					= -1;
	private static int		clipX;
	private static int		clipY;
	private static int		frameDelta;
	private static int		currentTime;
	private static int		blinkTime;
	private static boolean	blinkState;
	private static int		cameraX;
	private static int		cameraY;
	private static int		bufferWidth;
	private static int		bufferHeight;
	private static int		scrollStep;
	private static byte[]	options;
	private static short[]	indexTable;
	private static int[]	cursorIndexes;
	private static boolean	loaded;
	private static boolean	busy;
	private static DataInputStream dataStream;
	private static String[]	textTable					= new String[147];
	private static boolean[] flagArray					= new boolean[20];
	private static int		frameTick					= 0;
	private static Graphics graphics2;
	private static boolean	flagK2;
	private static boolean	musicOn;
	private static boolean	flagO2;
	private static boolean	exitRequested;
	private static boolean	cheatDisabled;
	private static boolean	dialogOpen;
	private static int		bonusCount;
	private static String	message;
	private static int[]	highScores					= new int[5];
	private static int[]	hookPositions				= new int[5];
	private static int[]	indexArray					= new int[23];
	private static int		cameraX4;
	private static int		selectedRow;
	private static int		countdown;
	private static int		anchorX;
	private static int		anchorY;
	private static int		ammo;
	private static int		highlightY;
	private static int		actionCode;
	private static int		gravity;
	private static int		playerY;
	private static int		animDuration;
	private static int		anchorPos;
	private static int		animLimit;
	private static int		animProgress;
	private static int		pendingSlot;
	private static int		savedPosition;
	private static short[]	levelScores					= new short[400];
	private static int		frameCounter;
	private static int		pageTotal;
	private static int		dialogX;
	private static int		cameraX2;
	private static int		cameraY2;
	private static int		dialogHeight;
	private static int		cameraX3;
	private static int		cameraY3;
	private static int		cameraZoom;
	private static int		currentPage;
	private static int		currentLevel;
	private static int		lastSelected;
	private static int		fadeLevel;
	private static int[]	enemyX;
	private static byte[]	levelFlags;
	private static boolean	levelRequested;
	private static boolean	gameOver;
	private static int[]	collected;
	private static int		completedCount;
	private static int		menuTimeout;
	private static int		backgroundId;
	private static int		timeLimit;
	private static boolean	introSeen;


	/** Внутренний метод для обработки диалогового действия. */
	private static boolean beginTransition(final int i)
	{
		// Each menu item is four shorts at 278 + item*4: type, value, state, text id. Only type-1
		// values here open a confirmation dialog; every other value lets the caller proceed.
		final short dialogType = indexTable[278 + (i << 2) + 1];

		if (dialogOpen) return true;

		switch (dialogType)
		{
			case 1:
				dialogOpen = true;
				// The item that asked for confirmation and the current slot are kept so that items
				// 11 and 12 can run it or cancel and restore the slot.
				bonusCount = i;
				savedPosition = pendingSlot;
				message = replacePlaceholder(
					textTable[3],
					textTable[indexTable[278 + (i << 2) + 3]],
					1
				);

				int textH = highScores[cameraX4] == 0 ? 6 : 12;
				prepareView(1024, "\u0016" + message, 19, textH, 202, 264 - textH, 0, 0, 15, false);

				setPendingSlot(-1, false);
				actionCode = 0;
				return false;
		}

		return true;
	}


	private static void handleMenuAction(final int i, final int t)
	{
		final short m = indexTable[278 + (i << 2)];
		final short v = indexTable[278 + (i << 2) + 1];

		if (m == 1 && t == 1)
		{
			pushMenu(v);
		}

		if (m == 4 && t == 1)
		{
			// Toggle options flip between 0 and 1 and are saved immediately.
			options[v] = (byte)(1 - options[v]);
			saveOptions();

			// Switching option 0 on gives a vibrate(200) as feedback.
			if (v == 0 && options[0] != 0)
			{
				vibrate(200);
			}
		}

		if (m == 5)
		{
			saveOptions();
		}

		// Действие
		if (m == 2 && t == 1)
		{
			if (!beginTransition(i)) return;

			switch (i)
			{
				case 8:
					exitRequested = true;
					break;
				case 5:
					destroyMidlet();
					break;
				case 10:
					popMenu();
					break;
				case 11:
					// At this point dialogOpen is still true, so the nested call's beginTransition
					// returns true at once and the confirmed item's action runs instead of
					// reopening the dialog; dialogOpen must be cleared only afterwards.
					handleMenuAction(bonusCount, 1);
					dialogOpen = false;
					setPendingSlot(savedPosition, false);
					break;
				case 12:
					dialogOpen = false;
					setPendingSlot(savedPosition, false);
					break;
				case 7:
					deleteAllRecords();
					break;
			}
		}

		if (m == 3 && t == 1)
		{
			if (!beginTransition(i)) return;

			if (i >= 16 && i <= 38)
			{
				// Items 16..38 select levels 0..22. enemyX holds three ints per level: index 1 is
				// the background and index 2 a time limit in seconds, stored here in milliseconds.
				currentLevel = i - 16;
				gameOver = false;

				if (!gameOver)
				{
					backgroundId = enemyX[currentLevel * 3 + 1];
					timeLimit = enemyX[currentLevel * 3 + 2] * 1000;

					// A negative limit is normalised to -1.
					if (timeLimit < 0)
					{
						timeLimit = -1;
					}

					setPendingSlot(0, true);
					saveOptions();
					exitRequested = true;
					levelRequested = true;
					introSeen = false;
				}
			}

			if (i == 9)
			{
				saveOptions();
				resetState();
				exitRequested = true;
				menuTimeout = currentTime;
			}

			// Удаление всех записей
			if (i == 7)
			{
				// Wiping progress clears both record stores and the in-memory flags, then saves
				// the reset state and goes back to level 20.
				deleteRecordStore("tzlevels");
				deleteRecordStore("tzbugs");

				for (int index = 0; index < levelFlags.length; index++)
				{
					levelFlags[index] = 0;
				}

				// Only the first 15 entries of collected are cleared.
				for (int index = 0; index < 15; index++)
				{
					collected[index] = 0;
				}

				completedCount = 0;
				saveProgress();
				currentLevel = 20;
				lastSelected = 20;
				fadeLevel = -1;
				options[3] = 20;
				saveOptions();
				popMenu();
			}


		}
	}

	private static void layoutMenu()
	{
		final int   screen   = highScores[cameraX4];
		final short menuBase = indexTable[screen + 269];

		anchorX = indexTable[menuBase + 206];
		countdown = 0;
		anchorY = 0;
		setPendingSlot(0, false);

		int h = getFontHeight(1024);
		if (anchorX == 5) h = getFontHeight(0);

		// Visible rows = (264 - top margin) / row height; the margin is 6 on the root menu and 12
		// elsewhere. With height 20 on the root menu: 258 / 20 = 12 rows.
		ammo = (264 - (highScores[cameraX4] == 0 ? 6 : 12)) / h;

		// Убедиться что anchorY не уехал за границы
		while (anchorY > selectedRow) anchorY--;
		while (anchorY + ammo <= selectedRow) anchorY++;

		if (anchorX == 5)
		{
			ammo = (264 - (highScores[cameraX4] == 0 ? 6 : 12)) / getFontHeight(0);
		}
		else
		{
			ammo = (264 - (highScores[cameraX4] == 0 ? 6 : 12)) / getFontHeight(1024);
		}
		if (anchorX == 0 || anchorX == 5)
		{
			int firstSelectable = -1;

			for (int i = 3; i < indexTable[206 + menuBase + 2] + 3; i++)
			{
				final short item;

				// Entries of -1 and items in state 2 are hidden; state 0 is selectable, and state
				// 1 is shown dimmed but cannot be chosen.
				if ((item = indexTable[206 + menuBase + i]) == -1) continue;
				if (indexTable[278 + (item << 2) + 2] == 2) continue;

				indexArray[countdown] = item;

				// Найти первый доступный пункт
				if (firstSelectable == -1 && indexTable[278 + (item << 2) + 2] == 0) firstSelectable = countdown;

				countdown++;
			}

			// If the restored row lands on a non-selectable item, the first selectable one is used
			// instead; with none, the row is kept.
			if (indexTable[278 + (indexArray[selectedRow] << 2) + 2] != 0 && firstSelectable > -1)
			{
				selectedRow = firstSelectable;
			}
		}
		else if (anchorX == 1)
		{
			String text = "";
			final short kind = indexTable[206 + menuBase + 2];
			final short textId = indexTable[206 + menuBase + 3];

			if (kind == 1)
			{
				text = textTable[textId];

				if (screen == 3) text = text + "\n\n" + textTable[84];
			}

			prepareView(1024, text, 19, highScores[cameraX4] == 0 ? 6 : 12, 202, 264 - (highScores[cameraX4] == 0 ? 6 : 12), 0, 0, 15, false);
			setPendingSlot(-1, false);
			countdown++;
		}
		else if (anchorX == 2)
		{
			buildMenu(screen);
		}

		setAction(screen);
		updateScrollOffset();
	}

	private static void pushMenu(final int key)
	{
		// cameraX4 is the depth of the menu stack: highScores holds the screen ids and
		// hookPositions the selected row of each level. Both have five entries, so at most five
		// levels fit.
		if (cameraX4 >= 0)
		{
			hookPositions[cameraX4] = selectedRow;
		}

		cameraX4++;
		highScores[cameraX4] = key;
		selectedRow = 0;
		layoutMenu();
	}

	private static void popMenu()
	{
		cameraX4--;
		// Returns to the row that was selected when this level was left.
		selectedRow = hookPositions[cameraX4];
		layoutMenu();
	}

	// ------------------------------------------------------------------------
	// Отрисовка меню

	private static int measureMenuWidth()
	{
		if (anchorX != 0 && anchorX != 5) return 0;

		int h = getFontHeight(1024);
		if (anchorX == 5) h = getFontHeight(0);

		int y = countdown * h;

		if (y > 264 - (highScores[cameraX4] == 0 ? 6 : 12)) y = 264 - (highScores[cameraX4] == 0 ? 6 : 12);

		return y;
	}

	private static int measureLongestLabel()
	{
		if (anchorX != 0 && anchorX != 5) return 0;

		int textW = 0;
		// selectedRow is borrowed as the loop index and restored before returning.
		final int saved = selectedRow;

		for (int i = 0; i < countdown; i++)
		{
			selectedRow = i;

			final int size = 1024;
			final int offset = indexArray[selectedRow] << 2;

			final short v = indexTable[278 + offset + 1];
			final StringBuffer s = new StringBuffer();

			s.append(textTable[indexTable[278 + offset + 3]]);

			int w = 0;

			if (indexTable[offset + 278] == 4)
			{
				s.append(" : ");

				if (options[v] != 0)
				{
					s.append(textTable[9]);
				}
				else
				{
					s.append(textTable[10]);
				}

				w = getTextWidth(size, s.toString());
			}
			else if (indexTable[offset + 278] == 5)
			{
				s.append(" : ");
				final int pbw = 60;
				w = getTextWidth(size, s.toString()) + pbw + 2 + 3;

				// место под стрелки по бокам
				int h = getFontHeight(size) >> 1;
				// Arrow width is half the font height, forced odd: a height of 16 gives 8, which
				// becomes 9.
				if ((h & 1) == 0) h++;
				w += h * 2;
			}
			else
			{
				w = getTextWidth(size, s.toString());
			}

			if (w > textW) textW = w;
		}

		selectedRow = saved;
		return textW;
	}

	private static void updateScrollOffset()
	{
		if (anchorX != 0 && anchorX != 5)
		{
			highlightY = -1;
			return;
		}

		int h = getFontHeight(1024);
		if (anchorX == 5) h = getFontHeight(0);

		// Example: top 6, height 20, five items (100 px) in a 258 px area are centred by (258 -
		// 100) >> 1 = 79, so row 2 sits at 6 + 40 + 79 = 125. This matches the rowY used when
		// drawing.
		highlightY = (highScores[cameraX4] == 0 ? 6 : 12) + (selectedRow - anchorY) * h;
		final int totalH = countdown * h;
		if (totalH < 264 - (highScores[cameraX4] == 0 ? 6 : 12)) highlightY += ((264 - (highScores[cameraX4] == 0 ? 6 : 12)) - totalH) >> 1;

		// No highlight is drawn while a dialog covers the menu.
		if (dialogOpen) highlightY = -1;
	}

	private static void drawScrollArrows(boolean up, boolean down)
	{
		if (busy) return;

		int x1 = 120;
		int x2 = 120;
		int y1 = highScores[cameraX4] == 0 ? 6 : 12;
		int y2 = 264;

		// In a dialog or on screen 8, the arrows follow the dialog box instead of the list area.
		if (flagK2 || highScores[cameraX4] == 8)
		{
			x1 = x2 = dialogX + (cameraY2 >> 1);
			y1 = cameraX2;
			y2 = cameraX2 + dialogHeight;
		}

		// Не рисовать за пределами экрана
		if (y1 < 23) y1 = 23;
		if (y2 > 297) y2 = 297;

		if (up)
		{
			drawFrame(0, x1, y1,     Graphics.BOTTOM | Graphics.HCENTER, 1);
		}
		if (down)
		{
			drawFrame(0, x2, y2,     Graphics.TOP | Graphics.HCENTER, 3);
		}
	}

	private static int mapKeyToSlot(final int keyCode)
	{
		int r;

		switch (keyCode)
		{
			case 1:
			case 4:
			case 6:
			case 25:
			case 81:
				r = 1;
				break;
			case 2:
				r = 3;
				break;
			case 5:
			case 8:
				r = 2;
				break;
			case 7:
				r = 4;
				break;
			default:
				r = -1;
				break;
		}

		if (r != -1) return r;

		return -1;
	}

	private static void drawSoftKeys(int left, int right)
	{
		if (busy) return;

		int leftFrame = -1;
		int rightFrame = -1;

		// Старшие 16 бит задают кадр иконки напрямую
		if (left != -1 && (left >> 16) != 0) leftFrame = (left >> 16) - 1;
		if (right != -1 && (right >> 16) != 0) rightFrame = (right >> 16) - 1;
		if (leftFrame == -1) leftFrame = mapKeyToSlot(left & 0xffff);
		if (rightFrame == -1) rightFrame = mapKeyToSlot(right & 0xffff);
		if (leftFrame != -1)
		{
			drawFrame(leftFrame, 2, 318, Graphics.BOTTOM | Graphics.LEFT, 0);
			left = -1;
		}
		if (rightFrame != -1)
		{
			drawFrame(rightFrame, 238, 318, Graphics.BOTTOM | Graphics.RIGHT, 0);
			right = -1;
		}
		fontIndex = 0;
		graphics2.setColor(0xffa000);

		if (left != -1)
		{
			drawText(1024, textTable[left], 3, 319, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != -1)
		{
			drawText(1024, textTable[right], 237, 319, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void renderScreen()
	{
		setClipRect(0, 0, 240, 320);

		if (dialogOpen)
		{
			paintFrame();
			final int textY = cameraY3;
			graphics2.setColor(0xffa000);
			paintText(1024, cameraX3, textY, gravity >> 10);
			boolean up = false;
			boolean down = false;

			if (currentPage > 0 || gravity > 0) up = true;

			if (currentPage < pageTotal - 1) down = true;
			drawScrollArrows(up, down);
			drawSoftKeys(1, 2);
			return;
		}

		if (cheatDisabled)
		{
			graphics2.setColor(0x5a1c00);
			graphics2.fillRect(0, 0, 240, 320);
			graphics2.setColor(0xffa000);
			paintText(cameraZoom, cameraX3, cameraY3, gravity >> 10);
			drawSoftKeys(-1, -1);
			return;
		}

		flagO2 = true;
		paintFrame();
		int rowY = highScores[cameraX4] == 0 ? 6 : 12;

		int leftLabel = -1;
		boolean up = false;
		boolean down = false;
		int rightLabel;

		// The right soft key is label 5 inside a submenu, otherwise 8 or 7 depending on flagK2.
		if (cameraX4 > 0)
		{
			rightLabel = 5;
		}
		else if (flagK2)
		{
			rightLabel = 8;
		}
		else
		{
			rightLabel = 7;
		}

		switch (anchorX)
		{
			case 0:
			{
				final int totalH = countdown * getFontHeight(1024);
				if (totalH < 264 - (highScores[cameraX4] == 0 ? 6 : 12)) rowY = (highScores[cameraX4] == 0 ? 6 : 12) + ((264 - (highScores[cameraX4] == 0 ? 6 : 12)) >> 1) - (totalH >> 1);

				for (int i = anchorY; i < countdown && i - anchorY < ammo; i++)
				{
					final int offset = indexArray[i] << 2;
					final short type = indexTable[offset + 278];
					final short value = indexTable[278 + offset + 1];
					final short state = indexTable[278 + offset + 2];
					final short textId = indexTable[278 + offset + 3];
					String label = textTable[textId];
					int color = 0xffa000;

					if (type == 4)
					{
						label += " : ";
						if (options[value] == 1)
							label += textTable[9];
						else
							label += textTable[10];
					}
					int textX = 120;

					if (type == 5)
					{
						label += " : ";
						final int width = getTextWidth(1024, label);
						final int barX = 120 - ((width + 60) >> 1) + width;
						textX = barX - (width >> 1);
						drawProgressBar(barX, rowY, 60, getFontHeight(1024), options[value]);
					}

					// Disabled items stay dimmed even when selected, and they set no left soft
					// key.
					if (state == 1)
					{
						color = 0xaa4000;
					}
					else if (i == selectedRow)
					{
						color = 0xff0000;
						if (type == 4)
							leftLabel = 6;
						else if (type == 5)
							leftLabel = 9 + (options[value] != 0 ? 1 : 0);
						else
							leftLabel = 4;
					}
					fontIndex = 0;
					graphics2.setColor(color);
					drawText(1024, label, textX, rowY, Graphics.TOP | Graphics.HCENTER);

					// Стрелки по бокам выбранного регулируемого пункта
					if ((type == 5 || type == 6) && i == selectedRow)
					{
						final int labelW = getTextWidth(1024, textTable[indexTable[278 + ((offset >> 2) << 2) + 3]] + ((type == 5) ? " : " : ""));
						final int itemW = labelW + ((type == 5) ? 60 : 1) + 2 + 3;

						if (!busy)
						{
							final int centerY = rowY + (getFontHeight(1024) >> 1);
							final int h = getFontHeight(1024) >> 1;
							final int halfW = itemW >> 1;
							int leftX = 120 - halfW;
							int rightX = halfW + 120;
							// Arrows pressed against a screen edge blink with blinkState.
							final int arrowW = (h & 1) != 0 ? h : h + 1;

							boolean clipped = false;

							if (leftX - arrowW < 0)
							{
								leftX = arrowW;
								clipped = true;
							}

							if (rightX + arrowW >= 240)
							{
								rightX = 240 - arrowW;
								clipped = true;
							}

							// Прижатые к краю стрелки мигают
							if (!clipped || blinkState)
							{
								graphics2.setColor(0xffa000);
								fillTriangle(leftX - 1, centerY - h, leftX - arrowW, centerY, leftX - 1, centerY + h);
								fillTriangle(rightX + 1, centerY - h, rightX + arrowW, centerY, rightX + 1, centerY + h);
							}
						}
					}
					rowY += getFontHeight(1024);
				}

				// Нарисовать кнопки навигации
				if (anchorY > 0)
					up = true;

				if (anchorY < countdown - ammo)
					down = true;
				drawScrollArrows(up, down);
				drawSoftKeys(leftLabel, rightLabel);
				break;
			}

			case 1:
			{
				graphics2.setColor(0xffa000);
				paintText(1024, 19, cameraX2, gravity >> 10);
				boolean scrollUp = false;
				boolean scrollDown = false;

				if (currentPage > 0 || gravity > 0) scrollUp = true;
				if (currentPage < pageTotal - 1) scrollDown = true;

				drawScrollArrows(scrollUp, scrollDown);
				drawSoftKeys(-1, rightLabel);
				break;
			}

			case 2:
			{
				final int screen = highScores[cameraX4];

				if (screen == 8)
				{
					drawPlayfield();
				}
				else if (screen == 6)
				{
					graphics2.setColor(0x000000);
					graphics2.fillRect(0, 0, 240, 320);
					graphics2.setColor(0xffa000);
					drawPanel(0, 0, 240, 320, false);
					int titleY = getFontHeight(1024) << 1;
					drawLabel(1024, textTable[61], 120, titleY, Graphics.BOTTOM | Graphics.HCENTER, 0xffa000);
					graphics2.setColor(0xffa000);
					paintText(cameraZoom, cameraX3, cameraY3, gravity >> 10);
					drawSoftKeys(-1, 5);
				}
				else if (screen == 7)
				{
					graphics2.setColor(0x000000);
					graphics2.fillRect(0, 0, 240, 320);
					graphics2.setColor(0xffa000);
					drawPanel(0, 0, 240, 320, false);
					int titleY = getFontHeight(1024) << 1;
					drawLabel(1024, textTable[60], 120, titleY, Graphics.BOTTOM | Graphics.HCENTER, 0xffa000);
					graphics2.setColor(0xffa000);
					paintText(cameraZoom, cameraX3, cameraY3, gravity >> 10);
					boolean scrollUp = false;
					boolean scrollDown = false;

					if (currentPage > 0 || gravity > 0) scrollUp = true;

					if (currentPage < pageTotal - 1) scrollDown = true;

					drawScrollArrows(scrollUp, scrollDown);
					drawSoftKeys(-1, 5);
				}

				// The extra soft keys are drawn only on screen 5. The left key appears only if the
				// current level is unlocked.
				if (!musicOn && flagK2 || highScores[cameraX4] == 8 || highScores[cameraX4] != 5) break;

				drawSoftKeys(isLevelUnlocked(currentLevel) ? 4 : -1, 5);
				break;
			}

			case 5:
			{
				final int h = getFontHeight(0);
				final int totalH = countdown * h;
				if (totalH < 264 - (highScores[cameraX4] == 0 ? 6 : 12)) rowY = (highScores[cameraX4] == 0 ? 6 : 12) + ((264 - (highScores[cameraX4] == 0 ? 6 : 12)) >> 1) - (totalH >> 1);

				for (int i = anchorY; i < countdown && i - anchorY < ammo; i++)
				{
					final int offset = indexArray[i] << 2;
					final short type = indexTable[offset + 278];
					final short state = indexTable[278 + offset + 2];

					if (state != 1 && i == selectedRow)
					{
						if (type != 4 && type != 5)
							leftLabel = 4;
						else
							leftLabel = 6;
					}
					// Rendering also commits the highlighted level to currentLevel and options[3],
					// so the selection changes as soon as it is drawn.
					final int item = offset >> 2;
					final int itemY = rowY;

					if (indexArray[selectedRow] == item)
					{
						currentLevel = item - 16;
						options[3] = (byte)currentLevel;
						graphics2.setColor(0xff0000);
					}
					else if (indexTable[278 + (item << 2) + 2] != 0)
					{
						graphics2.setColor(0xaa4000);
					}
					else
					{
						graphics2.setColor(0xffa000);
					}

					// Items 16..35 are numbered 1..20 with text 54; items from 36 restart at 1
					// with text 50.
					if (item - 16 < 20)
						drawText(1024, replacePlaceholder(textTable[54], (item - 16 + 1) + "", 1), 120, itemY, Graphics.TOP | Graphics.HCENTER);
					else
						drawText(1024, replacePlaceholder(textTable[50], (item - 16 - 20 + 1) + "", 1), 120, itemY, Graphics.TOP | Graphics.HCENTER);
					rowY += getFontHeight(0);
				}
				if (anchorY > 0)
					up = true;
				if (anchorY < countdown - ammo)
					down = true;
				drawScrollArrows(up, down);
				drawSoftKeys(leftLabel, rightLabel);
				break;
			}

			default:
				break;
		}
	}


	private static void drawProgressBar(final int rx, final int y, final int w, final int h, final int i)
	{
		// Bar width in 8.8 fixed point split into 8 segments. With w = 60, each step is 7 px,
		// filled 6 px wide to leave a gap.
		final int step = (w << 8) / 8;
		final int hm = 8 * i;

		for (int k = 0; k < 8; k++)
		{
			// Segment k is lit when (8 * i) >> 6 > k, so every 8 units of the value light one more
			// segment: i = 16 lights segments 0 and 1.
			if (hm >> 6 > k)
				graphics2.setColor(0xffffffff);
			else
				graphics2.setColor(0xff444444);
			graphics2.fillRect(rx + k * (step >> 8), y + 1, (step >> 8) - 1, h - 2);
		}
	}

	private static boolean isAnimationDone()
	{
		boolean b = false;

		// Returns true while currentTime is still before anchorPos + animDuration.
		if (anchorPos + animDuration > currentTime) b = true;

		return b;
	}


	private static void startAnimation(final int key, final int i)
	{
		// The scroll position at the start is kept in playerY.
		playerY = gravity;
		anchorPos = currentTime;
		animLimit = i;
		animDuration = key;
		animProgress = 0;
	}

	private static void advanceAnimation(final int key)
	{
		animProgress += key;
		animLimit = 0;
	}

	private static void clampScroll()
	{
		if (gravity < 0)
		{
			gravity = 0;
		}
		else if (gravity > levelScores[pageTotal - 1] << 10)
		{
			// Scroll positions are fixed point with 10 fractional bits, so gravity >> 10 is the
			// text line. The limit is the start of the last page, so pageTotal must be at least 1.
			gravity = levelScores[pageTotal - 1] << 10;
		}
	}
}

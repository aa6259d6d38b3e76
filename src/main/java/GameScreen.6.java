import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields are static, so every instance shares one game state, and the methods shown reach it
 * without an instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	private static short[][] levelData;
	private static boolean levelDataLoaded = false;
	private static Font normalFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int normalFontWidth;
	private static int normalFontHeight;
	private static int sConfirmRightLineX;
	private static int sConfirmLeftLineX;
	private static int sConfirmBtnY;
	private static boolean primaryFlag;
	private static boolean secondaryFlag;
	private static int[] dialogReg = new int[20];
	private static boolean[] boolReg = new boolean[110];
	private static Graphics g;
	private static ByteArrayOutputStream os;
	private static DataOutputStream dos;
	private static ByteArrayInputStream is;
	private static DataInputStream dis;
	public static boolean mbStartTest;
	private static int auxValue;
	private static int[] goalTime = new int[5];
	private static String labelGameOver;
	private static short[] imgsarr = new short[200];
	private static String labelSelectStage;
	private static short[] text2Img;
	private static short[] blShape;
	private static Animation[] sp;
	private static Actor pActor;
	private static Hero pl;
	private static Actor[] ac;
	private static int[] car;
	private static int[] stchCn;
	private static int[] stchCn2;
	private static int keystatus;
	private static int stackNum;
	private static int dCount;

	// Evaluates the numbered game condition used by scripted events
	private static boolean checkCondition(int condition) {
		// Ids come from scripted data; 51 and any unknown id give false. Cases 5 to 8 test
		// keystatus bits 0x20, 0x10, 1 and 2. Throughout, pl.facingLeft chooses mask 2304 and
		// otherwise 4608.
		switch (condition) {
			case 0:
				return true;
			case 1:
				return playerCanAct(pl);
			case 2:
				{
					boolean result = false;
					if (ac[2].active && playerCanAct(pl)) {
						result = true;
					}
					return result;
				}
			case 3:
				{
					boolean result = false;
					if (ac[0].active && (ac[0].action == 1 || ac[0].action == 21)) {
						result = true;
					}
					return result;
				}
			case 4:
				return !ac[2].active;
			case 5:
				{
					boolean result = false;
					if ((keystatus & 0x20) != 0) {
						result = true;
					}
					return result;
				}
			case 6:
				{
					boolean result = false;
					if ((keystatus & 0x10) != 0) {
						result = true;
					}
					return result;
				}
			case 7:
				{
					boolean result = false;
					if ((keystatus & 1) != 0) {
						result = true;
					}
					return result;
				}
			case 8:
				{
					boolean result = false;
					if ((keystatus & 2) != 0) {
						result = true;
					}
					return result;
				}
			case 9:
				return checkFlag(1);
			case 10:
				{
					boolean result = false;
					if (tileMatches(tileAt(0), 1) && tileMatches(tileAt(32), 3)) {
						result = true;
					}
					return result;
				}
			case 11:
				return tileMatches(tileAt(0), 252);
			case 12:
				{
					boolean result = false;
					// && binds tighter than ||, so each actor is tested on its own: active and not
					// matching kind 1.
					if (ac[2].active && !kindMatches(ac[2].kind, 1) || ac[0].active && !kindMatches(ac[0].kind, 1)) {
						result = true;
					}
					return result;
				}
			case 13:
				{
					boolean result = false;
					if (ac[2].active && !kindMatches(ac[2].kind, 98305) || ac[0].active && !kindMatches(ac[0].kind, 98305)) {
						result = true;
					}
					return result;
				}
			case 14:
				{
					boolean result = false;
					// The sum must sit within one step of a 1024 boundary, as 0, 1 or 1023. Java's
					// % leaves a negative remainder for a negative sum, which also passes the
					// first test.
					if ((tileAt(32) == 5 || tileAt(32) == 6 || tileAt(32) == 23 || tileAt(32) == 13 || tileAt(32) == 14)
							&& ((pl.trackPos + pl.trackOffset) % 1024 < 2 || (pl.trackPos + pl.trackOffset) % 1024 > 1022)) {
						result = true;
					}
					return result;
				}
			case 15:
				return !tileMatches(tileAt(160), pl.facingLeft ? 2304 : 4608);
			case 16:
				{
					boolean result = false;
					if (tileAt(160) == 17 || tileAt(160) == 18 || !tileMatches(tileAt(160), pl.facingLeft ? 2304 : 4608)) {
						result = true;
					}
					return result;
				}
			case 17:
				{
					boolean result = false;
					if (ac[0].active && (!pl.facingLeft && ac[0].kind == 12 && (ac[0].action == 6 || ac[0].action == 23)
							|| pl.facingLeft && ac[0].kind == 11 && (ac[0].action == 5 || ac[0].action == 23))) {
						result = true;
					}
					return result;
				}
			case 18:
				{
					boolean result = false;
					if (ac[0].active && (!pl.facingLeft && ac[0].kind == 12 && ac[0].action == 14
							|| pl.facingLeft && ac[0].kind == 11 && ac[0].action == 13)) {
						result = true;
					}
					return result;
				}
			case 19:
				{
					boolean result = false;
					if (ac[0].active && (!pl.facingLeft && ac[0].kind == 12 && ac[0].action == 13
							|| pl.facingLeft && ac[0].kind == 11 && ac[0].action == 14)) {
						result = true;
					}
					return result;
				}
			case 20:
				{
					boolean result = false;
					if (ac[0].active && (!pl.facingLeft && ac[0].kind == 12 && (ac[0].action == 6 || ac[0].action == 23)
							|| pl.facingLeft && ac[0].kind == 11 && (ac[0].action == 5 || ac[0].action == 23))) {
						result = true;
					}
					// Returns the exact inverse of case 17.
					return !result;
				}
			case 21:
				{
					boolean result = false;
					if (ac[2].active && (pl.facingLeft ? ac[2].action == 17 : ac[2].action == 18)
							&& (tileAt(32) == 17 || tileAt(32) == 5 || tileAt(32) == 18 || tileAt(32) == 6)) {
						result = true;
					}
					return result;
				}
			case 22:
				{
					boolean result = false;
					// Expects 18 when facing right and 17 when facing left.
					if (tileAt(33) == 18 - (pl.facingLeft ? 1 : 0)) {
						result = true;
					}
					return result;
				}
			case 23:
				{
					boolean result = false;
					if (ac[pl.actorIndex].active && kindMatches(ac[pl.actorIndex].kind, pl.facingLeft ? 2304 : 4608)) {
						result = true;
					}
					return result;
				}
			case 24:
				{
					boolean result = false;
					if (ac[pl.actorIndex].kind == 1 && (tileAt(0) == 15 || tileAt(0) == 16)) {
						result = true;
					}
					return result;
				}
			case 25:
				return ac[2].active;
			case 26:
				{
					boolean result = false;
					if (!ac[pl.actorIndex].busy && playerCanAct(pl)) {
						result = true;
					}
					return result;
				}
			case 27:
				{
					boolean result = false;
					if (tileAt(16) != 17 && tileAt(16) != 18) {
						result = true;
					}
					return result;
				}
			case 28:
				{
					boolean result = false;
					if (tileAt(16) == 17 || tileAt(16) == 18) {
						result = true;
					}
					return result;
				}
			case 29:
				{
					boolean result = false;
					if (tileAt(32) == 17 || tileAt(32) == 18) {
						result = true;
					}
					return result;
				}
			case 30:
				{
					boolean result = false;
					if (tileAt(0) != 17 && tileAt(0) != 5 && tileAt(0) != 18 && tileAt(0) != 6) {
						result = true;
					}
					return result;
				}
			case 31:
				{
					boolean result = false;
					if (tileAt(0) != 5 && tileAt(0) != 6 && tileAt(0) != 17 && tileAt(0) != 18 && (tileAt(9) == 5 || tileAt(9) == 6)) {
						result = true;
					}
					return result;
				}
			case 32:
				return ac[pl.actorIndex].active;
			case 33:
				{
					boolean result = false;
					if (ac[2].active && ac[2].action == 20) {
						result = true;
					}
					return result;
				}
			case 34:
				{
					boolean result = false;
					if (tileAt(0) == 20) {
						result = true;
					}
					return result;
				}
			case 35:
				{
					boolean result = false;
					if (!ac[pl.actorIndex].busy && playerCanAct(pl) && tileAt(0) != 20) {
						result = true;
					}
					return result;
				}
			case 36:
				{
					boolean result = false;
					if (ac[0].active && ac[0].action == 19) {
						result = true;
					}
					return result;
				}
			case 37:
				{
					boolean result = false;
					if (tileAt(32) != 19) {
						result = true;
					}
					return result;
				}
			case 38:
				{
					boolean result = false;
					if (absValue(pl.velX) > 2560) {
						result = true;
					}
					return result;
				}
			case 39:
				{
					boolean result = false;
					if (stchCn2[0] < 300) {
						result = true;
					}
					return result;
				}
			case 40:
				{
					boolean result = false;
					if (absValue(pl.velY) > 6750) {
						result = true;
					}
					return result;
				}
			case 41:
				{
					boolean result = false;
					if (absValue(pl.velY) > 10200) {
						result = true;
					}
					return result;
				}
			case 42:
				{
					boolean result = false;
					if (ac[pl.actorIndex].action == 13 || ac[pl.actorIndex].action == 14) {
						result = true;
					}
					return result;
				}
			case 43:
				{
					boolean result = false;
					if (tileMatches(tileAt(1), 2) || tileMatches(tileAt(5), 2)) {
						result = true;
					}
					return !result;
				}
			case 44:
				{
					boolean result = false;
					if (ac[2].active && (ac[2].kind == 9 - (pl.facingLeft ? 1 : 0) || ac[2].kind == 21) && tileMatches(tileAt(128), 98305)
							&& tileMatches(tileAt(129), 98305)) {
						result = true;
					}
					return result;
				}
			case 45:
				{
					boolean result = false;
					if (tileAt(0) == 13 || tileAt(0) == 14 || tileAt(0) == 25 || tileAt(0) == 26) {
						result = true;
					}
					return result;
				}
			case 46:
				{
					boolean result = false;
					if (playerInRange(pl, pl.range * 400 / 1024, 400) && kindMatches(pActor.kind, 6912) && tileMatches(tileAt(192), pl.facingLeft ? 2304 : 4608)
							|| ac[pl.actorIndex].active && kindMatches(ac[pl.actorIndex].kind, pl.facingLeft ? 2304 : 4608)
							&& (tileMatches(tileAt(128), pl.facingLeft ? 2304 : 4608) || tileMatches(tileAt(129), pl.facingLeft ? 2304 : 4608))) {
						result = true;
					}
					return result;
				}
			case 47:
				{
					boolean result = false;
					if (ac[pl.actorIndex].active && (ac[pl.actorIndex].kind == 8 || ac[pl.actorIndex].kind == 9)
							&& !tileMatches(tileAt(129), pl.facingLeft ? 2304 : 4608) && !tileMatches(tileAt(128), pl.facingLeft ? 2304 : 4608)) {
						result = true;
					}
					return result;
				}
			case 48:
				{
					boolean result = false;
					if (tileMatches(tileAt(528), pl.facingLeft ? 2304 : 4608) && !tileMatches(tileAt(528), 6144)) {
						result = true;
					}
					return result;
				}
			case 49:
				return tileMatches(tileAt(544), pl.facingLeft ? 2304 : 4608);
			case 50:
				{
					boolean result = false;
					if (tileMatches(tileAt(129), pl.facingLeft ? 2304 : 4608) || tileMatches(tileAt(2049), pl.facingLeft ? 2304 : 4608)) {
						result = true;
					}
					return result;
				}
			case 51:
				return false;
			case 52:
				{
					boolean result = false;
					if (pl.speed != 0) {
						result = true;
					}
					return result;
				}
			case 53:
				return !pl.landed;
			default:
				return false;
		}
	}

	// Integer approximation of the length of the vector (dx, dy)
	private static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int lower;
		int upper;
		if (dx < dy) {
			lower = dx;
			upper = dy;
		} else {
			lower = dy;
			upper = dx;
		}
		// Both legs are weighted in 1/1024 units and shifted back down. For dx 3, dy 4: 3 * 441 +
		// 4 * 1007 = 5351, minus 4 * 40 = 5191, and 5191 >> 10 gives 5. Legs in the millions
		// overflow the weighted sum.
		int result = lower * 441 + upper * 1007;
		// The upper * 40 correction applies only while the longer leg is under 16 times the
		// shorter.
		if (upper < lower << 4) {
			result -= (upper << 5) + (upper << 3);
		}
		return result >> 10;
	}

	private static void drawColoredText(int fontId, String text, int x, int y, int anchor, int color) {
		g.setColor(color);
		drawText(1024, text, 120, y, 33);
	}

	// Draws a beveled panel, optionally enlarged by a 12 pixel border
	private static void drawPanel(int x, int y, int width, int height, boolean withBorder) {
		int color = g.getColor();
		// The border grows the panel by 12 pixels per side, so width and height each gain 24.
		if (withBorder) {
			x -= 12;
			y -= 12;
			width += 24;
			height += 24;
		}
		g.setColor(5905408);
		setClip(0, 0, 240, 320);
		g.fillRect(x, y, width, height);
		g.setColor(4004903);
		g.fillRect(x, y + height - 2, width, 2);
		g.fillRect(x + width - 2, y, 2, height);
		g.fillRect(x + 4, y + 2, width - 4, 2);
		g.fillRect(x + 2, y + 4, 2, height - 4);
		g.setColor(14646578);
		g.fillRect(x, y, width, 2);
		g.fillRect(x, y, 2, height);
		g.fillRect(x + 4, y + height - 4, width - 6, 2);
		g.fillRect(x + width - 4, y + 4, 2, height - 6);
		// The caller's color comes back, but the clip stays at the full screen set above.
		g.setColor(color);
	}

	private static int drawWrappedText(int fontId, String text, int x, int y, int width, int height) {
		return layoutWrappedText(1024, text, x, y, width, height, true);
	}

	private static int wrappedTextHeight(int fontId, String text, int width) {
		return layoutWrappedText(1024, text, 0, 0, width, 0, false);
	}

	// Lays out word-wrapped text centered in the box; draws it only when draw is set
	private static int layoutWrappedText(int fontId, String text, int x, int y, int width, int height, boolean draw) {
		int lineHeight = lineHeight(fontId);
		int textHeight;
		if (draw) {
			setClip(x, y, width, height);
			textHeight = wrapLines(fontId, text, x + (width >> 1), y, width, lineHeight, true);
			// The clip goes back to the full 240 by 320 screen, not to what the caller had set.
			setClip(0, 0, 240, 320);
		} else {
			textHeight = wrapLines(fontId, text, x + (width >> 1), y, width, lineHeight, false);
		}
		// Returns the bottom edge, not the height. wrappedTextHeight passes y 0, so its result is
		// the height alone.
		return y + textHeight;
	}

	// Splits the text at spaces so each line fits the width; returns the total height
	private static int wrapLines(int fontId, String text, int centerX, int y, int width, int lineHeight, boolean draw) {
		// The scan runs from the end, so each line keeps the most words that fit. If no space
		// gives a fitting prefix, the whole remainder becomes one line and may run past the width.
		// Recursion goes one level per line.
		if (textWidth(fontId, text) >= width) {
			// i stops above 0, so a leading space is never a split point. With repeated spaces,
			// the next line can begin with a space.
			for (int i = text.length() - 1; i > 0; i--) {
				if (text.charAt(i) == ' ') {
					String line = text.substring(0, i);
					if (textWidth(fontId, line) < width) {
						if (draw) {
							// Anchor 17 is HCENTER | TOP, so centerX is the middle of each line.
							drawText(fontId, line, centerX, y, 17);
						}
						return wrapLines(fontId, text.substring(i + 1), centerX, y + lineHeight, width, lineHeight, draw) + lineHeight;
					}
				}
			}
		}
		if (draw) {
			drawText(fontId, text, centerX, y, 17);
		}
		return lineHeight;
	}

	private static void adjustStackNum(int delta) {
		// Floors at zero with no upper bound.
		if ((stackNum += delta) < 0) {
			stackNum = 0;
		}
	}

	private static int scaledLengthSquared(int dx, int dy) {
		// Each leg is quartered before squaring, so the result is about one sixteenth of the true
		// square and overflows later. For dx 8, dy 4 it gives 4 + 1 = 5.
		return (dx >> 2) * (dx >> 2) + (dy >> 2) * (dy >> 2);
	}

	/**
	 * Estimates length as (2 * longer + shorter) * 15 / 32. For dx 3, dy 4: (3 + 8) * 15 = 165,
	 * and 165 >> 5 gives 5.
	 */
	private static int quickDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dx < dy) {
			return (dx + dy + dy) * 15 >> 5;
		}
		return (dx + dx + dy) * 15 >> 5;
	}

	private static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	private static int min(int first, int second) {
		if (second < first) {
			return second;
		}
		return first;
	}

	// Linear interpolation from start to end as step goes from 0 to total
	private static int lerp(int start, int end, int step, int total) {
		if (step < 0) {
			return start;
		}
		if (step > total) {
			return end;
		}
		// total must be positive: step 0 with total 0 reaches a division by zero. For start 0, end
		// 100, step 1, total 4 the result is 25.
		return (start * (total - step) + end * step) / total;
	}

	// Quadratic ease-out interpolation from start to end
	private static int easeOut(int start, int end, int step, int total) {
		if (step < 0) {
			return start;
		}
		if (step > total) {
			return end;
		}
		// The weight on end is step * (2 - step / total) in 8.8 fixed point, so the curve starts
		// fast and flattens. With start 0, end 100, total 4, steps 1, 2 and 4 give 25, 75 and 100.
		return (start * (total - (step * (-(step << 8) / total + 512) >> 8)) + end * (step * (-(step << 8) / total + 512) >> 8)) / total;
	}

	// Quadratic interpolation whose curve is shaped by the given 16.16 slope
	private static int easeCurve(int start, int end, int step, int total, int slope) {
		if (step < 0) {
			return start;
		}
		if (step > total) {
			return end;
		}
		int negSlope;
		// The weight on end reaches about total at the last step. Slope 0 gives the same curve as
		// easeOut. Slope -65536 gives coefficient 0 and offset 65536, a straight line like lerp.
		int coefficient = ((negSlope = -slope) - 65536) / total;
		int offset = 131072 - negSlope;
		return (start * (total - (step * (coefficient * step + offset) >> 16)) + end * (step * (coefficient * step + offset) >> 16)) / total;
	}

	private static void initAnimations() {
		// The body runs once and fills only sp[0], so sp must already hold a slot. pendingFrame -1
		// is also the value updateAnimation sets when a blend finishes.
		for (int i = 0; i < 1; i++) {
			sp[0] = new Animation();
			sp[0].frameCount = 1;
			sp[0].prevFrameCount = 1;
			sp[0].pendingFrame = -1;
			sp[0].enabled = true;
		}
	}

	// Records the previous animation state when the frame has changed
	private static void commitFrameChange(int previousFrame) {
		if (sp[0].frame != previousFrame) {
			sp[0].pendingFrame = previousFrame;
			sp[0].prevAnimId = sp[0].animId;
			sp[0].prevFrameCount = sp[0].frameCount;
			// For these modes the anchor is the player position at the change, with the offset
			// only if the animation was relative.
			if (sp[0].mode == 4 || sp[0].mode == 7 || sp[0].mode == 3 || sp[0].mode == 8) {
				Animation anim = sp[0];
				int baseX = pl.baseX;
				int offsetX = 0;
				if (sp[0].relative) {
					offsetX = pl.offsetX;
				}
				anim.anchorX = baseX + offsetX;
				Animation anim1 = sp[0];
				int baseY = pl.baseY;
				int offsetY = 0;
				if (sp[0].relative) {
					offsetY = pl.offsetY;
				}
				anim1.anchorY = baseY + offsetY;
			}
			// wasRelative must be copied before relative takes the player's value; the anchor
			// above reads the old relative for the same reason.
			sp[0].wasRelative = sp[0].relative;
			sp[0].relative = pl.relative;
		}
	}

	// Advances the player animation by the elapsed time
	private static void updateAnimation(int elapsed) {
		int previousFrame = sp[0].frame;
		// This combination freezes the animation completely, including the turn handling below.
		if (stchCn[0] == 71 && sp[0].mode == 1) {
			return;
		}
		if (sp[0].startTime - dCount < 310 && sp[0].pending) {
			sp[0].pending = false;
		}
		// Modes 0, 1, 2, 9 and 10 never advance elapsed; they only fade blend below.
		if (sp[0].mode != 0 && sp[0].mode != 1 && sp[0].mode != 9 && sp[0].mode != 2 && sp[0].mode != 10) {
			if (sp[0].mode == 6) {
				sp[0].elapsed -= elapsed;
			} else if (sp[0].mode == 8) {
				// Runs at half speed when the player is still and at full speed once |speed * 500
				// >> 10| reaches 1700, near speed 3482.
				sp[0].elapsed += elapsed * (absValue(pl.speed * 500 >> 10) + 1700) / 3400;
			} else {
				sp[0].elapsed += elapsed;
			}
		}
		if (sp[0].mode != 4 && sp[0].mode != 7) {
			if (sp[0].mode != 3 && sp[0].mode != 5 && sp[0].mode != 6 && sp[0].mode != 8) {
				if (sp[0].mode == 1 || sp[0].mode == 2 || sp[0].mode == 9 || sp[0].mode == 0 || sp[0].mode == 10) {
					// Blend is not clamped here. Starting from 0, the eighth call passes 255 and
					// clears the pending frame.
					sp[0].blend += 32;
					if (sp[0].blend > 255) {
						sp[0].pendingFrame = -1;
					}
				}
			} else {
				// Rows of car are 14 entries wide and entry 8 holds flags. Animation 123 wins over
				// both flags, and 0x200 wins over 0x400.
				int frameRate = 13;
				if (sp[0].animId == 123) {
					frameRate = 4;
				} else if ((car[stchCn[0] * 14 + 8] & 0x200) != 0) {
					frameRate = 15;
				} else if ((car[stchCn[0] * 14 + 8] & 0x400) != 0) {
					frameRate = 10;
				}
				// elapsed * rate / 1000 is a frame position with 10 fraction bits: the integer
				// part is the frame, the top 8 fraction bits the blend. Rate 13 and elapsed 100000
				// give 1300, so frame 1 and blend 69.
				sp[0].frame = sp[0].elapsed * frameRate / 1000 >> 10;
				sp[0].blend = sp[0].elapsed * frameRate / 1000 >> 2 & 0xff;
				if (sp[0].mode == 6) {
					sp[0].blend = 255 - sp[0].blend;
				}
			}
		} else {
			// duration must be nonzero for modes 4 and 7.
			sp[0].frame = sp[0].elapsed * sp[0].frameCount / sp[0].duration >> 10;
			if (sp[0].mode == 7) {
				sp[0].frame = sp[0].frameCount - sp[0].frame - 1;
			}
			sp[0].blend = sp[0].elapsed * sp[0].frameCount / sp[0].duration >> 2 & 0xff;
		}
		// Mode 4 holds on the last frame. Mode 7 counts down from frameCount - 1 and holds on
		// frame 0.
		if (sp[0].mode == 4 && sp[0].frame >= sp[0].frameCount) {
			sp[0].frame = sp[0].frameCount - 1;
			sp[0].pendingFrame = sp[0].frame;
		} else if (sp[0].mode != 3 && sp[0].mode != 8) {
			if (sp[0].mode == 5 || sp[0].mode == 6) {
				while (sp[0].frame < 0) {
					sp[0].frame += sp[0].frameCount;
				}
				// A frameCount of 0 skips the modulo, which would divide by zero.
				if (sp[0].frameCount > 0) {
					sp[0].frame %= sp[0].frameCount;
				}
			} else if (sp[0].mode == 7 && sp[0].frame < 0) {
				sp[0].frame = 0;
				sp[0].pendingFrame = 0;
			}
		} else if (sp[0].frameCount > 0) {
			sp[0].frame %= sp[0].frameCount;
		}
		// Runs before the turn handling, which then overrides prevAnimId, pendingFrame and
		// prevFrameCount.
		commitFrameChange(previousFrame);
		// Switch to the mirrored animation when the player turns around
		if (pl.facingLeft == sp[0].mirrored) {
			// mirrored equals !facingLeft while in sync. Animation 200 maps to itself.
			if (sp[0].prevAnimId == 281) {
				sp[0].prevAnimId = 292;
			} else if (sp[0].prevAnimId == 294) {
				sp[0].prevAnimId = 304;
			} else if (sp[0].prevAnimId == 173) {
				sp[0].prevAnimId = 182;
			} else if (sp[0].prevAnimId == 200) {
				sp[0].prevAnimId = 200;
			} else if (sp[0].prevAnimId == 47) {
				sp[0].prevAnimId = 304;
			}
			sp[0].pendingFrame = 0;
			sp[0].prevFrameCount = 1;
			sp[0].mirrored = !pl.facingLeft;
		}
		// Clamping after the frame is computed keeps elapsed from staying negative between calls,
		// so mode 6 cannot count back past zero.
		if (sp[0].elapsed < 0) {
			sp[0].elapsed = 0;
		}
	}
}

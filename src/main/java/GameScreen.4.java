import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] levelTiles;
    private static boolean loaded = false;
    private static Font font = Font.getFont(0, 0, 8);

    private static int selectedIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameTick;
    private static int currentTime;
    private static int frameDelta;
    private static boolean blinkState;
    private static boolean flagD3;
    private static int frameCount;
    private static boolean busy;                    // true while a long layout is running
    private static DataInputStream dataStream;
    private static String[] textTable = new String[147];
    private static boolean[] flagArray = new boolean[20];
    private static Graphics graphics2;
    private static boolean imageLoaded = false;

    private static boolean dirty;
    private static boolean flagK2;
    private static boolean musicOn;
    private static boolean flagM2;
    private static boolean autoScroll;

    private static int gravity;                     // text scroll position (10-bit fixed point)
    private static int playerY;                     // scroll position the current motion started from

    private static int animDuration;
    private static int anchorPos;
    private static int animLimit;
    private static int animProgress;
    private static int sceneTimer;                  // accumulator for the 10 ms scroll steps

    private static int pendingSlot;
    private static int savedSlot;
    private static String hintText;                 // text of the current layout

    private static short[] textRuns = new short[2400];    // per text segment: {start, length, x, y, width, height}; negative entries are control codes
    private static short[] levelScores = new short[400];  // top y of each laid-out line
    private static short[] imageRuns = new short[200];    // per inline image: {id, x, y, height}

    private static int textRunCount;
    private static int imageRunCount;
    private static int pageTotal;
    private static int breakCount;
    private static int hitPoints;                   // visible height of the text area
    private static int contentHeight;
    private static int layoutKey;
    private static int level;
    private static int linesPerPage;
    private static int speedX;
    private static int lastPage;
    private static int angle;
    private static int damage;
    private static int coins;
    private static String labelText;
    private static boolean imagesAllowed;
    private static int kills;
    private static int savedViewY;
    private static int itemCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapOffsetX;
    private static int dialogX;
    private static int cameraX2;

    private static int cameraY2;

    private static int dialogHeight;
    private static int cameraX3;

    private static int cameraY3;

    private static int maxLineWidth;
    private static int cameraZoom;
    private static int currentPage;

    private static boolean laidOut;
    private static short[][] blockTable;            // lazily loaded from the resources "k<n>"

    private static int[] dialogLines = new int[12];

    private static int currentLevel;
    private static int fadeLevel;
    private static int completedCount;

    private static void advanceScroll() {
        if (hintText == null)
            return;
        if ((anchorPos + animDuration > currentTime) && (animDuration != 0)) {
            // eased motion over animDuration
            int raw = currentTime - anchorPos;
            // Symmetric ease-in and ease-out. With animDuration 250 (half 125), elapsed 0 gives 0,
            // 62 gives 30 and 125 gives 125, so motion is slow at both ends and fastest in the
            // middle.
            int halfDuration = animDuration >> 1;
            int centered = (raw - halfDuration);
            int magnitude = (centered < 0) ? -centered : centered;
            int shrunkHalf = halfDuration - magnitude;
            int squared = shrunkHalf * shrunkHalf;
            int dampened = squared / halfDuration;
            int offset = halfDuration - dampened;
            int signedOffset = (centered < 0) ? -offset : offset;
            int easedOffset = signedOffset + halfDuration;
            // gravity stays in 10-bit fixed point and animLimit is the total distance. easedOffset
            // * animLimit must fit an int, which allows about 8380 pixels of travel at a 250 ms
            // duration.
            gravity = playerY + (easedOffset * animLimit) / animDuration;
            return;
        }
        if (animProgress != 0) {
            sceneTimer += frameDelta;
            // Inertial scroll runs in 10 ms steps. Each step multiplies the step size by 920/1024,
            // giving 1024, 920, 826 and so on, and stops once it drops below 10, under 1/100
            // pixel.
            while (sceneTimer > 10) {
                gravity = (playerY = (gravity + animProgress));
                animProgress = (animProgress * 920) >> 10;
                if (animProgress > (-10) && animProgress < 10)
                    animProgress = 0;
                clampScroll();
                sceneTimer -= 10;
            }
        } else {
            // Motion finished: settle exactly on the start plus the total distance.
            gravity = playerY + animLimit;
        }
        clampScroll();
        // Picks the line whose top is at or above the scroll pixel and whose successor is below
        // it, so levelScores[pageTotal] must be set. If no line matches, currentPage keeps its
        // value.
        for (int p = 0; p < pageTotal; p++) {
            if ((levelScores[p] <= (gravity >> 10)) && (levelScores[p + 1] > (gravity >> 10))) {
                currentPage = p;
                return;
            }
        }
    }

    /**
     * keep also records the slot in savedSlot.
     */
    private static void setPendingSlot(int slot, boolean keep) {
        if (keep)
            savedSlot = slot;
        pendingSlot = slot;
    }

    /**
     * Lays out text in wrapWidth-wide lines, filling textRuns, imageRuns and the line tops in
     * levelScores, relative to the text origin. maxHeight is the visible height used to find the
     * last scroll stop. mini starts the first line centered. Offsets and coordinates are stored as
     * shorts, so text length and laid-out height must stay within 32767.
     */
    private static void layoutText(int key, int hintWidth, String text, int wrapWidth, int maxHeight, boolean comp, boolean mini) {
        currentPage = 0;
        breakCount = 0;
        resetKeys();
        gravity = 0;
        startAnimation(0, 0);

        int startTick = (int) System.currentTimeMillis();
        laidOut = false;
        if (comp) {
            level = key;
            angle = hintWidth;
            damage = wrapWidth;
            coins = maxHeight;
            labelText = text;
            imagesAllowed = mini;
        }
        layoutKey = key;

        hintText = null;
        hintText = text;
        hitPoints = maxHeight;

        textRunCount = 0;
        pageTotal = 0;
        maxLineWidth = 0;
        int runCount = 0;
        int p = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(hintWidth);
        int spaceWidth = getTextWidth(hintWidth, " ");
        int rowHeight = 0;
        // Alignment of the line being built: 0 left, 1 right, 2 centered. align holds the one
        // requested for the next line.
        int breakIdx = mini ? 2 : 0;
        levelScores[0] = 0;
        int pageIdx = 1;
        int x = 0;
        int lineRight = wrapWidth;
        int spriteCount = 0;
        int floatLeft = 0;
        int floatRight = wrapWidth;
        int maxY = -1;
        int imgCenterStart = 0;
        int imgAlignStart = 0;
        int segWidth = 0;
        int textCenterStart = 0;
        boolean alignChange = false;
        int textAlignStart = 0;
        int lineStart = 0;
        int lineEnd = 0;
        int align = breakIdx;
        int hintLength = text.length();

        while (p < hintLength) {
            // Runs only when flagK2 or musicOn is false. The cast applies to the long difference,
            // so cutting startTick to int does not change the elapsed time. Every 250 ms the
            // layout marks itself busy and lets a paint through.
            if ((!flagK2 || !musicOn && flagK2) && (int) (System.currentTimeMillis() - startTick) > 250) {
                busy = true;
                waitForPaint();
                startTick = (int) System.currentTimeMillis();
            }

            char ch = text.charAt(p);
            p++;
            boolean newline = false;
            boolean wrap = false;
            switch (ch) {
                case '\n':
                    // Below a floating image the next line starts under it: lineY becomes maxY
                    // once rowHeight is added back.
                    if (lineY < maxY - rowHeight)
                        lineY = maxY - rowHeight;
                    maxY = -1;
                    newline = true;
                    wrap = true;
                    break;
                case 19:
                case 25:
                case 27:
                case 28: {
                    // control code followed by a decimal argument and ':'
                    int seg = p - 1;
                    int num = 0;
                    // The argument must end with ':', because the scan has no other stop.
                    for (; text.charAt(p) != ':'; p++)
                        num = num * 10 + (text.charAt(p) - 48);
                    p++;
                    if (ch != 25 && ch != 28) {
                        if (ch == 27) {
                            // Color codes are stored beyond 16383 so paintText can tell them from
                            // font codes, which must stay below 16383. Both are negative, so they
                            // never look like a text start offset.
                            textRuns[runCount++] = (short) -(num + 1 + 16383);
                            break;
                        }
                        textRuns[runCount++] = (short) -(num + 1);
                        hintWidth = getLimitForType(num);
                        spaceWidth = getTextWidth(hintWidth, " ");
                        fontHeight = getFontHeight(hintWidth);
                        // A font change before anything is on the line sets the row height to the
                        // new font's.
                        if (x == lineStart)
                            rowHeight = fontHeight;
                        break;
                    }
                    int widthHeight = getCommandCode(num);
                    // Size comes packed as width in the high 16 bits and height in the low 16.
                    int w = (widthHeight >> 16) & 0xffff;
                    int h = widthHeight & 0xffff;
                    if (ch == 25) {
                        // image inside the line
                        itemX = x;
                        // An image that would pass the right edge rewinds to its control code and
                        // is laid out again on the next line. One wider than the whole line is
                        // placed anyway, so layout still advances.
                        if ((x += w) > lineRight && wrapWidth >= w) {
                            p = seg;
                            newline = true;
                            break;
                        }
                        imageRuns[spriteCount++] = (short) num;
                        imageRuns[spriteCount++] = (short) itemX;
                        imageRuns[spriteCount++] = (short) lineY;
                        imageRuns[spriteCount++] = (short) h;
                        if (rowHeight < h)
                            rowHeight = h;
                        lineEnd = x;
                        if (p == hintLength)
                            newline = true;
                        break;
                    }
                    if (x == 0) {
                        // floating image at the start of a line
                        switch (breakIdx) {
                            case 0:
                                itemX = 0;
                                floatLeft = w;
                                x = w;
                                break;
                            case 1: {
                                int right = wrapWidth - w;
                                itemX = right;
                                floatRight = right;
                                lineRight = right;
                                break;
                            }
                            case 2:
                                itemX = (wrapWidth - w) / 2;
                                rowHeight = h;
                                newline = true;
                                wrap = true;
                                // A centered float takes the whole row. Extra line tops every
                                // fontHeight inside it let scrolling stop within the image:
                                // fontHeight 12 and h 40 add tops at +12, +24 and +36.
                                for (int y = fontHeight; y < h; y += fontHeight) {
                                    levelScores[pageIdx] = (short) (lineY + y);
                                    pageIdx++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStart = x;
                        // Lines stay narrowed by the float until lineY passes its bottom plus a
                        // 2-pixel gap.
                        maxY = lineY + h + 2;
                        imageRuns[spriteCount++] = (short) num;
                        imageRuns[spriteCount++] = (short) itemX;
                        imageRuns[spriteCount++] = (short) lineY;
                        imageRuns[spriteCount++] = (short) h;
                        // Moves both start marks past the float, so the per-line alignment and
                        // centering leave it where it was placed.
                        imgCenterStart = spriteCount;
                        imgAlignStart = spriteCount;
                        break;
                    }
                    // Not at the left margin: end the line and read this control code again on the
                    // fresh line.
                    newline = true;
                    wrap = true;
                    p = seg;
                    break;
                }
                case 20:
                case 21:
                case 22:
                    alignChange = true;
                    align = ch - 20;
                    // Switching from right to left in mini mode, or away from centered, ends a
                    // line that already has content.
                    if (mini && breakIdx == 1 && align == 0 && x > lineStart)
                        newline = true;
                    if (breakIdx == 2 && align != 2 && x > lineStart)
                        newline = true;
                    break;
                case ' ':
                    // Space before the first item on a line is dropped, and a run of spaces counts
                    // once.
                    if (x > lineStart)
                        x += spaceWidth;
                    while (p < hintLength && text.charAt(p) == ' ')
                        p++;
                    break;
                default: {
                    p--;
                    int start = p;
                    int safeEnd = -1;
                    int avail = lineRight - x;
                    boolean breakAfter = false;
                    int floatWidth = floatRight - floatLeft;
                    // A segment grows across spaces until it overflows or meets a newline, tab,
                    // control code or the end. One text run may therefore hold several words, with
                    // the spaces measured by the font.
                    for (; p <= hintLength; p++) {
                        int term = p == hintLength ? -1 : (int) text.charAt(p);
                        if (term == ' ' || term == '\n' || term == '\t' || term >= 19 && term <= 28 || term == -1) {
                            int wordWidth = getTextWidth(hintWidth, text.substring(start, p));
                            if (wordWidth > avail) {
                                // Cut at the last word that fit. If the overflow would fit on a
                                // full-width line, end this line right after the cut.
                                if (safeEnd >= 0) {
                                    p = safeEnd;
                                    if (term == ' ' && wordWidth - segWidth < floatWidth)
                                        breakAfter = true;
                                    break;
                                }
                                // A word that fits an empty line but not the space left moves
                                // whole to the next line.
                                if (avail < floatWidth && wordWidth < floatWidth) {
                                    p = start;
                                    newline = true;
                                    break;
                                }
                                // word longer than the line: split it by characters
                                p = start + 1;
                                int partWidth = getTextWidth(hintWidth, text.substring(start, p));
                                int fitWidth = partWidth;
                                for (; partWidth < avail; partWidth = getTextWidth(hintWidth, text.substring(start, p))) {
                                    p++;
                                    fitWidth = partWidth;
                                }
                                segWidth = fitWidth;
                                // The loop stops one character past the fit. If not even one
                                // character fits, the line breaks when that character fits an
                                // empty line. Otherwise one character is taken anyway, so p always
                                // advances.
                                if (start == --p) {
                                    if (partWidth < floatWidth) {
                                        newline = true;
                                        break;
                                    }
                                    p++;
                                    segWidth = getTextWidth(hintWidth, text.substring(start, p));
                                }
                                break;
                            }
                            safeEnd = p;
                            segWidth = wordWidth;
                            if (term != ' ') {
                                // Trailing spaces are left out of the width. The loop stops at
                                // start at the latest, since the segment begins with a non-space.
                                for (; text.charAt(p - 1) == ' '; p--) {
                                }
                                int trimmedWidth = 0;
                                if (p > start)
                                    trimmedWidth = getTextWidth(hintWidth, text.substring(start, p));
                                segWidth = trimmedWidth;
                                break;
                            }
                        }
                    }

                    if (!newline) {
                        itemX = x;
                        lineEnd = x += segWidth;
                        textRuns[runCount++] = (short) start;
                        textRuns[runCount++] = (short) (p - start);
                        textRuns[runCount++] = (short) itemX;
                        textRuns[runCount++] = (short) lineY;
                        textRuns[runCount++] = (short) segWidth;
                        textRuns[runCount++] = (short) fontHeight;
                        if (breakAfter)
                            newline = true;
                        if (rowHeight < fontHeight)
                            rowHeight = fontHeight;
                    }
                    break;
                }
            }

            // Reaching the end always flushes the last line.
            if (p == hintLength)
                newline = true;

            if (alignChange || newline) {
                if (maxLineWidth < x)
                    maxLineWidth = x;
                // Non-left lines shift their items right by the free space: all of it for right
                // alignment, half rounded up for centering, so 15 free pixels move them by 8.
                // Control codes take one slot, text runs six and images four.
                if (breakIdx != 0) {
                    int dx = lineRight - lineEnd;
                    if (breakIdx == 2)
                        dx = (dx + 1) / 2;
                    while (textAlignStart < runCount) {
                        if (textRuns[textAlignStart] >= 0) {
                            textRuns[textAlignStart + 2] += dx;
                            textAlignStart += 6;
                            continue;
                        }
                        textAlignStart++;
                    }
                    for (; imgAlignStart < spriteCount; imgAlignStart += 4)
                        imageRuns[imgAlignStart + 1] += dx;

                    if (breakIdx == 1) {
                        maxLineWidth = lineRight;
                        x = lineStart;
                        lineRight = lineStart + dx;
                    } else if (align == 1) {
                        x = lineEnd;
                    } else {
                        x = lineStart;
                        lineRight -= lineEnd;
                    }
                } else {
                    // Left-aligned lines need no shift, so the start marks just move past them.
                    textAlignStart = runCount;
                    imgAlignStart = spriteCount;
                }
                lineStart = x;
                alignChange = false;
                breakIdx = align;
            }

            if (newline) {
                // center the finished line's items vertically
                while (textCenterStart < runCount) {
                    if (textRuns[textCenterStart] >= 0) {
                        // Items shorter than the row are centered in it: a 12-pixel run in a
                        // 20-pixel row moves down 4.
                        textRuns[textCenterStart + 3] += (rowHeight - textRuns[textCenterStart + 5]) / 2;
                        textCenterStart += 6;
                        continue;
                    }
                    textCenterStart++;
                }
                for (; imgCenterStart < spriteCount; imgCenterStart += 4)
                    imageRuns[imgCenterStart + 2] += (rowHeight - imageRuns[imgCenterStart + 3]) / 2;

                lineY += rowHeight;
                rowHeight = fontHeight;
                // Full width returns only once the line is below the float's bottom. Otherwise the
                // float margins apply again.
                if (lineY > maxY) {
                    x = 0;
                    lineRight = wrapWidth;
                    floatLeft = 0;
                    floatRight = wrapWidth;
                } else {
                    x = floatLeft;
                    lineRight = floatRight;
                }
                lineStart = x;
                lineEnd = x;
                levelScores[pageIdx] = (short) lineY;
                pageIdx++;
            }
        }

        // Adds line tops below the last float so scrolling can reach its bottom.
        while (lineY <= maxY) {
            lineY += fontHeight;
            levelScores[pageIdx] = (short) lineY;
            pageIdx++;
        }
        contentHeight = lineY;
        textRunCount = runCount;
        imageRunCount = spriteCount;
        breakCount = pageIdx;
        // Finds the last scroll stop: the earliest line from which the rest fits in maxHeight.
        // With tops 0, 12, 24, 36, 48 and maxHeight 24, pageTotal becomes 3 and the last stop is
        // the top at 24. When everything fits, pageTotal stays 1.
        while (pageIdx > 1) {
            pageIdx--;
            if (levelScores[breakCount - 1] - levelScores[pageIdx - 1] > maxHeight) {
                pageIdx++;
                break;
            }
        }

        pageTotal = pageIdx;
        laidOut = true;
        busy = false;
    }

    /**
     * Draws the laid-out runs at (left, top), scrolled up by scrollY pixels. Drawing is clipped to
     * the box and horizontally to 0..240, and the previous clip and color are restored at the end.
     */
    private static void paintText(int fontId, int left, int top, int scrollY) {
        if (!laidOut) {
            return;
        }
        int color = graphics2.getColor();
        int baseFont = fontId;
        int idx = 0;
        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipWidth = clipWidth;
        int oldClipHeight = clipHeight;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int boxTop = top - 1;
        int boxBottom = boxTop + dialogHeight - (cameraY3 - cameraX2 << 1) + 2;
        int newX = oldClipX < 0 ? 0 : oldClipX;
        int newY = boxTop > oldClipY ? boxTop : oldClipY;
        setClipRect(newX, newY, (240 < clipRight ? 240 : clipRight) - newX, (boxBottom < clipBottom ? boxBottom : clipBottom) - newY);
        // Runs are in layout order, so drawing stops at the first run below the view. Control
        // codes are replayed in the same order, so font and color match the layout.
        while (idx < textRunCount) {
            if (textRuns[idx] >= 0) {
                int y = textRuns[idx + 3] - scrollY;
                // Visible when any part lies between 0 and the visible height hitPoints.
                if (y > -textRuns[idx + 5] && y <= hitPoints) {
                    int drawY = y + top;
                    int drawX = left + textRuns[idx + 2];
                    short start = textRuns[idx];
                    drawText(fontId, hintText.substring(start, start + textRuns[idx + 1]), drawX, drawY, 20);
                } else if (y >= 0) {
                    break;
                }
                idx += 6;
                continue;
            }

            int code = -textRuns[idx] - 1;
            if (code < 16383) {
                // Code 0 returns to the font passed in. Color code 0 returns to the color current
                // at entry.
                fontId = code == 0 ? baseFont : getLimitForType(code);
            } else {
                code -= 16383;
                int newColor;
                if (code == 0) {
                    newColor = color;
                } else if (code == 1) {
                    newColor = 16752640;
                } else if (code == 2) {
                    newColor = 16777024;
                } else if (code == 3) {
                    newColor = 16716066;
                } else if (code != 4) {
                    if (code == 5) {
                        newColor = 11157504;
                    } else if (code != 6) {
                        if (code == 7) {
                            newColor = 16754174;
                        } else if (code == 8) {
                            newColor = 16716066;
                        } else if (code == 9) {
                            newColor = 7262214;
                        } else if (code == 10) {
                            newColor = 16777024;
                        } else if (code == 11) {
                            newColor = 11157504;
                        } else {
                            newColor = 16777215;
                        }
                    } else {
                        newColor = 16777215;
                    }
                } else {
                    newColor = 16777215;
                }
                graphics2.setColor(newColor);
            }
            idx++;
        }

        for (int img = 0; img < imageRunCount; img += 4) {
            int y = imageRuns[img + 2] - scrollY;
            if (y >= -imageRuns[img + 3] && y < hitPoints) {
                int drawX = left + imageRuns[img + 1];
                short kind = imageRuns[img];
                int drawY = y + top;
                if (kind != 1) {
                    if (kind >= 2 && kind <= 4) {
                        int entry;
                        int count;
                        if ((count = countKind(entry = tableValue(kind - 2, currentLevel))) > 0) {
                            int points = pointsFor(entry);
                            drawText(1024, new StringBuffer().append(count).append('x').append(points).toString(), drawX, drawY, 20);
                        }
                    } else if (kind != 5) {
                        if (kind == 10) {
                            drawSprite(8195, 0, drawX, drawY, 20, 0);
                        } else if (kind > 10 && kind < 1000) {
                            int frame;
                            if ((frame = getDelayForType(kind)) > 0) {
                                drawFrame(frame, drawX, drawY, 20, 0);
                            }
                            if (frame == 90) {
                                drawFrame(87, drawX + 9, drawY + 9, 3, 0);
                            }
                        } else if ((kind < 1000 || kind >= 2000) && (kind < 2000 || kind >= 3000) && kind == 3000
                                && (completedCount & 1 << fadeLevel) != 0) {
                            drawSprite(24578, 0, drawX, drawY, 1024, 0);
                        }
                    }
                }
            } else if (y >= 0) {
                break;
            }
        }

        setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        graphics2.setColor(color);
    }

    /**
     * Lays out text for a padded box, then places the box and the text. alignFlags bits 1 and 2
     * narrow the box toward the widest line. Bits 4 and 8 shrink it vertically to the text, but
     * only when the text fits on one page.
     */
    private static void prepareView(int style, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean remember) {
        boolean keep = remember;
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        String content = text;
        int fontId = 1024;
        layoutText(-1, fontId, content, innerWidth - 2, innerHeight, keep, true);
        if ((linesPerPage = innerHeight / getFontHeight(fontId)) < 1) {
            linesPerPage = 1;
        }
        speedX = 1;
        // Counts pages of hitPoints height into speedX, using currentPage as scratch for each
        // page's first line. currentPage is reset to 0 below.
        for (int line = 1; line < breakCount; line++) {
            if (levelScores[line] - levelScores[currentPage] >= hitPoints) {
                currentPage = line - 1;
                speedX++;
            }
        }
        lastPage = pageTotal - 1;

        dialogX = x + padX;
        cameraX2 = y + padY;
        cameraY2 = width - (padX << 1);
        dialogHeight = height - (padY << 1);
        cameraX3 = dialogX;
        cameraY3 = cameraX2;
        int textHeight = contentHeight;
        if (textHeight < dialogHeight) {
            // Text shorter than the box is centered in it: 50 pixels of text in an 80-pixel box
            // start 15 lower.
            cameraY3 += dialogHeight - textHeight >> 1;
        }

        if (alignFlags != 0) {
            if (speedX == 1) {
                int spare = height - (padY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    cameraX2 += spare >> 1;
                    dialogHeight -= spare;
                } else if ((alignFlags & 4) != 0) {
                    cameraX2 = cameraY3 = cameraX2 + dialogHeight - textHeight;
                    dialogHeight = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    cameraY3 = cameraX2;
                    dialogHeight = textHeight;
                }
            }
            int spare = width - (padX << 1) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                dialogX += spare >> 1;
                cameraY2 -= spare;
            } else if ((alignFlags & 1) != 0) {
                dialogX += spare >> 1;
                cameraY2 -= spare >> 1;
            } else if ((alignFlags & 2) != 0) {
                cameraY2 -= spare >> 1;
            }
        }
        // Padding is added back so the box includes it.
        dialogX -= padX;
        cameraX2 -= padY;
        cameraY2 += padX << 1;
        dialogHeight += padY << 1;
        cameraZoom = 1024;
        currentPage = 0;
        // remember keeps a copy of the final box and text origin.
        if (remember) {
            kills = dialogX;
            savedViewY = cameraX2;
            itemCount = cameraY2;
            mapWidth = dialogHeight;
            mapHeight = cameraX3;
            mapOffsetX = cameraY3;
        }
    }

    /**
     * Key 2 moves to the next line top and key 4 to the previous one, each with a 250 ms motion.
     * false means the end was reached and nothing moved.
     */
    private static boolean handleKey(int key) {
        if (key == 4) {
            // Pressing 4 while part way into a line and still moving first returns to the top of
            // the current line.
            if ((gravity & 0x3ff) != 0) {
                if (!isAnimationDone()) {
                    startAnimation(250, -(gravity - levelScores[currentPage] * 1024));
                    return true;
                }
            }
        }
        if (key == 2 && ++currentPage > lastPage) {
            currentPage = lastPage;
            return false;
        }
        if (key == 4 && --currentPage < 0) {
            currentPage = 0;
            return false;
        }
        startAnimation(250, levelScores[currentPage] * 1024 - gravity);
        return true;
    }

    /**
     * Moves forward to the last line whose top is within hitPoints of the current top, stopping at
     * lastPage. If that leaves the page unchanged, it still advances one line. With tops 0, 12,
     * 24, 36 and hitPoints 24 it moves from 0 to the line at 24. Returns false when no further
     * line exists.
     */
    private static boolean nextPage(int can) {
        int startScore = levelScores[currentPage];
        int nextPage = currentPage + 1;
        while (true) {
            if (nextPage >= breakCount)
                return false;
            int deltaScore = levelScores[nextPage] - startScore;
            if (deltaScore > hitPoints)
                break;
            if (nextPage > lastPage)
                break;
            nextPage++;
        }

        nextPage--;
        if (currentPage != nextPage)
            currentPage = nextPage;
        else
            currentPage++;
        startAnimation(500, levelScores[currentPage] * 1024 - gravity);

        return true;
    }

    /**
     * Moves the text origin to (x, y) and shifts the box by the same amount.
     */
    private static void dragBy(int x, int y) {
        int dx = x - cameraX3;
        int dy = y - cameraY3;
        cameraX3 = x;
        cameraY3 = y;

        dialogX += dx;
        cameraX2 += dy;
    }

    /**
     * Each of the four blocks loads once from resource "k" plus the index. The array is assigned
     * before reading, so any later call for that index returns at once. Exceptions end the load
     * silently.
     */
    private static void loadBlock(int index, int count) {
        try {
            if (blockTable == null) {
                blockTable = new short[4][];
            }
            if (blockTable[index] != null) {
                return;
            }
            blockTable[index] = new short[count + 1];
            openResource(new StringBuffer("k").append(index).toString(), 0L);
            for (int i = 0; i < count; i++) {
                blockTable[index][i] = dataStream.readShort();
            }
            closeResourceStream();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Bits 13 and up of ref select the block and the low 13 bits a slot. The entry at slot + 1 is
     * an offset, and the word lies 3 past it (4 in readMetaWordOffset). ref 0x2005 reads block 1,
     * entry 6. The block must already be loaded.
     */
    private static short readMetaWord(int ref) {
        int block = ref >>> 13;
        return blockTable[block][3 + blockTable[block][(ref & 0x1FFF) + 1]];
    }

    private static short readMetaWordOffset(int ref) {
        int block = ref >>> 13;
        return blockTable[block][4 + blockTable[block][(ref & 0x1FFF) + 1]];
    }
}

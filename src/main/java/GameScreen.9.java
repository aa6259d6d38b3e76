import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] shortGrid;
    private static boolean modeEnabled = false;
    private static int[] intTable;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int markerIndex = -1;
    private static int stepCount;
    private static int phaseCount;
    private static int offsetValue;
    private static byte[] byteBuffer;
    private static boolean optionFlag;
    private static boolean statusFlag;
    private static int[] slotValues = new int[5];
    private static int totalValue;
    private static String messageText;
    private static String captionText;
    private static short[] shortTable;
    private static int currentLevel;
    private static Actor activeSprite;
    private static Player player;
    private static Actor[] actors;
    private static int[] animTable;
    private static Actor2[] actors2;
    private static int spriteCount;
    private static byte[] mapData;
    private static int inputFlags;
    private static short[] collisionMap;
    private static int mapWidth2;
    private static int mapHeight2;
    private static short[] columnTop;

    // Tests the segment (fromX, fromY) -> (toX, toY), local to the tile at (originX, originY),
    // against the edges of the given tile type and stores the first hit in contact.
    private static boolean canMoveDirection(Actor contact, int originX, int originY, int fromX, int fromY, int toX,
                                            int toY, int tileType, boolean solid, boolean attached, boolean locked) {
        // Each case tries its edges in a fixed order and stops at the first hit, so contact holds
        // the earliest listed edge, not the nearest one. The try methods write contact only when
        // they return true.
        switch (tileType) {
        case 1:
            if (!tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    && !tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 1024, false)
                    && !tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true)
                    && !tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false))
                break;
            return true;

        case 2:
            if (!solid && !locked || !tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true))
                break;
            return true;

        case 3:
            if (!solid && !attached || !tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true))
                break;
            return true;

        case 4:
            if (!solid && !locked || !tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false))
                break;
            return true;

        case 5:
            if (solid && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    || !attached && !locked
                            && tryWallSlide(contact, originX, originY, fromX, fromY, toX, toY, 512, 511, false)
                    || solid && tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true))
                return true;
            break;

        case 6:
            if (solid && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    || !attached && !locked
                            && tryWallSlide(contact, originX, originY, fromX, fromY, toX, toY, 512, 511, true)
                    || solid && tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false))
                return true;
            break;

        case 7:
            if (solid && tryRampStep(contact, originX, originY, fromX, fromY, toX, toY, 1024, false))
                return true;
            break;

        case 8:
            if (solid && tryRampStep(contact, originX, originY, fromX, fromY, toX, toY, 1024, true))
                return true;
            break;

        case 13:
            if (!attached && !locked
                    && (tryWallSlide(contact, originX, originY, fromX, fromY, toX, toY, 256, 511, false)
                            || tryDiagonalStep(contact, originX, originY, fromX, fromY, toX, toY, 256, 511, 768,
                                    true)))
                return true;
            if (!tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true)
                    && !tryWallStep(contact, originX, originY, fromX, fromY, toX, 256, false)
                    && !tryLedgeStep(contact, originX, originY, fromX, fromY, toY, 256, 0, true)
                    && !tryLedgeStep(contact, originX, originY, fromX, fromY, toY, 256, 0, false))
                break;
            return true;

        case 14:
            if (!attached && !locked
                    && (tryWallSlide(contact, originX, originY, fromX, fromY, toX, toY, 256, 511, true)
                            || tryDiagonalStep(contact, originX, originY, fromX, fromY, toX, toY, 256, 511, 768,
                                    false)))
                return true;
            if (!tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false)
                    && !tryWallStep(contact, originX, originY, fromX, fromY, toX, 768, true)
                    && !tryLedgeStep(contact, originX, originY, fromX, fromY, toY, 256, 768, true)
                    && !tryLedgeStep(contact, originX, originY, fromX, fromY, toY, 256, 768, false))
                break;
            return true;

        case 17:
            if (solid && tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true))
                return true;
            break;

        case 18:
            if (solid && tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false))
                return true;
            break;

        case 19:
            if (!attached && !locked && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, false)
                    || !attached && !locked
                            && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    || solid && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true))
                return true;
            break;

        case 20:
            if (solid && attached && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true))
                return true;
            break;

        case 21:
            if (!tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 256, false)
                    && !tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    && !tryHalfStep(contact, originX, originY, fromX, fromY, toX, 256, true)
                    && !tryHalfStep(contact, originX, originY, fromX, fromY, toX, 256, false))
                break;
            return true;

        case 22:
            if (!attached && !locked) {
                // crossing the vertical middle line of the tile
                boolean crossed;
                // A move that starts and ends exactly on 512 takes this first branch and gets kind
                // 15.
                if (fromX <= 512 && toX >= 512) {
                    contact.contactX = originX + 512;
                    contact.contactY = originY + (fromY + toY) / 2;
                    contact.dirX = 1;
                    contact.dirY = 0;
                    contact.normalX = -1024;
                    contact.normalY = 0;
                    contact.kind = 15;
                    crossed = true;
                } else if (fromX >= 512 && toX <= 512) {
                    contact.contactX = originX + 512;
                    contact.contactY = originY + (fromY + toY) / 2;
                    contact.dirX = -1;
                    contact.dirY = 0;
                    contact.normalX = 1024;
                    contact.normalY = 0;
                    contact.kind = 16;
                    crossed = true;
                } else {
                    crossed = false;
                }
                if (crossed)
                    return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    // Crossing of the horizontal line lineY.
    private static boolean tryVerticalStep(Actor contact, int originX, int originY, int x, int fromY, int toY,
                                           int lineY, boolean fromAbove) {
        int sign = fromAbove ? 1 : -1;
        if (fromY == toY && toY == lineY && lineY == 0 && fromAbove)
            return false;
        // A move that starts or ends exactly on the line counts, but a purely horizontal move
        // never does.
        if (fromY != toY && sign * fromY <= sign * lineY && sign * toY >= sign * lineY) {
            contact.contactX = originX + x;
            contact.contactY = originY + lineY;
            contact.dirX = 0;
            // dir and normal point against the motion, with the normal 1024 long.
            contact.dirY = -sign;
            contact.normalX = 0;
            contact.normalY = (-sign) << 10;
            // Kind 1 means landing on the tile top, 10 landing on another horizontal line, 17 a
            // hit from below.
            contact.kind = fromAbove ? lineY != 0 ? 10 : 1 : 17;
            return true;
        } else {
            return false;
        }
    }

    // Crossing of the vertical line lineX.
    private static boolean tryWallStep(Actor contact, int originX, int originY, int fromX, int y, int toX,
                                       int lineX, boolean fromLeft) {
        int sign = fromLeft ? 1 : -1;
        if (fromX != toX && sign * fromX <= sign * lineX && sign * toX >= sign * lineX) {
            contact.contactX = originX + lineX;
            contact.contactY = originY + y;
            contact.dirX = -sign;
            contact.dirY = 0;
            contact.normalX = (-sign) << 10;
            contact.normalY = 0;
            // Gives 8 from the left and 9 from the right. tryHalfStep uses the same kinds, so
            // callers cannot tell the two apart.
            contact.kind = 9 - (fromLeft ? 1 : 0);
            return true;
        }
        return false;
    }

    // Crossing of a horizontal edge that only spans 256 units starting at left.
    private static boolean tryLedgeStep(Actor contact, int originX, int originY, int x, int fromY, int toY,
                                        int width, int left, boolean fromAbove) {
        int sign = fromAbove ? 1 : -1;
        int lineY = fromAbove ? 0 : 1024;
        if (fromY == toY)
            return false;
        if (sign * fromY > sign * lineY || sign * toY < sign * lineY)
            return false;
        // The ledge spans left to left + 256 inclusive, so both end points still hit.
        if (x < left || x > left + 256)
            return false;
        contact.contactX = originX + x;
        contact.contactY = originY + lineY;
        contact.dirX = 0;
        contact.dirY = -sign;
        contact.normalX = 0;
        contact.normalY = (-sign) << 10;
        // Gives 13 from above and 14 from below.
        contact.kind = 14 - (fromAbove ? 1 : 0);
        return true;
    }

    // Crossing of a tile side limited to the upper 256 units of the tile.
    private static boolean tryHalfStep(Actor contact, int originX, int originY, int fromX, int y, int toX,
                                       int limit, boolean fromLeft) {
        int sign = fromLeft ? 1 : -1;
        int lineX = fromLeft ? 0 : 1024;
        // Sides are only solid for y up to 256.
        if (y > 256 || fromX == toX)
            return false;
        if (sign * fromX <= sign * lineX && sign * toX >= sign * lineX) {
            contact.contactX = originX + lineX;
            contact.contactY = originY + y;
            contact.dirX = -sign;
            contact.dirY = 0;
            contact.normalX = (-sign) << 10;
            contact.normalY = 0;
            contact.kind = 9 - (fromLeft ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    // Crossing of a 45 degree slope.
    private static boolean tryRampStep(Actor contact, int originX, int originY, int fromX, int fromY, int toX,
                                       int toY, int size, boolean rising) {
        int sign = rising ? -1 : 1;
        int edge = rising ? 1024 : 0;
        // The slope runs along y = 1024 - x seen from the edge side; a start already past it or
        // below the tile bottom (fromY > 1024) gives no hit.
        if (fromY > 1024 || sign * fromX > sign * edge + (1024 - fromY))
            return false;
        // Only a move that ends on or past the slope, or below the tile bottom, counts as a
        // crossing.
        if (toY < 1024 && sign * toX < sign * edge + (1024 - toY))
            return false;
        // The contact x is the midpoint of the move; the contact y is derived from that x.
        contact.contactX = originX + (toX + fromX) / 2;
        contact.contactY = originY - (toX + fromX) / 2 * sign - (edge - 1024);
        contact.dirX = 0;
        contact.dirY = -2;
        // 102400 / 141 is 1024 / 1.41, so both normal parts are 726 and the normal of the 45
        // degree slope has a length of about 1024, the same as the axis normals elsewhere.
        contact.normalX = sign * -102400 / 141;
        contact.normalY = -726;
        contact.kind = 6 + (rising ? 1 : 0);
        return true;
    }

    // Contact with the outer side of the tile while in its upper half.
    private static boolean tryWallSlide(Actor contact, int originX, int originY, int fromX, int fromY, int toX,
                                        int toY, int reach, int limit, boolean fromRight) {
        int sign = fromRight ? -1 : 1;
        // First rule: the move starts exactly on the outer side (x 0 or 1024) in the upper half
        // and moves sideways.
        if (fromY < 511 && fromX != toX && (!fromRight && fromX == 0 || fromRight && fromX == 1024)) {
            contact.contactX = originX + (fromRight ? 1024 : 0);
            contact.contactY = originY + fromY;
            contact.dirX = -sign;
            contact.dirY = -1;
            contact.normalX = (-sign) << 10;
            contact.normalY = 0;
            contact.kind = 11 + (fromRight ? 1 : 0);
            return true;
        }
        // Second rule: the move starts on the top edge within reach of the outer side and moves
        // vertically.
        if (fromY == 0 && fromY != toY && (!fromRight && fromX < reach || fromRight && fromX > 1024 - reach)) {
            contact.contactX = originX + (fromRight ? 1024 : 0);
            contact.contactY = originY;
            contact.dirX = -sign;
            contact.dirY = -1;
            contact.normalX = 0;
            contact.normalY = -1024;
            contact.kind = 11 + (fromRight ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    // Contact with the inner edge at x = 256 or x = 768.
    private static boolean tryDiagonalStep(Actor contact, int originX, int originY, int fromX, int fromY, int toX,
                                           int toY, int leftEdge, int limit, int rightEdge, boolean fromRight) {
        int sign = fromRight ? -1 : 1;
        // Standing on the top edge beyond the inner edge puts the contact one unit into the tile
        // at x 768 or 256.
        if (fromY == 0 && (!fromRight && fromX >= 768 && fromX < 1024 || fromRight && fromX > 0 && fromX <= 256)) {
            contact.contactX = originX + (fromRight ? 256 : 768);
            contact.contactY = originY + 1;
            contact.dirX = -sign;
            contact.dirY = 0;
            contact.normalX = 0;
            contact.normalY = -1024;
            contact.kind = 11 + (fromRight ? 1 : 0);
            return true;
        }
        // The y where the move meets the inner edge is estimated from the slope of the move and
        // must lie above 511.
        if ((!fromRight && fromX <= 768 && toX >= 768 || fromRight && fromX >= 256 && toX <= 256) &&
                (fromX == toX ? fromY
                        : (toY - fromY) / (toX - fromX) * (fromRight ? 256 - fromX : 768 - fromX) + fromY) < 511) {
            contact.contactX = originX + (fromRight ? 256 : 768);
            contact.contactY = originY + fromY + (fromY < 1024 ? 1 : 0);
            contact.dirX = -sign;
            contact.dirY = 0;
            contact.normalX = (-sign) << 10;
            contact.normalY = 0;
            contact.kind = 11 + (fromRight ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    private static int roundToTile(int value, int bits, boolean roundUp) {
        if (roundUp)
            return ((value - 1 >> 10) + 1) << 10;
        else
            return (value >> 10) << 10;
    }

    private static int tileIndex(int value, int bits, boolean exclusive) {
        // A coordinate exactly on a tile boundary belongs to the lower tile here: 2048 gives 1
        // instead of 2.
        if (exclusive)
            return value - 1 >> 10;
        else
            return value >> 10;
    }

    // Returns the type of the tile next to the player selected by the bits of mask, or -1 outside the map.
    private static int getTileType(int mask) {
        boolean ignoreOffset = (mask & 0x10) != 0;
        boolean forceOffset = (mask & 0x20) != 0;
        boolean useSprite = (mask & 0x40) != 0;
        // The player offset is added when attached unless bit 0x10 is set, or whenever bit 0x20 is
        // set.
        int x = player.posX + (player.attached && !ignoreOffset || forceOffset ? player.offsetX : 0);
        int y = player.posY + (player.attached && !ignoreOffset || forceOffset ? player.offsetY : 0);
        // 0x200 looks 5 units ahead of the facing side, 0x400 half a tile ahead.
        if ((mask & 0x200) != 0)
            x += player.facingRight ? 5 : -5;
        if ((mask & 0x400) != 0)
            x += player.facingRight ? 512 : -512;
        int dx = (mask & 1) != 0 ? 1 : (mask & 2) != 0 ? -1 : 0;
        int dy = (mask & 4) != 0 ? 1 : (mask & 8) != 0 ? -1 : 0;
        // The vertical step is mirrored by the sign of velocityY; bits 0x80 and 0x100 replace it
        // with -1 or 1, and 0x800 moves two rows further up.
        int rowOffset = player.velocityY > 0 ? dy : -dy;
        if ((mask & 0x80) != 0)
            rowOffset = -1;
        else if ((mask & 0x100) != 0)
            rowOffset = 1;
        else if ((mask & 0x800) != 0)
            rowOffset -= 2;
        if (useSprite) {
            int tileX = activeSprite.tileX + dx;
            int tileY = activeSprite.tileY + rowOffset;
            if (tileX >= 0 && tileY >= 0 && tileX < mapWidth2 && tileY < mapHeight2) {
                short tile = collisionMap[tileY * mapWidth2 + tileX];
                // Sprite lookups report tile values above 26, except 43, as 0.
                return tile <= 26 || tile == 43 ? tile : 0;
            }
            return -1;
        }
        // With a current contact, its dir is subtracted so the probe starts just behind the
        // contact point.
        if ((player.attached ? actors[0].kind : actors[2].kind) != 0) {
            x -= player.attached ? actors[0].dirX : actors[2].dirX;
            y -= player.attached ? actors[0].dirY : actors[2].dirY;
        }
        int column = tileIndex(x, 10, !player.facingRight) + (player.facingRight ? dx : -dx);
        int row = tileIndex(y, 10, player.velocityY > 0) + rowOffset;
        if (column >= 0 && column <= mapWidth2 && row >= 0 && row <= mapHeight2) {
            return tileAt(column, row);
        }
        return -1;
    }

    private static boolean movePlayer(Player p, int dy, int unused) {
        // The previous contact is cleared so a kind left from an earlier move is not read as a new
        // hit.
        activeSprite.kind = 0;
        int x = p.posX;
        int y = p.posY;
        // Horizontal advance is 400/1024 of velocityX, e.g. a velocityX of 1024 moves 400 units.
        int targetX = x + ((p.velocityX * 400) >> 10);
        int targetY = y + dy;
        if (p.attached) {
            x += p.offsetX;
            y += p.offsetY;
            targetX += p.offsetX;
            targetY += p.offsetY;
        }
        boolean hit;
        hit = findContact(activeSprite, x, y, targetX, targetY, true, p.attached, false, p.facingRight);
        return hit;
    }

    private static boolean hasFlag(int index) {
        return (player.stateFlags & 1) != 0 && inputFlags == 0;
    }

    private static void positionPlayerSprite(boolean fromLeft, int x, int y) {
        // From the left this gives kind 8 at x, from the right kind 9 at x + 1024; actors[2] is
        // left with no contact.
        if (fromLeft)
            tryWallStep(actors[0], x, y, 0, 0, 1024, 0, true);
        else
            tryWallStep(actors[0], x, y, 1024, 0, 0, 1024, false);
        actors[2].kind = 0;
    }

    /**
     * Bit-by-bit integer square root rounded down, e.g. 10 gives 3. The first bit 1 << 28 covers
     * every non-negative int; negative input gives 0.
     */
    private static int integerSqrt(int value) {
        int root = 0;
        for (int bit = 1 << 28; bit != 0; bit >>= 2) {
            int candidate = root + bit;
            root >>= 1;
            if (candidate <= value) {
                value -= candidate;
                root += bit;
            }
        }

        return root;
    }

    private static boolean isTileFlagSet(int index, int mask) {
        // An index outside animTable reads as flags 1, so a mask with bit 1 reports true there.
        int flags = index >= 0 && index < animTable.length ? animTable[index] : 1;
        return (flags & mask) != 0;
    }

    private static boolean isBitSet(int bit, int value) {
        return (value & (1 << bit)) != 0;
    }

    // The map is 256 cells wide; x and y are in fixed point with 10 fractional bits.
    private static int getMapCell(int x, int y) {
        // y >> 2 & ~0xff equals (y >> 10) * 256, the row start. Example: x = 3 * 1024 + 500 and y
        // = 2 * 1024 + 700 give 3 + 512 = 515.
        int index = (x >> 10) + (y >> 2 & ~0xff);
        // 14080 cells are 55 rows of 256; reads outside return 0 and writes outside are dropped.
        if (index >= 0 && index < 14080)
            return mapData[index];
        else
            return 0;
    }

    private static void setMapCell(int x, int y, int value) {
        int index = (x >> 10) + (y >> 2 & ~0xff);
        if (index >= 0 && index < 14080)
            mapData[index] = (byte) value;
    }

    private static int spawnBullet(int owner, int category, int kind, int x, int y, int rangeX, int rangeY,
                                   int extra, int power, int leaderIndex, boolean pinned, boolean attached,
                                   int tag) {
        Actor2 bullet = new Actor2();
        bullet.active = true;
        // Kind 8 starts 128 units, an eighth of a tile, higher.
        if (kind == 8)
            y -= 128;
        bullet.category = category;
        bullet.kind = kind;
        bullet.posX = x;
        bullet.posY = y;
        bullet.rangeX = rangeX;
        bullet.rangeY = rangeY;
        // -6 + r % 13 adds -6..6 for a non-negative r; a zero range stays zero.
        if (rangeX != 0)
            bullet.rangeX += -6 + nextRandom() % 13;
        if (rangeY != 0)
            bullet.rangeY += -6 + nextRandom() % 13;
        // baseRangeX keeps the jittered value.
        bullet.baseRangeX = bullet.rangeX;
        bullet.extra = extra;
        bullet.pinned = pinned;
        // Every category except 2 marks its start cell in the map with 1.
        if (category != 2) {
            setMapCell(bullet.posX, bullet.posY, 1);
        }
        int speedIndex = -1;
        switch (kind) {
            case 1:
                speedIndex = 0;
                break;

            case 5:
                speedIndex = 1;
                break;

            case 7:
                speedIndex = 2;
                break;

            case 8:
                speedIndex = 3;
                break;

            case 9:
                speedIndex = 4;
                break;

            case 10:
                speedIndex = 5;
                break;

            case 11:
                speedIndex = 6;
                break;

            default:
                break;
        }
        bullet.speed = 0;
        if (speedIndex != -1) {
            int speed;
            switch (speedIndex) {
                case 0:
                    speed = 75;
                    break;

                case 1:
                    speed = 21;
                    break;

                case 2:
                    speed = 57;
                    break;

                case 3:
                    speed = 32;
                    break;

                case 4:
                    speed = 19;
                    break;

                case 5:
                    speed = 17;
                    break;

                case 6:
                    speed = 53;
                    break;

                default:
                    speed = 0;
                    break;
            }
            // Table values are in 1/32 of a tile: 75 gives 75 * 1024 / 32 = 2400.
            bullet.speed = (speed << 10) / 32;
        }
        bullet.delay = nextRandom() % 3000;
        bullet.elapsed = 0;
        if (category == 5)
            bullet.delay = nextRandom() % 10000;
        bullet.nextMoveTime = 0;
        bullet.power = power;
        bullet.leaderIndex = leaderIndex;
        bullet.triggered = false;
        bullet.moveState = 0;
        if (kind == 3) {
            // Kind 3 waits a fixed 60000 instead of a random delay.
            bullet.delay = 60000;
            if (currentLevel == 5)
                bullet.power = 5;
        }
        bullet.lastX = bullet.posX;
        bullet.lastY = bullet.posY;
        bullet.tag = tag;
        // Attached bullets get attachIndex -2; the others get -1 for both parent and attach index.
        if (attached) {
            bullet.attachIndex = -2;
        } else {
            bullet.parentIndex = -1;
            bullet.attachIndex = -1;
        }
        // The returned index stays valid only until removeBullet shifts the array.
        actors2[spriteCount++] = bullet;
        return spriteCount - 1;
    }

    private static void removeBullet(int index) {
        spriteCount--;
        // Order is kept, so every bullet above index moves down by one.
        for (int i = index; i < spriteCount; i++)
            actors2[i] = actors2[i + 1];

        // Leader indices above the removed slot are lowered to keep pointing at the same bullet.
        for (int i = 0; i < spriteCount; i++)
            if (actors2[i].leaderIndex > index)
                actors2[i].leaderIndex--;

    }

    private static void updateBullet(Actor2 bullet) {
        int moveX = 0;
        int moveY = 0;
        if (bullet.leaderIndex != -1) {
            Actor2 leader = actors2[bullet.leaderIndex];
            // nextRandom() & 2047 is 0..2047 for any sign, so the target lies within -1024..1023
            // of the leader.
            moveX = (leader.posX - 1024) + (nextRandom() & 2047);
            moveY = (leader.posY - 1024) + (nextRandom() & 2047);
        }
        int distance = 400 + nextRandom() % 800;
        // moveState cycles 1 -> 2 -> 0: state 1 heads for targetX/targetY with a fixed distance of
        // 400, state 2 reuses the stored move.
        if (bullet.moveState == 1) {
            bullet.moveState = 2;
            moveX = bullet.targetX;
            moveY = bullet.targetY;
            distance = 400;
        } else if (bullet.moveState == 2) {
            bullet.moveState = 0;
            // When the player center is within the same measure of (1024, 1024) from the bullet, a
            // charge is consumed.
            if (distanceSquared(
                    ((player.boundsX + (player.boundsWidth >> 1)) - bullet.posX),
                    ((player.boundsY + (player.boundsHeight >> 1)) - bullet.posY)) < distanceSquared(1024, 1024)) {
                consumeCharge();
            }
            moveX = bullet.moveX;
            moveY = bullet.moveY;
            distance = distanceSquared(moveX, moveY) >> 16;
        }
        // The last two positions are kept, previous before last.
        bullet.previousX = bullet.lastX;
        bullet.previousY = bullet.lastY;
        bullet.lastX = bullet.posX;
        bullet.lastY = bullet.posY;
        bullet.moveX = moveX;
        bullet.moveY = moveY;
        // The wait before the next move grows with the length of the move.
        bullet.nextMoveTime = bullet.delay + distance;
    }
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] levelTiles;
    private static boolean loaded = false;
    private static int[] frameTable;
    private static Font font = Font.getFont(0, 0, 8);
    private static int selection = -1;
    private static int clipY;
    private static boolean levelRespawn;
    private static boolean gameOver2;
    public static boolean levelComplete;

    private static Player player;
    private static Actor[] actors;
    // offset of each tile's entry in cellFlags
    private static int[] tileFlagOffsets;
    // per-tile surface flags, each followed by its surface type
    private static int[] cellFlags;
    private static int[] actionTable;
    private static int[] activeIndex;

    private static short[] columnTop;


    /**
     * Both desired and move values are cleared first, so a case that sets nothing leaves the body
     * still. Velocities and directions use 1024 as 1.0.
     */
    private static void updateMotion(Player body, int action) {
        boolean done2 = false;
        body.desiredVx = 0;
        body.moveX = 0;
        body.desiredVy = 0;
        body.moveY = 0;
        boolean firstStep = false;
        switch (action) {
            case 4:
            case 9:
            case 10:
            case 21:
                firstStep = body.timer == 0;
                break;
            case 13:
            case 22:
                // True only on the step whose 32-unit timer window holds mode, timer <= mode <
                // timer + 32; with mode 100 it fires at timer 96.
                firstStep = body.timer <= body.mode &&
                    body.timer + 32 > body.mode;
                break;
        }
        switch (action) {
            case 0:
            case 15:
                if (body.timer == 0) {
                    int speedSq = action == 15
                        ? 1505536
                        : body.vx * body.vx + body.vy * body.vy;
                    int minSpeed = body.speed;
                    int accel = body.accel;
                    // Scales the current speed by accel/1024, never going below speed.
                    int launch = (integerSqrt(speedSq) * accel) >> 10;
                    if (launch < minSpeed) {
                        launch = minSpeed;
                    }
                    // charge and jumpPower use 65536 as 1.0, so a jumpPower of 32768 halves the
                    // launch.
                    int power = action == 15
                        ? (launch * body.charge) >> 16
                        : (launch * body.jumpPower) >> 16;
                    if (action == 15) {
                        body.charge -= 9050;
                    }
                    // Raised after power is computed, so the floor only affects later jumps.
                    if (action == 0 && body.jumpPower < 35000) {
                        body.jumpPower = 35000;
                    }
                    if (body.mode == 1) {
                        // Each direction pair is close to 1024 long (265² + 989² and 658² + 784²
                        // are both about 1024²), so power sets the speed and mode only changes the
                        // angle.
                        body.desiredVx = ((body.facingRight ? 0x109 : -0x109) * power) >> 10;
                        body.desiredVy = -((power * 0x3dd) >> 10);
                    } else {
                        body.desiredVx = ((body.facingRight ? 0x292 : -0x292) * power) >> 10;
                        body.desiredVy = -((power * 0x310) >> 10);
                    }
                    if (action == 15 && body.vy > 0) {
                        body.desiredVy += (body.vy * 0x1f4) >> 10;
                        body.desiredVy -= 0x64;
                    }
                    // Clearing the old velocity makes the launch replace it instead of adding to
                    // it.
                    body.vx = 0;
                    body.vy = 0;
                }
                break;
            case 1:
                if (body.timer < body.duration) {
                    int start = body.origin + body.slope * body.timer;
                    // The change in origin + slope * timer over the next 32 timer units, divided
                    // by 1024.
                    body.desiredVx = ((body.origin + body.slope * min(body.timer + 32, body.duration)) - start) >> 10;
                } else {
                    // At the end the motion is cancelled, and done2 keeps the projection below
                    // from overwriting it.
                    body.moveX = -body.vx;
                    body.moveY = -body.vy;
                    done2 = true;
                }
                break;
            case 2:
                if (body.timer == 0) {
                    body.vy = 0;
                    body.vx = 0;
                    body.desiredVx = body.facingRight ? body.speed : -body.speed;
                }
                break;
            case 4:
                if (firstStep) {
                    int fallSpeed = body.vy;
                    int reach = ((body.vy * body.vy) >> 10) + 17600 * body.accel;
                    body.desiredVx = body.facingRight ? body.speed : -body.speed;
                    body.desiredVy = -fallSpeed - (integerSqrt(fallSpeed * fallSpeed - reach));
                }
                break;
            case 5:
                if (body.timer == 0) {
                    // Spreads speed and slope over the action, so duration must not be 0. The stop
                    // below relies on advanceTimer clamping timer to exactly duration.
                    body.desiredVx = ((body.facingRight ? body.speed : -body.speed) << 10) / body.duration;
                    body.desiredVy = (-body.slope << 10) / body.duration;
                } else if (body.timer == body.duration) {
                    body.desiredVx = -body.vx;
                    body.desiredVy = -body.vy;
                }
                break;
            case 6:
                if (body.timer == 0) {
                    body.desiredVx = -body.vx;
                    body.desiredVy = -body.vy;
                }
                break;
            case 7:
                // Scales vx by speed/1024: vx 800 with speed 512 gives desiredVx -400, leaving
                // 400.
                body.desiredVx = -body.vx + (body.vx * body.speed >> 10);
                break;
            case 8:
                body.desiredVx = body.facingRight
                    ? body.speed - absValue(body.vx)
                    : absValue(body.vx) - body.speed;
                break;
            case 9:
                if (firstStep) {
                    if (action == 9) {
                        body.vy = 0;
                    }
                    body.desiredVx = body.facingRight ? body.speed : -body.speed;
                    body.desiredVy = body.accel;
                }
                break;
            case 10:
                if (firstStep) {
                    // Given as a change from the current velocity, so the result is exactly speed
                    // and accel.
                    body.desiredVx = (body.facingRight ? body.speed : -body.speed) - body.vx;
                    body.desiredVy = body.accel - body.vy;
                }
                break;
            case 13:
                if (body.timer < body.mode && !firstStep) {
                    body.desiredVx = -body.vx;
                    body.desiredVy = -body.vy - (player.fallRate >> 5);
                } else if (firstStep) {
                    body.desiredVx = body.facingRight ? body.speed : -body.speed;
                    body.desiredVy = body.accel;
                }
                break;
            case 14:
                if (body.timer == 0) {
                    // Moves each speed halfway toward speed or accel: |vx| 400 with speed 200
                    // gives 100 before the facing sign.
                    body.desiredVx = (absValue(body.vx) - ((absValue(body.vx) + body.speed) >> 1))
                        * (body.facingRight ? -1 : 1);
                    body.desiredVy = absValue(body.vy) - ((absValue(body.vy) + body.accel) >> 1);
                }
                break;
            case 16:
                if (body.timer == 0) {
                    body.desiredVx = body.facingRight ? 256 : -256;
                    body.desiredVy = 0;
                }
                break;
            case 17:
                if (body.timer == 0) {
                    body.desiredVx = -body.vx;
                }
                if (body.vy > body.accel) {
                    body.desiredVy = body.accel - body.vy;
                    if (body.desiredVy < -body.speed) {
                        body.desiredVy = -body.speed;
                    }
                }
                break;
            case 18:
                if (body.timer == 0) {
                    body.desiredVx = -body.vx;
                }
                break;
            case 19:
                if (body.timer > 100) {
                    // Each full 100 timer units gives one speed step and the rest carries over;
                    // timer 230 gives 2 steps and leaves 30, while exactly 100 waits.
                    int steps = body.timer / 100;
                    body.desiredVx = steps * (body.facingRight ? body.speed : -body.speed);
                    body.timer -= steps * 100;
                }
                break;
            case 21:
                if (firstStep) {
                    body.desiredVx = body.facingRight ? body.speed : -body.speed;
                    body.desiredVy = body.accel;
                    // rotate the desired velocity onto the surface under the player
                    int xFromVx = (-actors[player.actorIndex].dirY * body.desiredVx) >> 10;
                    int yFromVx = (actors[player.actorIndex].dirX * body.desiredVx) >> 10;
                    int xFromVy = (actors[player.actorIndex].dirX * body.desiredVy) >> 10;
                    int yFromVy = (actors[player.actorIndex].dirY * body.desiredVy) >> 10;
                    // Subtracting the current velocity makes the move land exactly on the rotated
                    // target; done2 skips the projection below.
                    body.moveX = xFromVx + xFromVy - body.vx;
                    body.moveY = yFromVx + yFromVy - body.vy;
                    done2 = true;
                }
                break;
            case 22:
                if (firstStep) {
                    body.desiredVx = body.speed - body.vx;
                    body.desiredVy = body.accel - body.vy;
                }
                break;
        }
        if (!done2) {
            // Actions 19 and up follow the player's surface and do nothing without one; lower
            // actions apply the desired velocity directly. On flat ground, dir (0, -1024), moveX
            // equals desiredVx and moveY is -desiredVy.
            if (actors[player.actorIndex].surface != 0 && action >= 19) {
                int xFromVx = (-actors[player.actorIndex].dirY * body.desiredVx) >> 10;
                int yFromVx = (actors[player.actorIndex].dirX * body.desiredVx) >> 10;
                int xFromVy = (actors[player.actorIndex].dirX * body.desiredVy) >> 10;
                int yFromVy = (actors[player.actorIndex].dirY * body.desiredVy) >> 10;
                body.moveX = xFromVx + xFromVy;
                body.moveY = yFromVx + yFromVy;
            } else if (action < 19) {
                body.moveX = body.desiredVx;
                body.moveY = body.desiredVy;
            }
        }
    }

    private static void advanceTimer(Player body) {
        // Steps 32 units and stops at duration, so checks for timer == duration are reached
        // exactly.
        body.timer = (body.timer + 32) > body.duration ? body.duration : (body.timer + 32);
    }

    /**
     * When grounded only the front contact actors[0] is checked; otherwise the rear contact
     * actors[2] counts if it has any surface but 17, 9 or 8.
     */
    private static boolean isGrounded(Player body) {
        if (body.grounded) {
            return false
                || actors[0].surface == 12
                || actors[0].surface == 11
                || actors[0].surface == 9
                || actors[0].surface == 8
                || actors[0].surface == 17;
        } else {
            return false
                || actors[2].surface != 0
                && actors[2].surface != 17
                && actors[2].surface != 9
                && actors[2].surface != 8;
        }
    }

    /**
     * actors[2], [1] and [0] trace from the rear corner, the centre and the far corner of the body
     * to where vx/32 and vy/32 would carry them.
     */
    private static void updateWheelContacts(Player body) {
        int nextX = body.x + body.offsetX + (body.vx >> 5);
        int nextY = body.y + body.offsetY + (body.vy >> 5);
        // Field 8 of the active 14-int actionTable row: bit 8 turns all traces off, 0x80 traces
        // only the front wheel when grounded or only the rear one otherwise, and 0x100 adds a
        // further probe.
        if ((actionTable[activeIndex[0] * 14 + 8] & 8) == 0) {
            int spanX = body.width + body.extraW;
            int spanY = body.height + body.extraH;
            int halfX = spanX / 2;
            int halfY = spanY / 2;
            boolean checkFront = true;
            if ((actionTable[activeIndex[0] * 14 + 8] & 0x80) == 0) {
                actors[2].hit = traceMove(actors[2], body.x, body.y, nextX, nextY, !body.grounded, true, false, body.facingRight);
                actors[1].hit = traceMove(actors[1], body.x + body.width / 2, body.y + body.height / 2, nextX + halfX, nextY + halfY, false, false, true, body.facingRight);
                actors[0].hit = !body.blocked && traceMove(actors[0], body.x + body.width, body.y + body.height, nextX + spanX, nextY + spanY, body.grounded, false, false, body.facingRight);
            } else if (body.grounded) {
                actors[2].hit = false;
                actors[1].hit = false;
                actors[0].hit = !body.blocked && traceMove(actors[0], body.x + body.width, body.y + body.height, nextX + spanX, nextY + spanY, true, false, false, body.facingRight);
            } else {
                actors[2].hit = traceMove(actors[2], body.x, body.y, nextX, nextY, true, true, false, body.facingRight);
                actors[1].hit = false;
                actors[0].hit = false;
                checkFront = false;
            }
            if ((actionTable[activeIndex[0] * 14 + 8] & 0x100) != 0 && !actors[0].hit && !body.blocked && checkFront) {
                // The extra probe reaches 32 units further in the facing direction and only counts
                // on surface 11 or 12 and off tile 1.
                actors[0].hit = traceMove(actors[0], body.x + body.width, body.y + body.height, nextX + spanX + (body.facingRight ? 32 : -32), nextY + spanY, body.grounded, false, false, body.facingRight);
                if ((actors[0].hit && actors[0].surface != 11 && actors[0].surface != 12) || actors[0].tile == 1) {
                    actors[0].hit = false;
                }
            }
        } else {
            actors[2].hit = false;
            actors[1].hit = false;
            actors[0].hit = false;
        }
        // distSq is refreshed only on a hit, so a missed trace keeps its previous value.
        if (actors[2].hit) {
            int dx = body.x - actors[2].targetX;
            int dy = body.y - actors[2].targetY;
            actors[2].distSq = dx * dx + dy * dy;
        }
        if (actors[1].hit) {
            int dx = body.x + body.width / 2 - actors[1].targetX;
            int dy = body.y + body.height / 2 - actors[1].targetY;
            actors[1].distSq = dx * dx + dy * dy;
        }
        if (actors[0].hit) {
            int dx = body.x + body.width - actors[0].targetX;
            int dy = body.y + body.height - actors[0].targetY;
            actors[0].distSq = dx * dx + dy * dy;
        }
    }

    /**
     * Walks the segment cell by cell over 1024-unit tiles and stops at the first cell that yields
     * a contact, writing it into contact; returns false if none does.
     */
    private static boolean traceMove(Actor contact, int startX, int startY, int endX, int endY, boolean checkSurface, boolean rearWheel, boolean middleWheel, boolean facingRight) {
        int curX = startX;
        int curY = startY;
        int rowCrossX = startX;
        int rowCrossY = startY;
        int colCrossX = startX;
        int colCrossY = startY;
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int stepX = deltaX >= 0 ? 0x400 : -0x400;
        int stepY = deltaY >= 0 ? 0x400 : -0x400;
        int prevCol = tileIndex(startX, 10, deltaX > 0);
        // Each division by deltaY or deltaX only runs when that delta is nonzero; when start
        // equals end the loop never runs and the trace returns false.
        if (deltaY != 0) {
            rowCrossY = roundToTile(startY, 10, deltaY > 0);
            rowCrossX = startX + (deltaX * (rowCrossY - startY)) / deltaY;
        }
        if (deltaX != 0) {
            colCrossX = roundToTile(startX, 10, deltaX > 0);
            colCrossY = startY + (deltaY * (colCrossX - startX)) / deltaX;
        }
        while (curX != endX || curY != endY) {
            boolean crossRow = false;
            boolean crossCol = false;
            int prevX = curX;
            int prevY = curY;
            // step to the nearest grid line crossed by the segment
            if (deltaX == 0 || deltaY != 0 && absValue(startX - rowCrossX) <= absValue(startX - colCrossX) && absValue(startY - rowCrossY) <= absValue(startY - colCrossY)) {
                curX = rowCrossX;
                curY = rowCrossY;
                crossRow = true;
            }
            if (deltaY == 0 || deltaX != 0 && absValue(startX - rowCrossX) >= absValue(startX - colCrossX) && absValue(startY - rowCrossY) >= absValue(startY - colCrossY)) {
                curX = colCrossX;
                curY = colCrossY;
                crossCol = true;
            }
            rowCrossY = crossRow ? rowCrossY + stepY : rowCrossY;
            rowCrossX = crossRow ? startX + (deltaX * (rowCrossY - startY)) / deltaY : rowCrossX;
            colCrossX = crossCol ? colCrossX + stepX : colCrossX;
            colCrossY = crossCol ? startY + (deltaY * (colCrossX - startX)) / deltaX : colCrossY;
            // Clamps the last step to the end point so the walk stops there instead of passing it.
            if (absValue(curX - startX) > absValue(deltaX) || absValue(curY - startY) > absValue(deltaY)) {
                curX = endX;
                curY = endY;
            }
            // At a corner the lane row comes from the previous point, so the cell beside the old
            // row is tested before the diagonal cell.
            int laneY = crossRow && crossCol ? prevY : curY;
            boolean found = false;
            boolean handled = false;
            int col = tileIndex(curX, 10, deltaX > 0);
            int row = tileIndex(curY, 10, deltaY > 0);
            int cellX = col << 10;
            // The rear wheel re-reads its surface only on entering a new column or while on tile
            // 13 or 14; the other wheels re-read it on every step.
            if (checkSurface && (rearWheel && (col != prevCol || contact.tile == 13 || contact.tile == 14) || !rearWheel) && contact.surface != 0) {
                int moveRow = row;
                int dx = curX - cellX;
                if (rearWheel) {
                    int rampOffset = 0;
                    if (contact.surface != 0
                        && contact.surface != 17
                        && contact.surface != 11
                        && contact.surface != 12
                        && contact.surface != 13
                        && contact.surface != 14
                        && contact.surface != 15
                        && contact.surface != 16) {
                        // Surfaces outside this list read a later block of cellFlags, 22 entries
                        // per surface number; surface 3, for example, starts at offset 66.
                        rampOffset = 22 * contact.surface;
                    }
                    int headTile = tileAt(col, moveRow);
                    int midTile = tileAt(col, moveRow + 1);
                    // A negative tileAt result is read as tile 0 so the tileFlagOffsets lookup
                    // stays in range.
                    headTile = headTile >= 0 ? headTile : 0;
                    midTile = midTile >= 0 ? midTile : 0;
                    int headFlags = cellFlags[rampOffset + tileFlagOffsets[headTile]];
                    int midFlags = cellFlags[rampOffset + tileFlagOffsets[midTile]];
                    int headType = (headFlags & (deltaX > 0 ? 1 : 4)) != 0
                        ? cellFlags[rampOffset + tileFlagOffsets[headTile] + 1]
                        : 0;
                    int midType = (midFlags & (deltaX > 0 ? 2 : 8)) != 0
                        ? cellFlags[rampOffset + tileFlagOffsets[midTile] + 1]
                        : 0;
                    int surfType;
                    int surfTile;
                    // The head cell is used unless it is type 8 while moving right, type 9 while
                    // moving left, or the cell below has no type; otherwise the cell one row down
                    // is used and moveRow follows it.
                    if (deltaX > 0 && headType == 8 || deltaX < 0 && headType == 9 || midType == 0) {
                        surfType = headType;
                        surfTile = headTile;
                    } else {
                        surfType = midType;
                        surfTile = midTile;
                        moveRow++;
                    }
                    // In the outer quarter of tiles 13, 14 and 26 (dx under 256 or over 768 of
                    // 1024) the wheel is snapped to a flat surface at the bottom of the row, with
                    // dir pointing straight up.
                    if ((surfTile == 14 || surfTile == 26) && dx > 768 || (surfTile == 13 || surfTile == 26) && dx < 256) {
                        contact.targetX = (col << 10) + dx;
                        contact.targetY = (moveRow << 10) + 1024;
                        contact.normalX = 0;
                        contact.normalY = -1;
                        contact.dirX = 0;
                        contact.dirY = -1024;
                        contact.surface = 1;
                        contact.tile = surfTile;
                        contact.tileCol = col;
                        contact.tileRow = moveRow;
                        handled = true;
                    } else if (contact.surface != surfType || headFlags != 0 && midFlags != 0) {
                        int surfX = col << 10;
                        int surfY = moveRow << 10;
                        // Shifts the ramp sample 4 units along the direction of motion.
                        int nudge = deltaX > 0 ? 4 : -4;
                        switch (surfType) {
                            case 0:
                                contact.surface = 0;
                                break;

                            case 1:
                                tryHorizontalStep(contact, surfX, surfY, dx, 0, 1024, 0, true);
                                break;

                            case 6:
                                tryRampStep(contact, surfX, surfY, dx + nudge, 0, dx + nudge, 1024, 1024, false);
                                break;

                            case 7:
                                tryRampStep(contact, surfX, surfY, dx + nudge, 0, dx + nudge, 1024, 1024, true);
                                break;

                            case 10:
                                tryHorizontalStep(contact, surfX, surfY, dx, 0, 1024, 512, true);
                                break;

                            default:
                                break;
                        }
                        // Types 8 and 9 leave tile and handled as they were, so the cell test
                        // below decides the hit.
                        if (surfType != 8 && surfType != 9) {
                            contact.tile = surfTile;
                            contact.tileCol = col;
                            contact.tileRow = moveRow;
                            handled = true;
                        }
                    }
                } else {
                    int tile1 = 0;
                    int tile2 = 0;
                    if (contact.surface != 8 && contact.surface != 9) {
                        if (contact.surface == 17) {
                            tile1 = tileAt(col, moveRow);
                        }
                    } else {
                        tile1 = tileAt(col + (facingRight ? 1 : -1), moveRow);
                        tile2 = tileAt(col + (facingRight ? 1 : -1), moveRow + 1);
                    }
                    // Unless one of these tile patterns keeps the current surface, the contact
                    // loses its surface and the plain cell test takes over.
                    if (((tile1 != 5 || tile2 != 17) && tile1 != 17 || contact.surface != 8)
                        && ((tile1 != 6 || tile2 != 18) && tile1 != 18 || contact.surface != 9)
                        && (tile1 != 19 || contact.surface != 17)) {
                        contact.surface = 0;
                        handled = true;
                    }
                }
            }
            // A surface dropped to 0 above still falls through to this cell test, so handled alone
            // does not end the search.
            if (!handled || contact.surface == 0) {
                // test the lane cell first, then the cell at the current point
                while (true) {
                    col = tileIndex(curX, 10, deltaX > 0);
                    int laneRow = tileIndex(laneY, 10, deltaY > 0);
                    int laneCellX = col << 10;
                    int laneCellY = laneRow << 10;
                    int laneTile = tileAt(col, laneRow);
                    if (canMoveDirection(contact, laneCellX, laneCellY, prevX - laneCellX, prevY - laneCellY, curX - laneCellX, laneY - laneCellY, laneTile, checkSurface, rearWheel, middleWheel)) {
                        contact.tile = laneTile;
                        contact.tileCol = col;
                        contact.tileRow = laneRow;
                        found = true;
                    }
                    if (found || laneY == curY) {
                        break;
                    }
                    laneY = curY;
                }
            }
            if (found || handled) {
                return true;
            }
            prevCol = col;
        }
        return false;
    }
}

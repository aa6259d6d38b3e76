import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose state is held entirely in static fields, so only one screen's worth of game
 * state exists at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	
	private static short[][] shortTables;
	private static boolean running = false;
	private static int[] intValues;
	private static Font font = Font.getFont(0, 0, 8);
	private static int frameCount;
	private static int tutorialBossSpawned;
	private static int tutorialBossDefeated;
	private static int bestScore2;
	private static int pendingAction;
	private static byte[] dataBytes;
	private static boolean isPaused;
	private static int animInputTimer;
	private static boolean soundEnabled;
	private static int lastTick;
	private static int menuSelection;
	private static int menuCount;
	private static short[] levelMap;
	private static int stage;
	private static short[] collisionMap;
	private static Sprite[] spritePlayers;
	private static Player player;
	private static Actor2[] actors2;
	private static int actors2Size;
	private static int activeMenuIndex;
	private static int dialogEnd;
	private static int dialogFlags;
	private static Actor activeNpc;
	private static int[] activeIndex;
	private static int cameraX;
	private static int cameraY;
	private static int maxScrollY;
	private static int minScrollX;
	private static int lastPickupTime;
	private static boolean spawnerActive;
	private static int[] collectedItems;
	private static int collectedCount;
	private static int controlMode;
	private static int clock;

	private static void updateActor(int index, int elapsed) {
		Actor2 actor = actors2[index];
		actor.timer += elapsed;
		actor.animTimer += elapsed;
		boolean wasFacingRight = actor.facingRight;
		if (actor.type == 1) {
			int dx = player.x + (player.width >> 1) - actor.x;
			int dy = player.y + (player.height >> 1) - actor.y;
			if (actor.state == 2) {
				if (actor.timer >= 500) {
					actor.state = 1;
					actor.timer = 0;
				}
			} else if (actor.state == 1 && actor.timer > 500 && dx < 1800 && dx > -1800 && dy < 2500 && dy > -2500 && player.facingRight != actor.facingRight) {
				actor.state = 2;
				damagePlayer();
				actor.timer = 0;
			} else if (actor.state != 2 && dy > -2048 && dy < 0 && dx < 2500 && dx > -2500) {
				if (actor.state != 1) {
					actor.timer = 0;
				}
				actor.state = 1;
				if (actor.vx != 0) {
					// Keeps the last nonzero patrol speed so line 79 can resume it.
					actor.baseSpeed = actor.vx;
				}
				actor.vx = 0;
				boolean facing = false;
				if (dx > 0) {
					facing = true;
				}
				actor.facingRight = facing;
			} else if (actor.state != 0) {
				actor.state = 0;
				actor.vx = actor.baseSpeed;
			}
		}
		switch (actor.type) {
			case 3:
			case 4:
				// Spawners release their whole brood at once
				if (activeIndex[0] != 3 && (stage == 5 || actor.counter == 0 && actor.timer >= 15000)) {
					int rainX;
					int rainY;
					if (stage == 5) {
						rainX = minScrollX;
						rainY = maxScrollY;
					} else {
						rainX = actor.x;
						rainY = actor.y;
					}
					while (actor.counter < actor.value) {
						// Children take this spawner's index as parent and land within -512..511
						// of the centre on each axis.
						int spawned = spawnBullet(2, 8, 5, rainX - 512 + (nextRandom() & 1023), rainY - 512 + (nextRandom() & 1023), 0, 0, 0, 0, index, false, false, 0);
						updateBullet(actors2[spawned]);
						actor.counter++;
					}
				}
				break;
			default:
				break;
		}
		if (actor.type == 8) {
			if (actor.state >= 0) {
				int dx = player.x + (player.width >> 1) - actor.x;
				int dy = player.y + (player.height >> 1) - actor.y;
				if (actor.state == 3 && dx > -768 && dx < 768 && dy > -2048 && dy < 0) {
					damagePlayer();
				} else if (distanceSquared(dx, dy) < distanceSquared(1500, 3072) && dy < 0) {
					if (actor.state != 3) {
						actor.timer = 0;
					}
					actor.state = 3;
				} else if (actor.state == 3) {
					actor.state = 2;
					actor.timer = 0;
				} else if (actor.state == 1 && actor.timer >= 500) {
					actor.state = 2;
					actor.timer = 0;
				} else if (actor.state == 0 && distanceSquared(dx, dy) < distanceSquared(2048, 3072) && dy < 0) {
					actor.state = 1;
					actor.timer = 0;
				} else if (actor.state == 2 && distanceSquared(dx, dy) > distanceSquared(4096, 4096)) {
					actor.state = 0;
					actor.timer = 0;
				}
			}
		}
		if (actor.type == 2) {
			int dx = player.x + (player.width >> 1) - actor.x;
			int dy = player.y + (player.height >> 1) - actor.y;
			// Extra draws only advance the random sequence; their values are discarded.
			if ((nextRandom() & 3) == 0) {
				nextRandom();
				nextRandom();
			}
			if (distanceSquared(dx, dy) < distanceSquared(512, 1024)) {
				player.effectUntil = clock + 5000;
			}
		}
		if (actor.moveType != 0) {
			// Clears this actor's occupancy cell before moving and re-marks it at the new position
			// below. The default case returns with the cell still cleared and no gravity applied;
			// moveType 2 never re-marks.
			setMapCell(actor.x, actor.y, 0);
			switch (actor.moveType) {
			case 1:
			case 2:
				// minX of -1 means unbounded, and the walk does not bounce.
				if (actor.minX != -1) {
					if (actor.x + actor.vx < actor.minX + (actor.width >> 1)) {
						actor.x = actor.minX + (actor.width >> 1);
						actor.vx = -actor.vx;
					}
					if (actor.x + actor.vx > actor.maxX - (actor.width >> 1)) {
						actor.x = actor.maxX - (actor.width >> 1);
						actor.vx = -actor.vx;
					}
				}
				if (actor.type == 7 && actor.timer > 4000) {
					actor.timer = nextRandom() & 1023;
				}
				break;
			case 3:
				if (actor.timer < 500) {
					if (actor.minX != -1) {
						if (actor.x + actor.vx < actor.minX + (actor.width >> 1)) {
							actor.x = actor.minX + (actor.width >> 1);
							actor.vx = -actor.vx;
						} else if (actor.x + actor.vx > actor.maxX - (actor.width >> 1)) {
							actor.x = actor.maxX - (actor.width >> 1);
							actor.vx = -actor.vx;
						} else if (actor.facingRight) {
							actor.vx = actor.baseSpeed > 0 ? actor.baseSpeed : -actor.baseSpeed;
						} else {
							actor.vx = actor.baseSpeed > 0 ? -actor.baseSpeed : actor.baseSpeed;
						}
					} else {
						actor.vx = -70;
					}
				} else if (actor.timer > 3000) {
					actor.timer = nextRandom() & 127;
				} else {
					actor.vx = 0;
				}
				break;
			case 5:
				// Fires once, on the step where timer crosses 2750: with elapsed 32, a timer of
				// 2760 came from 2728.
				if (stage != 15 && actor.timer >= 2750 && actor.timer - elapsed < 2750) {
					boolean facing = false;
					if ((nextRandom() & 1) == 0) {
						facing = true;
					}
					actor.facingRight = facing;
				}
				if (actor.timer > 3000) {
					actor.vx = actor.facingRight ? 80 : -80;
					actor.vy = -250;
					actor.timer = 0;
				}
				break;
			case 8:
				switch (actor.state) {
				case 0:
					if (stage != 5) {
						int dx = player.x + (player.width >> 1) - actor.x;
						int dy = player.y + (player.height >> 1) - actor.y;
						// 16777216 is 4096 squared; the state-1 test below uses 1000 squared.
						boolean closeBelow = actor.timer > 3000 && dy > 0 && dx * dx + dy * dy < 16777216;
						// parent is -1 once the spawner is destroyed, which sends the drone
						// straight to the chase state.
						if (closeBelow || actor.parent == -1) {
							actor.state = 1;
							actor.timer = 0;
							break;
						}
						// Wander around the parent, picking a new spot every second
						if (actor.counter <= actor.timer) {
							Actor2 parent = actors2[actor.parent];
							actor.targetX = parent.x + (nextRandom() & 1023) - 512;
							actor.targetY = parent.y + (nextRandom() & 1023) - 512;
							actor.counter = actor.timer + 1000;
						}
						int toTargetX = actor.targetX - actor.x;
						int toTargetY = actor.targetY - actor.y;
						// 120/128 damping: vx 100 becomes 93 before the steering term is added.
						actor.vx = actor.vx * 120 >> 7;
						actor.vx += toTargetX >> 6;
						actor.vy = actor.vy * 120 >> 7;
						actor.vy += toTargetY >> 6;
						if (actor.timer < 1000) {
							actor.vy -= 5;
						}
					} else {
						actor.state = 1;
						actor.timer = 0;
					}
					break;
				case 1: {
					// Aims at a point 2048 ahead of where the player faces, not at the player.
					int dx = player.x + (player.width >> 1) + (player.facingRight ? 2048 : -2048) - actor.x;
					int dy = player.y + (player.height >> 1) - 64 - actor.y;
					int distance = dx * dx + dy * dy;
					if (distance < 1000000) {
						actor.targetX = player.x + (player.width >> 1);
						actor.targetY = player.y + (player.height >> 1) - 512;
						actor.state = 2;
						actor.timer = 0;
						// This -500 is clamped to -126 at the end of this same step.
						actor.vy = -500;
					} else {
						actor.vx = (actor.vx * 122 >> 7) + (dx >> 9);
						actor.vy = (actor.vy * 122 >> 7) + (dy >> 9);
					}
					break;
				}
				case 2: {
					int dx = player.x + (player.width >> 1) - actor.x;
					int dy = player.y + (player.height >> 1) - 800 - actor.y;
					int distance = dx * dx + dy * dy;
					// The >= 0 test rejects squared sums that wrapped negative on int overflow;
					// 262144 is 512 squared.
					if (distance >= 0 && distance < 262144 && actor.vy > 60) {
						damagePlayer();
						actor.state = 0;
						break;
					}
					int toTargetX = actor.targetX - actor.x;
					int toTargetY = actor.targetY - actor.y;
					int targetDistance = toTargetX * toTargetX + toTargetY * toTargetY;
					if (targetDistance >= 262144 && actor.timer <= 2500) {
						if (actor.timer < 800) {
							actor.vx = actor.vx * 95 >> 7;
							// Factor 195/128 grows vy each frame (-100 becomes -153, then -15
							// more), so the swoop speeds up until the clamp below stops it.
							actor.vy = (actor.vy * 195 >> 7) - 15;
						} else {
							actor.vx = (actor.vx * 95 >> 7) + (toTargetX >> 5);
							actor.vy = (actor.vy * 95 >> 7) + (toTargetY >> 5);
						}
					} else {
						actor.state = 0;
						actor.timer = 0;
						actor.counter = 0;
					}
					break;
				}
				default:
					break;
				}
				if (actor.vx < -126) {
					actor.vx = -126;
				} else if (actor.vx > 126) {
					actor.vx = 126;
				}
				if (actor.vy < -126) {
					actor.vy = -126;
				} else if (actor.vy > 126) {
					actor.vy = 126;
				}
				break;
			default:
				return;
			}
			actor.vy += actor.gravity;
			if (actor.usesRamps) {
				// activeNpc is a shared scratch object, so its flags are reset before every ramp
				// probe.
				activeNpc.blockedX = false;
				activeNpc.blockedY = false;
				activeNpc.stepCount = 0;
				boolean movingRight = false;
				if (actor.vx > 0) {
					movingRight = true;
				}
				if (tryRampStep(activeNpc, actor.x, actor.y, actor.x + actor.vx, actor.y + actor.vy, true, true, false, movingRight)) {
					actor.x = activeNpc.resultX;
					actor.y = activeNpc.resultY;
					actor.vx = 0;
					actor.vy = 0;
				}
			}
			// Full move only into an empty cell; otherwise x still advances, with a 1 in 4 chance
			// of reversing first.
			if (getMapCell(actor.x + actor.vx, actor.y + actor.vy) == 0) {
				actor.x += actor.vx;
				actor.y += actor.vy;
			} else {
				if ((nextRandom() & 3) == 0) {
					actor.vx = -actor.vx;
				}
				actor.x += actor.vx;
			}
			if (stage == 5) {
				if (actor.x > 66560 && actor.y > 22528) {
					actor.x -= actor.vx;
					actor.y -= actor.vy;
				}
			}
			if (actor.vx != 0) {
				boolean facing = false;
				if (actor.vx > 0) {
					facing = true;
				}
				actor.facingRight = facing;
			}
			// Restart the animation whenever facing flips.
			if (actor.facingRight != wasFacingRight) {
				actor.animTimer = 0;
			}
			if (actor.moveType != 2) {
				setMapCell(actor.x, actor.y, 1);
			}
		}
	}

	private static void updateBattle(int delta) {
		// Stage 15 runs a four-enemy cycle. activeMenuIndex >= 0 means one is alive, and
		// dialogFlags holds the clock time for the next spawn.
		if (stage == 15 && activeIndex[0] != 3) {
			if (activeMenuIndex >= 0) {
				for (int i = 0; i < actors2Size; i++) {
					if (actors2[i].active) {
						Actor2 actor = actors2[i];
						if (actor.x > 19456 && actor.x < 20480) {
							player.state = 1;
							damagePlayer();
							removeBullet(i);
							dialogFlags = clock + 3000;
							activeMenuIndex = -1;
							return;
						}
					}
				}
			} else if (clock > dialogFlags) {
				// Spawn the next of four enemies in turn
				dialogFlags = clock + 2000;
				// & 3 wraps the cycle 0..3; dialogEnd remembers the last one spawned.
				activeMenuIndex = (dialogEnd + 1) & 3;
				dialogEnd = activeMenuIndex;
				switch (activeMenuIndex) {
				case 0:
					spawnBullet(2, 3, 11, 39936, 29695, -50, 0, 0, 0, -1, false, false, -1);
					break;
				case 1:
					spawnBullet(2, 1, 1, 2048, 29695, 50, 0, 0, 0, -1, false, false, 0);
					break;
				case 2:
					spawnBullet(2, 5, 2, 36864, 25599, 0, 0, 20, 0, -1, true, false, 0);
					break;
				case 3:
					spawnBullet(2, 1, 5, 1024, 20479, 50, 18, 0, 0, -1, false, false, 0);
					break;
				default:
					break;
				}
			}
		}
		for (int i = 0; i < actors2Size; i++) {
			if (actors2[i].active) {
				Actor2 actor = actors2[i];
				int dx = player.x - actor.x;
				int dy = player.y - actor.y;
				// Only actors within 7680 by 10240 of the player are stepped, unless a listed
				// exception applies. The step is a fixed 32, not delta.
				if (activeMenuIndex >= 0 || actor.moveType == 8 || stage == 5 || (absValue(dx) < 7680 && absValue(dy) < 10240)) {
					updateActor(i, 32);
					if (controlMode == 1) {
						boolean hit = false;
						if (spritePlayers[0].attackEndTime > clock && spritePlayers[0].attacking) {
							actor = actors2[i];
							int offsetX = actor.x - player.x;
							int offsetY = actor.y - player.y;
							// The hit zone reaches 512 behind the player, and the radius is
							// compared against 1280 on both axes.
							if (((player.facingRight && offsetX > -1024 / 2) || (!player.facingRight && offsetX < 1024 / 2)) && (distanceSquared(offsetX, offsetY) < distanceSquared(1024 + 256, 1024 + 256))) {
								// Type 8 is not removed: it goes to state -1, returns at 445
								// before removeBullet, and is hidden in drawActors.
								if (actor.type == 8 && actor.state >= 0) {
									actor.state = -1;
									actor.timer = 0;
									hit = true;
								} else if (actor.state != -1) {
									hit = true;
								}
							}
						}
						if (hit) {
							dialogFlags = clock + 3000;
							activeMenuIndex = -1;
							setMapCell(actor.x, actor.y, 0);
							if (actor.type == 9) {
								collectedItems[collectedCount] = actor.value;
								collectedCount++;
								lastPickupTime = clock;
								if (stage == 17 && actor.value == 14) {
									completeLevel();
								}
								advanceCooldown(pointsFor(actor.value));
								queueEvent(4);
							} else {
								spritePlayers[0].hitEnabled = true;
								if (actor.type == 3 || actor.type == 4) {
									// A destroyed spawner releases four more children, then
									// orphans all of them so no parent points at the freed slot.
									for (int j = 0; j < 4; j++) {
										int spawned = spawnBullet(2, 8, 5, actor.x - 512 + (nextRandom() & 1023), actor.y - 512 + (nextRandom() & 1023), 0, 0, 0, 0, i, false, false, 0);
										updateBullet(actors2[spawned]);
										actor.counter++;
									}
									for (int j = 0; j < actors2Size; j++) {
										if (j != i && actors2[j].parent == i) {
											actors2[j].parent = -1;
										}
									}
									spawnerActive = false;
								}
								// Killing a child lowers its parent's count and restarts its
								// timer.
								if (actor.type == 5 && actor.parent >= 0 && actors2[actor.parent].active && actors2[actor.parent].counter > 0) {
									actors2[actor.parent].counter--;
									actors2[actor.parent].timer = 0;
								}
								
								if (actor.type == 10) {
									advanceCooldown(50);
									completeLevel();
								}
								if (actors2[i].type != 7) {
									advanceCooldown(actors2[i].type == 7 ? 0 : 50);
								}
								// Hitting type 7 damages the player instead.
								if (actors2[i].type == 7) {
									damagePlayer();
								}
							}
							if (actors2[i].type == 8) {
								advanceCooldown(50);
								spritePlayers[0].attacking = false;
								return;
							}
							// Returning here means at most one actor is hit per call.
							removeBullet(i);
							spritePlayers[0].attacking = false;
							return;
						}
					}
				}
			}
		}
		if (!spritePlayers[0].hitEnabled) {
			spritePlayers[0].hitEnabled = true;
		}
	}

	private static void drawActors() {
		for (int i = 0; i < actors2Size; i++) {
			if (actors2[i].active) {
				Actor2 actor = actors2[i];
				// World coordinates to screen pixels
				int screenX = actor.x - cameraX << 5 >> 10;
				int screenY = actor.y - cameraY << 5 >> 10;
				switch (actor.type) {
				case 1:
					drawFrame(91, screenX, screenY + 10, 33, !actor.facingRight ? 4 : 0);
					break;
				case 2:
					drawFrame(92, screenX, screenY, 33, actor.facingRight ? 4 : 0);
					break;
				case 3:
				case 4:
					// Spawners are not drawn on stage 5, where they release from the scroll
					// corner.
					if (stage != 5) {
						drawFrame(93, screenX, screenY, 3, 0);
					}
					break;
				case 5:
					drawFrame(94, screenX, screenY, 3, actor.facingRight ? 4 : 0);
					break;
				case 7:
					drawFrame(95, screenX, screenY, 33, !actor.facingRight ? 4 : 0);
					break;
				case 8:
					if (actor.state != -1) {
						drawFrame(96, screenX, screenY + 16, 33, 0);
					}
					break;
				case 9:
					drawFrame(97, screenX, screenY - 32, 3, actor.facingRight ? 4 : 0);
					break;
				case 10:
					drawFrame(98, screenX, screenY - 32, 3, 0);
					break;
				case 11:
					drawFrame(99, screenX, screenY, 33, !actor.facingRight ? 4 : 0);
					break;
				default:
					break;
				}
			}
		}
	}
	
}

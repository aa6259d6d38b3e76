import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static short[][] levelTiles; private static boolean loaded = false;
  private static int[] cellFlags;
  private static Font boldFont = Font.getFont(64, 1, 8);
  private static Font font = Font.getFont(0, 0, 8);
  private static int selectedIndex = -1;
  private static int clipY, frameCount;
  private static boolean paused;
  private static String[] textTable = new String[147];
  private static boolean gameOver2, musicOn;
  public static boolean debugMode;
  private static int bonusCount;
  private static int[] hookPositions = new int[5];
  private static short[][] blockTable;
  private static short[] angleTable;
  private static short[] bossAttackTable;
  private static Sprite[] sprites;
  private static Player player;
  private static Actor[] actors;
  private static int[] itemSlots, dragTable, flagTable2, scaleTable;
  private static int[] questIds; private static byte[] mapData;
  private static int cellSource; private static int[] actionTable, activeIndex, actionTimer;
  private static int inputFlags;
  private static int cameraX, cameraY;
  private static short[] collisionMap, columnTop;
  private static int bombReadyAt, clock;
  private static short[] sineTable;

  private static void drawPlayerLayer() {
    int remaining;
    // while the countdown runs, skip drawing in half of each 256-tick period
    if ((remaining = bombReadyAt - clock) > 0 && (remaining & 255) < 127) { return; }
    int x = player.renderX; int y = player.renderY;
    if (player.onLeft) { x += player.offsetX; y += player.offsetY; }
    boolean faceRight = player.facingRight;
    // With flag 4096 the drawn facing is flipped whenever player and sprite facing disagree.
    if ((actionTable[(activeIndex[0]*14)+8]&4096) != 0 && player.facingRight != sprites[0].facing) faceRight = !faceRight;
    boolean blend = false;
    if (sprites[0].frameIndex != -1 && (actionTable[(activeIndex[0]*14)+8]&32) == 0) blend = true;
    // frameCount and animLength must be nonzero or the modulo throws ArithmeticException.
    short frameA = bossAttackTable[(sprites[0].frameIndex%sprites[0].frameCount)+sprites[0].frameBase];
    short frameB = bossAttackTable[(sprites[0].animIndex%sprites[0].animLength)+sprites[0].animBase];
    if (blend && sprites[0].lastFrame != sprites[0].nextFrame && (actionTable[(activeIndex[0]*14)+8]&65536) == 0) {
      // Linear blend with blend in 0..256: 256 keeps x, 0 gives targetX. For example blend 64, x
      // 1000 and targetX 2000 give (64000+384000)>>8 = 1750.
      x = ((x*sprites[0].blend)+(sprites[0].targetX*(256-sprites[0].blend)))>>8;
      y = ((y*sprites[0].blend)+(sprites[0].targetY*(256-sprites[0].blend)))>>8;
    }
    paintSprite(0, frameA, frameB, blend?(sprites[0].blend<<8):0xffff,
      ((x<<5)>>10)-((cameraX<<5)>>10), ((y<<5)>>10)-((cameraY<<5)>>10),
      1024, faceRight?0:4);
    if (sprites[0].bubbleUntil > clock) {
      // Grows from 0 toward 9 as the bubble runs out: 420 ticks left gives 0, 210 gives 4, 1 gives
      // 8.
      int size = (420-(sprites[0].bubbleUntil-clock))*9/420;
      int pad = 0;
      int headX = blockTable[0][1+blockTable[0][1]];
      if (!faceRight) { sprites[0].tagX = readMetaWord(0)-sprites[0].tagX;
        headX = readMetaWord(0)-headX; }
      int pad2 = 0;
      short headY = blockTable[0][2+blockTable[0][1]];
      drawSprite(1, size, (((x-cameraX)<<5)>>10)+sprites[0].tagX-headX,
        (((y-cameraY)<<5)>>10)+sprites[0].tagY-headY, 1024,
        faceRight?0:4);
    }
  }

  private static int updatePlayer() {
    int stopped = 0;
    // Input accumulates here. Line 164 clears it on an action change unless flag 64 is set.
    player.heldKeys |= inputFlags;
    player.prevVelX = player.velX; player.prevVelY = player.velY;
    if (player.inSpecial) {
      player.velX = (player.facingRight ? 3800 : -3800); player.velY = -3800;
      player.posX = player.spawnX; player.posY = player.spawnY-1536;
      player.offsetX = player.offX; player.offsetY = player.offY;
      player.renderX = player.posX; player.renderY = player.posY;
      // Step is actionTimer[0] when it is 1..31, otherwise 32. For example 10 gives 10, and 0 or
      // 40 gives 32.
      checkTriggers((actionTimer[0] > 0 && actionTimer[0] < 32 ? actionTimer[0] : 32));
      if ((inputFlags&15) != 0) {
        player.inSpecial = false;
        initSegment(0, cellSource); cellSource = -1; player.posY += 1536;
        if (isKeyHeld(131074) || (player.facingRight&&isKeyHeld(131076)) ||
          (!player.facingRight&&isKeyHeld(131078))) {
          // velX is ±3800 here, so this yields 0 when facing right and -1 when facing left.
          player.velX = ((player.velX>=0)?1:0)-1; player.velY = 0;
          changeAction(17);
        } else { changeAction(77); } }
      return 32; } 
    updateWheelContacts(player);
    boolean freeFall = false;
    int prevX = player.posX, prevY = player.posY;
    if (!actors[0].active && !actors[1].active && !actors[2].active) {
      if (!player.scripted && isGrounded(player)) {
        // Slope is in 1/1024 units. Slope 512 over a 2048-unit run raises posY by 1024.
        int slope = (questIds[player.onLeft?actors[0].kind:actors[2].kind]);
        int targetX = (player.onLeft?(actors[0].x+actors[0].w-player.offX)-player.pushX:(actors[2].x+actors[2].w));
        int targetY = (player.onLeft?(actors[0].y+actors[0].h-player.offY)-player.pushY:(actors[2].y+actors[2].h));
        if (player.onLeft && (actors[player.groundSide].kind==11 || actors[player.groundSide].kind==12 ||
          actors[0].kind==8 || actors[0].kind==9)) {
          player.posY += player.boostY+(player.velY>>5); player.posX = targetX;
        } else {
          player.posX += player.boostX+(player.velX>>5);
          player.posY = ((slope*(player.posX-targetX))>>10)+targetY;
        }
        player.offX += player.pushX; player.offY += player.pushY;
        player.groundSide = (player.onLeft?0:2); }
      else { freeFall = true; } }
    else { boolean move = true;
      // Actor 0 wins when actor 2 is inactive or has a lower order. On equal order it wins only
      // while onLeft is false.
      if (actors[0].active && (!actors[2].active || actors[0].order<actors[2].order ||
        (!player.onLeft && actors[0].order==actors[2].order))) {
        if (actors[0].kind != 0) {
        if (actors[0].kind == 15 || actors[0].kind == 16) {
          player.posX = actors[0].x+actors[0].w-player.offX;
          player.posY = actors[0].y+actors[0].h-player.offY;
          move = false; }
        else { player.groundSide = 0;
          player.posX = actors[player.groundSide].x+
            actors[player.groundSide].w-player.offX;
          player.posY = actors[player.groundSide].y+
            actors[player.groundSide].h-player.offY;
          actors[2].kind = 0; } }
        else { freeFall = true; move = false; } }
      else if (actors[2].active && ((isGrounded(player)&&(!actors[1].active||
        actors[2].order<actors[1].order)) ||
        (!isGrounded(player)))) {
        if (actors[2].kind != 0) { player.groundSide = 2;
          player.posX = actors[player.groundSide].x+
            actors[player.groundSide].w;
          player.posY = actors[player.groundSide].y+
            actors[player.groundSide].h;
          actors[0].kind = 0; }
        else { freeFall = true; move = false; } }
      else { player.groundSide = 1;
        player.posX = actors[player.groundSide].x+
          actors[player.groundSide].w-(player.offX/2);
        player.posY = actors[player.groundSide].y+
          actors[player.groundSide].h-(player.offY/2);
        actors[2].kind = 0; actors[0].kind = 0; }
      if (move) {
      if (actors[player.groundSide].kind == 17 ||
        actors[player.groundSide].kind == 14 ||
        actors[player.groundSide].kind == 9 ||
        actors[player.groundSide].kind == 8 ||
        actors[player.groundSide].kind == 12 ||
        actors[player.groundSide].kind == 11) {
        // Projects velocity onto the surface tangent (-dirY, dirX), a unit vector scaled by 1024,
        // and keeps only that component.
        int turned = ((player.velX*-(actors[player.groundSide].dirY) +
          player.velY*(actors[player.groundSide].dirX))>>10);
        player.velX = -turned*(actors[player.groundSide].dirY)>>10;
        player.velY = turned*(actors[player.groundSide].dirX)>>10;
        player.speedX = -player.speedX; }
      else { player.velX = (player.speedX*-(actors[player.groundSide].dirY))>>10;
        player.velY = (0+player.speedX*actors[player.groundSide].dirX)>>10; } } }
    if (freeFall) { 
      // Airborne motion advances by velocity/32 per tick.
      player.posX += player.boostX+((player.velX<<5)>>10);
      player.posY += player.boostY+((player.velY<<5)>>10);
      player.offX += player.pushX; player.offY += player.pushY; }
    // While scripted, the offset absorbs the move so posX+offX and posY+offY stay fixed.
    if (player.scripted) { player.offX -= player.posX-prevX;
      player.offY -= player.posY-prevY; }
    player.boostX = 0; player.boostY = 0; player.pushX = 0; player.pushY = 0;
    if (isGrounded(player)) player.fade = 65536;
    int flags = actionTable[(activeIndex[0]*14)+8];
    int steps = (actionTimer[0] > 0 && actionTimer[0] < 32 ? actionTimer[0] : 32);
    // repeat while the current action has no duration and chains to a next one
    while (true) { if (checkTriggers(steps)) {
      flags = actionTable[(activeIndex[0]*14)+8];
      // Facing locked by the previous action is flipped on entry to the next, unless that action
      // has flag 2048.
      if (player.lockedFacing && (flags&2048) == 0)
        player.facingRight = !player.facingRight;
      player.lockedFacing = ((actionTable[(activeIndex[0]*14)+8]&16)!=0);
      player.heldKeys = (((actionTable[(activeIndex[0]*14)+8]&64)!=0)?
        player.heldKeys: 0);
      applyAction(player, actionTable[(activeIndex[0]*14)+9]);
      setupMotion(player, actionTable[(activeIndex[0]*14)+2],
        actionTable[(activeIndex[0]*14)+3],
        actionTable[(activeIndex[0]*14)+4],
        actionTable[(activeIndex[0]*14)+5],
        getSpawnTime(activeIndex[0]));
      player.onLeft = ((actionTable[(activeIndex[0]*14)+8]&1)!=0); }
      int zeroA = 0; int zeroB = 0;
      // Both ramp up to 65536 and stay clamped there. From 0, ramp takes 103 ticks and fade takes
      // 187 ticks.
      player.ramp += 640;
      if (player.ramp > 65536) player.ramp = 65536;
      player.fade += 352;
      if (player.fade > 65536) player.fade = 65536;
      updateTransition(player, player.actionValue);
      updateMotion(player, player.motionKind);
      advanceTimer(player);
      // Flag 2 or leaving the ground drops both side contacts.
      if ((flags&2) != 0 || ((flags&4) != 1 && !isGrounded(player))) {
        actors[0].kind = 0; actors[2].kind = 0;
        stopped = 1; }
      int dvx = player.moveX+(stopped!=0?0:0);
      int dvy = player.moveY+(stopped!=0?(player.dragY>>5):0);
      if (isGrounded(player)) { int speed =
          (approxMagnitude(player.velX, player.velY));
        int[] table = flagTable2; int idx = (itemSlots[actors[player.groundSide].kind]);
        int dirIdx = ((player.velY>0)?1:0);
        // Picks one of two table entries by whether the player is moving down, then scales it by
        // 3400/1024.
        int limit = (table[idx+(1-dirIdx)]*3400)>>10;
        // The positive dot product means the input pushes along the current velocity.
        if (((player.velX*player.moveX+player.velY*player.moveY)>>10)>0) {
        if (speed > limit) {
          int drag = dragTable[itemSlots[actors[player.groundSide].kind]>>1];
          dvx -= (drag*player.velX)/speed;
          dvy -= (drag*player.velY)/speed; } 
        else { int scale = min(speed/(limit/12), 11);
          dvx = (dvx*scaleTable[scale])>>10;
          dvy = (dvy*scaleTable[scale])>>10; } } }
      player.velX += dvx; player.velY += dvy;
      // Comparing squares avoids a square root unless the cap is hit. The squares fit in an int
      // while each component stays under about 32768.
      if (isGrounded(player)) { int maxSpeed =
          (actors[player.groundSide].dirY==-1024?3400:
          (absValue(actors[player.groundSide].dirX)==1024?5250:4000));
        int speedSq;
        if ((speedSq = player.velX*player.velX+player.velY*player.velY) >
          maxSpeed*maxSpeed) { int len =
          (integerSqrt(speedSq));
          player.velX = (player.velX*maxSpeed)/len;
          player.velY = (player.velY*maxSpeed)/len; } }
      else if (player.velY > 17300) player.velY = 17300;
      player.speedX = player.velX;
      if (!player.lockedFacing) player.facingRight = 
        (player.scripted?player.facingRight:(player.velX>0?true:(player.velX<0?false:
        player.facingRight)));
      if ((flags&2048)!=0 && !player.lockedFacing)
        player.facingRight = !player.facingRight;
      player.offsetX = player.offX; player.offsetY = player.offY;
      player.renderX = player.posX; player.renderY = player.posY;
      // Tile column renderX>>10 must lie inside columnTop. Sinking more than two tiles below the
      // column top snaps the player up and starts action 8.
      int groundY = ((columnTop[player.renderX>>10])<<10);
      if (player.renderY+player.offsetY > groundY+2048) {
        player.posY = groundY-2048; player.renderY = groundY-2048;
        changeAction(8); }
      if (getSpawnTime(activeIndex[0])==0 && (actionTable[(activeIndex[0]*14)+1] != -1))
        continue;
      break; }
    return 32;
  }

  private static void applyAction(Player pl, int action) {
    pl.actionValue = action; pl.anchorY = 0; pl.boostX = 0; pl.boostY = 0; pl.pushX = 0; pl.pushY = 0;
    boolean useFirst = (actors[player.groundSide].solid);
    int sumX = pl.posX+(useFirst?pl.offX:0);
    int sumY = pl.posY+(useFirst?pl.offY:0);
    if ((useFirst?actors[0].kind:actors[2].kind) != 0) {
      sumX -= (useFirst?actors[0].w:actors[2].w);
      sumY -= (useFirst?actors[0].h:actors[2].h); }
    // For action 25 the offset is added again on top of the first addition.
    if (action == 25) { sumX += pl.offX; sumY += pl.offY; }
    int tileX = getAnchorX(sumX, 10,
      !pl.facingRight);
    int tileY = (sumY>>10);
    if (action == 2) {
      tileX += pl.facingRight?1:-1; tileY += 1; }
    else if (action == 23) { tileX += pl.facingRight?1:-1; }
    else if (action == 27) tileX += pl.facingRight?1:0; 
    else if (action == 25) tileY += 1;
    int baseX = (tileX<<10); int baseY = (tileY<<10);
    switch (action) {
      case 0: case 4: case 25: pl.scripted = true;
        // Places the player one unit outside the tile edge on the side being faced.
        if (action == 0) { pl.offX = pl.facingRight?(baseX-1-pl.posX):(baseX+1024+1-pl.posX);
          pl.offY = baseY+1-pl.posY; }
        else { pl.offX = 0; pl.offY = -1536; pl.posX = pl.facingRight?(baseX-1):(baseX+1024+1); 
          pl.posY = baseY+1536+1; }
        positionPlayerSprite(pl.facingRight, baseX, baseY);
        return;
      case 1: pl.posY += 3; actors[2].kind = 0; actors[0].kind = 0;
        return;
      case 2: case 5: pl.scripted = true; pl.offX = 0; pl.offY = -1536;
        pl.posX = (pl.facingRight?(baseX-1):(baseX+1024+1)); pl.posY = baseY+1536+1;
        positionPlayerSprite(pl.facingRight, baseX, baseY);
        return;
      case 3: pl.scripted = true; return;
      case 6: pl.posX += pl.offX; pl.posY += pl.offY; pl.offX = 0; pl.offY = -10;
        return;
      case 7: pl.offX = 0; pl.offY = -10; return;
      case 8: pl.anchorY = pl.posY; pl.scripted = true; return;
      case 9: pl.scripted = true; pl.offX = 0; pl.offY = -1536; pl.posX = pl.facingRight?(baseX+768-1):(baseX+256+1);
        pl.posY = baseY+1536+1;
        return;
      case 10: return;
      case 11: pl.posX += pl.offX; pl.posY += pl.offY+1536; pl.offX = 0;
        pl.offY = -1536; return;
      case 13: pl.posY -= 384; pl.offY += 384; return;
      case 14: pl.boostX = pl.facingRight?192:-192; pl.boostY = 96;
        pl.offX -= pl.facingRight?192:-192; pl.offY -= 96; return;
      case 15: positionPlayerSprite(pl.facingRight, baseX, baseY); return;
      case 16: return;
      case 17: return;
      case 18: pl.scripted = true; pl.offX = 0; pl.offY = -1536; pl.posX = pl.facingRight?(baseX-1):(baseX+1024+1);
        pl.posY = baseY+1536;
        positionPlayerSprite(pl.facingRight, baseX, baseY);
        return;
      case 19: pl.posY -= 64; return;
      case 20: pl.scripted = true; pl.offX = 0; int rem;
        // rem is the position inside the tile. Between 32 and 992 the anchor shifts: 256 when rem
        // is 512 or more, 768 below that facing right, -256 below that facing left.
        if ((rem = (pl.posX&1023)) > 32 && rem < 992) {
          int shift = 768;
          if (rem >= 512) shift = 256;
          if (rem < 512 && !pl.facingRight) shift = -(1024-shift);
          positionPlayerSprite(pl.facingRight, baseX-shift, baseY);
          return; } 
        positionPlayerSprite(pl.facingRight, baseX, baseY); return;
      case 21: case 22: pl.scripted = true; pl.offX = 0;
        if (action == 21) pl.posY += 512;
        else if (action == 22) pl.posY = baseY+1536;
        actors[0].x = pl.posX; actors[0].y = pl.offY; actors[0].w = 0;
        actors[0].dirX = pl.facingRight?1024:-1024; actors[0].dirY = 0;
        // Gives kind 8 when facing right and 9 when facing left.
        actors[0].kind = 9-(pl.facingRight?1:0);
        return;
      case 23: pl.scripted = true; pl.offX = 0; pl.posX = pl.facingRight?(baseX-1):(baseX+1024+1);
        positionPlayerSprite(pl.facingRight, baseX, baseY);
        return;
      case 24: pl.offY = -1536; pl.posY = baseY+1536;
        // Nudges one unit when exactly on the tile edge or a full tile or more away.
        if (absValue(pl.posX-baseX) >= 1024 || absValue(pl.posX-baseX) == 0) 
          pl.posX += pl.facingRight?1:-1; int tileY2 = baseY;
        int tileX2 = baseX; int zero = 0; tryHorizontalStep(actors[0], tileX2, tileY2, 0, 1024, 0, 0, false);
        actors[2].kind = 0;
        return;
      case 26: case 27: if (action == 27) pl.posX = baseX; pl.scripted = false;
        pl.posY = baseY; tryHorizontalStep(actors[2], baseX, baseY, 0, 0, 1024, 0, true);
        actors[0].kind = 0;
        return;
      case 29: pl.offY = -1536; pl.posY += 1536; pl.posX += pl.facingRight?1024:-1024;
        pl.scripted = false;
        actors[2].kind = 0; actors[0].kind = 0;
        return;
      case 30: pl.posX = baseX+(pl.facingRight?1:1023); pl.scripted = false;
        pl.posY = baseY-2; tryHorizontalStep(actors[2], pl.posX, baseY-2, 0, 0, 1024, 0, true);
        actors[0].kind = 0;
        return;
    }
    pl.offX = 0; pl.offY = -1536; pl.scripted = false;
  }

  private static void updateTransition(Player pl, int type) { boolean nearMid = false;
    // True only in the one 32-step tick that crosses half the duration. For example, with duration
    // 100 it is true at elapsed 32.
    if (pl.elapsed <= pl.duration/2 && pl.elapsed+32>pl.duration/2) nearMid = true;
    boolean near = nearMid;
    switch (type) {
      case 8: if (pl.elapsed == pl.duration) pl.posY = pl.anchorY-1536-1; 
        return;
      case 12: if (near) {
          pl.boostY = -160; pl.offY += 160; } break;
      case 16: case 17: if (pl.elapsed >= pl.duration) return;
        // Type 16 sweeps indices 0..127 and type 17 sweeps 128..255, with duration required to be
        // nonzero.
        int angleIdx = (type==16?(128*pl.elapsed)/pl.duration:
        128+(128*pl.elapsed)/pl.duration);
        pl.pushX = -pl.offX+(((pl.facingRight?1536:-1536)*
          sineTable[angleIdx&511])>>10);
        // Reads a quarter of the 512-entry period ahead. The push moves the offset onto an arc of
        // radius 1536.
        pl.pushY = -pl.offY-((1536*sineTable[(angleIdx+128)&511])>>10);
        return; }
  }

  private static void setupMotion(Player pl, int kind, int arg1, int arg2,
    int arg3, int duration) {
    pl.motionKind = kind; pl.motionArg1 = arg1; pl.motionArg2
      = arg2; pl.motionArg3 = arg3; pl.duration = duration;
    pl.elapsed = 0; pl.targetVel = 0; switch (kind) {
      case 1: pl.targetVel = (pl.facingRight?100:-100);
        // Rate is the velocity gap times 1024 over the duration, so duration 0 throws. Target 100,
        // velX -924 and duration 64 give 16384.
        pl.speed = (((pl.targetVel-pl.velX)<<10)/pl.duration);
        pl.startVel = pl.velX;
        return;
      case 4: int newArg = 0;
        // Leaves arg2 non-positive: a positive value is negated, anything else becomes 0.
        if (pl.motionArg2 > 0) newArg = -pl.motionArg2;
        pl.motionArg2 = newArg;
        return;
      case 5: pl.speed = 1536;
        return;
      case 13: pl.speed = pl.velX;
        pl.startVel = pl.velY;
        return;
      // Overrides the duration passed in.
      case 19: pl.duration = 1000;
        return;
    }
  }
}

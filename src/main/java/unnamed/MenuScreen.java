/*
 * Runs one round in which up to four targets slide left to right past a hit zone, and the player
 * holds key 13 or 5 while a target showing the wanted sprite is under it. Each frame, update moves
 * targets with spawnTarget and moveTargets, and updateState turns a held key into checkHit, whose
 * verdict is queued in nextState until state 98's timer lapses. Hitting targetCount wanted targets
 * wins (state 100, level up); hitting a wrong one, or letting a wanted one leave the screen, loses
 * (state 99). In those states only tick runs.
 */
package unnamed;

/**
 * Game screen with scrolling targets that must be hit in the hit zone
 */
public final class MenuScreen extends BaseScreen {

    public int speed;
    public Point[] hitZones;
    /**
     * Target x and y hold pixels shifted left by 8 and are shifted back only when drawn.
     */
    public Point[] targets;
    public boolean[] activeFlags;
    public int[] spriteIds;
    public int currentSprite = 0;
    public int stateTimer = 0;
    public int scrollY = 0;
    public int spriteRange;
    public int delay;
    /**
     * Number of target exits that will not end the round; it is set when the wanted sprite
     * changes.
     */
    public int misses;
    public int changeInterval;
    public int offsetX;
    public int direction;
    public int repeatCount;

    /**
     * Design coordinates are scaled like origin and offset by half the space the scaled origin
     * leaves free, which centres the layout. Targets keep 8 fraction bits (shift 15 instead of
     * 23), while hit zones end up in whole pixels.
     */
    public MenuScreen(int scale, GameCanvas c, Painter r, Options o, boolean skip) {

        super(c, r, o, skip, scale);

        targets = new Point[4];
        for (int i = 0; i <= 3; i++)
            targets[i] = new Point(0, 510);

        hitZones = new Point[3];
        hitZones[0] = new Point(329, 97);
        hitZones[1] = new Point(456, 460);
        hitZones[2] = new Point(300, 130);

        activeFlags = new boolean[4];
        spriteIds = new int[4];

        final int xPos = ((r.getWidth() - origin.x) << 22);
        final int yPos = ((viewport.height - origin.y) << 22);
        for (int i = 0; i < 4; i++) {
            targets[i].x = (xPos + (targets[i].x * speedScale + 0x400000)) >> 15;
            targets[i].y = (yPos + (targets[i].y * speedScale + 0x400000)) >> 15;
            spriteIds[i] = 0;
        }

        for (int i = 0; i < 3; i++) {
            hitZones[i].x = (xPos + (hitZones[i].x * speedScale + 0x400000)) >> 23;
            hitZones[i].y = (yPos + (hitZones[i].y * speedScale + 0x400000)) >> 23;
        }
    }

    /**
     * Level 1 gives 5 targets at speed 200 with two sprite kinds and a one-in-two reroll; level 3
     * gives 11 targets at 260 with three kinds and a reroll after every hit. The first spawn waits
     * 1500 delta units.
     */
    public void reset(int type, int level, int score, boolean sound) {

        super.reset(type, level, score, sound);

        delay = 1500;
        misses = 0;
        offsetX = 0;
        direction = -1;

        for (int j = 0; j < 4; ++j)
            activeFlags[j] = false;

        targetCount = 5 + (BaseScreen.level - 1) * 3;
        speed = (200 + (BaseScreen.level - 1) * 30) * (speedScale >> 15);
        spriteRange = BaseScreen.level < 3 ? 2 : 3;
        changeInterval = BaseScreen.level < 3 ? 2 : 1;
        timeLimit = targetCount * 200;
        currentSprite = random.nextInt(spriteRange);
        repeatCount = 0;
    }

    /**
     * With redraw set, only the centred backdrop is drawn. Otherwise the wanted sprite is centred
     * on hitZones[2], then a sprite chosen by state and by mode 22 is placed like the hit zones
     * and shifted by offsetX, then the active targets are drawn resting on their y, then the HUD
     * on top.
     */
    public void paint(boolean redraw) {

        drawCentered(options.getLoadedEntry(9));

        if (redraw)
            return;

        TileSheet bitmap = options.getLoadedEntry(10 + currentSprite);
        painter.drawImage(bitmap, hitZones[2].x - (bitmap.getWidth() >> 1),
                hitZones[2].y - (bitmap.getHeight() >> 1));

        int spriteIndex;
        int spritePos;
        int typeByte = (mode == 22) ? 1 : 0;
        switch (state) {
            case 0:
                spriteIndex = (typeByte != 0) ? 14 : 17;
                spritePos = (typeByte != 0) ? 349 : 331;
                typeByte = (typeByte != 0) ? 184 : 106;
                break;
            case 1:
                spriteIndex = (typeByte != 0) ? 15 : 18;
                spritePos = (typeByte != 0) ? 386 : 386;
                typeByte = (typeByte != 0) ? 216 : 134;
                break;
            default:
                spriteIndex = (typeByte != 0) ? 13 : 16;
                spritePos = (typeByte != 0) ? 351 : 376;
                typeByte = (typeByte != 0) ? 222 : 97;
        }

        int spawnX = ((painter.getWidth() - origin.x) << 22);
        int spawnY = ((viewport.height - origin.y) << 22);
        spawnX = (spawnX + (spritePos * speedScale + 0x400000)) >> 23;
        spawnY = (spawnY + (typeByte * speedScale + 0x400000)) >> 23;
        bitmap = options.getLoadedEntry(spriteIndex);

        painter.drawImage(bitmap, spawnX - (offsetX >> 8), spawnY);

        for (int i = 0; i < 4; ++i) {
            if (activeFlags[i]) {
                bitmap = options.getLoadedEntry(10 + spriteIds[i]);
                painter.drawImage(bitmap, targets[i].x >> 8,
                        (targets[i].y >> 8) - bitmap.getHeight());
            }
        }

        drawHud();
    }

    /**
     * Each time scrollY drops below 0, the first free slot spawns just off the left edge, advanced
     * by the overshoot, and 300 scaled units are added back. Example: with speedScale>>15 of 256,
     * level 1 speed is 51200 and the spacing 76800, so a target appears every 1500 delta units.
     * When all four slots are busy, that spawn is skipped but the spacing still resets.
     */
    private void spawnTarget(int frameDelta) {

        if (delay > 0) {
            delay -= frameDelta;
            return;
        }

        scrollY -= (frameDelta * speed) / 1000;
        if (scrollY < 0) {
            for (int i = 0; i < 4; ++i) {
                if (!activeFlags[i]) {
                    spriteIds[i] = random.nextInt(spriteRange);
                    // force the wanted sprite after five other ones in a row
                    if (spriteIds[i] == currentSprite) {
                        repeatCount = 0;
                    } else if (repeatCount == 5) {
                        spriteIds[i] = currentSprite;
                        repeatCount = 0;
                    } else {
                        repeatCount++;
                    }
                    TileSheet bitmap = options.getLoadedEntry(10 + spriteIds[i]);
                    targets[i].x = (-bitmap.getWidth() << 8) + Math.abs(scrollY);
                    activeFlags[i] = true;
                    break;
                }
            }

            scrollY += (300 * speedScale) >> 15;
        }
    }

    /**
     * A target past the right edge is freed. Each exit spends one of misses whatever its sprite,
     * and only when none are left does an escaping wanted target set state 99 directly, which
     * stops movement on the next update.
     */
    private void moveTargets(int frameDelta) {

        for (int i = 0; i < 4; ++i) {
            if (activeFlags[i]) {
                targets[i].x += (frameDelta * speed) / 1000;
                if ((targets[i].x >> 8) > painter.getWidth()) {
                    activeFlags[i] = false;
                    if (misses > 0) {
                        misses--;
                    } else {
                        if (spriteIds[i] == currentSprite) {
                            state = 99;
                            transitioning = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * With a one-in-changeInterval chance, picks a new wanted sprite; if it really changed,
     * targets already right of hitZones[1].x are counted into misses so that their exit does not
     * end the round.
     */
    private void rerollSprite() {

        int oldSprite;
        if (changeInterval > 0) {
            if (random.nextInt(changeInterval) == 0) {
                oldSprite = currentSprite;
                currentSprite = random.nextInt(spriteRange);
                if (oldSprite != currentSprite) {
                    misses = 0;
                    for (int i = 0; i < 4; ++i) {
                        if (activeFlags[i] && ((targets[i].x >> 8) > hitZones[1].x))
                            misses++;
                    }
                }
            }
        }
    }

    /**
     * Only the first active slot whose centre is within half the width of sprite 11 of
     * hitZones[1].x counts, and it is removed whatever its sprite. Points fall off linearly:
     * halfArrow 10 and distance 3 give (7*200)/10 = 140, and a dead-centre hit gives 200. The
     * outcome is only queued in nextState.
     */
    private boolean checkHit() {

        for (int i = 0; i < 4; ++i) {
            if (activeFlags[i]) {
                TileSheet arrow = options.getLoadedEntry(11);
                TileSheet target = options.getLoadedEntry(10 + spriteIds[i]);
                int halfArrow = arrow.getWidth() >> 1;
                int offset = targets[i].x >> 8;
                int dist = Math.abs(hitZones[1].x - (offset + (target.getWidth() >> 1)));
                if (dist < halfArrow) {
                    activeFlags[i] = false;
                    if (spriteIds[i] == currentSprite) {
                        score += ((halfArrow - dist) * 200) / halfArrow;
                        playSound(2);
                        targetCount--;
                        if (skipMode)
                            targetCount = 0;
                        if (targetCount == 0) {
                            nextState = 100;
                            level++;
                        } else {
                            rerollSprite();
                        }
                    } else {
                        nextState = 99;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * State 98 is idle: once its timer lapses, it applies a queued nextState or, while key 13 or 5
     * is held, enters state 0 for 150 units and records in defaultState whether checkHit hit.
     * State 0 then moves to state 1 for 200 units after a hit, or back to 98 after a miss; state 1
     * returns to 98. The 50-unit waits space out retries while the key is held.
     */
    private void updateState(int frameDelta) {

        switch (state) {
            case 0:
                stateTimer -= frameDelta;
                if (stateTimer < 0) {
                    if (defaultState == 1) {
                        state = 1;
                        stateTimer = 200;
                    } else {
                        state = defaultState;
                        stateTimer = 50;
                    }
                }
                break;
            case 1:
                stateTimer -= frameDelta;
                if (stateTimer < 0) {
                    state = 98;
                    stateTimer = 50;
                }
                break;
            case 98:
                stateTimer -= frameDelta;
                if (stateTimer < 0) {
                    if (nextState == 98) {
                        if (canvas.isKeyHeld(13) || canvas.isKeyHeld(5)) {
                            state = 0;
                            stateTimer = 150;
                            if (checkHit())
                                defaultState = 1;
                            else
                                defaultState = 98;
                        }
                    } else {
                        state = nextState;
                        if (nextState == 100) {
                            stopped = true;
                            stateTimer = 100;
                        }
                        transitioning = true;
                    }
                }
                break;
        }
    }

    /**
     * Runs after a win while stopped. With direction -1, offsetX goes negative, so the sprite
     * drawn at spawnX - (offsetX >> 8) drifts right while stateTimer (100) runs down; then
     * direction becomes +1 and the sprite drifts left. Once offsetX >> 8 exceeds hitZones[0].x
     * plus the sprite's width, stopped clears and isOver can report the end.
     */
    public void advance(int deltaTime) {

        offsetX += (((deltaTime * (800 * speedScale >> 15)) / 1000) * direction);
        if ((((hitZones[0].x << 8) - offsetX) + (options.getLoadedEntry((mode == 22) ? 13 : 16).getWidth() << 8)) < 0) {
            stopped = false;
        } else {
            if (stateTimer > 0) {
                stateTimer -= deltaTime;
            } else if (stateTimer <= 0 && direction < 0)
                direction *= -1;
        }
    }

    /**
     * A pause freezes everything, including the end-of-round timer.
     */
    public void update(int frameDelta) {

        if (paused)
            return;

        switch (state) {
            case 99:
            case 100:
                tick(frameDelta, state);
                break;
            default:
                spawnTarget(frameDelta);
                moveTargets(frameDelta);
                updateState(frameDelta);
                break;
        }
    }
}

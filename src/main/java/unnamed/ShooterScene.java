/*
 * The player moves between three lanes while rows of three cells scroll down. Each cell is empty
 * (0), a hazard (19 or 24) or a collectible (20 or 21), and the cell value is also the image entry
 * paint draws. update runs spawning, background scroll, row movement, player movement with
 * collisions, key input and acceleration, in that order; states 99 and 100 go to tick instead.
 * Rows live in five slots spread across enemySlots, slotActive, slotOffsets and bonusCount, and
 * only row 0 is tested for collisions. speed drives the scroll, the rows, spawn spacing and lane
 * changes alike, rising toward maxSpeed, and reset must run first to load playerSprite and set the
 * counts.
 */
package unnamed;

public final class ShooterScene extends BaseScreen {
    
    /**
     * Bottom-centre of the player in 1/256 pixels; paint draws the sprite above this point and
     * centred on it.
     */
    public Point   playerPos;
    /**
     * Cell size: the unscaled 179 until the constructor converts it to pixels; after that only y
     * is read in this class.
     */
    public Point   tileSize;
    /**
     * Screen-pixel x of the centre of each of the three lanes.
     */
    public int[]  laneX;
    public TileSheet playerSprite;
    /**
     * Current lane, 0 to 2, starting at the middle lane 1.
     */
    public int    lane;
    /**
     * speed is the scroll speed in 1/256 pixels per second, starting at 0; cooldown is what
     * remains before the next speed step.
     */
    public int speed, cooldown;
    public int   maxSpeed;
    /**
     * Five rows of three cell values, read together with slotActive, slotOffsets and bonusCount at
     * the same row index.
     */
    public int[][] enemySlots;
    /**
     * Top of each row in 1/256 pixels; negative while the row is still above the screen.
     */
    public int[] slotOffsets;
    /**
     * spawnDelay is the wait in ms before the first row; spawnTimer is the scroll distance left
     * before the next row.
     */
    public int  spawnDelay, spawnTimer;
    /**
     * Rows still to spawn, starting at targetCount.
     */
    public int remainingSpawns;
    public boolean[]    slotActive;
    public int   rowCount, scrollOffset;
    /**
     * bonusState is 0 for none, 1 for a collectible flash (frame 3) and 2 for the hit sprite
     * (entry 22); effectTimer is the ms left before it clears.
     */
    public int     bonusState, effectTimer;
    /**
     * Collectibles each row held when it spawned.
     */
    public byte[]   bonusCount;
    /**
     * Score given for the latest collectible: it grows by 25 per pickup and halves when a row
     * passes with its collectibles untouched.
     */
    public int      bonusCounter;
    public int      lives;
    /**
     * Rows with collectibles that have scrolled away; computeBonus reads it.
     */
    public byte     destroyedCount;
    
    public ShooterScene(final int scale, final GameCanvas canvas, final Painter painter, final Options options, final boolean skip) {
        
        super(canvas, painter, options, skip, scale);
        
        final int CELL_EDGE = 179;
        
        spawnTimer = 0;
        
        tileSize   = new Point(CELL_EDGE, CELL_EDGE);
        
        // Lane centres are computed before tileSize is scaled, in the same unscaled units as the
        // 179 cell: 65 + 89 + i × 179 gives 154, 333 and 512.
        final int ORIGIN_X = (87 - 22);
        
        laneX = new int[3];
        
        for (int i=0; i<=2; i++) {
            
            laneX[i] = ORIGIN_X + (tileSize.x >> 1) + (i * tileSize.x);
        }
        
        // Scaling rounds to the nearest pixel (1 << 22 is half the 1 << 23 divisor); no screen
        // offset is added because this is a size, not a position.
        tileSize.x    =  (tileSize.x    * BaseScreen.speedScale + (1 << 22)) >> 23;
        tileSize.y = (tileSize.y * BaseScreen.speedScale + (1 << 22)) >> 23;
        
        enemySlots   = new int[5][3];
        slotActive = new boolean   [5];
        playerPos    = new Point          ();
        bonusCount       = new byte        [5];
        slotOffsets     = new int             [5];
        
        final int ZONE_RIGHT = (BaseScreen.painter.getWidth() - BaseScreen.origin.x) << 22;
        
        // Positions also get half of (painter width minus origin.x), the same conversion BossScene
        // uses.
        for (int i=0; i<=2; i++) {
            
            laneX[i] = (ZONE_RIGHT + laneX[i] * BaseScreen.speedScale + (1 << 22)) >> 23;
        }
    }
    
    public void reset(final int type, final int lvl, final int points, final boolean sound) {
        
        super.reset(type, lvl, points, sound);
        
        // Four frames in one row: 0 moving left, 1 standing, 2 moving right, 3 collectible flash.
        playerSprite = BaseScreen.options.getLoadedEntry(23);
        playerSprite.setTiles(4, 1);
        
        lives = 0;
        
        bonusState = 0;
        
        spawnDelay = 1500;
        effectTimer  = 200;
        
        scrollOffset = 0;
        
        lane     = 1;
        
        // The player starts in the middle lane, 2 pixels above the bottom of the viewport.
        playerPos.x = laneX[1] << 8;
        
        playerPos.y = (BaseScreen.viewport.height - 2) << 8;
        
        speed = 0;
        
        cooldown = (150 * BaseScreen.speedScale) >> 15;
        
        bonusCounter = 0;
        
        destroyedCount = 0;
        
        // Empties all five rows so no stale row is drawn or tested.
        for (int i=0; i<5; i++) {
            
            slotActive[i] = false;
            bonusCount[i]     = 0;
            
            for (int j=0; j<3; j++) {
                
                enemySlots[i][j] = 0;
            }
        }
        
        // Before scaling, maxSpeed grows by 50 per level from 400 (500 at level 3), and
        // targetCount grows by 4 per level: 8, 12, 16.
        maxSpeed = (400 + (BaseScreen.level - 1) * 50) * (BaseScreen.speedScale >> 15);
        
        BaseScreen.targetCount = 8 + (BaseScreen.level - 1) * 4;
        
        // maxSpeed is then scaled by the viewport height times a fixed factor divided by
        // speedScale, and shifted right by 8; the division happens before the multiplication by
        // maxSpeed.
        maxSpeed = ((BaseScreen.viewport.height * 2479773) / BaseScreen.speedScale) * maxSpeed >> 8;
        
        BaseScreen.timeLimit = BaseScreen.targetCount * 10;
        
        remainingSpawns    = BaseScreen.targetCount;
    }
    
    public void paint(final boolean full) {
        
        final TileSheet WALL_SPRITE = BaseScreen.options.getLoadedEntry(BaseScreen.mode == 26 ? 25 : 26);
        
        final Point      ORIGIN      = WALL_SPRITE.positionOf(BaseScreen.viewport);
        
        // Rounds the viewport height up to whole wall images: height 320 with an image height of
        // 100 gives 4.
        rowCount = (BaseScreen.viewport.height / WALL_SPRITE.getHeight()) + (BaseScreen.viewport.height % WALL_SPRITE.getHeight() > 0 ? 1 : 0);
        
        // Starting one row above the top fills the gap that scrollOffset (less than one image)
        // opens at the top: at an offset of 50 pixels, rows land at −50, 50, 150 and 250.
        for (int i=-1; i<rowCount; i++) {
            
            BaseScreen.painter.drawImage(WALL_SPRITE, ORIGIN.x, i * WALL_SPRITE.getHeight() + (scrollOffset >> 8) );
        }
        
        if (full) return;
        
        for (int i=0; i<5; i++) {
            
            if (slotActive[i]) {
                
                for (int j=0; j<3; j++) {
                    
                    // A cell value of 0 draws nothing; any other value is the entry index, drawn
                    // centred on its lane and on the cell whose top is slotOffsets.
                    final int TILE = enemySlots[i][j];
                    
                    if (TILE != 0) {
                        
                        final TileSheet       ENEMY         = BaseScreen.options.getLoadedEntry(TILE);
                        final int X            = laneX[j] - (ENEMY.getWidth() >> 1);
                        final int Y            = (slotOffsets[i] >> 8) + (tileSize.y >> 1) - (ENEMY.getHeight() >> 1);
                        
                        BaseScreen.painter.drawImage(ENEMY, X, Y);
                    }
                }
            }
        }
        
        // bonusState 2 replaces the player with entry 22 and 1 shows frame 3; otherwise state 0
        // shows frame 0, state 1 frame 2 and anything else frame 1.
        int frame = -1;
        
        if (bonusState > 0) {
            
            if (bonusState == 2) {
                
                final TileSheet SPRITE = BaseScreen.options.getLoadedEntry(22);
                
                BaseScreen.painter.drawImage(SPRITE, (playerPos.x >> 8) - (SPRITE.getWidth() >> 1), (playerPos.y >> 8) - SPRITE.getHeight());
                
            } else frame = 3;
            
        } else {
            
            if (BaseScreen.state == 0) frame = 0;
            
            else if (BaseScreen.state == 1) frame = 2;
            
            else frame = 1;
        }
        
        if (frame != -1) {
            
            BaseScreen.painter.drawTile(
            
                playerSprite,
            
                (playerPos.x >> 8) - (playerSprite.getTileWidth() >> 1),
                (playerPos.y >> 8) - playerSprite.getTileHeight(),
                frame, 0
            );
        }
        
        BaseScreen.drawHud();
    }
    
    /**
     * Returns the lane the current move heads for: one left in state 0, one right otherwise, or
     * the current lane at an edge.
     */
    private int adjacentLane() {
        
        int nearLane = lane;
        
        if (BaseScreen.state == 0) {
            
            if (lane - 1 >= 0) nearLane = lane - 1;
            
        } else if (lane + 1 <= 2) nearLane = lane + 1;
        
        return nearLane;
    }
    
    /**
     * Tests the player against the three cells of row 0 only, once that row's top is below the top
     * of the screen. spawnEnemies fills the lowest free index and updateEnemies shifts rows toward
     * 0, so row 0 is the earliest spawned row.
     */
    private void checkCollisions() {
        
        for (int i=0; i<3; i++) {
            
            if (slotActive[0] && enemySlots[0][i] != 0 && slotOffsets[0] > 0) {
                
                final TileSheet ENEMY = BaseScreen.options.getLoadedEntry(enemySlots[0][i]);
                
                // Distances run from the player's middle, half a tile above its bottom, to the
                // cell centre.
                final int dX = (playerPos.x >> 8) - laneX[i];
                final int dY = (playerPos.y >> 8) - (playerSprite.getTileHeight() >> 1) - ( (slotOffsets[0] >> 8) + (tileSize.y >> 1) );
                
                // The enemy radius is half its larger side. The test compares the squared distance
                // with the sum of the two squared radii: radii 20 and 15 give 400 + 225 = 625, so
                // centres up to 25 pixels apart touch.
                final int radius = ENEMY.getWidth() > ENEMY.getHeight() ? ENEMY.getWidth() : ENEMY.getHeight();
                
                // the player is treated as a circle
                
                if ( (dX * dX + dY * dY) - ( (radius >> 1) * (radius >> 1) ) - ( (playerSprite.getTileWidth() >> 1) * (playerSprite.getTileWidth() >> 1) ) <= 0)  {
                    
                    // Hazards 19 and 24 end the run: state 99, the hit sprite, and the
                    // collected-row bonus added to timeLimit. Collectibles 20 and 21 leave the row
                    // and score 25, 50, 75 and so on for successive pickups.
                    switch (enemySlots[0][i]) {
                        
                        case 19: 
                        case 24: {
                        
                            BaseScreen.state = 99;
                        
                            BaseScreen.transitioning   = true;
                        
                            bonusState = 2;
                        
                            BaseScreen.timeLimit += computeBonus();
                        
                        } break;
                        
                        case 20: 
                        case 21: {
                        
                            enemySlots[0][i] = 0;
                            
                            bonusState = 1;
                            
                            bonusCounter += 25;
                            
                            BaseScreen.score += bonusCounter;
                            
                            BaseScreen.playSound(2);
                        
                        } break;
                        
                    }
                }
            }
        }
    }
    
    /**
     * In states 0 and 1, slides the player sideways at the scroll speed until it passes the centre
     * of adjacentLane(), then snaps there and returns to 98. lane is assigned last because
     * adjacentLane reads it. At an edge the target is the current lane, so the player snaps back
     * at once.
     */
    private void updatePlayer(final int elapsed) {
        
        switch (BaseScreen.state) {
            
            case 0: {
            
                playerPos.x -= (elapsed * speed) / 1000;
            
                if ( (playerPos.x >> 8) < laneX[ adjacentLane() ] ) {
            
                    playerPos.x = laneX[ adjacentLane() ] << 8;
            
                    lane        = adjacentLane();
            
                    BaseScreen.state    = 98;
                }
                
                checkCollisions();
                
            } break;
            
            case 1: {
            
                playerPos.x += (elapsed * speed) / 1000;
            
                if ( (playerPos.x >> 8) > laneX[ adjacentLane() ] ) {
            
                    playerPos.x = laneX[ adjacentLane() ] << 8;
            
                    lane        = adjacentLane();
            
                    BaseScreen.state    = 98;
                }
                
                checkCollisions();
                
            } break;
            
            default : {
                
                if (BaseScreen.stopped) {
                    
                    // The player rises at 600 × speedScale >> 15 per second. Once the whole sprite
                    // is above the screen, the bonus is added, timeLimit is raised to at least the
                    // score, and stopped is cleared.
                    playerPos.y -= (elapsed * (600 * BaseScreen.speedScale >> 15)) / 1000;
                    
                    if ( (playerPos.y >> 8) + playerSprite.getTileHeight() < 0) {
                        
                        BaseScreen.timeLimit += computeBonus();
                        
                        if (BaseScreen.score > BaseScreen.timeLimit) BaseScreen.timeLimit = BaseScreen.score;
                        
                        BaseScreen.stopped = false;
                    }
                } else checkCollisions();
                
            } break;
            
        }
    }
    
    /**
     * In 98, held keys start a move: 4 or 17 go left (state 0) and 6 or 18 go right (state 1),
     * with left winning if both are held. The effect clears after 200 ms; the timer is rearmed in
     * running states but not in 99.
     */
    private void updateTimers(final int elapsed) {
        
        switch (BaseScreen.state) {
            
            case 0: 
            case 1: 
            case 98: {
            
                if (BaseScreen.state == 98) {
            
                    if ( BaseScreen.canvas.isKeyHeld(4) || BaseScreen.canvas.isKeyHeld(17) ) {
            
                        BaseScreen.state = 0;
            
                    } else if ( BaseScreen.canvas.isKeyHeld(6) || BaseScreen.canvas.isKeyHeld(18) ) BaseScreen.state = 1;
                }
            
                if (bonusState != 0) {
            
                    effectTimer -= elapsed;
            
                    if (effectTimer < 0) {
            
                        bonusState = 0;
            
                        effectTimer  = 200;
                    }
                }
            
            } break;
            
            case 99: {
                
                if (bonusState != 0) {
                    
                    effectTimer -= elapsed;
                    
                    if (effectTimer < 0) {
                        
                        bonusState = 0;
                    }
                }
                
            } break;
        }
    }
    
    /**
     * Out of 0–99: 0–30 give empty (31%), 31–33 give 19 (3%), 34–79 give 24 (46%), 80–90 give 20
     * (11%) and 91–99 give 21 (9%).
     */
    private int randomEnemyType() {
        
        final int   seed  = BaseScreen.random.nextInt(100);
        
        int out;
        
        if (seed <= 30) out = 0;
        
        else if (seed >= 31 && seed <= 33) out = 19;
        
        else if (seed >= 34 && seed <= 79) out = 24;
        
        else if (seed >= 80 && seed <= 90) out = 20;
        
        else out = 21;
        
        return out;
    }
    
    /**
     * Cells the player can pass through: empty or collectible.
     */
    private boolean isFree(final int enemy) {
        
        if (enemy != 0 && enemy != 20 && enemy != 21) return false;
        
        return true;
    }
    
    // keeps a free cell in this row reachable from a free cell of the previous row
    private void fixRow(final int index) {
        
        // For index above 0, looks for a free cell in the previous row with a free cell in this
        // row at most one lane away, and stops scanning once one is found. If the row above has
        // free cells but none connects, the middle lane is cleared, since it borders every lane:
        // above [24,0,24] and here [19,24,24] makes this row's middle 0.
        boolean aboveFree = false; boolean hasAlternative  = false;
        
        if (index > 0) {
            
            aboveFree = false;
            
            hasAlternative = false;
            
            for (int i=0; i<3; i++) {
                
                if (!hasAlternative && isFree(enemySlots[index - 1][i]) ) {
                    
                    aboveFree = true;
                    
                    switch (i) {
                        
                        case 0: {
                        
                            if (isFree(enemySlots[index][0]) || isFree(enemySlots[index][1])) hasAlternative = true;
                        
                        } break;
                        
                        case 1: {
                        
                            if (isFree(enemySlots[index][0]) || isFree(enemySlots[index][1]) || isFree(enemySlots[index][2])) hasAlternative = true;
                        
                        } break;
                        
                        case 2: {
                            
                            if (isFree(enemySlots[index][1]) || isFree(enemySlots[index][2])) hasAlternative = true;
                            
                        } break;
                    }
                }
            }
        }
        
        if (aboveFree && !hasAlternative) enemySlots[index][1] = 0;
        
        // Across all five rows, including leftover data in inactive ones, only the first 19 found
        // keeps its value; every later 19 becomes 24, and the counter drops back to 1 after each
        // change.
        int primaryFireballs = 0;
        
        for (int i=0; i<5; i++) {
            
            for (int j=0; j<3; j++) {
                
                if (enemySlots[i][j] == 19) {
                    
                    primaryFireballs ++;
                    
                    if (primaryFireballs > 1) {
                        
                        enemySlots[i][j] = 24;
                        
                        primaryFireballs --;
                    }
                }
            }
        }
        
        // When all three cells are blocked, the third blocked cell triggers clearing of one random
        // lane, which may be any of the three.
        int blockedCount     = 0;
        
        for (int i=0; i<3; i++) {
            
            if ( !isFree(enemySlots[index][i]) ) {
                
                blockedCount ++;
                
                if (blockedCount > 2) {
                    
                    enemySlots[index][BaseScreen.random.nextInt(3)] = 0;
                }
            }
        }
    }
    
    /**
     * After spawnDelay ms, spawnTimer counts down by the distance scrolled, so rows are spaced by
     * distance rather than by time. When it goes negative, the lowest inactive slot gets a random
     * row, placed one fireball height above the screen and moved down by the overshoot: a
     * spawnTimer of −300 starts the row 300 units lower. The timer is rearmed even if every slot
     * was busy; in that case no row appears and remainingSpawns is unchanged.
     */
    private void spawnEnemies(final int elapsed) {
        
        if (remainingSpawns == 0) return;
        
        if (spawnDelay > 0) spawnDelay -= elapsed;
        
        else {
            
            spawnTimer -= elapsed * speed / 1000;
            
            if (spawnTimer < 0) {
                
                for (int i=0; i<5; i++) {
                    
                    if (!slotActive[i]) {
                        
                        for (int j=0; j<3; j++) {
                            
                            enemySlots[i][j] = randomEnemyType();
                        }
                        
                        fixRow(i);
                        
                        final TileSheet FIREBALL = BaseScreen.options.getLoadedEntry(19);
                        
                        slotOffsets[i] = -FIREBALL.getHeight() << 8;
                        
                        slotOffsets[i] += Math.abs(spawnTimer);
                        
                        slotActive[i] = true;
                        bonusCount[i]     = 0;
                        
                        // Records collectibles at spawn so updateEnemies can tell whether any were
                        // taken.
                        for (int j=0; j<3; j++) {
                            
                            if (enemySlots[i][j] == 20 
                                || enemySlots[i][j] == 21) bonusCount[i]++;
                        }
                        
                        remainingSpawns--;
                        
                        break;
                    }
                }
                
                spawnTimer += (450 * BaseScreen.speedScale) >> 15;
            }
        }
    }
    
    /**
     * Wraps scrollOffset within one wall image height in 1/256 pixels: with a limit of 25600,
     * 25500 + 300 gives 200. One subtraction is enough while a frame scrolls less than one image.
     */
    private void scrollTiles(final int elapsed) {
        
        final int LIMIT = BaseScreen.options.getLoadedEntry(BaseScreen.mode == 26 ? 25 : 26).getHeight() << 8;
        
        scrollOffset += (elapsed * speed) / 1000;
        
        if (scrollOffset >= LIMIT) scrollOffset -= LIMIT;
    }
    
    /**
     * Returns 25 × (1 + 2 + … + destroyedCount): 3 gives 25 + 50 + 75 = 150, and 0 gives 0.
     */
    private int computeBonus() {
        
        int yield = 0;
        
        for (int i=1; i<=destroyedCount; i++) yield += i * 25;
        
        return yield;
    }
    
    /**
     * Moves each active row down by the scroll distance; a row whose top passes the viewport
     * bottom scores 10, counts as one target and is removed.
     */
    private void updateEnemies(final int elapsed) {
        
        boolean removed = false;
        
        for (int i=0; i<5; i++) {
            
            if (slotActive[i]) {
                
                slotOffsets[i] += (elapsed * speed) / 1000;
                
                if ( (slotOffsets[i] >> 8) > BaseScreen.viewport.height) {
                    
                    int previous = 0;
                    
                    BaseScreen.score += 10;
                    
                    for (int j=0; j<3; j++) {
                        
                        if (enemySlots[i][j] == 20 
                            || enemySlots[i][j] == 21) previous ++;
                    }
                    
                    // previous counts the collectibles still in the row; if the row had some and
                    // none were taken, bonusCounter halves, so 100 becomes 50.
                    if (bonusCount[i] > 0) {
                        
                        destroyedCount ++;
                        
                        if (previous == bonusCount[i]) bonusCounter >>= 1;
                    }
                    
                    BaseScreen.targetCount --;
                    
                    slotActive[i] = false;
                    removed = true;
                    
                    if (BaseScreen.skipMode) BaseScreen.targetCount = 0;
                }
            }
        }
        
        // With no targets left, the level rises and state 100 starts with stopped set, so
        // updatePlayer begins the rise in the same frame.
        if (BaseScreen.targetCount <= 0) {
            
            BaseScreen.level ++;
            
            BaseScreen.state = 100;
            BaseScreen.stopped  = true;
            BaseScreen.transitioning   = true;
            
        } else if (removed) {
            
            // Otherwise every row shifts down one index and slot 4 is freed, keeping the earliest
            // row at index 0.
            for (int i=1; i<5; i++) {
                
                slotActive[i - 1] = slotActive[i];
                bonusCount[i - 1]     = bonusCount[i];
                
                slotOffsets[i - 1] = slotOffsets[i];
                
                for (int j=0; j<3; j++) {
                    
                    enemySlots[i - 1][j] = enemySlots[i][j];
                }
            }
            
            slotActive[4] = false;
        }
    }
    
    /**
     * Below maxSpeed, cooldown drains in proportion to maxSpeed. Each time it goes negative, speed
     * rises by 5 << 10 = 5120 and cooldown refills by 100 × speedScale >> 15, until speed is
     * capped at maxSpeed.
     */
    private void updateSpeed(final int elapsed) {
        
        if (speed < maxSpeed) {
            
            cooldown -= (elapsed * maxSpeed) / 1000;
            
            if (cooldown < 0) {
                
                speed += 5 << 10;
                
                if (speed > maxSpeed) speed = maxSpeed;
                
                else cooldown += (100 * BaseScreen.speedScale) >> 15;
            }
        }
    }
    
    /**
     * Runs the player step alone, including the rise off screen while stopped.
     */
    public void advance(final int elapsed) {
        
        updatePlayer(elapsed);
        
    }
    
    /**
     * Rows move before updatePlayer so collisions see this frame's positions. Input is read after
     * movement, so a key held in 98 takes effect on the next frame, and speed changes last, so
     * this frame moved at the old speed.
     */
    public void update(final int elapsed) {
        
        if (BaseScreen.paused) return;
        
        switch (BaseScreen.state) {
            
            case 99: 
            case 100: {
                
                tick(elapsed, BaseScreen.state);
                
            } break;
            
            default: {
                
                spawnEnemies(elapsed);
                scrollTiles(elapsed);
                
                updateEnemies(elapsed);
                updatePlayer(elapsed);
                updateTimers(elapsed);
                updateSpeed(elapsed);
                
            } break;
        }
    }
    
}

/*
 * Runs a stage where up to four shots fly from a launch point toward four fixed target points, and
 * the player presses the key for a target to strike a shot near it. Each frame, update calls
 * moveShots to advance flying shots, updateState to run the pose and wave state machine, and
 * updateCooldowns to return struck shots to the launch point. The per-slot arrays positions,
 * velocities, speeds, states and timers share the slot index 0 to 3. Target index j in spawnPoints
 * matches the key and pose that tryHit(j) serves. stateTimer is shared by updateState and advance,
 * and reset must run before painting or updating because it loads the sprite and the wave counts.
 */
package unnamed;

public final class BossScene extends BaseScreen {
    
    /**
     * Boss pose sheet, loaded in reset and split there into 2 columns and 3 rows; paint picks one
     * cell per pose.
     */
    public TileSheet sprite;
    
    /**
     * Four target points in whole screen pixels, scaled once in the constructor; distanceSquared,
     * tryHit and the warning circles measure shots against them.
     */
    public Point[]    spawnPoints;
    
    /**
     * Top-left corner of each shot in 1/256 pixels; readers shift right by 8 before drawing or
     * measuring.
     */
    public Point[]  positions;
    
    /**
     * One unit direction per slot in 16.16 fixed point: each pair has a length close to 65536, for
     * example 51558² + 40457² ≈ 65536².
     */
    public Point[] velocities;
    
    /**
     * Per-slot state: 0 idle, 1 flying (drawn with entry 30 and hittable), 2 struck (drawn with
     * entry 31 while its timer runs).
     */
    public int[] states;
    
    /**
     * stateTimer counts down the current phase in milliseconds; aliveCount is the number of shots
     * in the current wave not yet struck, set to slotCount when a wave starts.
     */
    public int               stateTimer, aliveCount;
    
    /**
     * Per-slot countdown in milliseconds for the struck state, set to 250 by tryHit.
     */
    public int[]          timers;
    /**
     * Base speed shared by all shots, from the constructor scale shifted right by 15; a scale of
     * 32768 gives 75.
     */
    public int               stepLength;
    /**
     * Extra speed per slot, drawn at random when the slot is launched.
     */
    public int[]            speeds;
    /**
     * Shots launched per wave, 1 to 4, set from the level in reset.
     */
    public int                slotCount;
    /**
     * Delay before a wave launches; spawnPending lets each wave launch only once.
     */
    public int               spawnTimer;
    public boolean           spawnPending;
    /**
     * shotsLeft counts advance periods until stopped is cleared; burstLength is the random pose 1
     * to 4 shown while stopped; pauseTimer is the wait after a pose, 50 ms, or 0 after a hit.
     */
    public int                   shotsLeft, burstLength, pauseTimer;
    
    public BossScene(final int scale, final GameCanvas canvas, final Painter painter, final Options options, final boolean skip) {
        
        super(canvas, painter, options, skip, scale);
        
        stepLength    = (75 * scale) >> 15;
        
        speeds          = new int             [4];
        
        positions    = new Point[4];
        
        velocities = new Point[4];
        
        timers      = new int             [4];
        
        // Point objects are created once here, and later code only changes their fields.
        for (int i=0; i<=3; i++) {
            
            positions[i] = new Point();
            
            velocities[i]        = new Point();
        }
        
        spawnPoints  = new Point[4];
        
        spawnPoints[0]  = new Point(150, 202);
        
        spawnPoints[1]  = new Point(516, 202);
        
        spawnPoints[2]  = new Point(150, 450);
        
        spawnPoints[3]  = new Point(516, 450);
        
        final int ZONE_RIGHT = (BaseScreen.painter.getWidth() - BaseScreen.origin.x) << 22;
        
        final int ZONE_BOTTOM  = (BaseScreen.viewport.height - BaseScreen.origin.y) << 22;
        
        // Rounds to the nearest pixel: 1 << 22 is half of the 1 << 23 divisor, and ZONE_RIGHT,
        // pre-shifted by 22, adds half of (painter width minus origin.x). Each point therefore
        // lands at that half offset plus its coordinate times speedScale / 2^23.
        for (int i=0; i<4; i++) {
            
            spawnPoints[i].x    = (ZONE_RIGHT + spawnPoints[i].x    * BaseScreen.speedScale + (1 << 22)) >> 23;
            
            spawnPoints[i].y = (ZONE_BOTTOM + spawnPoints[i].y * BaseScreen.speedScale + (1 << 22)) >> 23;
        }
        
        states         = new int[4];
        
    }
    
    public void reset(final int type, final int lvl, final int points, final boolean sound) {
        
        super.reset(type, lvl, points, sound);
        
        // Mode 22 picks entry 28 and any other mode picks 29; the same mode test also chooses the
        // launch point and the velocity set.
        sprite = BaseScreen.options.getLoadedEntry(BaseScreen.mode == 22 ? 28 : 29);
        
        sprite.setTiles(2, 3);
        
        // The first wave waits 1000 ms in state 0 and launches after 500 ms of it.
        stateTimer = 1_000;
        aliveCount    = 0;
        spawnTimer = 500;
        spawnPending  = true;
        
        initFormations();
        
        shotsLeft  = 20;
        
        // Every slot goes back to the launch point, idle, with no cooldown.
        for (int i=0; i<4; i++) {
            
            resetSlot(i);
            states[i] = 0;
            timers[i]  = 0;
        }
        
        // Levels 1 to 12 run in groups of three. slotCount is 1 for levels 1–3, 2 for 4–6, and so
        // on up to 4 for 10–12, while targetCount steps 5, 9, 13 within each group. From level 13,
        // slotCount stays at 4 and targetCount grows by 2 per level, giving 14 at level 13.
        if (BaseScreen.level < 13) {
            
            slotCount = ( (BaseScreen.level - 1) / 3) + 1;
            
            BaseScreen.targetCount = 5 + ( (BaseScreen.level - 1) % 3) * 4;
            
        } else {
            
            slotCount = 4;
            
            BaseScreen.targetCount = 12 + ( (BaseScreen.level - 12) * 2);
        }
        
        // For level 5: 2 shots × 9 waves × 200 = 3600.
        BaseScreen.timeLimit = slotCount * BaseScreen.targetCount * 200;
        
        pauseTimer = 50;
    }
    
    /**
     * Places a slot at the launch point for the mode, using the constructor's rounding but
     * shifting by 15 instead of 23, so the result keeps 8 fractional bits for 1/256-pixel
     * positions. Only reset and updateCooldowns call it, so a shot that leaves the screen keeps
     * its last position.
     */
    private void resetSlot(final int index) {
        
        final int ZONE_RIGHT = (BaseScreen.painter.getWidth() - BaseScreen.origin.x) << 22;
        
        final int ZONE_BOTTOM  = (BaseScreen.viewport.height - BaseScreen.origin.y) << 22;
        
        positions[index].x = BaseScreen.mode == 22 ? 324 : 272;
        
        positions[index].y = BaseScreen.mode == 22 ? 331 : 260;
        
        positions[index].x = (ZONE_RIGHT + positions[index].x * BaseScreen.speedScale + (1 << 22)) >> 15;
        
        positions[index].y = (ZONE_BOTTOM + positions[index].y * BaseScreen.speedScale + (1 << 22)) >> 15;
        
    }
    
    /**
     * Sets one fixed direction per slot for the current mode: slots 0 and 2 head left and 1 and 3
     * head right, while 0 and 1 move up (negative y) and 2 and 3 move down.
     */
    private void initFormations() {
        
        if (BaseScreen.mode == 22) {
            
            velocities[0].x        = -51_558;
            velocities[0].y = -40_457;
            
            velocities[1].x        =  45_320;
            velocities[1].y = -47_340;
            
            velocities[2].x        = -60_808;
            velocities[2].y =  24_440;
            
            velocities[3].x        =  57_785;
            velocities[3].y =  30_917;
        } else {
            
            velocities[0].x    = -56_386;
            velocities[0].y = -33_401;
            
            velocities[1].x        =  59_876;
            velocities[1].y = -26_643;
            
            velocities[2].x        = -46_637;
            velocities[2].y =  46_043;
            
            velocities[3].x        =  52_640;
            velocities[3].y =  39_039;
        }
        
    }
    
    /**
     * Returns zero or less when the centre of slot bullet (its pixel corner plus half the entry-30
     * size) is within reach of point target. The value is the squared distance minus twice the
     * squared sprite width, so the reach is width × √2. With width 20, dX 20 and dY 10 give 400 +
     * 100 − 800 = −300, which is in reach.
     */
    private int distanceSquared(final int bullet, final int target) {
        
        final TileSheet ICE_BULLET = BaseScreen.options.getLoadedEntry(30);
        
        final int dX = (spawnPoints[target].x) - ( (positions[bullet].x >> 8) + (ICE_BULLET.getWidth() >> 1) );
        final int dY = (spawnPoints[target].y) - ( (positions[bullet].y >> 8) + (ICE_BULLET.getHeight() >> 1) );
        
        return (dX * dX) + (dY * dY) - (ICE_BULLET.getWidth() * ICE_BULLET.getWidth()) - (ICE_BULLET.getWidth() * ICE_BULLET.getWidth());
    }
    
    /**
     * Always draws the centred backdrop (entry 27); with full set it stops there, otherwise it
     * adds the boss pose, the shots, the warning circles and the HUD.
     */
    public void paint(final boolean full) {
        
        drawCentered(BaseScreen.options.getLoadedEntry(27));
        
        if (full) return;
        
        final boolean horizontal = BaseScreen.mode == 22;
        
        int leftFrame   =  0;
        int rightFrame = 0;
        
        int relX = horizontal ? 175 : 170;
        
        int relY = horizontal ? 202 : 80;
        
        // While stopped, the pose follows the random burstLength from advance instead of the state
        // machine; states outside 0 to 4, such as 98, keep frame 0,0 and the default offset.
        final int CODE = BaseScreen.stopped ? burstLength : BaseScreen.state;
        
        // leftFrame only takes 0 or 1 and rightFrame 0 to 2, matching the 2 columns and 3 rows
        // given to setTiles; poses 1 and 3 draw the sprite 25 units further left.
        switch (CODE) {
            
            case 0: {
                
                leftFrame = 1; rightFrame = 0;
                
            } break;
            
            case 1: {
                
                leftFrame   = 0;
                rightFrame = 1;
                
                relX = horizontal ? 150 : 145;
                
            } break;
            
            case 2: {
                
                leftFrame   = 1;
                rightFrame = 1;
                
            } break;
            
            case 3: {
                
                leftFrame   = 0;
                rightFrame = 2;
                
                relX = horizontal ? 150 : 145;
                
            } break;
            
            case 4: {
                
                leftFrame   = 1;
                rightFrame = 2;
                
            } break;
        }
        
        final int ZONE_RIGHT = (BaseScreen.painter.getWidth() - BaseScreen.origin.x) << 22;
        
        final int ZONE_BOTTOM  = (BaseScreen.viewport.height - BaseScreen.origin.y) << 22;
        
        // Same rounding to screen pixels as spawnPoints in the constructor.
        final int X = (ZONE_RIGHT + relX * BaseScreen.speedScale + (1 << 22)) >> 23;
        final int Y = (ZONE_BOTTOM + relY * BaseScreen.speedScale + (1 << 22)) >> 23;
        
        BaseScreen.painter.drawTile(sprite, X, Y, leftFrame, rightFrame);
        
        // Idle slots draw nothing; positions are in 1/256 pixels, so they are shifted right by 8.
        for (int i=0; i<4; i++) {
            
            int tile = -1;
            
            switch (states[i]) {
                
                case 1: tile  = 30; break;
                
                case 2: tile  = 31; break;
                
            }
            
            if (tile != -1) {
                
                final TileSheet BULLET = BaseScreen.options.getLoadedEntry(tile);
                
                BaseScreen.painter.drawImage(BULLET, positions[i].x >> 8, positions[i].y >> 8);
            }
        }
        
        BaseScreen.painter.setColor(0xFFFFFF);
        
        // For each flying shot within reach of a target (the same test tryHit uses), draws a white
        // circle offset from that target by half its diameter. The diameter is twice the shot
        // width minus twice the horizontal gap, so it grows as the shot lines up: width 20 gives
        // 30 at dX 5 and 40 at dX 0.
        for (int i=0; i<4; i++) {
            
            if (states[i] == 1) {
                
                final TileSheet ICE_BULLET = BaseScreen.options.getLoadedEntry(30);
                
                for (int j=0; j<=3; j++) {
                    
                    final int dX = Math.abs( (spawnPoints[j].x) - ( (positions[i].x >> 8) + (ICE_BULLET.getWidth() >> 1) ) );
                    
                    if (distanceSquared(i, j) <= 0) {
                        
                        final int warnDia = (ICE_BULLET.getWidth() * 2) - (dX * 2);
                        
                        BaseScreen.painter.drawCircle(spawnPoints[j].x - (warnDia >> 1), spawnPoints[j].y - (warnDia >> 1), warnDia);
                    }
                }
            }
        }
        
        BaseScreen.drawHud();
    }
    
    /**
     * Moves each flying shot by elapsed × (stepLength + its speed) × direction / 1000, shifted
     * right by 16. Speed is in 1/256 pixels per second, elapsed is in milliseconds, and the shift
     * removes the 16.16 direction scale; the long elapsed keeps the product in 64 bits. For
     * example, elapsed 20, speed 1000 and direction −51558 give −1031160 >> 16 = −16, a sixteenth
     * of a pixel to the left.
     */
    private void moveShots(final long elapsed) {
        
        for (int i=0; i<4; i++) {
            
            if (states[i] == 1) {
                
                final TileSheet ICE_BULLET = BaseScreen.options.getLoadedEntry(30);
                
                final int width  = ICE_BULLET.getWidth();
                final int height = ICE_BULLET.getHeight();
                
                positions[i].x   += (elapsed * (stepLength + speeds[i]) * (velocities[i].x) / 1000L) >> 16;
                positions[i].y  += (elapsed * (stepLength + speeds[i]) * (velocities[i].y) / 1000L) >> 16;
                
                // Outside the painter width or viewport height, with a sprite-size margin on the
                // left and top, the shot goes idle and nextState 99 is requested, which the 98
                // branch of updateState later applies.
                if ( (positions[i].x   >> 8) < -width
                    || (positions[i].x   >> 8) > BaseScreen.painter.getWidth()
                    || (positions[i].y  >> 8) < -height
                    || (positions[i].y  >> 8) > BaseScreen.viewport.height)  {
                    
                    states[i] = 0; BaseScreen.nextState = 99;
                }
            }
        }
    }
    
    /**
     * Struck shots count down their 250 ms; once below zero the slot turns idle and returns to the
     * launch point, ready for the next wave.
     */
    private void updateCooldowns(final int elapsed) {
        
        for (int i=0; i<4; i++) {
            
            if (states[i] == 2) {
                
                timers[i] -= elapsed;
                
                if (timers[i] < 0) {
                    
                    states[i] = 0;
                    
                    resetSlot(i);
                }
            }
        }
    }
    
    /**
     * Strikes the first flying shot, in slot order, that is within reach of point target, and
     * returns whether one was struck; at most one shot is struck per call.
     */
    private boolean tryHit(final int target) {
        
        for (int i=0; i<4; i++) {
            
            if (states[i] == 1) {
                
                final TileSheet ICE_BULLET = BaseScreen.options.getLoadedEntry(30);
                
                final int dX = Math.abs( (spawnPoints[target].x) - ( (positions[i].x >> 8) + (ICE_BULLET.getWidth() >> 1) ) );
                
                if (distanceSquared(i, target) <= 0) {
                    
                    // The bonus falls from 200 for a centred shot to 0 when the horizontal gap
                    // equals half the shot width: with width 20, dX 0 gives 200, dX 5 gives 100
                    // and dX 10 gives 0.
                    final int bonus = (Math.abs( (ICE_BULLET.getWidth() >> 1) - dX) * 200) / (ICE_BULLET.getWidth() >> 1);
                    
                    if (bonus > 0) BaseScreen.score += bonus;
                    
                    states[i] = 2;
                    
                    timers[i]  = 250;
                    aliveCount    --;
                    
                    BaseScreen.playSound(2);
                    
                    // A hit clears the pause, so the pose branch returns to 98 at once instead of
                    // after 50 ms.
                    pauseTimer = 0;
                    
                    if (BaseScreen.skipMode) BaseScreen.targetCount = 0;
                    
                    // A wave counts as one target, removed only when its last shot is struck.
                    if (aliveCount == 0) BaseScreen.targetCount --;
                    
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Runs the phases held in BaseScreen.state: 0 launches a wave, 1 to 4 hold a pose after a key
     * press, and 98 waits for input or decides on the next wave or the end.
     */
    private void updateState(final int elapsed) {
        
        switch (BaseScreen.state) {
            
            case 0: {
            
                stateTimer -= elapsed;
                spawnTimer -= elapsed;
            
                if (spawnTimer < 0 && spawnPending) {
            
                    for (int j=0; j<slotCount; j++) {
            
                        int freeSlot;
            
                        // Retries random slots until it finds an idle one, so the loop needs at
                        // least slotCount idle slots to end; struck slots turn idle 250 ms after a
                        // hit, while a new wave waits 500 ms before launching.
                        for (freeSlot = BaseScreen.random.nextInt(4); states[freeSlot] != 0; freeSlot = BaseScreen.random.nextInt(4) );
            
                        // Up to level 12, MODIFIER is 0, 1 or 2 by the level's place in its group
                        // of three; above level 12 it is always 2. Speed is 30 × MODIFIER plus a
                        // random 0 to 59, then scaled, so level 2 gives 30 to 89 before scaling.
                        final int MODIFIER = BaseScreen.level > 12 ? 2 : (BaseScreen.level - 1) % 3;
            
                        speeds[freeSlot] = (30 * MODIFIER) + BaseScreen.random.nextInt(60);
            
                        speeds[freeSlot] *= BaseScreen.speedScale >> 15;
            
                        states[freeSlot] = 1;
                    }
            
                    spawnPending = false;
                }
            
                // After 1000 ms the wave phase hands over to 98 with a 150 ms wait; flying shots
                // keep moving.
                if (stateTimer < 0) {
            
                    BaseScreen.state = 98;
                    stateTimer  = 150;
                }
            
            } break;
            
            case 1: 
            case 2: 
            case 3: 
            case 4: {
            
                // A pose lasts 150 ms and is followed by pauseTimer in 98; pauseTimer goes back to
                // 50 for the next pose.
                stateTimer -= elapsed;
            
                if (stateTimer < 0) {
            
                    BaseScreen.state = 98;
                    stateTimer  = pauseTimer; pauseTimer = 50;
                }
            
            } break;
            
            case 98: {
            
                stateTimer -= elapsed;
            
                // Once the timer is spent it stays negative, so 98 checks input on every frame
                // until a key is held.
                if (stateTimer < 0) {
            
                    // nextState 98 means no end has been requested; any other value, such as 99
                    // from moveShots or 100 below, is applied in the else branch at the next
                    // expiry.
                    if (BaseScreen.nextState == 98) {
            
                        if (aliveCount > 0) {
            
                            // The keys depend on canvas.isBlocking(): 1, 10, 4, 7 in one layout
                            // and 1, 3, 7, 9 in the other, both mapping to targets 0 to 3 and
                            // poses 1 to 4.
                            if (BaseScreen.canvas.isBlocking()) {
            
                                if (BaseScreen.canvas.isKeyHeld(1)) {
            
                                    BaseScreen.state  = 1; tryHit(0);
            
                                    stateTimer = 150;
            
                                } else if (BaseScreen.canvas.isKeyHeld(10)) {
            
                                    BaseScreen.state  = 2; tryHit(1);
            
                                    stateTimer = 150;
            
                                } else if (BaseScreen.canvas.isKeyHeld(4)) {
            
                                    BaseScreen.state  = 3; tryHit(2);
            
                                    stateTimer = 150;
            
                                } else if (BaseScreen.canvas.isKeyHeld(7)) {
            
                                    BaseScreen.state  = 4; tryHit(3);
            
                                    stateTimer = 150;
                                }
            
                            } else {
            
                                if (BaseScreen.canvas.isKeyHeld(1)) {
            
                                    BaseScreen.state  = 1; tryHit(0);
            
                                    stateTimer = 150;
            
                                } else if (BaseScreen.canvas.isKeyHeld(3)) {
            
                                    BaseScreen.state  = 2; tryHit(1);
            
                                    stateTimer = 150;
            
                                } else if (BaseScreen.canvas.isKeyHeld(7)) {
            
                                    BaseScreen.state  = 3; tryHit(2);
            
                                    stateTimer = 150;
            
                                } else if (BaseScreen.canvas.isKeyHeld(9)) {
            
                                    BaseScreen.state  = 4; tryHit(3);
            
                                    stateTimer = 150;
                                }
                            }
            
                        } else {
            
                            // If waves remain, play goes back to state 0 with the same delays as
                            // reset.
                            if (BaseScreen.targetCount > 0) {
            
                                BaseScreen.state = 0;
            
                                aliveCount    = slotCount;
            
                                stateTimer = 1_000;
                                spawnTimer = 500;
            
                                spawnPending  = true;
            
                            } else {
            
                                // With all waves done, it waits until every slot is idle, so
                                // struck shots finish their cooldown, then requests 100 and raises
                                // the level; this happens once, because the next expiry takes the
                                // else branch.
                                int idle = 0;
            
                                for (int i=0; i<4; i++) {
            
                                    if (states[i] == 0) idle ++;
                                }
            
                                if (idle == 4) {
            
                                    BaseScreen.nextState = 100;
            
                                    BaseScreen.level ++;
                                }
            
                            }
                        }
            
                    } else {
            
                        // Applies the requested state; stopped is set only when the stage is
                        // finished (100).
                        BaseScreen.transitioning  = true; BaseScreen.state  = BaseScreen.nextState; BaseScreen.stopped = BaseScreen.nextState == 100;
            
                    }
                }
            
            } break;
        }
    }
    
    /**
     * Every 150 ms of the shared stateTimer, picks a random pose 1 to 4 for paint to show while
     * stopped and takes one from shotsLeft. Starting from 20, stopped is cleared on the 21st
     * expiry, about 3 seconds after reset.
     */
    public void advance(final int elapsed) {
        
        stateTimer -= elapsed;
        
        if (stateTimer < 0) {
            
            burstLength = 1 + BaseScreen.random.nextInt(4);
            
            stateTimer = 150;
            
            shotsLeft --;
            
            if (shotsLeft < 0) {
                
                BaseScreen.stopped = false;
            }
        }
    }
    
    /**
     * States 99 and 100 are handed to tick. Otherwise shots move first, so the hit tests inside
     * updateState use this frame's positions, and cooldowns run last.
     */
    public void update(final int elapsed) {
        
        if (BaseScreen.paused) return;
        
        switch (BaseScreen.state) {
            
            case 99: 
            case 100: {
                
                tick(elapsed, BaseScreen.state);
                
            } break;
            
            default: {
                
                moveShots(elapsed);
                updateState(elapsed);
                updateCooldowns(elapsed);
                
            } break;
        }
    }
}

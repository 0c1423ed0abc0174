/*
 * Plays the real MIDlet in a headless MicroEmulator started once for the class, driving it by key
 * events on the canvas and checking the public fields of Game, BaseScreen and the screen classes.
 * Each step that reads or changes game state goes through run, which queues it on the event thread
 * so it lands between frames. waitFor polls for results that come later, such as a slot finishing
 * its load. Before each test the game is brought back to the menu. Round tests rig a screen's
 * arrays so that one hit or one escape happens on the next frame.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import age.AGE_App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host and plays it through the canvas's keys.
 */
public class GameTest {
    /**
     * The digit constants are the MIDP codes of the number keys, equal to the characters' codes:
     * '5' is 53.
     */
    static final int KEY_1 = 49, KEY_2 = 50, KEY_5 = 53, KEY_8 = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Shared by all tests; restart replaces it with the new MIDlet instance.
     */
    static Game game;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The record store lives in memory, yet what savePrefs writes still lasts across restart
        // within this run, which the restart test relies on.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "unnamed.Game"});
        game = (Game) MIDletBridge.getCurrentMIDlet();
        // Loading slot 0 is asynchronous, and view becomes MENU only in onLoadComplete.
        waitFor(() -> game.view == Game.MENU);
    }

    @Before
    public void backToMenu() throws Exception {
        if (game.view != Game.MENU) {
            // One right soft key leaves the help, game or game-over view; the wait below covers
            // views that need more frames.
            tap(RIGHT_SOFT);
        }
        waitFor(() -> game.view == Game.MENU);
    }

    // runs r on the event thread, between two frames of the game
    static void run(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // An exception on the event thread would not fail the test, so it is kept here and
        // rethrown on the test thread.
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(game).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done.countDown();
        });
        // Fails if the event thread does not reach the task within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms and fails with "timed out" after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each empty run returns only after the event thread has reached it, which the tests
            // count as one frame passing.
            run(() -> { });
        }
    }

    // a key pressed and released within one frame, which the game sees held for that frame
    static void press(int keyCode) {
        AGE_App.canvas.keyPressed(keyCode);
        // The release is what Game.onKeyReleased acts on, so menu and help keys take effect here.
        AGE_App.canvas.keyReleased(keyCode);
    }

    static void tap(int keyCode) throws Exception {
        run(() -> press(keyCode));
        // Two frames let the effect of the key show before the caller checks it.
        frames(2);
    }

    static void pick(int item) throws Exception {
        // Sets the cursor directly, then key 5 picks that item, as menuWrapsAndSelects shows.
        run(() -> game.menu.setSelectedIndex(item));
        tap(KEY_5);
    }

    static BaseScreen play(int item) throws Exception {
        pick(item);
        waitFor(() -> game.view == Game.PLAYING);
        // This is the screen built in onLoadComplete once the game's slot has loaded.
        return game.screen;
    }

    static int[] screenshot() throws Exception {
        // Paints the whole canvas into an off-screen image on the event thread and returns its
        // ARGB pixels row by row.
        Image image = Image.createImage(AGE_App.canvas.getWidth(), AGE_App.canvas.getHeight());
        run(() -> AGE_App.canvas.paint(image.getGraphics()));
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        game = (Game) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> game.view == Game.MENU);
    }

    // the round is won through the screen's own hit, with skipMode ending it after one hit
    static void assertWonThenLost(Runnable arrangeWin, int nextTargets, Runnable arrangeLoss) throws Exception {
        run(() -> BaseScreen.skipMode = true);
        run(arrangeWin);
        // the next round starts with more targets
        waitFor(() -> BaseScreen.level == 2 && BaseScreen.targetCount == nextTargets);
        assertEquals(Game.PLAYING, game.view);
        assertTrue(BaseScreen.score > 0);
        // Taken after the win, so the check below shows that the losing frame added nothing.
        int score = BaseScreen.score;
        run(arrangeLoss);
        waitFor(() -> game.view == Game.GAME_OVER);
        assertEquals(score, BaseScreen.score);
        // Game.update keeps the larger of best and the final score when a round is lost.
        assertTrue(game.best >= score);
    }

    @Test
    public void startsLoadedIntoTheMenu() throws Exception {
        assertEquals(100, AGE_App.canvas.getLoadProgress());
        // A 50-pixel sheet cut into 10 tiles gives tiles 5 pixels wide.
        assertEquals(50, BaseScreen.background.getWidth());
        assertEquals(5, BaseScreen.background.getTileWidth());
        for (int i = 0; i < 4; i++) {
            assertTrue(game.options.getSoundId(i) >= 0);
        }
        // Loading an entry that is already loaded returns the same sheet rather than a new one.
        assertSame(game.options.getLoadedEntry(0), game.options.loadEntry(0));
        // the whole pack was read and its stream closed
        assertThrows(IOException.class, () -> game.options.stream.read());
    }

    @Test
    public void menuWrapsAndSelects() throws Exception {
        run(() -> game.menu.setSelectedIndex(0));
        // From item 0, two up presses wrap to 7 and then 6, which is help.
        tap(KEY_2);
        tap(KEY_2);
        tap(KEY_5);
        assertEquals(Game.HELP, game.view);
        tap(RIGHT_SOFT);
        // openMenu restores item 6. Two down presses wrap to 7 and then 0, so key 5 starts game 0.
        tap(KEY_8);
        tap(KEY_8);
        tap(KEY_5);
        waitFor(() -> game.view == Game.PLAYING);
        assertEquals(0, game.game);
    }

    @Test
    public void longMenuScrollsToTheSelectedItem() throws Exception {
        ListMenu list = new ListMenu();
        TextRenderer font = AGE_App.canvas.getFont(1);
        // Room for 4 lines but 8 items, so selecting item 7 must scroll the list for it to be
        // drawn.
        list.initLayout(8, font, new Rect(0, 0, 100, 4 * font.getLineHeight()));
        for (int i = 0; i < 8; i++) {
            list.addItem("item " + i, i, null);
        }
        list.setSelectedIndex(7);
        Painter painter = new Painter(AGE_App.canvas);
        TextLines graphics = new TextLines();
        run(() -> {
            painter.setGraphics(graphics);
            list.render(painter);
        });
        assertTrue(graphics.lines.contains("item 7"));
    }

    @Test
    public void gameSlotLoadsReleasesAndLoadsAgain() throws Exception {
        // Game 2 loads slot 3, entries 27 to 31.
        play(2);
        TileSheet backdrop = game.options.getLoadedEntry(27);
        assertEquals(176, backdrop.getWidth());
        assertEquals(163, backdrop.getHeight());
        assertEquals(32, game.options.getLoadedEntry(28).getTileHeight());
        tap(RIGHT_SOFT);
        assertEquals(Game.MENU, game.view);
        // Leaving frees slot 3, while slot 0's sheet stays.
        assertNull(game.options.getLoadedEntry(27));
        assertNotNull(game.options.getLoadedEntry(0));
        play(2);
        // Entry 31, the last of slot 3, shows the slot loaded in full again.
        assertNotNull(game.options.getLoadedEntry(31));
    }

    /**
     * Puts target 0 with the given sprite 10 pixels left of hit zone 1, then presses 5. Positions
     * are kept shifted left by 8, so pixel x becomes x << 8.
     */
    static void hitUnderZone(MenuScreen s, int sprite) {
        s.activeFlags[0] = true;
        s.spriteIds[0] = sprite;
        s.targets[0].x = (s.hitZones[1].x - 10) << 8;
        press(KEY_5);
    }

    @Test
    public void targetsWinAndLose() throws Exception {
        MenuScreen s = (MenuScreen) play(0);
        // The win uses the wanted sprite; the loss uses the next sprite in the range, a wrong
        // target.
        assertWonThenLost(() -> hitUnderZone(s, s.currentSprite), 8,
                () -> hitUnderZone(s, (s.currentSprite + 1) % s.spriteRange));
    }

    // the first row, holding enemy in the player's lane, reaches the player
    static void rowOnPlayer(ShooterScene s, int enemy) {
        s.slotActive[0] = true;
        s.enemySlots[0][s.lane] = enemy;
        // For example, a player centred at y 150 with a 20-pixel sprite and 16-pixel tiles gives
        // (150 - 10 - 8) << 8, the offset for 132.
        s.slotOffsets[0] = ((s.playerPos.y >> 8) - (s.playerSprite.getTileHeight() >> 1) - (s.tileSize.y >> 1)) << 8;
    }

    @Test
    public void lanesWinAndLose() throws Exception {
        ShooterScene s = (ShooterScene) play(1);
        assertWonThenLost(() -> {
            s.slotActive[0] = true;
            // Row 0 one pixel below the viewport has passed, and with skipMode that wins the
            // round. Sprite 19 in the player's lane then loses it.
            s.slotOffsets[0] = (BaseScreen.viewport.height + 1) << 8;
        }, 12, () -> rowOnPlayer(s, 19));
    }

    static void shotAtFirstCorner(BossScene s) {
        TileSheet shot = game.options.getLoadedEntry(30);
        s.states[0] = 1;
        s.aliveCount = 1;
        s.stateTimer = 0;
        // Centres shot 0 on spawn point 0, with one shot alive and the state timer at 0.
        s.positions[0].x = (s.spawnPoints[0].x - (shot.getWidth() >> 1)) << 8;
        s.positions[0].y = (s.spawnPoints[0].y - (shot.getHeight() >> 1)) << 8;
    }

    @Test
    public void cornersWinAndLose() throws Exception {
        BossScene s = (BossScene) play(2);
        assertWonThenLost(() -> {
            shotAtFirstCorner(s);
            press(KEY_1);
        }, 9, () -> {
            s.states[0] = 1;
            // Moving the shot off the left edge counts as a shot that gets away.
            s.positions[0].x = -100 << 8;
        });
    }

    static void arrowAtTopTarget(BattleStage s, int state) {
        // No arrows are left to spawn, and arrow 0 in lane 0 is centred on the top target.
        s.spawnsLeft = 0;
        s.itemFrames[0] = 2;
        s.lanes[0] = 0;
        s.directions[0] = 1;
        s.states[0] = state;
        s.positions[0].x = (s.targets[0].x - (s.arrowSprite.getTileWidth() >> 1)) << 8;
        s.positions[0].y = (s.targets[0].y - (s.arrowSprite.getTileHeight() >> 1)) << 8;
    }

    @Test
    public void arrowsWinAndLose() throws Exception {
        BattleStage s = (BattleStage) play(3);
        assertWonThenLost(() -> {
            arrowAtTopTarget(s, 1);
            press(KEY_2);
        }, 10, () -> {
            arrowAtTopTarget(s, 0);
            // One pixel past the right edge counts as an arrow that got past.
            s.positions[0].x = (BaseScreen.painter.getWidth() + 1) << 8;
        });
    }

    @Test
    public void playerChangesArrowsLookAndRules() throws Exception {
        int[] modes = {22, 24, 25};
        int[] hitStates = {3, 2, 4};
        for (int i = 0; i < 3; i++) {
            BattleStage s = (BattleStage) play(3);
            // Each player's round gets the mode from MODES in order, and player 0 uses target
            // sheet 41 while the others use 36.
            assertEquals(modes[i], BaseScreen.mode);
            assertSame(game.options.getLoadedEntry(i == 0 ? 41 : 36), s.targetSprite);
            run(() -> {
                // Mode 22 hits from state 1 and the other modes from state 0, moving it to 3, 2 or
                // 4.
                arrowAtTopTarget(s, s.mode == 22 ? 1 : 0);
                press(KEY_2);
            });
            frames(1);
            assertEquals(hitStates[i], s.states[0]);
            tap(RIGHT_SOFT);
            // Item 4 moves to the next player; after three picks it wraps to player 0.
            pick(4);
        }
        assertEquals(0, game.player);
    }

    @Test
    public void soundAndBestSurviveARestart() throws Exception {
        // Turns sound off, which is saved at once.
        pick(5);
        assertFalse(game.soundOn);
        MenuScreen s = (MenuScreen) play(0);
        run(() -> {
            BaseScreen.score = 1234567;
            // A wrong target ends the round, so best takes this score.
            hitUnderZone(s, (s.currentSprite + 1) % s.spriteRange);
        });
        waitFor(() -> game.view == Game.GAME_OVER);
        assertEquals(1234567, game.best);
        restart();
        assertFalse(game.soundOn);
        assertEquals(1234567, game.best);
        // Turns sound back on for the tests that follow.
        pick(5);
        assertTrue(game.soundOn);
    }

    @Test
    public void helpScrolls() throws Exception {
        pick(6);
        int[] top = screenshot();
        tap(KEY_8);
        // Key 8 scrolls the help down, and key 2 must restore exactly the first image.
        assertFalse(java.util.Arrays.equals(top, screenshot()));
        tap(KEY_2);
        assertArrayEquals(top, screenshot());
    }

    // records the text a panel draws, line by line
    static class TextLines extends Graphics {
        final List<String> lines = new ArrayList<>();

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }

        public void drawString(String text, int x, int y, int anchor) {
            lines.add(text);
        }
    }

    static int[] number(int x, int align) throws Exception {
        // Draws 42 in the number sheet's digits on a black 40x10 image and returns its pixels.
        Image image = Image.createImage(40, 10);
        Painter painter = new Painter(AGE_App.canvas);
        run(() -> {
            painter.setGraphics(image.getGraphics());
            painter.setColor(0);
            painter.fillRect(0, 0, 40, 10);
            painter.drawNumber(BaseScreen.background, 42, 1, x, 0, align);
        });
        int[] pixels = new int[400];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 10);
        return pixels;
    }

    @Test
    public void numberAlignedRightEndsAtX() throws Exception {
        // two digits of 5 pixels and a gap of 1
        assertArrayEquals(number(19, 0), number(30, 1));
    }

    static List<String> wrapped(String text, int width) throws Exception {
        PanelGroup panel = new PanelGroup();
        // The tall panel keeps every wrapped line on screen, so all of them are recorded.
        panel.bounds.set(0, 0, width, 1000);
        Painter painter = new Painter(AGE_App.canvas);
        TextLines graphics = new TextLines();
        run(() -> {
            panel.wrap(text, AGE_App.canvas.getFont(0));
            painter.setGraphics(graphics);
            panel.paint(painter);
        });
        return graphics.lines;
    }

    @Test
    public void panelBreaksAtBarsAndInsideLongWords() throws Exception {
        // A bar breaks the line even where the text would fit. A word wider than the panel is
        // split into pieces that join back to the word, each narrower than 40.
        assertEquals(Arrays.asList("one", "two words"), wrapped("one|two words", 150));
        String word = "abcdefghijklmnopqrstuvwxyz";
        List<String> lines = wrapped(word, 40);
        assertTrue(lines.size() > 1);
        assertEquals(word, String.join("", lines));
        for (String line : lines) {
            assertTrue(line, AGE_App.canvas.getFont(0).textWidth(line) < 40);
        }
    }

    @Test
    public void targetsLoseOnlyWhenAWantedTargetGetsAway() throws Exception {
        MenuScreen s = (MenuScreen) play(0);
        run(() -> {
            // With delay set high, only the target placed here moves during the test.
            s.delay = 100000;
            s.activeFlags[0] = true;
            s.spriteIds[0] = (s.currentSprite + 1) % s.spriteRange;
            s.targets[0].x = (BaseScreen.painter.getWidth() + 1) << 8;
        });
        frames(2);
        // A wrong target that leaves past the right edge is dropped, and the state stays 98.
        assertFalse(s.activeFlags[0]);
        assertEquals(98, BaseScreen.state);
        run(() -> {
            s.activeFlags[0] = true;
            s.spriteIds[0] = s.currentSprite;
            s.targets[0].x = (BaseScreen.painter.getWidth() + 1) << 8;
        });
        frames(2);
        // A wanted target that gets away sets the state to 99.
        assertEquals(99, BaseScreen.state);
    }

    @Test
    public void lanesBonusScoresWithoutEndingTheRound() throws Exception {
        ShooterScene s = (ShooterScene) play(1);
        run(() -> {
            s.spawnDelay = 100000;
            // Sprite 20 under the player is caught: its slot is cleared, the score gains 25 and
            // the state stays 98.
            rowOnPlayer(s, 20);
        });
        frames(2);
        assertEquals(0, s.enemySlots[0][s.lane]);
        assertEquals(25, BaseScreen.score);
        assertEquals(98, BaseScreen.state);
    }

    @Test
    public void lanesRowsShiftAndKeepOneFireball() throws Exception {
        ShooterScene s = (ShooterScene) play(1);
        run(() -> {
            s.spawnDelay = 100000;
            for (int i = 0; i < 5; i++) {
                s.slotActive[i] = true;
                s.slotOffsets[i] = 0;
                Arrays.fill(s.enemySlots[i], 0);
            }
            // Row 0 has passed, so the rows shift: slot 3 takes a row and slot 4 is left empty.
            s.slotOffsets[0] = (BaseScreen.viewport.height + 1) << 8;
        });
        frames(1);
        assertTrue(s.slotActive[3]);
        assertFalse(s.slotActive[4]);
        // a new row replaces a second fireball where it stands
        run(() -> {
            s.slotActive[2] = s.slotActive[3] = false;
            s.enemySlots[0][0] = 19;
            s.enemySlots[1][2] = 19;
            s.spawnDelay = 0;
            // Forces a new row at once while two fireballs stand. The new row puts 24 where the
            // second one was.
            s.spawnTimer = -1;
        });
        frames(1);
        assertTrue(s.slotActive[2]);
        assertEquals(24, s.enemySlots[1][2]);
    }

    @Test
    public void cornersKeyHitsOnlyItsOwnCorner() throws Exception {
        BossScene s = (BossScene) play(2);
        run(() -> {
            shotAtFirstCorner(s);
            // Key 57 is the 9 key, not corner 0's key, so the shot stays in state 1 and nothing is
            // scored.
            press(57);
        });
        frames(1);
        assertEquals(1, s.states[0]);
        assertEquals(0, BaseScreen.score);
    }

    @Test
    public void pauseFreezesTheRound() throws Exception {
        MenuScreen s = (MenuScreen) play(0);
        // pauseApp sets the pause, and startApp leaves it set because onResume does nothing.
        run(() -> game.pauseApp());
        int delay = s.delay;
        run(() -> game.startApp());
        frames(5);
        assertTrue(BaseScreen.paused);
        assertEquals(delay, s.delay);
        // The left soft key resumes play, after which delay counts down again.
        tap(LEFT_SOFT);
        assertFalse(BaseScreen.paused);
        assertTrue(s.delay < delay);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        run(() -> {
            // Item 7 exits.
            game.menu.setSelectedIndex(7);
            press(KEY_5);
        });
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
        // Brings up a new MIDlet so later tests have a running game.
        restart();
    }
}

/*
 * The MIDlet that starts the program: it loads the pack, shows the main menu, and runs the four
 * games, the help text, the pause and the game-over view. Sound on/off and the best score are kept
 * with AGE_App.saveData.
 */
package unnamed;

import age.AGE_App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Runs the program as a small state machine on view, which decides how key releases, frame updates
 * and drawing are handled. onStart reads the sound setting and best score from saved data and
 * starts loading slot 0. When that completes, onLoadComplete stores the shared sheet that numbers
 * are drawn with and opens the menu. Picking a game loads slot game + 1, whose completion builds
 * the matching screen and starts round 1. update then chains won rounds and ends on a loss, and
 * leaveGame frees the game's slot before the menu returns.
 */
public final class Game extends AGE_App {
    static final int LOADING = 0;
    static final int MENU = 1;
    static final int PLAYING = 2;
    static final int GAME_OVER = 3;
    static final int HELP = 4;

    // the modes the screens branch on, one for each player
    private static final int[] MODES = {22, 24, 25};

    public Options options;
    public ListMenu menu = new ListMenu();
    public PanelGroup help = new PanelGroup();
    public BaseScreen screen;
    /**
     * Starts at LOADING, so update does nothing and render shows the progress bar until slot 0 has
     * completed.
     */
    public int view = LOADING;
    /**
     * Menu item 0 to 3 of the chosen game; its resource slot is always game + 1, both when loading
     * and when releasing.
     */
    public int game;
    /**
     * Last picked menu item; openMenu selects it again, so the cursor stays where the player left
     * it after help, a game or a toggle.
     */
    public int selected;
    /**
     * Index into MODES, cycled by menu item 4 and passed to each round through startRound.
     */
    public int player;
    public boolean soundOn = true;
    public int best;

    public void onStart() {
        byte[] data = AGE_App.loadData();
        if (data != null) {
            // Fields are read in the order savePrefs writes them. A failure keeps whatever was
            // read before it: data holding only the boolean sets soundOn and leaves best at 0.
            try {
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                soundOn = input.readBoolean();
                best = input.readInt();
            } catch (Exception ignored) {
            }
        }
        options = new Options(canvas);
        menu.wrap = true;
        menu.color = 0x3050A0;
        // A 2-pixel margin on every side of the screen.
        help.bounds.set(2, 2, painter.getWidth() - 4, painter.getHeight() - 4);
        help.textColor = 0xFFFFFF;
        help.wrap(options.getName(18), canvas.getFont(0));
        // Completion comes back through onLoadComplete with slot 0.
        canvas.startLoading(options, 0);
    }

    public void onResume() {
    }

    public void onPause() {
        // The flag is static on BaseScreen, and update skips frames while it is set. onResume does
        // nothing, so play stays frozen until key 13 arrives in the PLAYING view.
        BaseScreen.paused = true;
        canvas.stopSound();
        if (view == PLAYING) {
            canvas.setLabels(options.getName(14), options.getName(12));
        }
    }

    public void onStop() {
        savePrefs();
    }

    /**
     * Writes a boolean, then an int, the layout onStart expects. It runs on stop, on each sound
     * toggle and on each lost round.
     */
    private void savePrefs() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeBoolean(soundOn);
            output.writeInt(best);
        } catch (Exception ignored) {
        }
        AGE_App.saveData(bytes.toByteArray());
    }

    public void onLoadComplete(ResourcePack pack, int slot) {
        if (slot == 0) {
            BaseScreen.background = options.getLoadedEntry(0);
            // Cuts the sheet into 10 tiles across and 1 down; the tests expect a 50-pixel-wide
            // sheet, giving tiles 5 pixels wide.
            BaseScreen.background.setTiles(10, 1);
            openMenu();
            return;
        }
        // the layout is designed at 666x616; 1 << 23 is unity
        int scale = (int) Math.min(((long) painter.getWidth() << 23) / 666,
                ((long) painter.getHeight() << 23) / 616);
        switch (game) {
            case 0:
                screen = new MenuScreen(scale, canvas, painter, options, false);
                break;
            case 1:
                screen = new ShooterScene(scale, canvas, painter, options, false);
                break;
            case 2:
                screen = new BossScene(scale, canvas, painter, options, false);
                break;
            default:
                screen = new BattleStage(scale, canvas, painter, options, false);
                break;
        }
        // Round 1 with score 0; later rounds carry their level and score from update.
        startRound(1, 0);
        view = PLAYING;
        canvas.setLabels(null, options.getName(12));
    }

    /**
     * The player's mode picks the look and rules the screen uses. Sound 0 plays at the start of
     * every round, won ones included.
     */
    private void startRound(int level, int score) {
        screen.reset(MODES[player], level, score, soundOn);
        BaseScreen.playSound(0);
    }

    private void openMenu() {
        view = MENU;
        // The list is laid out again and refilled on every call, with a 10-pixel margin. Item ids
        // are 0 to 3 for the games, 4 player, 5 sound, 6 help and 7 exit.
        menu.initLayout(8, canvas.getFont(1), new Rect(10, 10, painter.getWidth() - 20, painter.getHeight() - 20));
        for (int i = 0; i < 4; i++) {
            menu.addItem(options.getName(i), i, null);
        }
        // Text 4 + player names the current player, and text 7 or 8 shows the current sound state.
        menu.addItem(options.getName(4 + player), 4, null);
        menu.addItem(options.getName(soundOn ? 7 : 8), 5, null);
        menu.addItem(options.getName(9), 6, null);
        menu.addItem(options.getName(10), 7, null);
        menu.setSelectedIndex(selected);
        canvas.setLabels(options.getName(11), options.getName(10));
    }

    private void select(int item) {
        selected = item;
        switch (item) {
            case 4:
                // Cycles 0, 1, 2 and back to 0, and the menu is rebuilt so item 4 shows the new
                // name.
                player = (player + 1) % MODES.length;
                openMenu();
                break;
            case 5:
                soundOn = !soundOn;
                // Saved at once, so the setting lasts even without a clean stop.
                savePrefs();
                openMenu();
                break;
            case 6:
                view = HELP;
                help.reset();
                canvas.setLabels(null, options.getName(12));
                break;
            case 7:
                exit();
                break;
            default:
                // Items 0 to 3 land here. The screen is built only when this slot finishes
                // loading, in onLoadComplete.
                game = item;
                view = LOADING;
                canvas.setLabels(null, null);
                canvas.startLoading(options, game + 1);
                break;
        }
    }

    /**
     * Stops the sound, drops the screen and frees the game's slot; slot 0 stays loaded, so the
     * menu and its number sheet still work.
     */
    private void leaveGame() {
        canvas.stopSound();
        screen = null;
        options.releaseTask(game + 1);
        openMenu();
    }

    public boolean onKeyReleased(int key) {
        switch (view) {
            case MENU:
                // Key 14 exits from the menu without going through the list.
                if (key == 14) {
                    exit();
                    return true;
                }
                int item = menu.handleKey(key);
                if (item >= 0) {
                    select(item);
                }
                // The key counts as handled unless handleKey returned -2.
                return item != -2;
            case PLAYING:
                if (key == 14) {
                    leaveGame();
                } else if (BaseScreen.paused && key == 13) {
                    BaseScreen.paused = false;
                    canvas.setLabels(null, options.getName(12));
                }
                return true;
            case GAME_OVER:
                // Any key leaves the game-over view.
                leaveGame();
                return true;
            case HELP:
                if (key == 14) {
                    openMenu();
                    return true;
                }
                // Other keys go to the help panel, which can scroll the text.
                return help.onKey(key);
        }
        return false;
    }

    public void update(int frameDelta) {
        if (view != PLAYING || BaseScreen.paused) {
            return;
        }
        screen.update(frameDelta);
        // The screen reports the round's end through BaseScreen's static state. A win starts the
        // next round with the level and score left there.
        if (BaseScreen.isOver()) {
            if (BaseScreen.isWon()) {
                startRound(BaseScreen.level, BaseScreen.score);
            } else {
                // best is raised before saving, so a new high score survives a restart.
                best = Math.max(best, BaseScreen.score);
                savePrefs();
                view = GAME_OVER;
                canvas.setLabels(null, options.getName(12));
            }
        }
    }

    public void render() {
        painter.setColor(0);
        painter.fillRect(0, 0, painter.getWidth(), painter.getHeight());
        TextRenderer font = canvas.getFont(1);
        int x = painter.getWidth() >> 1;
        int y = painter.getHeight() >> 1;
        // Runs in every view while any slot is loading, so a game's load also shows the bar. At
        // 50% on a 176-pixel screen the fill is (176 - 44) * 50 / 100 = 66 pixels.
        if (canvas.getLoadProgress() < 100) {
            painter.setColor(0xFFFFFF);
            painter.drawRect(20, y - 5, painter.getWidth() - 40, 10);
            painter.fillRect(22, y - 3, (painter.getWidth() - 44) * canvas.getLoadProgress() / 100, 6);
            return;
        }
        switch (view) {
            case MENU:
                menu.render(painter);
                break;
            case PLAYING:
                screen.paint(BaseScreen.paused);
                if (BaseScreen.paused) {
                    font.draw(painter, options.getName(13), x, y, 2);
                }
                break;
            case GAME_OVER:
                // Draws the last frame of the round as paused, then the lines from text 15 to 17,
                // with the score and best score drawn from the number sheet.
                screen.paint(true);
                font.draw(painter, options.getName(15), x, y - 3 * font.getLineHeight(), 2);
                font.draw(painter, options.getName(16), x, y - font.getLineHeight(), 2);
                painter.drawNumber(BaseScreen.background, BaseScreen.score, 1, x, y, 2);
                font.draw(painter, options.getName(17), x, y + font.getLineHeight(), 2);
                painter.drawNumber(BaseScreen.background, best, 1, x, y + 2 * font.getLineHeight(), 2);
                break;
            case HELP:
                help.paint(painter);
                break;
        }
    }
}

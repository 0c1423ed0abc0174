/*
 * Holds all game state in static fields shared by every screen, so whichever instance ran reset
 * last sets the state for all of them. A subclass paints and advances. tick runs the end-of-round
 * timer, waits on the end sound while transitioning, and then calls advance while stopped. isOver
 * reports when a round in state 99 or 100 has finished.
 */
package unnamed;

/**
 * Base class for a well behaved paintable entity
 */
public abstract class BaseScreen {

    public static GameCanvas canvas;
    public static Painter painter;
    public static Options options;
    public static TileSheet background;
    public static MersenneTwister random;
    public static Point origin;
    public static boolean paused = false;
    public static boolean soundOn;
    public static int score;
    public static Rect viewport;
    public static int speedScale;
    public static int level;
    public static int targetCount;
    public static int state;
    public static int defaultState = 98;
    public static boolean stopped;
    public static int timer;
    public static int timeLimit;
    public static boolean transitioning;
    public static int mode;
    public static int nextState;
    public static boolean skipMode;

    /**
     * The shifts treat speedScale as a factor with 1<<23 as unity, and 0x400000, half of that,
     * rounds to nearest; with speedScale 1<<23, origin stays 666 by 616. The viewport uses the
     * painter's height except on canvases shorter than 84 pixels.
     */
    public BaseScreen(GameCanvas c, Painter r, Options o, boolean skip, int scale) {

        canvas = c;
        painter = r;
        options = o;
        speedScale = scale;
        origin = new Point(666, 616);
        origin.x = (origin.x * speedScale + 0x400000) >> 23;
        origin.y = (origin.y * speedScale + 0x400000) >> 23;
        skipMode = skip;
        viewport = new Rect(r.getViewport().x, r.getViewport().y, r.getViewport().width,
                (c.getCanvasHeight() < 84) ? c.getCanvasHeight() : r.getHeight());
        random = new MersenneTwister();
        random.setSeed(System.currentTimeMillis());
        level = 1;
    }

    /**
     * background is passed to drawNumber for the score and for targetCount, and its height sizes
     * the two stacked boxes, so it must be assigned before this runs.
     */
    public static void drawHud() {

        painter.drawBevelBox(0, 0, 35,
                background.getHeight() + 5,
                Painter.packRgb(64, 64, 64), false);

        painter.drawBevelBox(0, background.getHeight() + 5, 15,
                background.getHeight() + 5,
                Painter.packRgb(64, 64, 64), false);

        painter.drawNumber(background, score, 6, 3, 2, 0);
        painter.drawNumber(background, targetCount, 2, 3,
                background.getHeight() + 7, 0);
    }

    /**
     * True only once the timer is below 0 in state 99 or 100 and stopped is clear, so a win also
     * waits for advance to clear stopped.
     */
    public static boolean isOver() {

        if (stopped)
            return false;

        if (timer < 0) {
            if ((state == 100) || (state == 99))
                return true;
        }

        return false;
    }

    public static boolean isWon() {

        return state == 100;
    }

    /**
     * Plays the sound that options maps index to, only when the canvas has soft keys and sound is on,
     * and returns playSound's result; otherwise returns 0.
     */
    public static int playSound(int index) {

        if (canvas.hasSoftKeys() && soundOn) {
            return canvas.playSound(options.getSoundId(index));
        }
        return 0;
    }

    /**
     * State 99 plays sound 1 and state 100 plays sound 3; the result is true when playSound returned
     * 0, which it always does with sound off. Other values give false.
     */
    public static boolean playEndSound(int endState) {

        switch (endState) {
            case 99:
                if (playSound(1) == 0)
                    return true;
                break;
            case 100:
                if (playSound(3) == 0)
                    return true;
                break;
            default:
                break;
        }
        return false;
    }

    public void drawCentered(TileSheet bitmap) {

        painter.drawImage(bitmap,
                (viewport.width - bitmap.getWidth()) >> 1,
                (viewport.height - bitmap.getHeight()) >> 1);
    }

    /**
     * State 100 expires the timer at once, while 99 counts down, taking 1000 delta units from
     * reset's value. After expiry, every tick retries playEndSound until it returns true; only then,
     * and only while stopped, does advance run.
     */
    public void tick(int delta, int endState) {

        if (endState == 100)
            timer = -1;
        else
            timer -= delta;
        if (timer < 0) {
            if (transitioning) {
                transitioning = !playEndSound(endState);
            } else {
                if (stopped)
                    advance(delta);
            }
        }
    }

    public void reset(int type, int lvl, int points, boolean sound) {

        BaseScreen.stopped = false;
        BaseScreen.mode = type;
        BaseScreen.score = points;
        BaseScreen.level = lvl;
        BaseScreen.state = 98;
        BaseScreen.nextState = 98;
        BaseScreen.soundOn = sound;
        BaseScreen.transitioning = false;
        BaseScreen.paused = false;
        BaseScreen.timer = 1000;
    }

    public abstract void paint(boolean redraw);

    public abstract void advance(int delta);

    public abstract void update(int delta);
}

/*
 * Runs the game as one repeating frame step. run merges the key bits that the key callbacks
 * gathered and reports releases to the AGE_App. It then advances any pending ResourcePack load,
 * sleeps off the frame delay, calls update with the capped elapsed time and repaints. Finally it
 * requeues itself with callSerially. start must run once to show the canvas and launch the loop;
 * pause keeps the loop ticking without game work, and stop ends it.
 */
package unnamed;

import age.AGE_App;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Minimum time between frame starts; run sleeps off the remainder.
     */
    public int frameDelayMs = 33;
    /**
     * Cap on the elapsed time passed to update, so a 500 ms stall reaches the game as a 200 ms
     * step.
     */
    public int maxFrameStep = 200;

    private AGE_App app;
    private Painter renderer;
    private TextRenderer smallFont;
    private TextRenderer normalFont;
    private TextRenderer largeFont;

    private ResourcePack loader;
    /**
     * Task index handed to the loader's stepLoad and getLoadPercent; -1 while no load is active.
     */
    private int pendingSlot = -1;
    /**
     * Makes the first pollLoader after startLoading do nothing, so one frame is updated and
     * repainted before loading work begins.
     */
    private boolean loaderStarting;

    /**
     * Bitmasks indexed by mapKey results. heldKeys is what the game sees. pressedKeys and
     * releasedKeys collect callback events between frames. staleReleases collects releases whose
     * press had not yet reached heldKeys.
     */
    private int heldKeys;
    private int pressedKeys;
    private int releasedKeys;
    private int staleReleases;

    /**
     * Height of the soft-key bar; getPlayHeight subtracts it even when no labels are set.
     */
    private int statusBarHeight;
    private String leftLabel;
    private String rightLabel;

    private long lastFrameTime;
    private boolean firstShow;
    private boolean paused;
    private boolean stopped;
    private boolean wasHidden;

    private Vector sounds;
    private Sound currentSound;

    public GameCanvas(AGE_App midlet) {
        app = midlet;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        staleReleases = 0;
        smallFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        normalFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        largeFont = new TextRenderer(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        statusBarHeight = smallFont.getLineHeight() + 2;
        sounds = new Vector();
        stopped = false;
        firstShow = true;
        lastFrameTime = System.currentTimeMillis();
    }

    public void setRenderer(Painter renderer) {
        this.renderer = renderer;
    }

    public void run() {
        if (!paused) {
            heldKeys |= pressedKeys;

            // report every held key that went up during this frame
            for (int i = 1; i < 19; i++) {
                if ((heldKeys & (releasedKeys | staleReleases) & (1 << i)) != 0) {
                    app.onKeyReleased(i);
                }
            }

            heldKeys &= ~releasedKeys;

            // After stop, releases are still reported, but no callSerially is queued, so the loop
            // ends here.
            if (stopped) {
                return;
            }

            pollLoader();

            long now = System.currentTimeMillis();
            long elapsed = now - lastFrameTime;

            // Re-measures after sleeping because the sleep may run long; an interrupted sleep
            // keeps the earlier measurement.
            if (elapsed < frameDelayMs) {
                try {
                    Thread.sleep(frameDelayMs - elapsed);
                    now = System.currentTimeMillis();
                    elapsed = now - lastFrameTime;
                } catch (Exception ignored) {
                }
            }

            lastFrameTime = now;

            // A Sound in state 1 is treated as finished, which lets playSound start another.
            if (currentSound != null && currentSound.getState() == 1) {
                currentSound = null;
            }

            app.update(Math.min((int) elapsed, maxFrameStep));
            repaint();

            // Stale releases are cleared only after update. A key pressed and released within one
            // frame has its release reported above, yet it still reads as held for this one
            // update.
            heldKeys &= ~staleReleases;
            pressedKeys = 0;
            releasedKeys = 0;
            staleReleases = 0;
        }

        // Requeued even while paused, so resuming needs no new thread.
        Display.getDisplay(app).callSerially(this);
    }

    public int getCanvasWidth() {
        return getWidth();
    }

    public int getPlayHeight() {
        return getHeight() - statusBarHeight;
    }

    public int getCanvasHeight() {
        return getHeight();
    }

    public void setLabels(String newLeftLabel, String newRightLabel) {
        leftLabel = newLeftLabel;
        rightLabel = newRightLabel;
    }

    public boolean hasSoftKeys() {
        return true;
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean isAlwaysVisible() {
        return true;
    }

    /**
     * Returns 0 when playback starts. Returns 1 for a negative index, a sound still current, or a
     * failed lookup or play, such as an out-of-range index or a slot cleared by unloadSound.
     */
    public int playSound(int index) {
        if (index < 0 || isSoundPlaying()) {
            return 1;
        }
        try {
            currentSound = (Sound) sounds.elementAt(index);
            currentSound.play(1);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    public int stopSound() {
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
        return 0;
    }

    public boolean isSoundPlaying() {
        return currentSound != null;
    }

    /**
     * Reads the whole resource into memory and returns its index in sounds, which serves as its
     * handle. A missing resource, a read error or a path not ending in .wav gives -1.
     */
    public int loadSound(String resourcePath) {
        InputStream stream = getClass().getResourceAsStream(resourcePath);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            int value;
            while ((value = stream.read()) != -1) {
                output.write(value);
            }
            stream.close();
        } catch (Exception e) {
            return -1;
        }
        if (resourcePath.endsWith(".wav")) {
            Sound sound = new Sound(output.toByteArray(), 5);
            sound.setGain(200);
            sounds.addElement(sound);
            return sounds.size() - 1;
        }
        return -1;
    }

    public void unloadSound(int index) {
        if (index < 0) {
            return;
        }
        // Nulled rather than removed, so later handles keep their indexes.
        sounds.setElementAt(null, index);
    }

    /**
     * setRenderer must have been called first; the Painter holds the Graphics only during this
     * call.
     */
    public void paint(Graphics graphics) {
        renderer.setGraphics(graphics);
        app.render();
        if (leftLabel != null || rightLabel != null) {
            graphics.setColor(0);
            graphics.fillRect(0, getPlayHeight(), getCanvasWidth(), statusBarHeight);
            smallFont.draw(renderer, leftLabel, 1, getPlayHeight() + 1, 0);
            smallFont.draw(renderer, rightLabel, getCanvasWidth() - 1, getPlayHeight() + 1, 1);
        }
        renderer.setGraphics(null);
    }

    // maps device key codes to the game's key bit indexes
    private int mapKey(int keyCode) {
        // -7 and -6 map to 14 and 13, and FIRE also gives 13. Unmapped codes give 0, a bit that
        // the release loop in run never reports.
        switch (keyCode) {
            case -7:
                return 14;
            case -6:
                return 13;
            case KEY_POUND:
                return 11;
            case KEY_STAR:
                return 12;
            case KEY_NUM0:
                return 10;
            case KEY_NUM1:
                return 1;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 3;
            case KEY_NUM4:
                return 4;
            case KEY_NUM5:
                return 5;
            case KEY_NUM6:
                return 6;
            case KEY_NUM7:
                return 7;
            case KEY_NUM8:
                return 8;
            case KEY_NUM9:
                return 9;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        return 15;
                    case LEFT:
                        return 17;
                    case RIGHT:
                        return 18;
                    case DOWN:
                        return 16;
                    case FIRE:
                        return 13;
                }
                return 0;
        }
    }

    public void keyPressed(int keyCode) {
        int mask = 1 << mapKey(keyCode);
        pressedKeys |= mask;
    }

    public void keyReleased(int keyCode) {
        int mask = 1 << mapKey(keyCode);
        // A release whose press has not yet reached heldKeys goes to staleReleases, so the press
        // still counts for one frame.
        if ((heldKeys & mask) != 0) {
            releasedKeys |= mask;
        } else {
            staleReleases |= mask;
        }
    }

    public boolean isKeyHeld(int keyCode) {
        return (heldKeys & (1 << keyCode)) > 0;
    }

    public TextRenderer getFont(int id) {
        switch (id) {
            case 1:
                return normalFont;
            case 2:
                return largeFont;
            default:
                return smallFont;
        }
    }

    /**
     * Ignored while a load is active, until onLoadComplete.
     */
    public void startLoading(ResourcePack pack, int slotIndex) {
        if (loader == null) {
            loaderStarting = true;
            loader = pack;
            pendingSlot = slotIndex;
        }
    }

    private void pollLoader() {
        if (loader == null) {
            return;
        }
        if (loaderStarting) {
            loaderStarting = false;
            return;
        }
        long now = System.currentTimeMillis();
        // Steps at least once, then keeps stepping for up to 100 ms per frame. It stops early at
        // 100 percent or when paused.
        do {
            loader.stepLoad(pendingSlot);
        } while (loader.getLoadPercent(pendingSlot) != 100
                && System.currentTimeMillis() - now < 100L
                && !paused);
        if (loader.getLoadPercent(pendingSlot) == 100) {
            // The loader is cleared before the callback, so onLoadComplete may start another load.
            ResourcePack finishedLoader = loader;
            int finishedSlot = pendingSlot;
            loader = null;
            pendingSlot = -1;
            app.onLoadComplete(finishedLoader, finishedSlot);
        }
    }

    public int getLoadProgress() {
        if (loader != null) {
            return loader.getLoadPercent(pendingSlot);
        }
        return 100;
    }

    public void stop() {
        stopped = true;
        app.onStop();
    }

    public void pause() {
        paused = true;
        app.onPause();
    }

    public void start() {
        // The first call shows the canvas, calls onStart and starts a thread that runs one step;
        // that step then chains itself. Later calls only call onResume.
        if (firstShow) {
            Display.getDisplay(app).setCurrent(this);
            firstShow = false;
            app.onStart();
            new Thread(this).start();
        } else {
            app.onResume();
        }
        // Clearing key state and restamping the frame time keep pre-pause keys from sticking. It
        // also keeps the paused interval out of the next elapsed value.
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        staleReleases = 0;
        paused = false;
        lastFrameTime = System.currentTimeMillis();
    }

    public void hideNotify() {
        wasHidden = true;
        pause();
    }

    public void showNotify() {
        // Only a show that follows hideNotify resumes, so the first show does not call start
        // again.
        if (wasHidden) {
            wasHidden = false;
            start();
        }
    }
}

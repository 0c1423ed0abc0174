/*
 * Base MIDlet that builds one shared canvas and painter, registers the painter as the canvas
 * renderer, and forwards the MIDlet start, pause and destroy callbacks to the canvas. Subclasses
 * supply the game hooks. The two static helpers keep a single byte array in a record store named
 * "prefs".
 */
package age;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;
import unnamed.Painter;
import unnamed.ResourcePack;

/**
 * Base MIDlet class for the application
 */
public abstract class AGE_App extends MIDlet {

    public static Painter painter;
    public static GameCanvas canvas;

    public AGE_App() {

        canvas = new GameCanvas(this);
        painter = new Painter(canvas);
        canvas.setRenderer(painter);
    }

    public void startApp() {

        canvas.start();
    }

    public void pauseApp() {

        canvas.pause();
    }

    public void destroyApp(boolean uncond) {

        canvas.stop();
    }

    /**
     * Runs the destroy path before notifyDestroyed, so the canvas is stopped before the MIDlet
     * ends.
     */
    public void exit() {

        destroyApp(true);
        notifyDestroyed();
    }

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract boolean onKeyReleased(int key);

    public abstract void update(int frameDelta);

    public abstract void render();

    public abstract void onLoadComplete(ResourcePack pack, int command);

    /**
     * Overwrites record 1 once the store holds any record and adds it otherwise, so the store
     * keeps one blob; any exception is swallowed and the data is simply not saved.
     */
    public static void saveData(byte[] data) {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1 when the store has records, and null when it is empty or an exception is
     * thrown.
     */
    public static byte[] loadData() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("prefs", true);
            byte[] data = null;
            if (recordStore.getNumRecords() > 0)
                data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            return data;
        } catch (Exception e) {
        }

        return null;
    }
}

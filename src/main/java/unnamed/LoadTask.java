package unnamed;

/**
 * One loading slot of a ResourcePack: the pack entries and sounds it loads, and how many of each
 * are loaded so far.
 */
public final class LoadTask {
    public int[] imageIndexes;
    public int imageCount;
    public int loadedImages;

    public int[] soundIndexes;
    public int soundCount;
    public int loadedSounds;

    private ResourcePack pack;

    public LoadTask(ResourcePack pack, int[] imageIndexes, int[] soundIndexes) {
        this.pack = pack;
        this.imageIndexes = imageIndexes;
        this.soundIndexes = soundIndexes;
        imageCount = imageIndexes.length;
        soundCount = soundIndexes.length;
    }

    /**
     * Frees what the slot loaded and sets its counts back to 0, so the slot can load again.
     */
    public void release() {
        for (int i = 0; i < loadedImages; i++) {
            pack.entries[imageIndexes[i]].releaseImage();
        }
        for (int i = 0; i < loadedSounds; i++) {
            pack.canvas.unloadSound(pack.soundIds[soundIndexes[i]]);
            pack.soundIds[soundIndexes[i]] = -1;
        }
        loadedImages = 0;
        loadedSounds = 0;
    }
}

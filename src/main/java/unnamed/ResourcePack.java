/*
 * Reads a packed resource made of a header word, an entry count, a table of (offset, size) pairs
 * and the encoded images. Entries are decoded into TileSheets either on demand by loadEntry or one
 * unit at a time from LoadTask lists by stepLoad. If the canvas reports isAlwaysVisible, the data
 * after the table is read into packData once; otherwise the stream is skipped forward or reopened
 * for each entry. tasks must be filled before stepLoad, getLoadPercent or the release methods run.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public abstract class ResourcePack {
    private String resourcePath;

    private int[][] entryTable;
    private byte[] packData;
    private String[] names;

    public TileSheet[] entries;
    public int[] soundIds;

    public GameCanvas canvas;
    private String[] soundFiles;
    public LoadTask[] tasks;

    /**
     * When set, an image that fails to decode counts as done instead of being retried on the next
     * step.
     */
    public boolean skipOnError = false;

    /**
     * When set, a sound that fails to load still counts as done.
     */
    public boolean skipMissingSounds = true;

    public InputStream stream;
    /**
     * Bytes of the resource consumed so far; table offsets count from the start of the resource.
     */
    public int streamPos = 0;

    public ResourcePack(String resourcePath, GameCanvas canvas, String[] names, String[] soundFiles) {
        this.canvas = canvas;
        this.resourcePath = resourcePath;
        stream = getClass().getResourceAsStream(resourcePath);
        DataInputStream input = new DataInputStream(stream);

        try {
            // pack header magic
            if (input.readInt() != 0xB000BABE)
                return;
            // Reached only when the header word matches; any later read error leaves the pack
            // partly set up without reporting it.
            int entryCount = input.readInt();
            entryTable = new int[entryCount][2];
            // The header takes 8 bytes and each table row 8 more. Three entries leave streamPos at
            // 32, so an entry at offset 40 starts at packData[8].
            streamPos = 8;

            for (int i = 0; i < entryCount; i++) {
                entryTable[i][0] = input.readInt();
                entryTable[i][1] = input.readInt();
            }
            streamPos += entryCount * 8;

            entries = new TileSheet[entryCount];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new TileSheet();
            }

            this.names = names;
            this.soundFiles = soundFiles;

            soundIds = new int[this.soundFiles.length];
            for (int i = 0; i < soundIds.length; i++) {
                soundIds[i] = -1;
            }

            if (this.canvas.isAlwaysVisible()) {
                // packData extends to the end of the last table entry.
                packData = new byte[entryTable[entryCount - 1][0] + entryTable[entryCount - 1][1] - streamPos];
                input.readFully(packData);
                stream.close();
            }
        } catch (Exception ignored) {
        }
    }

    public void releaseAll() {
        for (int i = 0; i < tasks.length; i++) {
            tasks[i].release();
        }
    }

    public void releaseTask(int taskIndex) {
        tasks[taskIndex].release();
        System.gc();
    }

    /**
     * Returns null for an entry not yet decoded, without loading it.
     */
    public TileSheet getLoadedEntry(int entryIndex) {
        return entries[entryIndex].image != null ? entries[entryIndex] : null;
    }

    public String getName(int entryIndex) {
        return names[entryIndex];
    }

    public int getSoundId(int soundIndex) {
        return soundIds[soundIndex];
    }

    public TileSheet loadEntry(int entryIndex) {
        int error = 0;

        // Decoded entries and entries of size 0 are returned as they are; a decode error returns
        // null.
        if (entries[entryIndex].image == null) {
            int size = entryTable[entryIndex][1];
            if (size > 0) {
                int offset = entryTable[entryIndex][0];

                if (canvas.isAlwaysVisible()) {
                    error = entries[entryIndex].loadImage(packData, offset - streamPos, size);
                } else {
                    byte[] buffer = new byte[size];

                    try {
                        // A later entry is reached by skipping forward, and an earlier one by
                        // reopening the resource. From streamPos 32, an entry at 100 with size 20
                        // skips 68 bytes, reads 20 and leaves streamPos at 120.
                        if (offset < streamPos) {
                            stream.close();
                            stream = getClass().getResourceAsStream(resourcePath);
                            streamPos = 0;
                        } else {
                            offset -= streamPos;
                        }

                        streamPos += offset + size;

                        // skip may cover fewer bytes than asked, so it repeats.
                        while (offset != 0) {
                            offset -= stream.skip(offset);
                        }

                        new DataInputStream(stream).readFully(buffer, 0, size);
                    } catch (Exception ignored) {
                    }

                    error = entries[entryIndex].loadImage(buffer, 0, buffer.length);
                }
            }
        }

        if (error != 0) {
            return null;
        }

        return entries[entryIndex];
    }

    /**
     * Does one unit of work per call: the next image, then, once all images are counted, the next
     * sound. Returns the image decode error or 0.
     */
    public int stepLoad(int taskIndex) {
        int error = 0;

        if (tasks[taskIndex].loadedImages < tasks[taskIndex].imageCount) {
            int entryIndex = tasks[taskIndex].imageIndexes[tasks[taskIndex].loadedImages];
            if (entries[entryIndex].image == null) {
                int size = entryTable[entryIndex][1];
                if (size > 0) {
                    int offset = entryTable[entryIndex][0];

                    if (canvas.isAlwaysVisible()) {
                        error = entries[entryIndex].loadImage(packData, offset - streamPos, size);
                    } else {
                        byte[] buffer = new byte[size];

                        try {
                            if (offset < streamPos) {
                                stream.close();
                                stream = getClass().getResourceAsStream(resourcePath);
                                streamPos = 0;
                            } else {
                                offset -= streamPos;
                            }

                            streamPos += offset + size;

                            while (offset != 0) {
                                offset -= stream.skip(offset);
                            }

                            new DataInputStream(stream).readFully(buffer, 0, size);
                        } catch (Exception ignored) {
                        }

                        error = entries[entryIndex].loadImage(buffer, 0, buffer.length);
                    }
                }

                if (skipOnError || error == 0) {
                    tasks[taskIndex].loadedImages++;
                }
            } else {
                tasks[taskIndex].loadedImages++;
            }
        } else if (tasks[taskIndex].loadedSounds < tasks[taskIndex].soundCount) {
            int soundIndex = tasks[taskIndex].soundIndexes[tasks[taskIndex].loadedSounds];
            soundIds[soundIndex] = canvas.loadSound(soundFiles[soundIndex]);
            if (skipMissingSounds || soundIds[soundIndex] != -1) {
                tasks[taskIndex].loadedSounds++;
            }
        }

        return error;
    }

    /**
     * Integer percent of images and sounds counted as done, so 3 of 4 gives 75. 100 is reached
     * only when all are done, and an empty task reports 100.
     */
    public int getLoadPercent(int taskIndex) {
        if (tasks[taskIndex].imageCount + tasks[taskIndex].soundCount > 0) {
            return (tasks[taskIndex].loadedImages + tasks[taskIndex].loadedSounds) * 100 / (tasks[taskIndex].imageCount + tasks[taskIndex].soundCount);
        }
        return 100;
    }
}

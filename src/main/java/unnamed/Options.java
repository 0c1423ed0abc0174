/*
 * Builds the resource pack from /pack.bin with the text table and sound files, then splits it into
 * five load slots. The index of each LoadTask is the slot number that Game passes to startLoading
 * and releaseTask. Slot 0 loads entry 0 and all four sounds once at start. Slots 1 to 4 each load
 * the entries of one game and no sounds, and they are freed when the game is left.
 */
package unnamed;

/**
 * The game's resource pack: the art in /pack.bin, the game's text table and its four sounds,
 * loaded in five slots. Slot 0 holds the digits and the sounds, slots 1 to 4 the art of the
 * four games.
 */
public final class Options extends ResourcePack {

    /**
     * The index matches Game's getName calls: 0 to 3 game names, 4 to 6 players, 7 and 8 sound, 9
     * to 17 labels. Entry 18 is the help text, with each bar starting a new line in PanelGroup.
     */
    private static final String[] TEXT = {
        "Targets", "Lanes", "Corners", "Arrows",
        "Player 1", "Player 2", "Player 3", "Sound on", "Sound off", "Help", "Exit",
        "Select", "Back", "Paused", "Resume", "Game over", "Score", "Best",
        "Targets: hold 5 or fire while a target like the one shown at the top is under the"
                + " marker. A wrong target, or a wanted one that gets away, ends the game."
                + "|Lanes: 4/6 or left/right change lane. Dodge the blocks, catch the bonuses"
                + " until all rows have passed."
                + "|Corners: shots fly to the four corners. Press 1, 3, 7 or 9 as a shot"
                + " reaches its corner. A shot that gets away ends the game."
                + "|Arrows: press 2/up, 4/left, 6/right or 5/down as an arrow crosses that"
                + " target. An arrow that gets past ends the game."
                + "|Player 1/2/3 changes the look and the rules. Right soft key: back to the menu."
    };

    private static final String[] SOUNDS = {"/0.wav", "/1.wav", "/2.wav", "/3.wav"};

    public Options(GameCanvas canvas) {
        super("/pack.bin", canvas, TEXT, SOUNDS);

        // Slot 0's sound list covers all four indexes of SOUNDS.
        tasks = new LoadTask[] {
            new LoadTask(this, new int[] {0}, new int[] {0, 1, 2, 3}),
            new LoadTask(this, new int[] {9, 10, 11, 12, 13, 14, 15, 16, 17, 18}, new int[0]),
            new LoadTask(this, new int[] {19, 20, 21, 22, 23, 24, 25, 26}, new int[0]),
            new LoadTask(this, new int[] {27, 28, 29, 30, 31}, new int[0]),
            new LoadTask(this, new int[] {32, 33, 34, 35, 36, 37, 38, 39, 40, 41}, new int[0])
        };
    }
}

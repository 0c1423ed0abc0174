/*
 * Word-wraps a string into a list of lines, then paints one page of them starting at topLine, with
 * a scrollbar in the right-hand padding strip when the text is longer than a page. wrap must run
 * first: it sets the font, lines, lineCount and linesPerPage that paint and onKey read, and paint
 * draws nothing until then. onKey moves topLine one line at a time, and reset returns it to the
 * top.
 */
package unnamed;

import java.util.Vector;

/**
 * A scrollable, word-wrapped text panel
 */
public final class PanelGroup {

    public Rect bounds;
    public int align;
    public int padding;
    public int borderColor;
    public int textColor;
    public int shift;
    private Vector lines = new Vector();
    private TextRenderer font = null;
    private int linesPerPage = 0;
    private int lineCount = 0;
    private int topLine = 0;

    public PanelGroup() {

        bounds = new Rect(0, 0, 0, 0);
        align = 0;
        padding = 5;
        borderColor = 0x808080;
        textColor = 0;
        shift = 0;
    }

    /**
     * Breaks lines at blanks, at a '|' marker, which is dropped from the output, or mid-word when
     * one word is wider than the line. Odd padding is first rounded down, so 5 becomes 4. Always
     * returns 0.
     */
    public int wrap(String text, TextRenderer ren) {
        
        if (padding % 2 != 0)
            padding--;

        font = ren;
        // average character width from a sample of 16 characters
        final int charSize = font.textWidth("ABCWMabcwm.'0123") >> 4;
        final int lineHeight = font.getLineHeight();
        int lineStart, lineWidth, widthPx = bounds.width - padding - 1;
        int lastPos, nextPos;

        if (widthPx < charSize * 2)
            widthPx = charSize * 2;

        // below this many characters a line is assumed to fit without measuring
        final int maxLen = ((widthPx / charSize) * 3) >> 2;
        linesPerPage = bounds.height / lineHeight;
        final int numPos = text.length();
        lineCount = 0;
        lines.removeAllElements();

        for (lineStart = 0; lineStart < numPos; ++lineStart) {
            lineWidth = 0;
            lastPos = -1;
            nextPos = lineStart;
            // lastPos holds the last blank of the latest run of blanks, or the '|' that ends the
            // line. lineWidth stays 0 until the prefix is long enough to measure.
            while ((nextPos < numPos) && (lineWidth < widthPx)) {
                if (text.charAt(nextPos) == '|') {
                    lastPos = nextPos++;
                    break;
                }
                if (isSpace(text.charAt(nextPos))) {
                    while ((nextPos < numPos) && isSpace(text.charAt(nextPos)))
                        nextPos++;
                    lastPos = nextPos - 1;
                } else {
                    nextPos++;
                    if (maxLen < nextPos - lineStart) {
                        lineWidth = font.textWidth(text.substring(lineStart, nextPos));
                    }
                }
            }

            // On overflow, a line with no break point gives back the character that crossed the
            // width; otherwise it ends before the last blank, and any earlier blanks of that run
            // stay at the end of the line.
            if (lineWidth >= widthPx) {
                if (lastPos == -1)
                    nextPos--;
                else
                    nextPos = lastPos;
            } else if (lastPos != -1) {
                if (text.charAt(lastPos) == '|')
                    nextPos = lastPos;
            }

            lines.addElement(text.substring(lineStart, nextPos));
            ++lineCount;
            // The loop's ++lineStart then starts the next line at the character that was given
            // back, or just past the blank or '|' the line ended on.
            if ((lineWidth >= widthPx) && (lastPos == -1))
                lineStart = nextPos - 1;
            else
                lineStart = nextPos;
        }
        return 0;
    }

    public void paint(Painter painter) {

        if (font == null)
            return;

        int textX, posY = bounds.y;

        if (padding % 2 != 0)
            padding--;

        // Align 0 and unknown values use the left edge, 2 the centre and 1 the right edge, each
        // less padding; the same align value is passed to font.draw.
        if (align == 0) {
            textX = bounds.x;
        } else if (align == 2) {
            textX = bounds.x + (bounds.width >> 1) - padding;
        } else if (align == 1) {
            textX = bounds.x + bounds.width - padding - 1;
        } else {
            textX = bounds.x;
        }

        final int lineHeight = font.getLineHeight();
        for (int i = 0; (i < linesPerPage) && ((i + topLine) < lines.size()); ++i) {
            font.draw(painter, (String) lines.elementAt(topLine + i), textX, posY, align);
            posY += lineHeight;
        }

        // The scrollbar needs at least 3 columns of padding and appears only when there are more
        // lines than one page holds.
        if ((padding >= 3) && (lineCount > linesPerPage)) {
            drawScrollbar(painter,
                    bounds.x + bounds.width - padding, bounds.y, padding,
                    bounds.height, lineCount, linesPerPage, topLine);
        }
    }

    /**
     * Keys 2 and 15 scroll up and keys 8 and 16 scroll down, clamped so that the last page stays
     * full. These keys return true even at a limit; all other keys return false.
     */
    public boolean onKey(int key) {

        switch (key) {
            case 2:
            case 15:
                if (topLine > 0)
                    topLine--;
                return true;

            case 8:
            case 16:
                if ((lineCount - topLine) > linesPerPage)
                    topLine++;
                return true;
        }

        return false;
    }

    public void reset() {

        topLine = 0;
    }

    /**
     * Draws arrows size rows tall at both ends, a track between them, and a thumb whose length is
     * the page's share of the track, at least 3. Example: length 100, size 6, count 20, page 10
     * give a track of 88, a thumb of 46 and a 10-bit step of 4300, so topLine 5 puts the thumb 20
     * px below the top arrow. Once the last page shows, the thumb sits against the bottom arrow.
     */
    private void drawScrollbar(Painter painter, int x, int y, int size, int length, int count, int pageLines, int firstLine) {

        int thumbLength, trackLength;

        trackLength = length - (size << 1);
        thumbLength = (trackLength * pageLines) / (count - 1);
        if (thumbLength < 3)
            thumbLength = 3;

        // thumb step per line in 10-bit fixed point
        final int step = ((trackLength - thumbLength) << 10) / (count - pageLines);
        int barY;
        if (firstLine + pageLines >= count)
            barY = y + length - size - thumbLength;
        else
            barY = y + size + ((step * firstLine) >> 10);

        painter.setColor(textColor);
        for (int i = 0; i < size; ++i) {
            // Rows are 1, 1, 3, 3, 5... wide, so each arrow is a triangle that widens toward the
            // track.
            final int arrowWidth = ((i >> 1) << 1) + 1;
            painter.drawHLine(y + i, x + (size >> 1) - (arrowWidth >> 1) + shift, arrowWidth);
            painter.drawHLine(y + length - i - 1, x + (size >> 1) - (arrowWidth >> 1) + shift, arrowWidth);
        }
        painter.drawRect(x + shift, y + size, size + 2, trackLength);
        painter.setColor(borderColor);
        painter.fillRect(x + 1 + shift, barY, size, thumbLength);
    }

    private boolean isSpace(char ch) {

        return ((ch == ' ') || (ch == '\n') || (ch == '\r') || (ch == '\t'));
    }
}

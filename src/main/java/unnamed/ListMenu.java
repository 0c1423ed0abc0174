/*
 * Holds a fixed-capacity list of labelled items, each with an id and an optional icon, and shows a
 * window of it inside frame with a highlight bar and scroll arrows. initLayout must run first to
 * size the arrays and row geometry. addItem appends entries and may enlarge rows and widen the
 * frame. handleKey moves selected and top, and render draws the window. top is the first visible
 * index, and pageSize, kept by updateWindow, is the number of rows shown.
 */
package unnamed;

public final class ListMenu {
    private TextRenderer font;
    private int[] itemIds;
    private String[] labels;
    private TileSheet[] items;
    private int count;
    private int selected;
    private int top;
    private int rowHeight;
    private int scrollMargin;
    private int visibleRows;
    public Rect frame;
    public int color;
    public int align;
    private boolean hasScrollUp;
    private boolean hasScrollDown;
    private int pageSize;
    public boolean wrap;

    public int initLayout(int newCount, TextRenderer newFont, Rect newFrame) {
        if (newCount <= 0 || newFont == null) {
            return 1;
        }
        itemIds = new int[newCount];
        labels = new String[newCount];
        items = new TileSheet[newCount];
        frame = newFrame;
        font = newFont;
        rowHeight = font.getLineHeight() + 1;
        // Height reserved for each scroll arrow.
        scrollMargin = font.getLineHeight() >> 1;
        count = newCount;
        // Rows shrink to make room for one arrow, then for two. With a line height of 10
        // (rowHeight 11, scrollMargin 5) and a frame height of 60, eight items give 5 rows, then
        // 5, then (60-10)/11 = 4.
        visibleRows = frame.height / rowHeight;
        if (count > visibleRows) {
            visibleRows = (frame.height - scrollMargin) / rowHeight;
            if (count > visibleRows) {
                visibleRows = (frame.height - scrollMargin * 2) / rowHeight;
            }
        }
        // newCount survives only as the capacity itemIds.length; the list starts empty.
        count = 0;
        selected = 0;
        align = 0;
        return 0;
    }

    /**
     * Returns 1 once the list is full. The frame Rect is shared with the caller, and its width
     * grows to fit the label plus the icon and a 3-pixel gap.
     */
    public int addItem(String label, int id, TileSheet tileSheet) {
        if (count >= itemIds.length) {
            return 1;
        }
        itemIds[count] = id;
        labels[count] = label;
        items[count] = tileSheet;
        count++;
        int labelWidth = font.textWidth(label);
        if (tileSheet != null) {
            labelWidth += tileSheet.getWidth() + 3;
            // A taller icon enlarges every row, so the row count is recomputed against the full
            // capacity rather than the items added so far.
            rowHeight = Math.max(rowHeight, tileSheet.getHeight() + 1);
            visibleRows = frame.height / rowHeight;
            if (itemIds.length > visibleRows) {
                visibleRows = (frame.height - scrollMargin) / rowHeight;
                if (itemIds.length > visibleRows) {
                    visibleRows = (frame.height - scrollMargin * 2) / rowHeight;
                }
            }
        }
        if (labelWidth > frame.width) {
            frame.width = labelWidth;
        }
        updateWindow();
        return 0;
    }

    /**
     * Arrows appear only when items outnumber the visible rows: up when top is past 0, and down
     * when items remain below the window.
     */
    private void updateWindow() {
        hasScrollUp = false;
        hasScrollDown = false;
        pageSize = visibleRows;
        if (count > visibleRows) {
            if (top != 0) {
                hasScrollUp = true;
            }
            if (top + pageSize < count) {
                hasScrollDown = true;
            }
        }
    }

    /**
     * Keys are mapKey indexes: 2 and 15 move up, 8 and 16 move down, and 5 and 13 choose. Returns
     * -1 after a move, the item id on a choose, and -2 for any other key.
     */
    public int handleKey(int key) {
        switch (key) {
            case 2:
            case 15:
                if (selected > 0) {
                    selected--;
                    if (top > selected) {
                        top = selected;
                    }
                } else if (wrap) {
                    // Wrapping up selects the last item and scrolls so it ends the window, with
                    // top clamped at 0 for short lists.
                    selected = count - 1;
                    top = count - pageSize;
                    if (top < 0) {
                        top = 0;
                    }
                }
                updateWindow();
                return -1;
            case 8:
            case 16:
                if (selected < count - 1) {
                    selected++;
                    if (top + pageSize <= selected) {
                        top = selected - pageSize + 1;
                    }
                    if (top == 1 && pageSize < visibleRows) {
                        top++;
                    }
                } else if (wrap) {
                    top = 0;
                    selected = 0;
                }
                updateWindow();
                return -1;
            case 5:
            case 13:
                return itemIds[selected];
            default:
                break;
        }
        return -2;
    }

    public void render(Painter renderer) {
        int offsetX = frame.x;
        int offsetY = frame.y;
        int centerAdjust = 0;
        int iconX = 0;
        int textOffset = 0;

        // align 2 shifts drawing left by half the frame width and align 1 by the full width, so
        // frame.x acts as the centre or the right edge.
        if (align == 2) {
            centerAdjust = -(frame.width >> 1);
        } else if (align == 1) {
            centerAdjust = -frame.width;
        }

        // icon and text placement follow the first item that has an icon
        for (int i = 0; i < count; i++) {
            if (items[i] == null) {
                continue;
            }
            switch (align) {
                case 0:
                    iconX = offsetX;
                    textOffset = items[i].getWidth() + 2;
                    break;
                case 1:
                    iconX = offsetX - items[i].getWidth();
                    textOffset = -(items[i].getWidth() + 2);
                    break;
                case 2:
                    iconX = offsetX + centerAdjust - (items[i].getWidth() >> 1);
                    textOffset = (items[i].getWidth() >> 1) + 2;
                    break;
            }
            break;
        }

        int contentHeight = frame.height;
        if (hasScrollUp || hasScrollDown) {
            contentHeight -= scrollMargin * 2;
        }
        // Spreads leftover height between rows: a content height of 50 with 4 rows of 11 gives
        // (50-44)/4 = 1 pixel.
        int spacing = (contentHeight - (visibleRows * rowHeight)) / visibleRows;

        // Each arrow is made of scrollMargin lines, where line j has length 2j+1 and is centred on
        // the frame. The up arrow points at the top; the down arrow points at its bottom.
        if (hasScrollUp) {
            int arrowX = frame.x + (frame.width >> 1);
            int arrowY = offsetY;
            for (int j = 0; j < scrollMargin; j++) {
                renderer.drawHLine(arrowY + j, centerAdjust + arrowX - j, j * 2 + 1);
            }
        }

        if (hasScrollDown) {
            int arrowX = frame.x + (frame.width >> 1);
            int arrowY = offsetY + scrollMargin * 2 + (visibleRows - 1) * (rowHeight + spacing) + rowHeight;
            for (int j = 0; j < scrollMargin; j++) {
                renderer.drawHLine(arrowY, centerAdjust + arrowX - j, j * 2 + 1);
                arrowY--;
            }
        }

        // Rows start below the space reserved for the up arrow whenever either arrow shows.
        if (hasScrollUp || hasScrollDown) {
            offsetY += scrollMargin + 1;
        }

        renderer.setColor(color);
        renderer.fillRect(frame.x + centerAdjust + textOffset, offsetY + ((rowHeight + spacing) * (selected - top)) - 1, frame.width - textOffset + 1, rowHeight);

        // Every icon is drawn at the shared iconX. Text next to a taller icon is centred
        // vertically, and rows without an icon put their text at frame.x.
        for (int i = top; i < top + pageSize && i < count; i++) {
            if (items[i] != null) {
                int verticalOffset = 0;
                renderer.drawImage(items[i], iconX, offsetY);
                if (items[i].getHeight() > font.getLineHeight()) {
                    verticalOffset = (items[i].getHeight() - font.getLineHeight()) >> 1;
                }
                font.draw(renderer, labels[i], frame.x + textOffset + 1, offsetY + verticalOffset, align);
            } else {
                font.draw(renderer, labels[i], frame.x, offsetY, align);
            }
            offsetY += rowHeight + spacing;
        }
    }

    public void reset() {
        selected = 0;
        top = 0;
        updateWindow();
    }

    /**
     * Indexes at or past count are ignored; otherwise the window scrolls the least needed to show
     * the selection.
     */
    public void setSelectedIndex(int index) {
        if (index < count) {
            selected = index;
            if (top > selected) {
                top = selected;
            } else if (top + pageSize <= selected) {
                top = selected - pageSize + 1;
            }
            updateWindow();
        }
    }
}

package unnamed;

/**
 * The "more games" menu of state 8: a list of entries moved through with keys or touch.
 * The games come from the /moregames data, one line each: menu id, label and address separated
 * by '|'. Choosing a game asks the platform for its address and leaves the program; the items
 * given by the front-end follow the games, and choosing one of them closes the menu.
 */
public final class MenuScreen {

    private static final int ROW_HEIGHT = 32;

    private static final int LIST_TOP = 40;

    private int width, height;

    private Object[] items;

    private String[] lines;

    private String[] labels;

    private String[] links;

    private int count, selected, first, rows;

    // -1 while nothing is chosen; update carries the choice out on the next tick
    private int chosen = -1;

    private boolean active;

    public MenuScreen(int width, int height) {
        this.width = width;
        this.height = height;
        // Rows fit between LIST_TOP and the bottom strip kept for the soft keys: height 320 gives
        // (320 - 40 - 32) / 32 = 7 rows.
        rows = (height - LIST_TOP - ROW_HEIGHT) / ROW_HEIGHT;
        items = new Object[0];
        lines = new String[0];
    }

    public final void setItems(Object[] items) {
        this.items = items;
    }

    /**
     * Reads the lines of the /moregames data (UTF-8 text).
     */
    public final void loadData(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding when UTF-8 is not supported.
            text = new String(data);
        }
        int n = 0;
        // Each kept line takes at least one character, so text.length() + 1 slots always suffice.
        String[] found = new String[text.length() + 1];
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // The trim drops a '\r' from CRLF endings. Blank lines are skipped, and a trailing
            // newline adds no line.
            String line = text.substring(start, end).trim();
            if (line.length() > 0) {
                found[n++] = line;
            }
        }
        lines = new String[n];
        System.arraycopy(found, 0, lines, 0, n);
    }

    /**
     * Opens the menu with the games listed under the given menu id, followed by the items.
     */
    public final void openMenu(String id) {
        // Sized for every line plus every item; only the first count entries are filled and read.
        labels = new String[lines.length + items.length];
        links = new String[labels.length];
        count = 0;
        for (int i = 0; i < lines.length; i++) {
            int a = lines[i].indexOf('|');
            int b = lines[i].indexOf('|', a + 1);
            // a > 0 rejects an empty menu id, and a line with fewer than two '|' is skipped. The
            // link is all text after the second '|'.
            if (a > 0 && b > a && id.equals(lines[i].substring(0, a))) {
                labels[count] = lines[i].substring(a + 1, b);
                links[count++] = lines[i].substring(b + 1);
            }
        }
        for (int i = 0; i < items.length; i++) {
            labels[count] = String.valueOf(items[i]);
            // A null link marks a front-end item: update then closes the menu instead of leaving
            // the program.
            links[count++] = null;
        }
        selected = 0;
        first = 0;
        chosen = -1;
        active = true;
    }

    public final boolean isActive() {
        return active;
    }

    public final void update() {
        if (chosen < 0) {
            return;
        }
        int entry = chosen;
        // Cleared before acting, so a choice is carried out once even if exitApp returns.
        chosen = -1;
        if (links[entry] != null) {
            BitmapFont.exitApp(links[entry]);
        }
        active = false;
    }

    private void select(int entry) {
        if (count == 0) {
            return;
        }
        // Wraps at both ends: with count 5, select(-1) gives 4 and select(5) gives 0. entry must
        // not be below -count.
        selected = (entry + count) % count;
        // Keeps selected inside the visible window first .. first + rows - 1: with rows 7 and
        // selected 9, first becomes 3.
        if (selected < first) {
            first = selected;
        } else if (selected >= first + rows) {
            first = selected - rows + 1;
        }
    }

    /**
     * Key masks as Clock gives them: up or 2 and down or 8 move, fire, 5 or the left soft key
     * choose, the right soft key leaves.
     */
    public final void handleKey(int keyCode) {
        if ((keyCode & (1 | 512)) != 0) {
            select(selected - 1);
        } else if ((keyCode & (2 | 32768)) != 0) {
            select(selected + 1);
        } else if ((keyCode & (16 | 32 | 4096)) != 0) {
            // With an empty list, choosing does nothing, but the leave key still works.
            if (count > 0) {
                chosen = selected;
            }
        } else if ((keyCode & 64) != 0) {
            active = false;
        }
    }

    /**
     * A tap on a row chooses it; the bottom corners are the soft keys, left chooses and right leaves.
     */
    public final void pointerPressed(int x, int y) {
        // The bottom row-high strip is only soft keys: the outer quarters act, and the middle half
        // does nothing.
        if (y >= height - ROW_HEIGHT) {
            if (x < width / 4) {
                handleKey(32);
            } else if (x >= width - width / 4) {
                handleKey(64);
            }
            return;
        }
        // Integer division rounds towards zero, so y 20 gives row 0; the y >= LIST_TOP test keeps
        // taps above the list out.
        int row = (y - LIST_TOP) / ROW_HEIGHT;
        if (y >= LIST_TOP && row < rows && first + row < count) {
            select(first + row);
            // A tap selects and chooses at once; update acts on it on the next tick.
            chosen = selected;
        }
    }

    public final void draw(Painter g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < rows && first + i < count; i++) {
            int y = LIST_TOP + i * ROW_HEIGHT;
            if (first + i == selected) {
                g.setColor(0x3060C0);
                g.fillRect(8, y, width - 16, ROW_HEIGHT - 4);
            }
            g.setColor(0xFFFFFF);
            // Anchor 17 is Graphics.HCENTER | TOP: the label is centred on the screen's middle.
            g.drawString(labels[first + i], width >> 1, y + 6, 17);
        }
        // arrows when the list goes on above or below
        g.setColor(0xFFFFFF);
        if (first > 0) {
            g.drawString("^", width >> 1, LIST_TOP - 24, 17);
        }
        if (first + rows < count) {
            // The down arrow sits just below the last visible row, inside the soft-key strip.
            g.drawString("v", width >> 1, LIST_TOP + rows * ROW_HEIGHT, 17);
        }
    }
}

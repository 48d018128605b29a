/*
 * MIDlet entry point: the constructor records the single instance, builds a Stage and makes it the
 * current display, and exit goes through destroyApp to notifyDestroyed. The other methods only
 * print to standard output. They print running hex totals, the lengths of two arrays, a coordinate
 * list with every second value raised by 32, and tile groups shifted by a per-group base and
 * printed as nested brace lists.
 */
package vscroll;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {
    /**
     * Set by the constructor; exit dereferences it, so it needs a constructed instance.
     */
    private static start instance;

    static void exit() {
        instance.destroyApp(true);
    }

    /**
     * Prints the running total in hex once before the first addition and once after each one,
     * twelve lines for eleven parts: first 0, then b24 for 2852.
     */
    void printSums() {
        int[] parts = {2852, 1750, 2000, 2000, 1250, 2500, 3002, 2470, 2400, 2400, 2400};
        int sum = 0;
        System.out.println(Integer.toHexString(sum));
        for (int idx = 0; idx < parts.length; idx++) {
            sum += parts[idx];
            System.out.println(Integer.toHexString(sum));
        }
    }

    public start() {
        // Stored first so exit can reach this MIDlet.
        instance = this;
        Stage stage = new Stage();
        Display.getDisplay(this).setCurrent(stage);
    }

    protected void pauseApp() {
    }

    protected void startApp() {
    }

    /**
     * Ignores the unconditional flag and always tells the platform the MIDlet has finished.
     */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Only the two lengths are printed, separated by two spaces; the contents of the arrays are
     * never read.
     */
    void printTable() {
        int[] values = {-32768, -32768, -32768, -32768, -32768, -32768, -32768, -32183, -32183, -32183, -32183, -32183, 
            -32768, -32768, -32768, -32183, -32183, -32759, -31616, -32759, -32768, -32183, -32183, -32768, -32183, -32768, 
            -32183, -32183, -32759, -32183, -32183, 0, 0, -32768, -32192, 0, 585, 0, 585, 585};
        byte[] pairs = {1, 5, 2, 5, 3, 5, 4, 5, 5, 5, 8, 5, 9, 5, 10, 5, 11, 5, 12, 5, 13, 5, 14, 5, 15, 5, 20, 5, 21, 5, 
            22, 5, 23, 5, 24, 5, 25, 5, 30, 5, 31, 5, 32, 5, 33, 5, 39, 5, 40, 5, 41, 5, 42, 5, 43, 5, 47, 5, 48, 5, 
            49, 5, 17, 50, 19, 50, 37, 5, 51, 5, 1, 42, 10, 48, 1, -27, 11, -30, 50, 27};
        System.out.println(new StringBuffer().append(values.length).append("  ").append(pairs.length).toString());
    }

    void printGrid() {
        int[] coords = {160, 274, 336, 192, 368, 192, 400, 192, 432, 192, 464, 192, 512, 128, 544, 128, 576, 128, 608, 128, 640, 128, 672, 128, 784, 240,
                816, 240, 960, 271, 112, 462, 352, 449, 384, 449, 352, 482, 384, 482, 352, 513, 384, 483, 352, 545, 384, 545, 544, 639, 576, 639, 608,
                638, 640, 638, 672, 639, 720, 400, 752, 400, 816, 432, 848, 432, 928, 400, 960, 400, 928, 432, 928, 464};

        // Odd indexes hold the second value of each pair, so 274 prints as 306; the whole list
        // comes out as one comma-terminated line.
        for (int idx = 0; idx < coords.length; idx++) {
            if (idx % 2 == 1) {
                coords[idx] += 32;
            }
            System.out.print(new StringBuffer().append(coords[idx]).append(",").toString());
        }
        System.out.println();
    }

    void printTiles() {
        byte[][][] tiles = {
            {
                {0, 1},
                {2, 3, 4, 2, 5, 6},
                {2, 2, 2},
                {9},
                {9, 10},
                {7, 7, 7},
                {7, 7, 7, 8, 8, 8},
                {14},
                {15, 16, 17},
                {8},
                {18},
                {18},
                {13},
                {11, 12, 13},
                {0},
                {20, 21, 22, 23, 24, 25, 26},
                {28},
                {19}},
            {
                {0, 1},
                {2, 3, 4, 5, 6, 7},
                {1},
                {1},
                {13, 14, 15, 16, 17},
                {8, 9, 10, 11, 12}},
            {
                {0, 1},
                {2, 3, 4, 5, 6, 7},
                {1},
                {1},
                {9, 10, 11, 12, 13},
                {8}},
            {
                {0, 1},
                {2, 3, 4, 5},
                {3},
                {3},
                {6},
                {6, 7, 8, 9, 10}},
            {
                {0, 1, 2},
                {0, 1, 2},
                {0, 1, 2},
                {0, 1, 2},
                {0, 1, 2},
                {0, 1, 2},
                {0, 1, 2, 0, 1, 2}}};

        byte[][] offsets = {
            {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29},
            {30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47},
            {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61},
            {62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72},
            {73, 74, 75}
        };

        // Every cell of a group is raised in place by the first entry of that group's offsets row,
        // so the third group gains 48 and its {0, 1} prints as {48,49,}; every sum stays below
        // 128, so no byte wraps.
        for (int row = 0; row < tiles.length; row++) {
            System.out.println("{");
            for (int col = 0; col < tiles[row].length; col++) {
                System.out.print("{");
                for (int cell = 0; cell < tiles[row][col].length; cell++) {
                    tiles[row][col][cell] += offsets[row][0];
                    System.out.print(new StringBuffer().append(tiles[row][col][cell]).append(",").toString());
                }
                System.out.println("},");
            }
            System.out.println("},");
        }
        // The closing brace ends the output without a newline.
        System.out.print("};");
    }
}

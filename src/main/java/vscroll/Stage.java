package vscroll;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas that runs the game. It holds the level's map, creatures, bullets and rides, and its
 * thread runs one tick about every 100 ms: rides, then creatures, then one paint into an
 * off-screen frame that the screen shows.
 */
public class Stage extends Canvas implements Runnable, CommandListener {
    /** A map block is 16 px, 2 by 2 tile cells. */
    private static final byte BLOCK_SHIFT = 4;
    private static final int TICK_MILLIS = 100;
    /** Colour of each block code. Code 0 is left as background. */
    private static final int[] TILE_COLOURS = {0, 0x806040, 0xc0a060, 0x6080c0, 0x60c0c0, 0xa060c0, 0x909090, 0xe03020};
    private static final int BACKGROUND = 0x80c0f0;

    private static final byte LEVEL_WIDTH = 40;
    /** One block code a 16 px block, LEVEL_WIDTH a row, top row first. */
    private static final byte[] LEVEL_MAP = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    /** Per creature: role, side, facing, x, y. The first is the player. */
    private static final short[] LEVEL_CREATURES = {
            0, 0, 0, 40, 143,
            1, 1, 1, 504, 143,
            4, 1, 1, 536, 143,
            3, 1, 1, 568, 143,
            2, 1, 1, 600, 143 };
    /** Leash of each creature in blocks (left, right, up, down), or null. */
    private static final byte[][] LEVEL_LEASH = { null, null, null, null, { 2, 0, 0, 0 } };
    /**
     * Per item: role, x, y. Items lie still. Rows of coins (role 0) run along the start area, the
     * step, the one-way platform, up over the lift, over the first pit and up to the hazard: 21
     * before the hazard and 23 in all, more than the 20 an extra life takes.
     */
    private static final short[] LEVEL_ITEMS = {
            0, 72, 132, 0, 88, 132, 0, 104, 132, 0, 120, 132, 0, 168, 132, 0, 184, 132, 0, 200, 132,
            0, 216, 116, 0, 232, 116, 0, 248, 116,
            0, 104, 100, 0, 120, 100, 0, 136, 100,
            0, 8, 116, 0, 8, 100, 0, 8, 84, 0, 8, 68,
            0, 280, 132, 0, 296, 132, 0, 408, 132, 0, 424, 132, 0, 456, 132, 0, 632, 132,
            1, 136, 132,
            2, 152, 132,
            3, 264, 132,
            4, 312, 132 };
    /**
     * Per ride: flags, range, limit, extent x, extent y, origin column, origin row + 2. A timed
     * platform over the hazard (mode 0), a bridge that slides out of the pit's right bank (mode 2,
     * clamped at its origin column), a door that opens while the player is near (mode 1) and a
     * ferry over the second pit that moves only when stood on (trigger 3 both ways), and a lift on
     * the ground at the left edge that rises three rows and comes back down (style 1, mode 0).
     */
    private static final byte[][] LEVEL_RIDES = {
            { 0, 3, 0, 2, 1, 26, 9 },
            { 2, -2, 1, 2, 1, 19, 11 },
            { -111, 0, 0, 1, 3, 38, 8 },
            { -16, 2, 0, 2, 1, 21, 11 },
            { 4, -3, 0, 2, 1, 0, 10 } };
    private static final byte[][] RIDE_PIXELS = { { 1, 1 }, { 1, 1 }, { 1, 1, 1 }, { 1, 1 }, { 1, 1 } };
    private static final byte[][] RIDE_CLIPS = { null, null, { -3, 1, 0, 3 }, null, null };

    static byte[] map;
    static int mapWidth;
    /** The map's height in px: a fall past it kills. */
    static int groundY;
    static Creature[] creatures;
    static ScrollEngine[] rides;
    /** {left, right, top, bottom} of the view in world px. */
    static int[] viewBox = new int[4];
    static Font font;
    static int stepCount;
    static byte effectTimer;
    static byte alertState;
    static boolean actionHeld;
    static boolean altHeld;
    static Vector bullets;
    private static boolean tilesDirty;

    private Image tiles;
    private Image frame;
    /** The map as the tile image last showed it. */
    private byte[] drawnMap;
    private boolean gameOver;
    private boolean weaponPressed;
    private volatile Thread thread;

    public Stage() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        tiles = Image.createImage(getWidth(), getHeight());
        frame = Image.createImage(getWidth(), getHeight());
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
    }

    /** The game thread starts once the stage is first shown, when its MIDlet is the running one. */
    protected void showNotify() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    static Creature getPlayer() {
        return (creatures == null) ? null : creatures[0];
    }

    /** col and row are 8 px cells; -1 outside the map. The map has one layer. */
    static int tileAt(int col, int row, boolean layer) {
        if ((col < 0) || (row < 0) || ((col >> 1) >= mapWidth) || ((row >> 1) * mapWidth >= map.length)) {
            return -1;
        }
        return map[(row >> 1) * mapWidth + (col >> 1)];
    }

    static boolean isSolid(int bx, int by) {
        return tileAt(bx << 1, by << 1, false) == 1;
    }

    static byte findRide(int bx, int by) {
        for (byte i = 0; i < rides.length; i++) {
            // contains takes the row first.
            if (rides[i].contains(by, bx)) {
                return i;
            }
        }
        return -128;
    }

    static void spawnEffect(int role, byte side, int dir, int x, int y) {
        bullets.addElement(new Bullet(role, side, dir, x, y));
    }

    /** The player stands on a ride that is moving. */
    static boolean scrollActive() {
        Creature player = getPlayer();
        byte i = findRide(player.x >> BLOCK_SHIFT, (player.y + 1) >> BLOCK_SHIFT);
        return (i >= 0) && (rides[i].getStepVector() != null);
    }

    /**
     * (bx, by) is the player's block. The ride right under it is asked to move; it waits 10 ticks
     * at the far end before it comes back. -1 when there is no ride there.
     */
    static int requestRide(int bx, int by) {
        byte i = findRide(bx, by + 1);
        if (i < 0) {
            return -1;
        }
        rides[i].requestScroll(10, 0);
        return 0;
    }

    /** The tile image is redrawn on the next paint. */
    static void refreshTiles() {
        tilesDirty = true;
    }

    /** Resets the run and lays out the level: map, creatures, items and rides. */
    synchronized void startLevel() {
        mapWidth = LEVEL_WIDTH;
        map = new byte[LEVEL_MAP.length];
        System.arraycopy(LEVEL_MAP, 0, map, 0, map.length);
        drawnMap = new byte[map.length];
        groundY = (map.length / mapWidth) << BLOCK_SHIFT;
        int count = LEVEL_CREATURES.length / 5;
        byte mask = 0;
        for (int i = 0; i < count; i++) {
            mask |= 1 << LEVEL_CREATURES[i * 5];
        }
        Creature.setImageGroups(mask);
        creatures = new Creature[count];
        for (int i = 0; i < count; i++) {
            int k = i * 5;
            creatures[i] = new Creature();
            creatures[i].initActor((byte) LEVEL_CREATURES[k], (byte) LEVEL_CREATURES[k + 1], (byte) LEVEL_CREATURES[k + 2],
                    -1, LEVEL_CREATURES[k + 3], LEVEL_CREATURES[k + 4], LEVEL_LEASH[i]);
        }
        bullets = new Vector();
        for (int k = 0; k < LEVEL_ITEMS.length; k += 3) {
            spawnEffect(LEVEL_ITEMS[k], (byte) 1, 0, LEVEL_ITEMS[k + 1], LEVEL_ITEMS[k + 2]);
        }
        rides = new ScrollEngine[LEVEL_RIDES.length];
        for (int i = 0; i < rides.length; i++) {
            byte[] r = LEVEL_RIDES[i];
            rides[i] = new ScrollEngine(r[0], r[1], r[2], r[3], r[4], r[5], r[6], RIDE_PIXELS[i], RIDE_CLIPS[i]);
        }
        effectTimer = 0;
        alertState = 0;
        gameOver = false;
        follow();
        refreshTiles();
    }

    public void run() {
        render(frame.getGraphics());
        repaint();
        Creature.loadDefaultImages();
        Bullet.loadImages();
        startLevel();
        // Exit drops the thread, and the loop ends with it.
        while (thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            tick();
            long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(Math.max(rest, 1));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private synchronized void tick() {
        if (!gameOver) {
            for (int i = 0; i < rides.length; i++) {
                rides[i].update();
            }
            for (int i = 0; i < map.length; i++) {
                if (map[i] != drawnMap[i]) {
                    refreshTiles();
                    break;
                }
            }
            // The gun is toggled once a press of *, by the next tick, however long the key is held.
            boolean toggle = weaponPressed;
            weaponPressed = false;
            if (toggle) {
                getPlayer().setCommand(42);
            }
            for (int i = 0; i < creatures.length; i++) {
                if (creatures[i] != null) {
                    creatures[i].update();
                    // A dead creature leaves the stage; the player stays for the game over.
                    if ((i > 0) && creatures[i].isDead()) {
                        creatures[i] = null;
                    }
                }
            }
            if (toggle) {
                getPlayer().setCommand(0);
            }
            gameOver = getPlayer().isDead();
            follow();
        }
        render(frame.getGraphics());
        if (effectTimer > 0) {
            effectTimer--;
        }
        if (alertState > 0) {
            alertState--;
        }
        repaint();
    }

    /** Centres the view on the player, kept inside the map. */
    private void follow() {
        Creature player = getPlayer();
        int left = Math.max(0, Math.min(player.x - (getWidth() >> 1), (mapWidth << BLOCK_SHIFT) - getWidth()));
        int top = Math.max(0, Math.min(player.y - 20 - (getHeight() >> 1), groundY - getHeight()));
        if ((left != viewBox[0]) || (top != viewBox[2])) {
            viewBox[0] = left;
            viewBox[1] = left + getWidth();
            viewBox[2] = top;
            viewBox[3] = top + getHeight();
            refreshTiles();
        }
    }

    private void drawTiles() {
        tilesDirty = false;
        System.arraycopy(map, 0, drawnMap, 0, map.length);
        Graphics g = tiles.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int row = viewBox[2] >> BLOCK_SHIFT; (row << BLOCK_SHIFT) < Math.min(viewBox[3], groundY); row++) {
            for (int col = viewBox[0] >> BLOCK_SHIFT; (col < mapWidth) && ((col << BLOCK_SHIFT) < viewBox[1]); col++) {
                int code = map[row * mapWidth + col];
                if (code != 0) {
                    g.setColor(TILE_COLOURS[code]);
                    g.fillRect((col << BLOCK_SHIFT) - viewBox[0], (row << BLOCK_SHIFT) - viewBox[2], 16, 16);
                }
            }
        }
    }

    /** Tiles, creatures, bullets and the status line. Painting a bullet also moves it. */
    private void render(Graphics g) {
        g.setFont(font);
        if (stepCount < 2) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            g.drawString("Loading...", 4, 4, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (tilesDirty) {
            drawTiles();
        }
        g.drawImage(tiles, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i] != null) {
                creatures[i].paint(g);
            }
        }
        for (int i = 0; i < bullets.size(); i++) {
            Bullet bullet = (Bullet) bullets.elementAt(i);
            bullet.paint(g);
            if (bullet.isDone()) {
                bullets.removeElementAt(i--);
            }
        }
        Creature player = getPlayer();
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), font.getHeight());
        // The status line flashes while effectTimer runs.
        g.setColor(((effectTimer & 1) != 0) ? 0xffff00 : 0xffffff);
        g.drawString(new StringBuffer().append("HP ").append(player.health).append("  Lives ").append(Creature.lives)
                .append("  Ammo ").append(Creature.ammo[1]).append("  $").append(Creature.coins).toString(), 2, 0,
                Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffff00);
        if (alertState > 0) {
            g.drawString("Extra life!", getWidth() >> 1, getHeight() >> 2, Graphics.TOP | Graphics.HCENTER);
        }
        if (gameOver) {
            g.drawString("Game over - press a key", getWidth() >> 1, getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        if (gameOver) {
            startLevel();
            return;
        }
        Creature player = getPlayer();
        if (player == null) {
            return;
        }
        // Keys 1 and 3 walk left and right; held, they make the walk a leap.
        switch (keyCode) {
        case KEY_NUM1:
            actionHeld = true;
            player.setCommand(LEFT);
            break;
        case KEY_NUM3:
            altHeld = true;
            player.setCommand(RIGHT);
            break;
        case KEY_STAR:
            weaponPressed = true;
            break;
        default:
            player.setCommand(getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM1) {
            actionHeld = false;
        } else if (keyCode == KEY_NUM3) {
            altHeld = false;
        }
        if (getPlayer() != null) {
            getPlayer().setCommand(0);
        }
    }

    public void commandAction(Command c, Displayable d) {
        thread = null;
        start.exit();
    }
}

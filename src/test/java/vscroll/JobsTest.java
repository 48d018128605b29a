/*
 * Plays each feature of the game end to end on the one running stage. Play.restart launches the
 * MIDlet in MicroEmulator's Headless the first time and lays the level out afresh before every
 * test. A test moves the player with place, drives it with press, hold and release, which call the
 * stage's key handlers, and polls the stage's static state with await. await takes the stage's
 * lock, so each check sees the state between two ticks. Held keys are let go in finally blocks, so
 * a failed wait leaves no command on the player.
 */
package vscroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vscroll.Play.await;
import static vscroll.Play.block;
import static vscroll.Play.creature;
import static vscroll.Play.hold;
import static vscroll.Play.place;
import static vscroll.Play.press;
import static vscroll.Play.release;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job, played on the running stage through its keys and ticks. */
public class JobsTest {
    private Stage stage;
    private Creature player;

    @Before
    public void start() {
        // startLevel makes new Creature objects, so the player is read after the restart, and read
        // again whenever the level restarts inside a test.
        stage = Play.restart();
        player = Stage.getPlayer();
    }

    @Test
    public void gameStartsWithTheLevelLoaded() throws Exception {
        // render draws only the loading screen while stepCount is under 2, so 2 means the game
        // screen is being drawn.
        assertEquals(2, Stage.stepCount);
        for (String owner : new String[] {"vscroll.Creature", "vscroll.Bullet"}) {
            // The image arrays are private statics, read through reflection; a null entry means
            // that image was not loaded.
            Field field = Class.forName(owner).getDeclaredField("images");
            field.setAccessible(true);
            for (Object image : (Object[]) field.get(null)) {
                assertNotNull(owner, image);
            }
        }
        // Roles 1 to 4 are the four enemies that LEVEL_CREATURES places after the player.
        for (int role = 1; role <= 4; role++) {
            assertNotNull("role " + role, creature(role));
        }
        assertEquals(5, Stage.rides.length);
        // From the start at (40, 143), the cell under the feet is (40 >> 3, 144 >> 3) = (5, 18).
        // tileAt halves that to block (2, 9), the first ground row, which has code 1.
        await("the player stands on the ground", () -> player.state == 0 && Stage.tileAt(player.x >> 3, (player.y + 1) >> 3, false) == 1);
        int x = player.x;
        hold(Canvas.RIGHT, "the player moves right", () -> player.x > x);
    }

    @Test
    public void walking() {
        int x = player.x;
        hold(Canvas.RIGHT, "walking right", () -> player.x >= x + 10);
        // Letting go does not stop the player at once: it skids (state 2) before it stands (state
        // 0).
        await("skidding to a stop", () -> player.state == 2);
        await("standing", () -> player.state == 0);
        int turnedAt = player.x;
        press(Canvas.LEFT);
        // Bit 0 is the facing, 1 for left. The first tick in the new direction only turns the
        // player, which is why x is checked unchanged.
        await("turning left", () -> player.getBit(0) == 1);
        assertEquals(turnedAt, player.x);
        await("walking left", () -> player.x < turnedAt);
        release();
        await("standing", () -> player.state == 0);
        int y = player.y;
        // Key 1 walks left and also sets actionHeld, which turns the walk into a leap (state 6)
        // that lifts y. The key is released in finally so actionHeld does not stay set.
        stage.keyPressed(Canvas.KEY_NUM1);
        try {
            await("leaping up and left", () -> player.state == 6 && player.y < y);
        } finally {
            stage.keyReleased(Canvas.KEY_NUM1);
        }
    }

    @Test
    public void jumpingCrouchingAndDroppingThroughAPlatform() {
        int y = player.y;
        hold(Canvas.UP, "rising", () -> player.y < y);
        await("landing", () -> player.y == y && player.state == 0);
        hold(Canvas.DOWN, "crouching", () -> player.state == 3);
        hold(Canvas.UP, "standing up", () -> player.state == 0);
        // Block row 7 holds code 2 at columns 6 to 8, which is x 96 to 143 and y 112 to 127, so
        // feet at y 111 rest on its top.
        place(120, 111, 0);
        await("standing on the one-way platform", () -> player.state == 0 && player.y == 111);
        // Below y 127 the player has passed the platform's bottom edge. It then falls to y 143,
        // just above the ground row at y 144.
        hold(Canvas.DOWN, "dropping through it", () -> player.y > 127);
        await("landing on the ground below", () -> player.y == 143 && player.state == 0);
    }

    @Test
    public void jumpingUnderABarGrabsIt() {
        // x 184 is block column 11, under the code-6 bar at row 5, columns 10 to 12 (y 80 to 95).
        place(184, 143, 0);
        hold(Canvas.UP, "hanging from the bar", () -> player.state == 12);
        assertEquals(6, Stage.tileAt(player.x >> 3, (player.y + 1) >> 3, false));
    }

    @Test
    public void fightingHurtsAndKillsAnEnemy() {
        Creature enemy = creature(1);
        // The role-1 enemy starts at x 504, so this puts the player 16 px to its left, facing it.
        place(488, 143, 0);
        hold(Canvas.FIRE, "the enemy is hurt", () -> enemy.health < 400);
        // tick nulls a dead enemy's slot, so creature(1) returns null once the enemy has died.
        hold(Canvas.FIRE, "the enemy leaves the stage", () -> creature(1) == null);
    }

    @Test
    public void itemsGiveScoreHealthLivesAndAmmo() {
        // Each place call sets the feet on the ground on one item's x: a coin at 72, role 1 at
        // 136, role 3 at 264 and role 2 at 152.
        place(72, 143, 0);
        await("a coin raises the coins", () -> Creature.coins > 0);
        // Written under the lock so the game thread cannot tick in the middle of the write.
        synchronized (stage) {
            player.health = 500;
        }
        place(136, 143, 0);
        await("a restore item raises health", () -> player.health > 500);
        place(264, 143, 0);
        await("a life item raises lives", () -> Creature.lives == 2);
        assertTrue("the extra-life notice shows", Stage.alertState > 0);
        place(152, 143, 0);
        await("an ammo item fills the supply", () -> Creature.ammo[1] > 0);
        await("the notice ends", () -> Stage.alertState == 0);
        Object[] items;
        synchronized (stage) {
            // The enemies are beaten first, as the stage drops a dead one: they guard the last coins.
            for (int i = 1; i < Stage.creatures.length; i++) {
                Stage.creatures[i] = null;
            }
            // Copied under the lock, because render removes picked-up items from this same Vector
            // on the game thread.
            items = Stage.bullets.toArray();
        }
        boolean notice = false;
        for (Object item : items) {
            Bullet coin = (Bullet) item;
            if (coin.role == Bullet.ROLE_COIN) {
                // Coins lie 11 px above the feet that reach them: a coin at y 132 is reached from
                // the ground at 143, and one at y 116 from the step whose top is at 128.
                place(coin.x, coin.y + 11, 0);
                await("the coin at " + coin.x + " is picked up", () -> !Stage.bullets.contains(coin));
                // alertState is set by the extra life and counts down each tick, so it is read
                // right after each pickup.
                notice |= Stage.alertState > 0;
            }
        }
        // Lives start at 1. The life item made 2, and the 23 coins pass the 20 that give one more.
        assertEquals("all the coins give an extra life", 3, Creature.lives);
        assertTrue("the extra-life notice shows", notice);
    }

    @Test
    public void shootingUsesAmmo() {
        place(152, 143, 0);
        await("ammo picked up", () -> Creature.ammo[1] == 50);
        // Star only sets a flag. The next tick gives the player command 42 for one update, and
        // that arms the gun.
        stage.keyPressed(Canvas.KEY_STAR);
        try {
            await("armed", () -> player.weapon >= 0);
        } finally {
            release();
        }
        press(Canvas.FIRE);
        // The one-element array lets the lambda hand back the shot it finds.
        Bullet[] shot = new Bullet[1];
        try {
            await("a shot is fired", () -> (shot[0] = shot()) != null);
        } finally {
            release();
        }
        int x = shot[0].x;
        await("the shot flies", () -> shot[0].x > x);
        assertEquals("one unit of ammo a shot", 49, Creature.ammo[1]);
        synchronized (stage) {
            Creature.ammo[1] = 1;
        }
        hold(Canvas.FIRE, "unarmed at 0 ammo", () -> player.weapon < 0);
        assertEquals(0, Creature.ammo[1]);
    }

    /**
     * Returns the first flying shot among the items and effects. It runs inside await, under the
     * stage's lock, so render cannot remove elements while the loop walks the Vector.
     */
    private static Bullet shot() {
        for (int i = 0; i < Stage.bullets.size(); i++) {
            Bullet bullet = (Bullet) Stage.bullets.elementAt(i);
            if (bullet.role == Bullet.ROLE_FIRE) {
                return bullet;
            }
        }
        return null;
    }

    @Test
    public void enemiesChaseAndKeepToTheirLeash() {
        Creature chaser = creature(1);
        place(448, 143, 0);
        await("an enemy in alert range comes toward the player", () -> chaser.x < 504);
        // The player is moved far away. The role-2 enemy's leash lets it go 2 blocks left of 600,
        // so its lowest x must be at least 600 - 32 = 568.
        place(40, 143, 0);
        Creature leashed = creature(2);
        int[] west = {leashed.x};
        // west[0] keeps the lowest x seen. The wait ends once the enemy has moved left and faces
        // right again (bit 0 is 0).
        await("the leashed enemy turns back at its edge", () -> {
            west[0] = Math.min(west[0], leashed.x);
            return west[0] < 600 && leashed.getBit(0) == 0;
        });
        assertTrue("kept to its leash: " + west[0], west[0] >= 600 - 2 * 16);
    }

    @Test
    public void harmKnocksBackKillsAndEndsTheGame() {
        place(264, 143, 0);
        await("a life item by the pit", () -> Creature.lives == 2 && player.state == 0);
        // The bridge (origin column 19, range -2) slides over columns 17 and 18 and back. The walk
        // starts only while column 17 is open, so it ends in the pit.
        await("the bridge is out of the pit", () -> block(17, 9) == 0);
        hold(Canvas.RIGHT, "falling into the pit", () -> Creature.lives == 1);
        await("back at the last safe place", () -> player.y == 143 && player.x < 272 && player.health > 0);
        await("the bridge is out of the pit", () -> block(17, 9) == 0);
        hold(Canvas.RIGHT, "the last death is game over", () -> player.isDead());
        // A key pressed during game over calls startLevel, which makes a new player object.
        press(Canvas.FIRE);
        release();
        await("a key starts the level again", () -> Stage.getPlayer() != player);
        player = Stage.getPlayer();
        assertEquals(1, Creature.lives);
        place(416, 143, 0);
        // The code-7 block (27, 8) lies at x 432 to 447. Walking into it from 416 drops health to
        // 900, puts the player in state 11, and pushes it left.
        hold(Canvas.RIGHT, "the hazard knocks the player back", () -> player.health == 900 && player.state == 11);
        int x = player.x;
        await("pushed back", () -> player.x < x);
    }

    @Test
    public void ridesSlideSwapAndCarry() {
        place(16, 127, 0);
        // The lift starts at row 8, columns 0 and 1, and rises three rows to row 5. Row 5's top is
        // y 80, so the feet end at 79.
        await("the lift carries the player up to its top row", () -> player.y == 79);
        // The timed platform starts at columns 26 and 27 of row 7 and slides 3 blocks right.
        await("the timed platform slides right", () -> block(28, 7) == 1);
        assertEquals(0, block(26, 7));
        await("the bridge slides out of the bank", () -> block(17, 9) == 1 && block(18, 9) == 1);
        assertEquals(1, block(19, 9));
        place(360, 143, 0);
        // x 360 is block 22, on the ferry at columns 21 and 22.
        await("the ferry starts when stood on", () -> Stage.scrollActive());
        press(Canvas.UP);
        try {
            // The ferry carries the player two blocks: 360 + 32 = 392. UP is held the whole way to
            // show that no jump starts.
            await("the ferry carries the player over the pit", () -> player.x == 392);
            assertEquals("no jump while the ferry moves", 143, player.y);
        } finally {
            release();
        }
        await("the ferry comes back", () -> block(21, 9) == 1 && block(24, 9) == 0);
        place(584, 143, 0);
        // x 584 is block 36, inside the box of the door at column 38 that reaches 3 blocks left.
        await("the door opens while the player is in its box", () -> block(38, 6) == 0);
    }

    @Test
    public void viewFollowsThePlayerAndTimersCountDown() {
        place(600, 143, 0);
        // The map is 40 blocks of 16 px, so 640 px wide; follow clamps the view's left edge to 640
        // minus the screen width.
        await("the view stops at the map's right edge", () -> Stage.viewBox[1] == 640 && Stage.viewBox[0] == 640 - stage.getWidth());
        place(72, 143, 0);
        await("the view stops at the map's left edge", () -> Stage.viewBox[0] == 0);
        // The coin at x 72 is taken at once. It starts effectTimer, which tick lowers by one each
        // tick.
        await("picking up a coin starts the status flash", () -> Stage.effectTimer > 0);
        await("the flash counts down", () -> Stage.effectTimer == 0);
    }

    @Test
    public void tablePrintersPrintWhatTheirCommentsSay() {
        // Each printer writes to System.out. The test checks fixed parts of that text: lines of
        // the sums, the whole table, the start of the grid and the frame of the tiles.
        start midlet = (start) MIDletBridge.getCurrentMIDlet();
        String[] sums = printed(midlet::printSums).split("\n");
        assertEquals("0", sums[0]);
        assertEquals("b24", sums[1]);
        assertEquals("61c0", sums[sums.length - 1]);
        assertEquals("40  80\n", printed(midlet::printTable));
        assertTrue(printed(midlet::printGrid).startsWith("160,306,"));
        String tiles = printed(midlet::printTiles);
        assertTrue(tiles, tiles.startsWith("{\n{0,1,},\n") && tiles.contains("},\n{\n{30,31,},\n"));
        assertTrue("no newline after the closing line", tiles.endsWith("},\n};"));
    }

    /** What the printer writes to System.out, with \n line ends. */
    private static String printed(Runnable printer) {
        // System.out is swapped for an auto-flushing buffer and put back in finally, even if the
        // printer throws. Line separators become \n so the expected text matches on every
        // platform.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            printer.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString().replace(System.lineSeparator(), "\n");
    }
}

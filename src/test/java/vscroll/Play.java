package vscroll;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's Headless and plays the running stage through its keys. */
final class Play {
    static Stage stage;

    interface Condition {
        boolean holds();
    }

    /** The running stage, its level laid out afresh. */
    static synchronized Stage restart() {
        if (stage == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "vscroll.start"});
            await("the level is loaded", () -> Stage.getPlayer() != null);
            stage = (Stage) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        stage.startLevel();
        stage.keyReleased(0);
        return stage;
    }

    /** Polls the condition under the stage's lock, between ticks, for up to 8 seconds. */
    static void await(String what, Condition condition) {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end;) {
            Object lock = (stage == null) ? Play.class : stage;
            synchronized (lock) {
                if (condition.holds()) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        Creature p = Stage.getPlayer();
        fail("timed out waiting until " + what + "; player at " + p.x + "," + p.y + " state " + p.state + " health "
                + p.health + " lives " + Creature.lives);
    }

    /** Puts the player at (x, y) standing still, facing right (dir 0) or left (dir 1). */
    static Creature place(int x, int y, int dir) {
        synchronized (stage) {
            Creature player = Stage.getPlayer();
            player.x = x;
            player.y = y;
            player.setInput(dir);
            return player;
        }
    }

    static void press(int gameAction) {
        stage.keyPressed(stage.getKeyCode(gameAction));
    }

    static void release() {
        stage.keyReleased(0);
    }

    /** Holds the game action until the condition holds, then lets it go. */
    static void hold(int gameAction, String what, Condition condition) {
        press(gameAction);
        try {
            await(what, condition);
        } finally {
            release();
        }
    }

    static Creature creature(int role) {
        for (int i = 1; i < Stage.creatures.length; i++) {
            if ((Stage.creatures[i] != null) && (Stage.creatures[i].role == role)) {
                return Stage.creatures[i];
            }
        }
        return null;
    }

    static byte block(int col, int row) {
        return Stage.map[row * Stage.mapWidth + col];
    }
}

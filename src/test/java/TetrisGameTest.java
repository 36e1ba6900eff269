import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the falling-blocks game, played through TetrisGame with a piece placed to land. */
public class TetrisGameTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Runs the game loop on its own thread, as MediaPlayerCanvas does; counts the loops running. */
    private static final class Host extends Canvas implements Runnable {
        TetrisGame game;
        final java.util.concurrent.atomic.AtomicInteger loops = new java.util.concurrent.atomic.AtomicInteger();

        protected void paint(Graphics g) {
        }

        public void run() {
            loops.incrementAndGet();
            game.runLoop();
            loops.decrementAndGet();
        }
    }

    /** A paused 7x16 game with the given cells (column, row, colour), a piece at (x, y), and a score. */
    private static TetrisGame game(int[] cells, int[] piece, int x, int y, int score) {
        int[][] board = new int[7][16];
        for (int i = 0; i < cells.length; i += 3) {
            board[cells[i]][cells[i + 1]] = cells[i + 2];
        }
        Object[] saved = {Integer.valueOf(7), Integer.valueOf(16), board, Integer.valueOf(3), piece, new int[] {4, 5, 6},
                Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(score), Integer.valueOf(score / 100 + 1), Integer.valueOf(501)};
        Host host = new Host();
        host.game = new TetrisGame(saved, 240, 300, 0, host, host);
        return host.game;
    }

    /** Plays until the saved score reaches the expected one and the board has settled; gives the saved state. */
    private static Object[] playUntil(TetrisGame game, int score) throws Exception {
        Graphics g = Image.createImage(240, 300).getGraphics();
        game.togglePause();
        Object[] state = null;
        int settled = 0;
        for (int i = 0; i < 100 && settled < 5; i++) {
            Emulator.onEventThread(() -> game.paint(g));
            Thread.sleep(110);
            state = TetrisGame.deserialize(game.serialize());
            settled = ((Integer) state[8]).intValue() == score ? settled + 1 : 0;
        }
        game.pause();
        return state;
    }

    private static int[] column(Object[] state, int x) {
        return ((int[][]) state[2])[x];
    }

    @Test
    public void aRunOfThreeClearsScoresAndLetsTheCellsAboveFall() throws Exception {
        // colours 1, 1 at the bottom; the piece 2, 2, 1 lands in column 2 and completes the row
        TetrisGame game = game(new int[] {0, 15, 1, 1, 15, 1, 5, 15, 4}, new int[] {2, 2, 1}, 2, 13, 0);
        Object[] state = playUntil(game, 3);
        assertEquals(3, ((Integer) state[8]).intValue());
        assertEquals(0, column(state, 0)[15]);
        assertEquals(0, column(state, 1)[15]);
        assertEquals(2, column(state, 2)[14]);
        assertEquals(2, column(state, 2)[15]);
        assertEquals(0, column(state, 2)[13]);
        assertEquals(4, column(state, 5)[15]);
    }

    @Test
    public void cellsThatFallIntoARunClearAgain() throws Exception {
        // after the 1s go, the 2s of the piece fall next to the 2s in columns 3 and 4
        TetrisGame game = game(new int[] {0, 15, 1, 1, 15, 1, 3, 15, 2, 4, 15, 2}, new int[] {3, 2, 1}, 2, 13, 0);
        Object[] state = playUntil(game, 6);
        assertEquals(6, ((Integer) state[8]).intValue());
        for (int x = 0; x < 7; x++) {
            assertEquals(x == 2 ? 3 : 0, column(state, x)[15]);
            assertEquals(0, column(state, x)[14]);
        }
    }

    @Test
    public void theLevelRisesEveryHundredPoints() throws Exception {
        TetrisGame game = game(new int[] {0, 15, 1, 1, 15, 1}, new int[] {2, 2, 1}, 2, 13, 98);
        assertEquals(1, ((Integer) TetrisGame.deserialize(game.serialize())[9]).intValue());
        Object[] state = playUntil(game, 101);
        assertEquals(2, ((Integer) state[9]).intValue());
        // the delay drops 10 ms per level from 1000
        assertEquals(990, ((Integer) state[10]).intValue());
    }

    @Test
    public void aSavedGameResumesWithItsBoardScoreAndLevel() {
        TetrisGame game = game(new int[] {0, 15, 3, 6, 15, 5, 6, 14, 1}, new int[] {1, 2, 3}, 4, 5, 250);
        byte[] saved = game.serialize();
        Object[] state = TetrisGame.deserialize(saved);
        assertEquals(250, ((Integer) state[8]).intValue());
        assertEquals(3, ((Integer) state[9]).intValue());
        assertArrayEquals(new int[] {1, 2, 3}, (int[]) state[4]);
        Host host = new Host();
        TetrisGame resumed = new TetrisGame(state, 240, 300, 0, host, host);
        assertArrayEquals(saved, resumed.serialize());
    }

    @Test
    public void pausingAndResumingWithinOnePassLeavesOneLoopRunning() throws Exception {
        Host host = new Host();
        host.game = new TetrisGame(new Object[11], 240, 300, 0, host, host);
        host.game.start();
        Thread.sleep(50);
        host.game.pause();
        host.game.togglePause();
        Thread.sleep(300);
        assertEquals(1, host.loops.get());
        host.game.pause();
    }

    @Test
    public void aDamagedRecordIsNotLoaded() {
        byte[] saved = game(new int[0], new int[] {1, 2, 3}, 3, 0, 0).serialize();
        saved[saved.length - 1]++;
        assertEquals(null, TetrisGame.deserialize(saved));
        assertEquals(null, TetrisGame.deserialize(null));
    }
}

/*
 * Models the falling column of SIZE dice values: the current piece, a preview of the next one, and
 * a column and row position. fill either rolls the current piece fresh or moves next into it,
 * always rolls a new next, and starts the piece at TetrisGame.midColumn. The move and rotate
 * methods only change this state.
 */
import java.util.Random;

public final class Dice {
    private static final Random random = new Random(System.currentTimeMillis());
    private int position;
    private int count;
    public static int SIZE;
    /**
     * Both arrays take their length from SIZE when each Dice is built, so SIZE must be set before
     * the first construction.
     */
    private int[] current = new int[SIZE];
    private int[] next = new int[SIZE];

    public Dice() {
        this.fill(true);
    }

    private static int rollDie() {
        return Browser.absValue(random.nextInt()) % 6 + 1;
    }

    public final int getX() {
        return this.position;
    }

    public final void fill(boolean fresh) {
        for (int i = 0; i < SIZE; ++i) {
            this.current[i] = fresh ? rollDie() : this.next[i];
            this.next[i] = rollDie();
        }

        this.position = TetrisGame.midColumn;
        // With SIZE 3 the start row is -2, one row lower than the -3 that resetPosition sets.
        this.count = -SIZE + 1;
    }

    public final void restore(Object[] state) {
        this.current = (int[]) state[4];
        this.next = (int[]) state[5];
        this.position = TetrisGame.toInt(state[6]);
        this.count = TetrisGame.toInt(state[7]);
    }

    public final int getY() {
        return this.count;
    }

    public final int[] getCurrent() {
        return this.current;
    }

    public final int[] getNext() {
        return this.next;
    }

    public final void reset() {
        this.current = new int[SIZE];
        this.next = new int[SIZE];
        this.fill(true);
    }

    public final void resetPosition() {
        this.position = TetrisGame.midColumn;
        this.count = -SIZE;
    }

    /**
     * Cycles the values one slot toward index 0, with the first wrapping to the end: {1,2,3}
     * becomes {2,3,1}.
     */
    public final void rotate() {
        int first = this.current[0];
        System.arraycopy(this.current, 1, this.current, 0, SIZE - 1);
        this.current[SIZE - 1] = first;
    }

    public final void moveDown() {
        ++this.count;
    }

    public final void moveLeft() {
        --this.position;
    }

    public final void moveRight() {
        ++this.position;
    }
}

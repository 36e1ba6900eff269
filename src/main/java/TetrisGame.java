/*
 * Runs a falling-column puzzle on a canvas. A vertical piece of Dice.SIZE cells drops a row every
 * dropDelay milliseconds; once it settles, every straight run of Dice.SIZE equal cells across,
 * down or diagonal is marked for clearing. runLoop applies keys, moves the piece and then waits
 * while paint removes marked cells one per 100 ms, lets the rest fall and looks for new runs. The
 * two threads share board, clearMask, pendingCells and clearing, and lock both wakes the loop's
 * sleep and is the body of each new thread. serialize and deserialize store the game in eleven
 * keyed slots that the constructor reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TetrisGame {
  public static int blockSize;
  public boolean paused, gameOver;
  private boolean clearing, repaintRequested, needsRedraw;
  private final int[][] clearMask;   // cells marked for clearing
  /**
   * Cells of the run markGroup is tracing, one x,y pair per row; one row per board row lets a run
   * down the full height fit.
   */
  private final int[][] pathBuf;
  private final Dice piece;
  /**
   * dropDelay is the milliseconds between automatic drops; baseDelay is the starting value that
   * reset restores.
   */
  private int dropDelay, baseDelay;
  private int level, score;
  private int[][] board;       // settled cells
  private long lastDropTime;
  private long frameTime;
  private final Runnable lock;
  private int screenWidth, screenHeight, topMargin, boardLeft, boardTop, infoX;
  private static final Font scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * Static and overwritten by each constructor from the saved slots, so every instance shares the
   * latest board size.
   */
  private static int BOARD_WIDTH = 7;
  private static int BOARD_HEIGHT = 16;
  public static int midColumn = BOARD_WIDTH / 2;
  private int pendingCells;           // number of cells to animate in row clearing
  private final Canvas canvas;
  private boolean boardDirty;
  private boolean running;
  private int keyCode;

  /**
   * saved holds the slots serialize writes: 0 width, 1 height, 2 board, 3 piece size, 4 and 5 the
   * piece arrays, 8 score, 9 level and 10 drop delay. Absent or non-positive values fall back to 7
   * by 16, size 3 and 1000 ms.
   */
  public TetrisGame(Object[] saved, int width, int height, int top, Canvas canvas, Runnable lock) {
    boolean resumed = false;
    needsRedraw = true;
    piece = new Dice();
    this.canvas = canvas;
    canvas.setFullScreenMode(true);         // ensure full screen mode
    this.lock = lock;
    int loadedWidth = toInt(saved[0]);
    if (loadedWidth > 0) BOARD_WIDTH = loadedWidth;
    else BOARD_WIDTH = 7;
    midColumn = BOARD_WIDTH / 2;
    int loadedHeight = toInt(saved[1]);
    if (loadedHeight > 0) BOARD_HEIGHT = loadedHeight;
    else BOARD_HEIGHT = 16;
    int[][] savedBoard = (int[][]) saved[2];
    if (savedBoard != null) {
      board = savedBoard;
      // Resuming needs the board and both piece arrays; a board saved without them is replaced
      // further down, since resumed stays false.
      if (saved[4] != null && saved[5] != null) {
        piece.restore(saved); // restore piece state from saved array
        score = toInt(saved[8]);
        level = toInt(saved[9]);
        resumed = true;
      }
    }
    int pieceSize = toInt(saved[3]);
    if (pieceSize > 0) Dice.SIZE = pieceSize;
    else Dice.SIZE = 3;
    int speed = toInt(saved[10]);
    // Only delays above 500 ms are kept; 500 or less, including a missing value, starts at 1000.
    if (speed > 500) { dropDelay = speed; baseDelay = speed; }
    else { dropDelay = 1000; baseDelay = 1000; }
    if (!resumed) {
      piece.reset();
      board = new int[BOARD_WIDTH][BOARD_HEIGHT];
    } else paused = true; // when resuming, start in paused state
    // Created after the board size is settled, so they match the dimensions just loaded.
    clearMask = new int[BOARD_WIDTH][BOARD_HEIGHT];
    pathBuf = new int[BOARD_HEIGHT][2];
    setLayout(width, height, top);
    // A fresh game clears the board, spawns the first piece and sets score, level and delay; a
    // resumed one keeps what was loaded.
    if (!resumed) reset();
    requestRepaint();
  }

  /**
   * Anything that is not an Integer, null included, reads as 0, which sends the constructor to its
   * defaults.
   */
  public static int toInt(Object obj) {
    if (obj != null && obj instanceof Integer) return ((Integer) obj).intValue();
    else return 0;
  }

  /**
   * Waits on lock so that handleKey's notify ends the wait early; an interrupt just ends the wait.
   */
  private void sleep(long ms) {
    try {
      synchronized (lock) {
        lock.wait(ms);        // Use interruptible sleep.
      }
    } catch (Exception e) { // Ignore. Interrupted.
    }
  }

  private void spawnPiece(boolean first) {
    piece.fill(first);
    // Drops a key pressed while the previous piece was settling, so it does not move the new one.
    keyCode = 0;
    // Check for immediate collision => game over.
    if (collides(0, 0)) {
      gameOver = true;
    }
  }

  private static void clearGrid(int[][] grid) {
    for (int x = 0; x < BOARD_WIDTH; x++) {
      for (int y = 0; y < BOARD_HEIGHT; y++) {
        grid[x][y] = 0;
      }
    }
  }

  /**
   * The piece is one column of Dice.SIZE cells from its y downwards. Rows above the board only
   * need to lie inside the side walls, so a piece can enter from above: at y -2 with size 3, only
   * row 0 is tested against the board.
   */
  private boolean collides(int dx, int dy) {
    for (int i = 0; i < Dice.SIZE; i++) {
      int newX = piece.getX() + dx;
      int newY = piece.getY() + i + dy;
      if (newX < 0 || newX >= BOARD_WIDTH || newY >= BOARD_HEIGHT)
        return true;
      if (newY >= 0 && board[newX][newY] != 0)
        return true;
    }
    return false;
  }

  /**
   * Extends a run from pathBuf[index] by one step (x, y) while the next cell holds code, recording
   * it in pathBuf[index + 1]. Once the path holds Dice.SIZE cells, its first Dice.SIZE cells are
   * copied into clearMask. The non-short-circuit | keeps walking past a complete run. With size 3
   * and a column at (2,5), (2,6), (2,7), the second step fills pathBuf[2] and marks all three.
   */
  private boolean markGroup(int x, int y, int code, int index) {
    int curX = pathBuf[index][0] + x;
    int curY = pathBuf[index][1] + y;
    if (curX < 0 || curX >= BOARD_WIDTH || curY < 0 || curY >= BOARD_HEIGHT)
      return false;
    if (board[curX][curY] != code)
      return false;
    pathBuf[index + 1][0] = curX;
    pathBuf[index + 1][1] = curY;
    boolean complete = false;
    // a run of Piece.SIZE equal cells gets marked for clearing
    if (index + 1 >= Dice.SIZE - 1) {
      for (int k = 0; k < Dice.SIZE; k++)
        clearMask[pathBuf[k][0]][pathBuf[k][1]] = code;
      complete = true;
    }
    return complete | markGroup(x, y, code, index + 1);
  }

  /**
   * Reads the records serialize writes as key, type and payload: type 0 is null, 1 an int, 2 an
   * int array with its length, 3 an int grid with both dimensions. The last four bytes hold the
   * record byte count. A buffer whose count plus 4 is not its length gives null, as does any read
   * failure such as a key above 10 or a truncated record.
   */
  public static Object[] deserialize(byte[] buffer) {
    Object[] out = new Object[11];
    try {
      ByteArrayInputStream bai = new ByteArrayInputStream(buffer);
      DataInputStream dai = new DataInputStream(bai);
      int pos = 0;
      int length = new DataInputStream(new ByteArrayInputStream(buffer, buffer.length - 4, 4)).readInt();
      if (length + 4 != buffer.length) return null;
      // pos counts record bytes consumed, so the loop stops before the trailing count; a type
      // above 3 carries no payload and only adds 8.
      while (pos < length) {
        // read key-data pairs
        int key = dai.readInt();
        pos += 4;
        int type = dai.readInt();
        pos += 4;
        if (type == 0) {
          out[key] = null; // null
        } else if (type == 1) { // integer
          int val = dai.readInt();
          out[key] = new Integer(val);
          pos += 4;
        } else if (type == 2) { // int[]
          int length2 = dai.readInt();
          pos += 4;
          int[] arr = new int[length2];
          for (int i = 0; i < length2; i++) {
            arr[i] = dai.readInt();
            pos += 4;
          }
          out[key] = arr;
        } else if (type == 3) { // int[][]
          int[] dims = new int[2];
          dims[0] = dai.readInt();
          pos += 4;
          dims[1] = dai.readInt();
          pos += 4;
          int[][] arr2 = new int[dims[0]][dims[1]];
          for (int i = 0; i < dims[0]; i++) {
            for (int j = 0; j < dims[1]; j++) {
              arr2[i][j] = dai.readInt();
              pos += 4;
            }
          }
          out[key] = arr2;
        }
      }
    } catch (Exception e) {
      out = null;
    }
    return out;
  }

  /**
   * Code 0 is an empty cell; codes outside 0 to 6 share the background grey.
   */
  private static int colorOf(int colorIndex) {
    int rgb = 0;
    switch (colorIndex) {
      case 0: rgb = 0xAAAAAA; break; // empty cell (light gray)
      case 1: rgb = 0x0000FF; break; // blue
      case 2: rgb = 0x00FF00; break; // green
      case 3: rgb = 0xFF0000; break; // red
      case 4: rgb = 0xFFFF00; break; // yellow
      case 5: rgb = 0xFF00FF; break; // magenta
      case 6: rgb = 0x00FFFF; break; // cyan
      default: rgb = 0x696969; break; // default: dark gray
    }
    return rgb;
  }

  /**
   * With simulate, reports whether any filled cell has an empty cell below it, without changing
   * anything. Otherwise each such cell moves down one and the method rescans by calling itself, so
   * when the first call returns every cell has fallen as far as it can. A cell in row 3 over empty
   * rows 4 and 5 and a filled row 6 ends in row 5.
   */
  private boolean collapseRows(boolean simulate) {
    boolean collapsed = false;
    for (int y = 0; y < BOARD_HEIGHT; y++) {
      for (int x = 0; x < BOARD_WIDTH; x++) {
        if (board[x][y] != 0 && y < BOARD_HEIGHT - 1 && board[x][y + 1] == 0) {
          if (simulate)
            return true; // at least one cell can fall
          board[x][y + 1] = board[x][y];
          board[x][y] = 0;
          collapseRows(false);
          collapsed = true;
        }
      }
    }
    return collapsed;
  }

  private boolean canMoveDown() {
    return !collides(0, 1);
  }

  /**
   * Rebuilds clearMask from the whole board: each filled cell starts paths down, along both down
   * diagonals, right and left. The | keeps all five calls running even after one finds a run.
   * Counting the mask afterwards counts a cell shared by two runs once, and that total becomes
   * pendingCells for paint to remove.
   */
  private boolean markRuns() {
    clearGrid(clearMask);              // clear marks
    for (int i = 0; i < Dice.SIZE; i++) { // initialize path fields to -1
      pathBuf[i][0] = -1;
      pathBuf[i][1] = -1;
    }
    boolean found = false;
    for (int i = 0; i < BOARD_WIDTH; i++) {
      for (int j = 0; j < BOARD_HEIGHT; j++) {
        int code = board[i][j];
        if (code != 0) {
          pathBuf[0][0] = i;    // coordinates of first dot in a possible group (line)
          pathBuf[0][1] = j;
          // bitwise or
          found |= markGroup( 0,  1, code, 0) |
                   markGroup( 1,  1, code, 0) |
                   markGroup( 1,  0, code, 0) |
                   markGroup(-1,  0, code, 0) |
                   markGroup(-1,  1, code, 0);
        }
      }
    }
    int count = 0;                         // total number of marked cells
    for (int j = BOARD_HEIGHT; --j >= 0; ) {
      for (int i = BOARD_WIDTH; --i >= 0; ) {
        if (clearMask[i][j] != 0)
          count++;
      }
    }
    pendingCells = count;
    return found;
  }

  public final void reset() {
    // Both grids are cleared before spawnPiece, so its collision test sees an empty board.
    clearGrid(board);
    clearGrid(clearMask);
    spawnPiece(true);
    score = 0;
    level = 1;
    dropDelay = baseDelay;
    paused = false;
    gameOver = false;
  }

  public final void handleKey(int kc) {
    // Keys are ignored while paused; the notify cuts the loop's current sleep short so the key
    // applies without waiting out the frame.
    if (!paused) {
      keyCode = kc;
      synchronized (lock) {
        lock.notify();
      }
    }
  }

  /**
   * The game has width by height pixels below the top margin. Blocks are square and sized by
   * the tighter axis, leaving three block widths for the score column. For example, 240x320 with a
   * 7x16 board gives min(24, 20) = 20, boardLeft 120 - 70 = 50 and infoX 240 - 25 = 215.
   */
  public final void setLayout(int width, int height, int top) {
    screenWidth = width;
    screenHeight = height;
    topMargin = top;
    int sizeBasedOnWidth = screenWidth / (BOARD_WIDTH + 3);
    int sizeBasedOnHeight = screenHeight / BOARD_HEIGHT;
    blockSize = sizeBasedOnWidth > sizeBasedOnHeight ? sizeBasedOnHeight : sizeBasedOnWidth;
    boardLeft = screenWidth / 2 - (blockSize * BOARD_WIDTH / 2);
    // Centres the board vertically below the top margin; in the 240x320 example, 160 - 160 leaves
    // boardTop at the margin.
    boardTop = topMargin + screenHeight / 2 - (blockSize * BOARD_HEIGHT / 2);
    infoX = screenWidth - (boardLeft / 2);
  }

  public final void paint(Graphics g) {
    boardDirty = false;
    frameTime = System.currentTimeMillis();
    // Clearing animation: every 100 ms the first marked cell, scanning rows from the top and left
    // to right, is emptied and scores one point. Setting j past the last row ends the outer loop
    // after the break, so only one cell goes per step, and clearing turns true with the last one.
    if (pendingCells > 0) {
      if (Math.max(0L, frameTime - lastDropTime) >= 100) { // 100 ms elapsed?
        lastDropTime = System.currentTimeMillis(); // reset last drop time
        for (int j = 0; j < BOARD_HEIGHT; j++) {
          for (int i = 0; i < BOARD_WIDTH; i++) {
            if (clearMask[i][j] != 0) {
              score++;
              board[i][j] = 0;
              clearMask[i][j] = 0;
              pendingCells--;
              clearing = pendingCells == 0;
              j = BOARD_HEIGHT;
              break;
            }
          }
        }
        // Every 100 points raises the level, and each level takes 10 ms off the drop delay, down
        // to 500. Score 250 gives level 3 and 980 ms, and the floor arrives at level 51.
        level = (score / 100) + 1;
        dropDelay = 1000 - ((level - 1) * 10);
        if (dropDelay < 500) dropDelay = 500;
        needsRedraw = true;
      }
      // boardDirty makes the end of paint ask for another repaint, so paint keeps ticking until
      // the animation is done.
      repaintRequested = true;
      boardDirty = true;
    } else if (clearing) {
      if (collapseRows(true)) {
        if (Math.max(0L, frameTime - lastDropTime) >= 100) {
          lastDropTime = System.currentTimeMillis();
          collapseRows(false);
          markRuns();
          clearing = false;
          needsRedraw = true;
        }
      } else {
        clearing = false;
      }
      repaintRequested = true;
      boardDirty = true;
    }
    // Full redraw: background, grid, the falling piece's visible cells, the score and level
    // column, a paused or game-over notice and the next piece.
    if (needsRedraw) {
      g.setColor(0x696969);
      g.fillRect(0, topMargin, screenWidth, screenHeight);
      for (int i = 0; i < BOARD_WIDTH; i++) {
        for (int j = 0; j < BOARD_HEIGHT; j++) {
          g.setColor(colorOf(board[i][j]));
          g.fillRect(boardLeft + (blockSize * i), boardTop + (blockSize * j),
                     blockSize, blockSize);
          g.setColor(0x000000);
          g.drawRect(boardLeft + (blockSize * i), boardTop + (blockSize * j),
                     blockSize, blockSize);
        }
      }
      int[] curPiece = piece.getCurrent();
      for (int i = 0; i < curPiece.length; i++) {
        if (piece.getY() + i >= 0) {
          g.setColor(colorOf(curPiece[i]));
          g.fillRect(boardLeft + (piece.getX() * blockSize),
                     boardTop + ((piece.getY() + i) * blockSize), blockSize, blockSize);
          g.setColor(0x000000);
          g.drawRect(boardLeft + (piece.getX() * blockSize),
                     boardTop + ((piece.getY() + i) * blockSize), blockSize, blockSize);
        }
      }
      // Label rows are spaced by the larger of the block size and the font height.
      int offset = blockSize > scoreFont.getHeight() ? blockSize : scoreFont.getHeight();
      g.setFont(scoreFont);
      g.setColor(0xffffff);
      g.drawString("" + "Score" , infoX, boardTop + offset, Graphics.HCENTER
                   | Graphics.TOP);
      String scoreStr = Integer.toString(score);
      g.drawString(scoreStr, infoX, boardTop + (offset << 1), Graphics.HCENTER
                   | Graphics.TOP);
      String levelLabel = "" + "Level";
      g.drawString(levelLabel, infoX, boardTop + (offset * 3), Graphics.HCENTER
                   | Graphics.TOP);
      String levelStr = Integer.toString(level);
      g.drawString(levelStr, infoX, boardTop + (offset << 2), Graphics.HCENTER
                   | Graphics.TOP);
      if (paused) {
        g.setColor(0xF0E000);
        g.drawString("" + "Paused" , boardLeft + (blockSize * BOARD_WIDTH / 2),
                     boardTop + (blockSize * BOARD_HEIGHT / 2), Graphics.HCENTER
                     | Graphics.TOP);
      } else if (gameOver) {
        g.setColor(0xE80000);
        g.drawString("" + "Game Over" , boardLeft + (blockSize * BOARD_WIDTH / 2),
                     boardTop + (blockSize * BOARD_HEIGHT / 2), Graphics.HCENTER
                     | Graphics.TOP);
      }
      // The next piece is centred on half of (four label rows + boardTop + board height). With
      // boardTop 0, offset and block 20, 16 rows and size 3, that is 400 / 2 - 30 = 170.
      int nextLen = (offset << 2) + boardTop + (blockSize * BOARD_HEIGHT);
      int nextTop = nextLen / 2 - (blockSize * Dice.SIZE / 2);
      int[] upcoming = piece.getNext();
      for (int i = 0; i < upcoming.length; i++) {
        g.setColor(colorOf(upcoming[i]));
        g.fillRect(infoX - (blockSize / 2), nextTop + (blockSize * i), blockSize,
                   blockSize);
        g.setColor(0x000000);
        g.drawRect(infoX - (blockSize / 2), nextTop + (blockSize * i), blockSize,
                   blockSize);                   
      }
    }
    // While animating, another repaint is requested; otherwise repaintRequested is cleared so the
    // next requestRepaint can trigger one again.
    needsRedraw = false;
    if (boardDirty) {
      canvas.repaint();
    } else if (repaintRequested) {
      repaintRequested = false;
    }
  }

  public final void togglePause() {
    // Unpausing starts a fresh thread on lock, because the loop ends when paused.
    paused = !paused;
    if (!paused) {
      (new Thread(lock)).start(); // restart if unpause
    }
  }

  public final void requestRepaint() {
    // Only the first request while one is outstanding calls repaint and serviceRepaints, which
    // waits for the canvas to paint; later calls just set the flags.
    needsRedraw = true;
    if (!repaintRequested) {
      repaintRequested = true;
      canvas.repaint();
      canvas.serviceRepaints();
    }
    boardDirty = true;
  }

  /**
   * Runs until paused. The running flag, guarded by the same monitor start uses, lets only one
   * loop run at a time; a second caller returns at once.
   */
  public final void runLoop() {
    boolean updated = false;
    int opCode = 0;
    long startTime = System.currentTimeMillis();
    long timestamp = System.currentTimeMillis();
    synchronized (this) { if (running) return; running = true; } // one loop at a time
    while (!paused) {
      timestamp = System.currentTimeMillis();
      opCode = 0; // no operation
      // Each pass applies at most one stored key; moves are tested with collides first, rotation
      // is not.
      switch (keyCode) {
      case Canvas.LEFT:
        opCode = 1;
        if (!collides(-1, 0))
          piece.moveLeft();
        break;
      case Canvas.RIGHT:
        opCode = 2;
        if (!collides(1, 0))
          piece.moveRight();
        break;
      case Canvas.DOWN:
        opCode = 3;
        if (canMoveDown())
          piece.moveDown();
        break;
      case Canvas.UP:
        opCode = 4;
        piece.rotate();
        break;
      }
      keyCode = 0; // clear left-over input
      updated |= (opCode != 0);
      if (updated)
        requestRepaint();
      updated = false;
      // Pads each pass to 100 ms from its start; handleKey's notify can end the pause early.
      timestamp = System.currentTimeMillis() - timestamp;
      if (timestamp < 100) { // need additional delay after repainting
        sleep(100 - timestamp);
      } else { // excessive load on the canvas repainting => yield thread.
        Thread.yield();
      }
      timestamp = System.currentTimeMillis();
      // Gravity runs every dropDelay ms and stops on game over, while keys keep being read.
      if (!gameOver && timestamp - startTime >= dropDelay) {
        if (!canMoveDown()) {
          // Settling: the piece's cells are written into the board, cells still above the top are
          // dropped, and runs are then marked.
          for (int i = 0; i < Dice.SIZE; i++) {
            int column = piece.getX();
            int row = piece.getY() + i;
            if (row >= 0)
              board[column][row] = piece.getCurrent()[i];
          }
          piece.resetPosition();
          markRuns();
          if (pendingCells > 0) {
            lastDropTime = System.currentTimeMillis();
            requestRepaint();
          }
          // Waits for paint to finish removing cells and letting the rest fall before the next
          // piece appears, so this wait ends only as paint keeps running.
          while (pendingCells > 0 || clearing)
            sleep(50);
          spawnPiece(false);
        } else
          piece.moveDown();
        startTime = System.currentTimeMillis();
        updated = true;
      }
    }
    // An unpause that came while this loop was finishing saw running still set, so start launches
    // the loop again.
    synchronized (this) { running = false; } // thread has exited
    if (!paused) start();               // resumed while the loop was ending
  }

  public final void pause() {
    paused = true; // stop game loop
  }

  /** Shown: all is redrawn, and the loop runs again unless paused or still running. */
  public final synchronized void start() {
    needsRedraw = true;
    canvas.repaint();
    if (!paused && !running) (new Thread(lock)).start();
  }

  /** Hidden: the game pauses, which ends the loop. */
  public final void stop() {
    pause();
  }

  /**
   * Writes the eleven slots the constructor reads, each as key, type and payload, followed by the
   * byte count of all records. An int record takes 12 bytes; a 7 by 16 board takes 16 + 448 = 464.
   * Grid height is taken from the first column, so all columns are expected to match.
   */
  public final byte[] serialize() {
    byte[] buffer = null;
    ByteArrayOutputStream bao = new ByteArrayOutputStream();
    DataOutputStream dai = new DataOutputStream(bao);
    Object[] rmsData = new Object[11];
    rmsData[0] = new Integer(BOARD_WIDTH);
    rmsData[1] = new Integer(BOARD_HEIGHT);
    rmsData[2] = board;
    rmsData[3] = new Integer(Dice.SIZE);
    rmsData[4] = piece.getCurrent();
    rmsData[5] = piece.getNext();
    rmsData[6] = new Integer(piece.getX());
    rmsData[7] = new Integer(piece.getY());
    rmsData[8] = new Integer(score);
    rmsData[9] = new Integer(level);
    rmsData[10] = new Integer(dropDelay);
    try {
      int pos = 0;
      for (int i = 0; i < rmsData.length; i++) {
        Object o = rmsData[i];
        dai.writeInt(i);
        pos += 4; // each array key is int
        if (o != null) {
          if (o instanceof Integer) {
            dai.writeInt(1);
            pos += 4;
            dai.writeInt(((Integer) o).intValue());
            pos += 4;
          } else if (o instanceof int[]) {
            dai.writeInt(2);
            pos += 4;
            int length = ((int[]) o).length;
            dai.writeInt(length);
            pos += 4;
            for (int j = 0; j < length; j++) {
              dai.writeInt(((int[]) o)[j]);
              pos += 4;
            }
          } else if (o instanceof int[][]) {
            dai.writeInt(3);
            pos += 4;
            int lengthX = ((int[][]) o).length;
            dai.writeInt(lengthX);
            pos += 4;
            int lengthY = ((int[][]) o)[0].length;
            dai.writeInt(lengthY);
            pos += 4;
            for (int x = 0; x < lengthX; x++) {
              for (int y = 0; y < lengthY; y++) {
                dai.writeInt(((int[][]) o)[x][y]);
                pos += 4;
              }
            }
          }
        } else {
          dai.writeInt(0);
          pos += 4;
        }
      }
      // deserialize checks this count plus 4 against the buffer length.
      dai.writeInt(pos);
      buffer = bao.toByteArray();
    } catch (Exception e) {
      buffer = null;
    }
    return buffer;
  }
}

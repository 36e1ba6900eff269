import java.util.TimerTask;

import javax.microedition.lcdui.Display;

/**
 * The program's timer task. One class serves every timed job; the id given at construction picks
 * the job that run does:
 * <ul>
 * <li>33, the inline editor's tick (every 100 ms, {@link #owner}): commits a multi-tap character
 * whose time is up, blinks the caret, moves the slide animation and the title marquee, and
 * repaints the box. It ends itself once its window no longer holds it.</li>
 * <li>38, the transfer view's progress (every 200 ms): repaints while the view was showing at the
 * start, and ends once {@link #startTime} is set to -1.</li>
 * <li>46, media player double tap (300 ms after the first tap, {@link #target}): no second tap came,
 * so counting starts again.</li>
 * <li>52, touch keyboard, 500 ms after a key was let go ({@link #screenItem}): takes the key
 * preview down.</li>
 * <li>53, touch keyboard, long press ({@link #keyboard}): the pressed key's second label is
 * chosen.</li>
 * <li>54, media player ({@link #target}): hides the controls again unless {@link #cancelled}.</li>
 * </ul>
 */
public final class TimerJob extends TimerTask {

    /** The job: see the class comment. */
    public final int id;
    /** 33: the editor window. */
    public BrowserWindow owner;
    /** 52: the editor window whose keyboard shows the key preview. */
    public BrowserWindow screenItem;
    /** 53: the keyboard with the pressed key. */
    public VirtualKeyboard keyboard;
    /** 46 and 54: the media player. */
    public MediaPlayerCanvas target;
    /** 54: the hide was called off. */
    public boolean cancelled;
    /** 38: time the progress started; -1 once it is stopped. */
    public long startTime;
    /** 38: the transfer view was showing when the progress started. */
    public boolean visible;
    /** The task has ended: cancelled, or done for good. */
    public boolean finished;
    /** 33: ticks so far, for the caret blink. */
    private int ticks;

    public TimerJob(int id) {
        this.id = id;
    }

    /** The context, argument and data are not needed by any job: the id alone decides. */
    public TimerJob(Object context, int id, int arg, Object data) {
        this(id);
    }

    public void run() {
        switch (id) {
            case 33: {
                // The editor's state is also changed by key events and read by paint, which run on
                // the event thread: the tick runs there too.
                if (Browser.midlet != null) {
                    Display.getDisplay(Browser.midlet).callSerially(new Runnable() {
                        public void run() {
                            tickEditor();
                        }
                    });
                } else {
                    tickEditor();
                }
                break;
            }
            case 38: {
                if (startTime == -1L) {
                    cancel();
                } else if (visible) {
                    Browser.requestRepaint();
                }
                break;
            }
            case 46: {
                if (target != null) {
                    target.tapCount = 0;
                }
                finished = true;
                break;
            }
            case 52: {
                TextEditor editor = screenItem == null ? null : screenItem.editor;
                if (editor != null && editor.keyboard != null) {
                    editor.keyboard.clearPopup();
                    Browser.requestRepaint();
                }
                finished = true;
                break;
            }
            case 53: {
                if (keyboard != null) {
                    keyboard.activateAltLabels();
                }
                finished = true;
                break;
            }
            case 54: {
                if (!cancelled && target != null) {
                    target.hideControls();
                }
                finished = true;
                break;
            }
            default:
                break;
        }
    }

    public boolean cancel() {
        finished = true;
        return super.cancel();
    }

    private void tickEditor() {
        BrowserWindow window = owner;
        TextEditor editor = window == null ? null : window.editor;
        if (editor == null || window.repeatTask != this) {
            cancel();
            return;
        }
        if (editor.flushPendingChar(false)) {
            editor.updateSuggestions(true);
            editor.recalcLayout();
        }
        if (++ticks % 5 == 0) {
            window.caretHidden = !window.caretHidden;
        }
        if (editor.getScreen() != null) {
            editor.marqueeOffset++;
        }
        editor.animateScroll();
        editor.repaintArea();
    }
}

/*
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator's media API lacks. MicroEmulator
 * plays no video, so nothing implements this and getControl("VideoControl") yields null.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** initDisplayMode mode: the video is shown by an Item, which initDisplayMode returns. */
    int USE_GUI_PRIMITIVE = 0;

    /** initDisplayMode mode: the video is drawn straight onto the given Canvas. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;
}

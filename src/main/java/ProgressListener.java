/**
 * Receives progress from long file work: totals, advances, messages and refreshes, plus
 * indeterminate and cancelled state.
 */
public interface ProgressListener {

   void refresh();

   void showMessage(String title, String text);

   void setIndeterminate(boolean indeterminate);

   void advance(int amount);

   void setTotal(long total);

   long getProgress();

   void setProgress(long progress);

   String getMessage();

   boolean isCancelled();
}

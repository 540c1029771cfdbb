/*
 * Receives a dialog's confirm or cancel answer with its option id.
 */
package unnamed;

public interface DialogListener {

	void handleDialogResult(int opt);

	void handleDialogCancel(int opt);
}

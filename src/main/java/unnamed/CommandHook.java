package unnamed;

/**
 * Receives page commands ahead of the page's menu. Returns the command to pass on, -101
 * (consumed) or -102 (consumed, repaint).
 */
public interface CommandHook {

	int handleAction(int command, int pageType);
}

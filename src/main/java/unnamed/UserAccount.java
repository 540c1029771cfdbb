/*
 * Holds one user's settings and session data, saved and read through RmsStore.
 */
package unnamed;

public final class UserAccount {

	public String token = "YOUR_TOKEN_HERE";
	public String session;
	public boolean autoLogin = false;
	public String userId = "0";
	/**
	 * "3" is the 24-hour notice option.
	 */
	public String updateType = "3";
	public String updateVersion;
	public String updateUrl;
	public boolean mustUpdate = false;
	public String nickname;
	/**
	 * Rows of [label, id].
	 */
	public String[][] pageOptionList;
	public String pageId;
}

package account;

import preferences.AppPreferences;

/**
 * The signed-in user's account data that this app keeps.
 */
public class AccountManager
{
	static final String KEY_ACCESS_CODE = "accesscode";

	private final AppPreferences preferences;

	public AccountManager( AppPreferences preferences )
	{
		this.preferences = preferences;
	}

	/**
	 * Forgets the user's access code.
	 */
	public void logout()
	{
		preferences.putString( KEY_ACCESS_CODE, null );
	}
}

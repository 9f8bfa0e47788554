/*
 * Shows the app's settings screen from the preferences XML, using the shared-preferences file
 * named by Options so edits land where Options reads them; setup errors are swallowed.
 */
package quavavex.shared.remote;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import quavavex.shared.core.Options;

public class OptionsActivity extends PreferenceActivity {

    protected MainApplication m_App;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	        m_App = (MainApplication)this.getApplication();
	        getPreferenceManager().setSharedPreferencesName(Options.get().GetSharedPreferencesName());
	        Options.get().initialize();
	        addPreferencesFromResource(R.xml.preferences);
        } catch (Exception e) {
        	;
        }
    }
}

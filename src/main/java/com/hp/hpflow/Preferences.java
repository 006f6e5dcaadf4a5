/*
 * Settings screen built from the preferences XML. onCreate restores application state and then
 * fills the summaries of the account, about, space-used and server entries. The space-used entry
 * shows a placeholder until a background task measures storage and writes the real figure. The
 * menu offers up navigation and sign-out. Sign-out signs out of the account, clears the fetch map,
 * deletes the database file and the downloaded-files directory, and then closes the screen.
 */
package com.hp.hpflow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.authenticator.Me;
import com.hp.hpflow.util.DisplayUtils;
import com.hp.hpflow.util.FileStorageUtils;

import java.io.File;

public class Preferences extends SherlockPreferenceActivity  implements Preference.OnPreferenceChangeListener
{ 

    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
           super.onCreate(savedInstanceState); 
           
           FlowApplication.restore(getApplicationContext());
           
           addPreferencesFromResource(R.xml.preferences);
           
    		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    		
           Preference p = findPreference("prefAccount");
           if (p != null) {
        	   Me me = AuthenticationManager.getAuthenticationManager().getMe();
        	   p.setSummary(me.getName());
        	   
           }
           Preference versionPrefernce = findPreference("prefAbout");
           if (versionPrefernce != null){
        	   try {
					String versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;	
	        	   String versionCode = String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
	        	   // For a version name of 2.1 and a version code of 15 the summary reads 2.1.15;
	        	   // any exception from the package lookup shows Production instead.
	        	   versionPrefernce.setSummary(versionName+"."+versionCode);
				}
				catch (Exception e)
				{
					versionPrefernce.setSummary("Production");
				}
        	   
           }
           
           Preference sizePreference = findPreference("prefSpaceused");
           if(sizePreference != null) {
        	   sizePreference.setSummary(getString(R.string.flow_message_processing));
          }
          
           // Started even when the space-used entry is missing; onPostExecute looks the entry up
           // again on the UI thread before writing to it.
           new getUsedSize().execute();
          
          Preference serverPreference = findPreference("prefServer");
          if (serverPreference != null){
    
        	  String server = AppContext.getAppContext().getConnectedServerFriendlyDescription();
        	  serverPreference.setSummary(server);
           }
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning false tells the framework not to store the new value of any preference this
		// listener is attached to.
		return false;
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getSherlock().getMenuInflater().inflate(R.menu.prefs_menu, menu);
		return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {
		
        	case android.R.id.home:
            	NavUtils.navigateUpFromSameTask(this);
            	break;
			case R.id.pref_signout:
				// Sign out of the account and close this screen.
				AuthenticationManager.getAuthenticationManager().signout();
				//clear the data manager queue
				try {
					// The returned manager is discarded; the fetch map is cleared through
					// DataManager's static accessor. An exception here or below is swallowed,
					// which skips the remaining cleanup steps while the screen still finishes.
					AppContext.getAppContext().getDataManager();
					DataManager.getFetchMap().clear();
					AppContext.getAppContext().resetDBInitialized();
					String dbPath = getDatabasePath("hpflow").getPath();
					// The database is named hpflow and the file checked is that path plus .db,
					// e.g. .../databases/hpflow becomes .../databases/hpflow.db.
					File dbPathFile = new File (dbPath+".db");
					if ( dbPathFile.exists() )
						dbPathFile.delete();
					
					String path = FileStorageUtils.getFlowFilesPath( getApplicationContext() );
					FileStorageUtils.deleteDirectory(path);					
				}
				catch(Exception ex)
				{	
				}
				
				this.finish();
				// falls through to the default handling
			default:
				// Sign-out lands here after finish, so its result comes from the superclass; only
				// the home case keeps the default of true.
				result = super.onOptionsItemSelected(item);
				
		
		}
		return result;
    }
	
	private class getUsedSize extends AsyncTask <Void, Void, Long> {
	   @Override  
		protected Long doInBackground(Void... params) {
			long spaceUsed = 0;
			try {
				// Runs off the UI thread; any failure leaves the result at 0.
				spaceUsed = FileStorageUtils.getUsedSpace(getApplicationContext());
			}
			catch (Exception e) {
			}
			return spaceUsed;
		}
		
	   @Override
		protected void onPostExecute(Long result) {
	    	Preference sizePreference = findPreference("prefSpaceused");
	         if (sizePreference != null) sizePreference.setSummary(DisplayUtils.bytesToHumanReadable(result));
		}
	}
}

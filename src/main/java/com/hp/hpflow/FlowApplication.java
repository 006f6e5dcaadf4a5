package com.hp.hpflow;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * This is the Flow application. Some places convert from the name strings of the 
 * document types, like pdf, xls, etc. into resource ID's for the
 * icons which represent these documents in the app.
 * 
 */
public class FlowApplication extends Application
{
	/**
	 * Shared logger for the application; the second argument is passed as true here and as false
	 * by Folder.
	 */
	public static final ALog gLogger = new ALog("flowapplication", true);
	
	private Hashtable<String, String> fileTypes;
	private Handler handler;
	
	// app instance is a static
	private static FlowApplication flowapplication = null;
	
	private SharedPreferences preferencesManager;
	private ScheduledExecutorService threadpool;
	BroadcastReceiver mExternalStorageReceiver;
	private boolean mExternalStorageAvailable = false;
	private boolean mExternalStorageWriteable = false;
	
	/**
	 * Starts true and persist() only ever sets it to true, so restore() takes the create() path
	 * only while no instance is stored.
	 */
	private boolean initialised = true;
	
	/**
	 * Maps the platform storage state onto two flags. MEDIA_MOUNTED allows read and write,
	 * MEDIA_MOUNTED_READ_ONLY allows read only, and every other state clears both.
	 */
	void updateExternalStorageState()
	{
		
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// We can read and write the media
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		} 
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) 
		{
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} 
		else 
		{
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}
	}

	/**
	 * Call only after startWatchingExternalStorage(), since Android throws on unregistering a
	 * receiver that is not registered.
	 */
	public void stopWatchingExternalStorage()
	{
		
		unregisterReceiver(mExternalStorageReceiver);
	}

	/**
	 * Each call makes a new receiver and overwrites the field. Stop watching before starting
	 * again, or the earlier receiver stays registered with nothing left to unregister it.
	 */
	public void startWatchingExternalStorage()
	{
		
		mExternalStorageReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				updateExternalStorageState();
			}
		};
		IntentFilter filter = new IntentFilter();
		
		// Only mount and removal broadcasts refresh the flags; other state changes go unseen until
		// the next broadcast or restart. These broadcasts carry a file: URI, which the filter must
		// name.
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addDataScheme("file");
		registerReceiver(mExternalStorageReceiver, filter);
		
		// Broadcasts report only later changes, so the state is read once now to be right from the
		// moment of registration.
		updateExternalStorageState();
	}

	
	/**
	 * Fills the table on first use if neither onCreate() nor create() has. Keys are lower-case
	 * extensions without a dot, and the lookup is case-sensitive, so "PDF" finds nothing. Several
	 * keys share one icon: jpg gives ic_jpeg, pptx gives ic_ppt, xlsx gives ic_xls.
	 */
	private Hashtable<String, String> getFileTypes()
	{
		Hashtable<String, String> fileTypes;
		
		if(this.fileTypes != null)
			fileTypes = this.fileTypes;
		else
		{
			this.fileTypes = new Hashtable<String, String>();

			this.fileTypes.put("ansi", "ic_ansi");
			this.fileTypes.put("bmp", "ic_bmp");
			this.fileTypes.put("doc", "ic_doc");
			this.fileTypes.put("gif", "ic_gif");			
			this.fileTypes.put("html", "ic_html");		
			this.fileTypes.put("jpeg", "ic_jpeg");
			this.fileTypes.put("jpg", "ic_jpeg");			
			this.fileTypes.put("key", "ic_key");
			this.fileTypes.put("mov", "ic_mov");
			this.fileTypes.put("mp3", "ic_mp3");
			this.fileTypes.put("numbers", "ic_numbers");
			this.fileTypes.put("pages", "ic_pages");
			this.fileTypes.put("pdf", "ic_pdf");
			this.fileTypes.put("png", "ic_png");			
			this.fileTypes.put("ppt", "ic_ppt");
			this.fileTypes.put("pptx", "ic_ppt");
			this.fileTypes.put("rtf", "ic_rtf");			
			this.fileTypes.put("text", "ic_text");		
			this.fileTypes.put("txt", "ic_txt");		
			this.fileTypes.put("tif", "ic_tif");
			this.fileTypes.put("xls", "ic_xls");
			this.fileTypes.put("xlsx", "ic_xls");						

			fileTypes = this.fileTypes;
		}
		
		return fileTypes;
	}

	private void initializeAppContext(Context context)
	{
			
	    // Create the AppContext if it does not already exist
	    AppContext.createSingleton(context);		
	}
	
	private String LIBRARY;
	
	private void initializeConstantString()
	{
		
		LIBRARY = getResources().getString(R.string.flow_title_library);
	}
	
	/**
	 * Must hold the same entries as getFileTypes(), which builds this table itself when this has
	 * not run.
	 */
	private void initializeFileTypes()
	{
		this.fileTypes = new Hashtable<String, String>();

		this.fileTypes.put("ansi", "ic_ansi");
		this.fileTypes.put("bmp", "ic_bmp");
		this.fileTypes.put("doc", "ic_doc");
		this.fileTypes.put("gif", "ic_gif");			
		this.fileTypes.put("html", "ic_html");		
		this.fileTypes.put("jpeg", "ic_jpeg");
		this.fileTypes.put("jpg", "ic_jpeg");			
		this.fileTypes.put("key", "ic_key");
		this.fileTypes.put("mov", "ic_mov");
		this.fileTypes.put("mp3", "ic_mp3");
		this.fileTypes.put("numbers", "ic_numbers");
		this.fileTypes.put("pages", "ic_pages");
		this.fileTypes.put("pdf", "ic_pdf");
		this.fileTypes.put("png", "ic_png");			
		this.fileTypes.put("ppt", "ic_ppt");
		this.fileTypes.put("pptx", "ic_ppt");
		this.fileTypes.put("rtf", "ic_rtf");			
		this.fileTypes.put("text", "ic_text");		
		this.fileTypes.put("txt", "ic_txt");		
		this.fileTypes.put("tif", "ic_tif");
		this.fileTypes.put("xls", "ic_xls");
		this.fileTypes.put("xlsx", "ic_xls");						
	}

	/**
	 * Returns the drawable resource ID of the icon for the given document type,
	 * falling back to ic_document for a null or unknown extension.
	 */
	public int getResForExtension(String extension)
	{
		
		int	returnValue;
		
		if(extension == null)
			returnValue = getResources().getIdentifier("ic_document", "drawable", getPackageName());
		else
		{
			String docTypeIconString;

			docTypeIconString = this.getFileTypes().get(extension);
			if(docTypeIconString == null)
				docTypeIconString = "ic_document";	// default image

			// getIdentifier() returns 0 when no drawable of that name exists, so every value in
			// the table needs a matching drawable.
			returnValue = getResources().getIdentifier(docTypeIconString, "drawable", getPackageName());
		}

		return returnValue;
	}
	
	/**
	 * Like getResForExtension(...), but appends "_downloaded" to the icon name
	 * to show that the document has been downloaded. Falls back to
	 * ic_file_downloaded for a null or unknown extension.
	 * 
	 * Example for the ppt document type:
	 *	ic_ppt used by getResForExtension(...)
	 *	ic_ppt_downloaded used by getResForExtensionDownloaded(...)
	 */
	public int getResForExtensionDownloaded(String extension)
	{
		
		int	returnValue;
		
		if(extension == null)
			returnValue = getResources().getIdentifier("ic_file_downloaded", "drawable", getPackageName());
		else
		{
			String docTypeIconString;
			
			docTypeIconString = this.getFileTypes().get(extension);
			if(docTypeIconString == null)
				docTypeIconString = "ic_file_downloaded";	// default image
			else
				docTypeIconString += "_downloaded";

			// Needs a drawable such as ic_ppt_downloaded for every table value, or the result is
			// 0.
			returnValue = getResources().getIdentifier(docTypeIconString, "drawable", getPackageName());
		}
		
		return returnValue;
	}
	
	/**
	 * Like getResForExtension(...), but appends "_public_downloaded" to the icon
	 * name to show that the document has been downloaded and published. Falls
	 * back to ic_file_public_downloaded for a null or unknown extension.
	 * 
	 * Example for the ppt document type:
	 *	ic_ppt used by getResForExtension(...)
	 *	ic_ppt_public_downloaded used by getResForExtensionDownloadedAndPublished(...)
	 */
	public int getResForExtensionDownloadedAndPublished(String extension)
	{
		
		int	returnValue;
		
		if(extension == null)
			returnValue = getResources().getIdentifier("ic_file_public_downloaded", "drawable", getPackageName());
		else
		{
			String docTypeIconString;
			
			docTypeIconString = this.getFileTypes().get(extension);
			if(docTypeIconString == null)
				docTypeIconString = "ic_file_public_downloaded";	// default image
			else
				docTypeIconString += "_public_downloaded";

			// Needs a drawable such as ic_ppt_public_downloaded for every table value, or the
			// result is 0.
			returnValue = getResources().getIdentifier(docTypeIconString, "drawable", getPackageName());
		}
		
		return returnValue;
	}	
	
	
	/**
	 * Like getResForExtension(...), but appends "_public" to the icon name to
	 * show that the document has been published. Falls back to ic_file_public
	 * for a null or unknown extension.
	 * 
	 * Example for the ppt document type:
	 *	ic_ppt used by getResForExtension(...)
	 *	ic_ppt_public used by getResForExtensionPublished(...)
	 */
	public int getResForExtensionPublished(String extension)
	{
		
		int	returnValue;
		
		if(extension == null)
			returnValue = getResources().getIdentifier("ic_file_public", "drawable", getPackageName());
		else
		{
			String docTypeIconString;
			
			docTypeIconString = this.getFileTypes().get(extension);
			if(docTypeIconString == null)
				docTypeIconString = "ic_file_public";	// default image
			else
				docTypeIconString += "_public";

			// Needs a drawable such as ic_ppt_public for every table value, or the result is 0.
			returnValue = getResources().getIdentifier(docTypeIconString, "drawable", getPackageName());
		}
		
		return returnValue;
	}		
	  
	/**
	 * Runs on the main thread, which createHandler() requires. The instance is stored here so that
	 * later create() and restore() calls reuse it instead of building another.
	 */
	@Override
	public void onCreate()
	{	
		super.onCreate();
		
		gLogger.info("App Initializing...(from onCreate)");
		
		this.initializeFileTypes();
		
		this.initializeConstantString();
		
		this.createHandler();
		
		flowapplication = this;
		
		gLogger.info("App Initialized (from onCreate)");			

		initializeAppContext(this);		
	}

	/**
	 * Builds an instance only when none is stored; otherwise the stored one is returned unchanged.
	 * Must run on the main thread because createHandler() throws elsewhere.
	 */
	public static FlowApplication create(Context a_context)
	{	
		if(flowapplication == null)
		{
			gLogger.info("App Initializing...(from restore)");
			
			flowapplication = new FlowApplication();
			flowapplication.attachBaseContext(a_context);
			flowapplication.initializeFileTypes();
			
			flowapplication.initializeConstantString();
			flowapplication.createHandler();
			
			gLogger.info("App Initialized (from restore)");			
			
			flowapplication.initializeAppContext(a_context);
		}		
		
		return flowapplication;
	}	
	
	// create the handler; this must happen on the main thread
	private void createHandler() 
	{			
		// Handler() binds to the calling thread's Looper and throws if that thread has none.
		this.handler = new Handler();
		// define what looper to use
		if (! this.handler.getLooper().equals(Looper.getMainLooper()))
			throw new IllegalStateException("DataManager create attempted from background thread");
	}

	public Handler getHandler() {
		return this.handler;
	}

	@Override
	protected void finalize() throws Throwable 
	{	// override finalize 
		super.finalize();
		this.cleanup();
	}	
	/**
	 * shutdownNow() interrupts running tasks and drops queued ones. The field is cleared so the
	 * next getThreadPool() call builds a fresh pool.
	 */
	public void cleanup() {
		// shutdown and clean up the pool object.
		if (this.threadpool != null) {
			this.threadpool.shutdownNow();
			this.threadpool = null;
		}
	}

	
	/**
	 * Opens the private "HPFlow" preferences once and caches them.
	 */
	public SharedPreferences getPreferencesManager() {
		if (this.preferencesManager == null) {
			// hold this locally till we better use
			this.preferencesManager = this.getSharedPreferences(
					"HPFlow", Context.MODE_PRIVATE);
		}
		return this.preferencesManager;
	}

	/**
	 * Returns the shared thread pool, creating it with 6 threads on first use.
	 * @return the scheduled thread pool
	 */
	public ScheduledExecutorService getThreadPool() {
		if (this.threadpool == null) {
			// hold this locally till we better use
			this.threadpool = Executors.newScheduledThreadPool(6);
		}
		return this.threadpool;
	}


	void persist()
	{
		
		initialised = true;
	}	
	
	/**
	 * With a stored instance, this switches AppContext to the production servers on every call.
	 * Otherwise it builds the instance through create().
	 */
	public static FlowApplication restore(Context a_context)
	{
		
		FlowApplication return_value = null;
		
		if(flowapplication != null && flowapplication.initialised)
		{			
			AppContext.getAppContext().setProductionServers();
			
			return_value = flowapplication;
		}
		else
		{
			flowapplication = create(a_context);
			flowapplication.restoreLocal();
			return_value = flowapplication;
		}
		
		return return_value;
	}
	
	private void restoreLocal()
	{
		
	}
	
	public boolean isExternalStorageAvailable()
	{
		
		return mExternalStorageAvailable;
	}
	
	public boolean isExternalStorageWriteable()
	{
		
		return mExternalStorageWriteable;
	}	
	
	/**
	 * Title text read from resources at start-up; null until initializeConstantString() has run.
	 */
	public String getLIBRARYString()
	{
		
		return LIBRARY;
	}
}

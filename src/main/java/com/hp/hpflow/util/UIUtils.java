package com.hp.hpflow.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.hp.hpflow.AppContext;
import com.hp.hpflow.R;
import com.hp.hpflow.RTFile;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Collection of utility methods for all UI-related tasks.
 */
public class UIUtils {

    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Index 0 is "today". Indices 1 to 7 line up with Calendar.DAY_OF_WEEK (SUNDAY = 1 through
     * SATURDAY = 7), so the Calendar value indexes the array directly. The strings are resolved at
     * class load, which needs AppContext ready before UIUtils is first used.
     */
    private static final String[] daysOfWeek = {
    	AppContext.getAppContext().getContext().getString(R.string.flow_text_today), 
    	AppContext.getAppContext().getContext().getString(R.string.flow_text_sun), 
    	AppContext.getAppContext().getContext().getString(R.string.flow_text_mon),
    	AppContext.getAppContext().getContext().getString(R.string.flow_text_tue),
    	AppContext.getAppContext().getContext().getString(R.string.flow_text_wed), 
    	AppContext.getAppContext().getContext().getString(R.string.flow_text_thu),
    	AppContext.getAppContext().getContext().getString(R.string.flow_text_fri), 
    	AppContext.getAppContext().getContext().getString(R.string.flow_text_sat)
    };
    
    /**
     * Check if the context is assigned to a tablet device
     */
    public static boolean isTablet(Context context) {
        // Only the size bits of screenLayout are compared, so both large and xlarge screens count
        // as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Check if the context is Honeycomb and a tablet
     */
    public static boolean isHoneycombTablet(Context context) {
        return isHoneycomb() && isTablet(context);
    }

    /**
     * Check if the context is Honeycomb
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
    
    /**
     * Sets the activated state of a view, on platforms supporting it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setActivatedCompat(View view, boolean activated) {
        if (hasHoneycomb())
            view.setActivated(activated);
    }


    /**
     * Returns a nice, human-readable string describing a time in the past.
     */
    public static String getTimeAgo(long time) {
        // Show date/time for dates in the future
    	Date now = new Date();
        
    	// Values below 10^12 are taken as seconds. For example, 1400000000 becomes 1400000000000
    	// ms.
    	if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
    	
        // Future and non-positive times get an absolute date instead of a label.
        if (time > now.getTime() || time <= 0) {
            return DisplayUtils.unixTimeToHumanReadable(time);
        }

        Date newDate = new Date(time);
        long diff = now.getTime() - time;
        int dayOfWeekToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(newDate);
        int dayOfWeekDiff = calendar.get(Calendar.DAY_OF_WEEK);
        // Elapsed time rounded to whole days. 5.4 days gives 5 and is labelled, while 5.6 days
        // gives 6 and falls through to an absolute date.
        long diffCalculation = Math.round((double)diff/ (double) DAY_MILLIS);
        // The count of weekdays back from today (0 to 6, across the week's end).
        int daysBack = (dayOfWeekToday - dayOfWeekDiff + 7) % 7;
        
        if (diffCalculation < 6){
        	String tmpStr = "";
        	if (daysBack == 1)
        		tmpStr = AppContext.getAppContext().getContext().getString(R.string.flow_text_yday);
        	else if (daysBack < 7){
        		
        		// For example, if today is Wednesday (4) and time falls on the previous Saturday
        		// (7), the gap is 4 and the Saturday label is returned.
        		tmpStr = (dayOfWeekDiff == dayOfWeekToday ?  daysOfWeek[0] : daysOfWeek[dayOfWeekDiff]);

        	} else
        		return DisplayUtils.unixTimeToHumanReadable(time);
        	return tmpStr;
        }else
        	return DisplayUtils.unixTimeToHumanReadable(time);
    }

	/**
	 * True when at least one activity handles ACTION_VIEW for the file's mime type. A null mime
	 * type gives false.
	 */
	public static boolean isFileLaunchable(RTFile file) {
		String mimeType = file.getMimetype();

		if( mimeType!=null ) {

			Context context = AppContext.getAppContext().getContext();
			File temporalLaunchingFile = new File(FileStorageUtils.getTemporalPathFor(context, file.getName()));

			Intent intent = new Intent( Intent.ACTION_VIEW, Uri.fromFile(temporalLaunchingFile) );
		    PackageManager pm = AppContext.getAppContext().getContext().getPackageManager();
		    // Intent.setType clears the data URI set above, so the query matches on the mime type
		    // alone.
		    intent.setType(mimeType);
		    List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

		    int numActivities = activities.size();

		    return numActivities > 0;
		} else
			return false;
		
	}
	public static boolean checkCameraHardware(Context context) {
	    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
	        // this device has a camera
	        return true;
	    } else {
	        // no camera on this device
	        return false;
	    }
	}
}

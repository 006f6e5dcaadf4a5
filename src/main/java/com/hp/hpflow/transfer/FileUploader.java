/*
 * Uploads local files to a server folder through FileWebdavClient, one start command at a time,
 * with a notification and broadcasts for each file. onStartCommand queues the intent on
 * ServiceHandler, whose handleMessage runs uploadFiles and then stopSelf for that start id.
 * uploadFile posts an ongoing progress notification, registers the service as the client's
 * progress listener and calls putFile. When putFile returns or throws, uploadFile swaps the
 * progress notification for a success or failure one and sends a finish broadcast. mNotification
 * and mLastPercent are rebuilt for each file and then updated by transferProgressAsPercent.
 */
package com.hp.hpflow.transfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.RemoteViews;

import com.hp.hpflow.ALog;
import com.hp.hpflow.R;
import com.hp.hpflow.interfaces.OnDatatransferProgressListener;
import com.hp.hpflow.ui.LibraryActivity;

import java.io.File;

/**
 * Service that uploads the files of one start command into one server folder. Uploads run one
 * after another on a single background handler thread, so the shared in-progress notification only
 * ever belongs to the current file.
 */
public class FileUploader extends Service implements OnDatatransferProgressListener {

	public static final String UPLOAD_FINISH_MESSAGE = "UPLOAD_FINISH";
	public static final String UPLOAD_PROGRESS_MESSAGE = "UPLOAD_PROGRESS_MESSAGE";
	public static final String EXTRA_PROGRESS_PERCENT = "EXTRA_PROGRESS_PERCENT";
	public static final String EXTRA_PROGRESS_FILE = "EXTRA_PROGRESS_FILE";
	public static final String EXTRA_UPLOAD_RESULT = "RESULT";
	public static final String EXTRA_PARENT_DIR_ID = "PARENT_DIR_ID";

	/** String for UPLOAD_TYPE_SINGLE, String[] for UPLOAD_TYPE_MULTIPLE. */
	public static final String KEY_LOCAL_FILE = "LOCAL_FILE";
	/** System id of the target folder, or "root". */
	public static final String KEY_REMOTE_FILE = "REMOTE_FILE";
	public static final String KEY_UPLOAD_TYPE = "UPLOAD_TYPE";
	public static final String KEY_CUSTOM_FILE_NAME = "CUSTOM_FILE_NAME";
	public static final String KEY_CUSTOM_TAGS = "CUSTOM_TAGS";

	public static final int UPLOAD_TYPE_SINGLE = 0;
	public static final int UPLOAD_TYPE_MULTIPLE = 1;

	private static final ALog log = new ALog("fileUploader", false);

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private Notification mNotification;
	private NotificationManager mNotificationMngr;
	/**
	 * Percent last shown for the current file; -1 before any callback, so the first callback, even
	 * at 0, updates the notification and sends a broadcast.
	 */
	private int mLastPercent;

	@Override
	public void onCreate() {
		super.onCreate();

		mNotificationMngr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		HandlerThread thread = new HandlerThread("FileUploaderThread",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A request missing either extra is only logged; nothing is queued for it.
		if (intent.hasExtra(KEY_LOCAL_FILE) && intent.hasExtra(KEY_REMOTE_FILE)) {
			Message msg = mServiceHandler.obtainMessage();
			// The start id travels with the message so handleMessage can call stopSelf(startId),
			// which stops the service only if no newer start command has arrived.
			msg.arg1 = startId;
			msg.obj = intent;

			mServiceHandler.sendMessage(msg);
		} else {
			log.info("Not enough information provided in intent");
		}

		// If the process is killed, queued uploads are not restarted.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Runs on the handler thread. Each file gets its own progress, final notification and finish
	 * broadcast. Only a single-file upload carries a custom name and tags.
	 */
	public void uploadFiles(Intent intent) {
		String[] localFiles;
		// Without KEY_UPLOAD_TYPE the request is treated as a single upload, and KEY_LOCAL_FILE is
		// read as one String.
		if (intent.getIntExtra(KEY_UPLOAD_TYPE, UPLOAD_TYPE_SINGLE) == UPLOAD_TYPE_MULTIPLE) {
			localFiles = intent.getStringArrayExtra(KEY_LOCAL_FILE);
		} else {
			localFiles = new String[] { intent.getStringExtra(KEY_LOCAL_FILE) };
		}
		String remoteDir = intent.getStringExtra(KEY_REMOTE_FILE);
		// Both are null when absent, and the same values are passed for every file in the loop
		// below.
		String name = intent.getStringExtra(KEY_CUSTOM_FILE_NAME);
		String tags = intent.getStringExtra(KEY_CUSTOM_TAGS);

		for (String localFile : localFiles) {
			uploadFile(localFile, remoteDir, name, tags);
		}
	}

	private void uploadFile(String localFile, String remoteDir, String name, String tags) {
		// The same label FileWebdavClient reports progress under.
		String label = (name != null) ? name : new File(localFile).getName();

		mLastPercent = -1;
		mNotification = new Notification(
				R.drawable.ic_launcher,
				getString(R.string.flow_uploader_upload_in_progress_ticker),
				System.currentTimeMillis());
		// Ongoing, so the user cannot dismiss the notification while the upload runs.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.contentView = new RemoteViews(getApplicationContext()
				.getPackageName(), R.layout.progressbar_layout);
		mNotification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
		mNotification.contentView.setTextViewText(R.id.status_text, String.format(
				getString(R.string.flow_uploader_upload_in_progress_content), 0, label));
		mNotification.contentView.setImageViewResource(R.id.status_icon, R.drawable.ic_launcher);
		mNotification.contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0,
				new Intent(this, LibraryActivity.class), 0);

		// The ticker string's resource id serves as the notification id; transferProgressAsPercent
		// re-notifies under it and the cancel after the upload removes it.
		mNotificationMngr.notify(R.string.flow_uploader_upload_in_progress_ticker, mNotification);

		// putFile throws on 404 and on I/O errors; any other answer counts as success.
		boolean uploadResult = false;
		try {
			FileWebdavClient wc = FileWebdavClient.getFileWebDavClient();
			wc.setDataTransferProgressListener(this);
			wc.putFile(localFile, remoteDir, null, name, tags);
			// Reached only when putFile returns without throwing.
			uploadResult = true;
		} catch (Exception e) {
			log.error("Upload of %s failed", e, label);
		}

		mNotificationMngr.cancel(R.string.flow_uploader_upload_in_progress_ticker);

		// The final notification's id depends only on the outcome, so a later success replaces an
		// earlier success notification, and likewise for failures.
		int tickerId = (uploadResult) ? R.string.flow_uploader_upload_succeeded_ticker
				: R.string.flow_uploader_upload_failed_ticker;

		int contentId = (uploadResult) ? R.string.flow_uploader_upload_succeeded_content
				: R.string.flow_uploader_upload_failed_content;

		Notification finalNotification = new Notification(
				R.drawable.ic_launcher, getString(tickerId),
				System.currentTimeMillis());
		// Removed when the user taps it.
		finalNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		finalNotification.contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0,
				new Intent(this, LibraryActivity.class), 0);
		finalNotification.setLatestEventInfo(getApplicationContext(),
				getString(tickerId),
				String.format(getString(contentId), label),
				finalNotification.contentIntent);

		mNotificationMngr.notify(tickerId, finalNotification);

		// Sent once per file, so a multiple upload produces one finish broadcast for each file,
		// each carrying that file's result.
		sendFinalBroadcast(uploadResult, remoteDir);
	}

	/**
	 * The parent id goes back unchanged, so LibraryActivity can compare it with the folder shown.
	 */
	private void sendFinalBroadcast(boolean uploadResult, String parentDirId) {
		Intent end = new Intent(UPLOAD_FINISH_MESSAGE);
		end.putExtra(EXTRA_UPLOAD_RESULT, uploadResult);
		end.putExtra(EXTRA_PARENT_DIR_ID, parentDirId);
		sendBroadcast(end);
	}

	private void sendIntermittentProgressBroadcast(int percent, String filename) {
		Intent progress = new Intent(UPLOAD_PROGRESS_MESSAGE);
		progress.putExtra(EXTRA_PROGRESS_PERCENT, percent);
		progress.putExtra(EXTRA_PROGRESS_FILE, filename);
		sendBroadcast(progress);
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			uploadFiles((Intent) msg.obj);
			// Runs only after every file of this intent has been tried, whatever the outcomes.
			stopSelf(msg.arg1);
		}
	}

	@Override
	public void transferProgress(long progressRate) {
	}

	@Override
	public void transferTotalContentLength(long totalContentLength) {
	}

	/**
	 * Called on the handler thread while the body is written. The notification and broadcast go
	 * out only when the whole percent changes, not on every chunk.
	 */
	@Override
	public void transferProgressAsPercent(String filename, int percent) {
		// With chunk callbacks reporting 0, 0, 1, 1 and 2, the notification and broadcast go out
		// three times: at 0, 1 and 2.
		if (percent != mLastPercent) {
			mLastPercent = percent;

			mNotification.contentView.setProgressBar(R.id.status_progress, 100, percent, false);
			// The text uses the file name the client reports, not the label uploadFile computed.
			mNotification.contentView.setTextViewText(R.id.status_text, String.format(
					getString(R.string.flow_uploader_upload_in_progress_content), percent, filename));
			mNotificationMngr.notify(R.string.flow_uploader_upload_in_progress_ticker, mNotification);

			sendIntermittentProgressBroadcast(percent, filename);
		}
	}

	@Override
	public void transferProgressForJob(long progressRate, int jobId) {
	}
}

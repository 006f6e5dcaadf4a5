/*
 * Runs file downloads as a started service on one background thread. onStartCommand checks the
 * intent, stores a FileDownloadJob keyed by the start id, posts a placeholder notification and
 * queues a message. The handler thread then calls downloadFile for each message in turn and stops
 * the service for that id. downloadFile fetches into a temporary file, renames it into the save
 * folder, records the transfer and broadcasts the result. Meanwhile transferProgressForJob updates
 * the shared progress notification and broadcasts percent changes. Two static synchronized maps
 * hold the jobs and the temporary paths of files being fetched.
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
import com.hp.hpflow.AppContext;
import com.hp.hpflow.R;
import com.hp.hpflow.Transfer;
import com.hp.hpflow.authenticator.AuthenticationManager;
import com.hp.hpflow.interfaces.OnDatatransferProgressListener;
import com.hp.hpflow.ui.LibraryActivity;
import com.hp.hpflow.util.FileStorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FileDownloader extends Service implements
		OnDatatransferProgressListener {

	public static final String DOWNLOAD_FINISH_MESSAGE = "DOWNLOAD_FINISH";
	public static final String DOWNLOAD_PROGRESS_MESSAGE = "DOWNLOAD_PROGRESS_MESSAGE";
	public static final String EXTRA_PROGRESS_PERCENT = "EXTRA_PROGRESS_PERCENT";
	public static final String EXTRA_PROGRESS_FILE = "EXTRA_PROGRESS_FILE";

	public static final String EXTRA_DOWNLOAD_RESULT = "RESULT";
	public static final String EXTRA_REMOTE_PATH = "REMOTE_PATH";
	public static final String EXTRA_FILE_PATH = "FILE_PATH";
	public static final String ACCOUNT_NAME = "ACCOUNT_NAME";

	public static final String EXTRA_FILE_NAME = "FILE_NAME";
	public static final String EXTRA_FILE_VERSION = "EXTRA_FILE_VERSION";
	public static final String EXTRA_FILE_SYSTEMID = "FILE_SYSTEMID";
	public static final String EXTRA_FILE_SIZE = "FILE_SIZE";
	public static final String EXTRA_FILE_UUID = "FILE_UUID";

	private static final ALog log = new ALog("fileDownloader", false);

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private String mUser;
	private Notification mNotification;
	private NotificationManager mNotificationMngr;

	/**
	 * Keys are the user name plus the file name (see buildRemoteName), and values are absolute
	 * temporary paths; an entry lives only while downloadFile is working on that file.
	 */
	private static Map<String, String> mDownloadsInProgress = Collections
			.synchronizedMap(new HashMap<String, String>());

	/**
	 * Jobs are keyed by the start id of the command that created them; the same id travels in
	 * msg.arg1 and as the progress listener's job id.
	 */
	private static Map<Integer, FileDownloadJob> mDownloadsJobs = Collections
			.synchronizedMap(new HashMap<Integer, FileDownloadJob>());

	/**
	 * Uses the same concatenation downloadFile registers with, so remotePath must be the bare file
	 * name for a match.
	 */
	public static boolean isDownloading(String user, String remotePath) {
		return (mDownloadsInProgress.get(buildRemoteName(user, remotePath)) != null);
	}

	/**
	 * Plain concatenation with no separator, e.g. "bob" and "a.txt" give "boba.txt".
	 */
	private static String buildRemoteName(String accountName, String remotePath) {
		return accountName + remotePath;
	}

	/**
	 * Accepts only a bare name with no directory part, since it is joined onto the temporary and
	 * save folders. null, ".", ".." and anything holding a separator or slash are refused, and the
	 * last check rejects names that File would shorten; "docs/a.pdf" fails while "a.pdf" passes.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !".".equals(name) && !"..".equals(name)
				&& name.indexOf(File.separatorChar) < 0
				&& name.indexOf('/') < 0
				&& name.equals(new File(name).getName());
	}

	public final String getSavePath() {
		return FileStorageUtils.getSavePath(this.getApplicationContext());
	}

	public final String getTemporalPath(String filename) {
		return FileStorageUtils.getTemporalPathFor(
				this.getApplicationContext(), filename);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The user is read once, when the service is created, and is used for every job's map key
		// and broadcast.
		mUser = AuthenticationManager.getAuthenticationManager().getUsername();
		mNotificationMngr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A single HandlerThread means queued downloads run one at a time, in the order their
		// commands arrived.
		HandlerThread thread = new HandlerThread("FileDownloaderThread",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onDestroy() {
		// Quitting the looper ends the worker thread and discards messages still waiting in its
		// queue.
		mServiceLooper.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Both the name and the file system id are required; otherwise nothing is queued and only
		// a log line is written.
		if (intent.hasExtra(EXTRA_FILE_NAME)
				&& intent.hasExtra(EXTRA_FILE_SYSTEMID)) {

			String filename = intent.getStringExtra(EXTRA_FILE_NAME);
			if (!isPlainFileName(filename)) {
				log.info("Invalid file name provided in intent");
				return Service.START_NOT_STICKY;
			}
			// A missing version defaults to 1 and a missing size to -1, which the progress code
			// treats as unknown.
			long fileversion = intent.getLongExtra(EXTRA_FILE_VERSION, 1);
			String fileSystemId = intent.getStringExtra(EXTRA_FILE_SYSTEMID);
			long totalDownloadSize = intent.getLongExtra(EXTRA_FILE_SIZE, -1);

			FileDownloadJob fdj = new FileDownloadJob(filename, fileversion,
					fileSystemId, totalDownloadSize);

			// The start id ties this job to its handler message, its placeholder notification and
			// its progress callbacks.
			mDownloadsJobs.put(startId, fdj);

			Notification notification = new Notification(
					R.drawable.ic_launcher,
					getString(R.string.flow_downloader_download_in_progress_ticker),
					System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentView = new RemoteViews(getApplicationContext()
					.getPackageName(), R.layout.progress2);
			notification.contentView.setTextViewText(R.id.status_text,
					String.format(getString(R.string.flow_downloader_download_in_progress_content_2),
							filename));
			notification.contentView.setImageViewResource(R.id.status_icon,
					R.drawable.ic_launcher);

			// Placeholder shown while the job waits in the queue; downloadFile cancels it by the
			// same start id.
			mNotificationMngr.notify(startId, notification);

			Message msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;

			mServiceHandler.sendMessage(msg);
		} else {
			log.info("Not enough information provided in intent");
		}

		return Service.START_NOT_STICKY;
	}

	/**
	 * Runs on the worker thread. It swaps the placeholder for a progress bar, marks the file as in
	 * progress, starts a Transfer, downloads into a temporary file and renames it to
	 * "<version>_<name>" in the save folder, e.g. version 3 and "a.pdf" give getSavePath() +
	 * "3_a.pdf". Success needs both the download and the rename; a success or failure notification
	 * and a finish broadcast follow.
	 */
	public void downloadFile(Message msg) {

		boolean downloadResult = false;

		FileWebdavClient wc = FileWebdavClient.getFileWebDavClient();

		// Registers this service under the job's start id, so progress arrives through
		// transferProgressForJob carrying that id.
		wc.setDownloadDataTransferProgressListener(this, msg.arg1);

		FileDownloadJob fdj = mDownloadsJobs.get(msg.arg1);

		File tmpFile = new File(getTemporalPath(fdj.getFileName()));

		mNotificationMngr.cancel(msg.arg1);
		mNotification = new Notification(
				R.drawable.ic_launcher,
				getString(R.string.flow_downloader_download_in_progress_ticker),
				System.currentTimeMillis());
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.contentView = new RemoteViews(getApplicationContext()
				.getPackageName(), R.layout.progressbar_layout);
		mNotification.contentView.setProgressBar(R.id.status_progress, 100, 0,
				false);
		mNotification.contentView
				.setTextViewText(R.id.status_text, String.format(
						getString(R.string.flow_downloader_download_in_progress_content),
						0, fdj.getFileName()));
		mNotification.contentView.setImageViewResource(R.id.status_icon,
				R.drawable.ic_launcher);
		mNotification.contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0,
				new Intent(this, LibraryActivity.class), 0);

		// Every job shares this fixed notification id, and transferProgressForJob re-posts the
		// same object under it.
		mNotificationMngr.notify(
				R.string.flow_downloader_download_in_progress_ticker,
				mNotification);

		tmpFile.getParentFile().mkdirs();

		// Registered before the transfer so isDownloading reports true during the fetch; the
		// finally block removes it even if an exception escapes.
		mDownloadsInProgress.put(
				buildRemoteName(mUser, fdj.getFileName()),
				tmpFile.getAbsolutePath());

		File newFile = null;

		try {

			Transfer downloadTransfer = new Transfer(fdj.getFileSystemId());
			// The returned flag only decides later whether transferComplete is reported; the
			// download goes ahead either way.
			boolean status = AppContext
					.getAppContext()
					.getTransferJobManager()
					.transferStart(
							downloadTransfer);

			if (wc.downloadFile(null, fdj.getFileSystemId(),
					fdj.getFileVersion(), tmpFile)) {

				newFile = new File(
						getSavePath() + String.valueOf(fdj.getFileVersion()) + "_" + fdj.getFileName());
				newFile.getParentFile().mkdir();
				// renameTo signals failure by returning false, which leaves downloadResult false.
				boolean moved = tmpFile.renameTo(newFile);
				if (moved) {
					{
						// transferComplete is reported only when transferStart returned true,
						// while setDownloadDate runs after every successful rename.
						if (status) {
							AppContext
									.getAppContext()
									.getTransferJobManager()
									.transferComplete(
											downloadTransfer);
						}

						AppContext
								.getAppContext()
								.getDocumentManager()
								.setDownloadDate(
										downloadTransfer.getDocumentSystemuuid());
					}

					downloadResult = true;
				}
			}
		} finally {
			mDownloadsInProgress.remove(buildRemoteName(mUser, fdj.getFileName()));
		}

		mNotificationMngr
				.cancel(R.string.flow_downloader_download_in_progress_ticker);

		// Ticker string ids double as notification ids, so the success and failure notices don't
		// replace each other or the progress one.
		int tickerId = (downloadResult) ? R.string.flow_downloader_download_succeeded_ticker
				: R.string.flow_downloader_download_failed_ticker;

		int contentId = (downloadResult) ? R.string.flow_downloader_download_succeeded_content
				: R.string.flow_downloader_download_failed_content;

		Notification finalNotification = new Notification(
				R.drawable.ic_launcher, getString(tickerId),
				System.currentTimeMillis());
		finalNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		finalNotification.contentIntent = PendingIntent.getActivity(
				getApplicationContext(), 0,
				new Intent(this, LibraryActivity.class), 0);
		finalNotification.setLatestEventInfo(getApplicationContext(),
				getString(tickerId),
				String.format(getString(contentId), tmpFile.getName()),
				finalNotification.contentIntent);

		mNotificationMngr.notify(tickerId, finalNotification);

		// newFile is always set when downloadResult is true, so its path is read only on success.
		sendFinalBroadcast(downloadResult, fdj.getFileSystemId(),
				(downloadResult) ? newFile.getAbsolutePath() : null);
	}

	private void sendFinalBroadcast(boolean downloadResult,
			String fileSystemId, String newFilePath) {

		// Listeners receive the result, the user and the file system id; the local path is added
		// only on success.
		Intent end = new Intent(DOWNLOAD_FINISH_MESSAGE);
		end.putExtra(EXTRA_DOWNLOAD_RESULT, downloadResult);
		end.putExtra(ACCOUNT_NAME, mUser);
		end.putExtra(EXTRA_REMOTE_PATH, fileSystemId);
		if (downloadResult) {
			end.putExtra(EXTRA_FILE_PATH, newFilePath);
		}
		sendBroadcast(end);
	}

	private void sendIntermittentProgressBroadcast(int percent, String filename) {
		Intent end = new Intent(DOWNLOAD_PROGRESS_MESSAGE);
		end.putExtra(EXTRA_PROGRESS_PERCENT, percent);
		end.putExtra(EXTRA_PROGRESS_FILE, filename);

		sendBroadcast(end);
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			downloadFile(msg);
			stopSelf(msg.arg1);
		}

	}

	/**
	 * Only the per-job callback below acts; these three listener methods do nothing.
	 */
	@Override
	public void transferProgress(long progressRate) {
	}

	@Override
	public void transferTotalContentLength(long totalContentLength) {
	}

	@Override
	public void transferProgressAsPercent(String filename, int percent) {
	}

	@Override
	public void transferProgressForJob(long progressRate, int jobId) {
		FileDownloadJob fdj = mDownloadsJobs.get(jobId);

		long currentSize = fdj.getCurrentDownloadSize();
		currentSize += progressRate;
		fdj.setCurrentDownloadSize(currentSize);

		// Integer percent from the accumulated amount, e.g. 250 of 1000 gives 25; an unknown size
		// (-1) stays at 0.
		int percent = (fdj.getTotalDownloadSize() == -1) ? 0 : (int) (100.0 * ((double) fdj
				.getCurrentDownloadSize()) / ((double) fdj.getTotalDownloadSize()));

		// The notification and broadcast go out only when the whole-number percent changes; for
		// 1000 bytes arriving one at a time, that is once every 10 bytes.
		if (percent != fdj.getPercent()) {

			mNotification.contentView.setProgressBar(
					R.id.status_progress,
					100,
					(int) (100 * fdj.getCurrentDownloadSize() / fdj
							.getTotalDownloadSize()),
					(fdj.getTotalDownloadSize() == -1) ? true : false);

			mNotification.contentView.setTextViewText(R.id.status_text, String
					.format(getString(R.string.flow_downloader_download_in_progress_content),
							percent, fdj.getFileName()));

			mNotificationMngr.notify(
					R.string.flow_downloader_download_in_progress_ticker,
					mNotification);

			sendIntermittentProgressBroadcast(percent, fdj.getFileName());

		}

		// Stored on every call, so the next call compares against the latest value.
		fdj.setPercent(percent);
	}
}

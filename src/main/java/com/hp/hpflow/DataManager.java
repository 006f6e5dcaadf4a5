/*
 * Serves folder listings, search results, briefcase items and folder and document requests by
 * pairing local database reads with server jobs. Local reads run on a shared pool of four threads
 * and hand their results back through the Handler given to the constructor, so responders are
 * called on that Handler's thread. Network requests are built as DownloadJSONObjectRequest objects
 * with a BasicDownloadManagerDataCallback and handed to the session manager under a new
 * DataManagerJob's id. A static, synchronized map of last fetch times per folder id, keyed "root"
 * for a null id, throttles folder listing fetches; creating a folder, uploading or refreshing
 * removes an entry so the next listing goes to the server.
 */
package com.hp.hpflow;

import android.os.Handler;

import com.hp.hpflow.interfaces.DataManagerCallback;
import com.hp.hpflow.server.BasicDownloadManagerDataCallback;
import com.hp.hpflow.server.DataManagerJob;
import com.hp.hpflow.server.DownloadJSONObjectRequest;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	/**
	 * Every result from the pool threads is posted through this Handler, so responders run on the
	 * Handler's thread rather than on a pool thread.
	 */
	private final Handler handler;
	private static final ALog log = new ALog("dataman", false);

	private static final int SECOND_MILLIS = 1000;
	/**
	 * 60,000 ms; canFetchFromNetwork divides elapsed time by this with integer division.
	 */
	private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;

	/**
	 * Static, so all DataManager instances share these four threads; two queued local reads may
	 * finish in either order.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(4);

	/**
	 * Maps a folder system id, or "root" for a null id, to the wall-clock millis of its last
	 * successful listing fetch. It is synchronized because response callbacks write it while
	 * caller threads read it.
	 */
	private static Map<String, Long> mFetchMap = Collections.synchronizedMap(new HashMap<String, Long>());

	public DataManager(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Returns false when the folder was fetched recently. Because elapsed/MINUTE_MILLIS truncates,
	 * the window is just under two minutes: 90,000 ms gives 1 and blocks, 119,999 ms still gives
	 * 1, and 120,000 ms gives 2 and allows a fetch. A folder with no entry in the map is always
	 * fetched.
	 */
	private boolean canFetchFromNetwork(String systemid) {
		boolean fetch = true;
		Long lastTimeOfFetch = getFetchMap().get(systemid == null ? "root" : systemid);
		if (lastTimeOfFetch != null) {
			long now = System.currentTimeMillis();
			if ((now - lastTimeOfFetch)/MINUTE_MILLIS <= 1) fetch = false;
		}
		return fetch;
	}

	/**
	 * Queues a local database read on a pool thread and, when the throttle allows, also submits a
	 * network job whose processed result is rebuilt from the database after storing. When the
	 * throttle blocks, only the local read runs and null is returned, so callers must handle a
	 * null job.
	 */
	public DataManagerJob requestRTFiles(final String systemid /*may be null for root folder*/, final DataManagerCallback responder, final Object state) {

		executor.execute(new Runnable() {

			@Override
			public void run() {

				// A uuid of 0 stands for the root; a systemid whose folder is not in the database
				// yet gets -1, which no folder row has, so the root's listing is left alone.
				// Integer.parseInt throws NumberFormatException if the stored UUID is not numeric.
				int folderuuid = systemid == null ? 0 : -1;

				if (systemid != null) {
					Folder folder = AppContext.getAppContext().getFolderManager().getFolder(systemid);
					if (folder != null) {
						folderuuid = Integer.parseInt(folder.getUUID());
					}
				}

				// Built on the pool thread and only read after handler.post hands it over, so the
				// responder receives the finished list.
				final Vector<RTFile> whoppingOut = new Vector<RTFile>();
				Vector<Folder> gotFolders = AppContext.getAppContext().getFolderManager().getChildFoldersGivenParentFolderId(folderuuid);
				Vector<Document> gotDocuments = AppContext.getAppContext().getDocumentManager().getChildDocumentsGivenParentFolderId(folderuuid);
				for (Folder f : gotFolders) {	
					RTFile difolder = new RTFile();
					difolder.setExtension("");

					difolder.setName(f.getName());
					difolder.setSystemid(f.getSystemID());
					// A non-numeric stored UUID makes parseInt throw NumberFormatException, which
					// ends this pool task before any result is posted.
					difolder.setUuid(Integer.parseInt (f.getUUID()));
					difolder.setType(AppContext.FOLDER);
					difolder.setShared(f.getShared());
					difolder.setAuthor(f.getOwnerId());
					difolder.setSequence(f.getSequence());
					whoppingOut.add(difolder);
				}
				for (Document d : gotDocuments) {
					RTFile diDocument = new RTFile();
					diDocument.setExtension(d.getExt());	
					diDocument.setName(d.getName());
					diDocument.setAuthor(d.getAuthor());
					diDocument.setSystemid(d.getSystemID());
					diDocument.setUuid(Integer.parseInt (d.getUUID()));
					diDocument.setType(AppContext.DOCUMENT);
					diDocument.setSize(d.getSize());
					diDocument.setFileModifiedWhen(d.getFileModifiedWhen());
					diDocument.setVersion(d.getVersion());
					diDocument.setCreatedDate(d.getCreatedDate());
					diDocument.setModifiedDate(d.getModifiedDate());
					diDocument.setModifiedBy(d.getModifiedBy());
					diDocument.setInUse(d.getInUse());
					diDocument.setPublishedMoniker(d.getPublishedMoniker());
					diDocument.setSequence(d.getSequence());
					whoppingOut.add(diDocument);
				}
				Collections.sort(whoppingOut); // folders and documents are both RTFiles, sorted together
				handler.post(new Runnable() {
					@Override
					public void run() {
						responder.QueryComplete(whoppingOut);
					}
				});		

			}
		});

		
		// The throttle check runs on the caller's thread right after queuing the local read,
		// regardless of whether that read has finished.
		DataManagerJob job = null;
		if (!canFetchFromNetwork(systemid)) {
			return job; //when not a network fetch, no job is returned
		} else {
			job = new DataManagerJob(state);

			// A null systemid is sent as the literal "root" segment, the same key the fetch map
			// uses.
			String urlSubPart = String.format(AppContext.API_SUBITEMS, systemid != null ? systemid : "root");

			DownloadJSONObjectRequest request = new DownloadJSONObjectRequest(urlSubPart, false);
			job.logCalled("requestDirectoryItems", request);
			request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
				@Override
				protected String getJobFailureMessage(int failMessage) {
					return "Error in retrieving subfolders";
				}

				@Override
				protected Object processResponseData(Object gotJSONObject) throws IllegalArgumentException {

					RTFileDataStorageManager dirItemsManager = AppContext.getAppContext().getFileDataStorageManager();
					JSONObject cookedData = (JSONObject)gotJSONObject;

					final Vector<RTFile> rtFiles = new Vector<RTFile>();
					try {
						// Resolved again when the response arrives, so the uuid reflects the
						// folder table at that moment rather than at request time.
						int folderuuid = systemid == null ? 0 : -1;

						if (systemid != null) {
							Folder folder = AppContext.getAppContext().getFolderManager().getFolder(systemid);
							if (folder != null) {
								folderuuid = Integer.parseInt(folder.getUUID());
							}
						}

						// Parses the server JSON into folder and document lists that are then
						// stored under folderuuid before being read back.
						RTFileDataStorageManager.WhoppingJSONReturnValue got = dirItemsManager.getRTFilesGivenJSONObject(cookedData);
						// now need to update data storage with this
						AppContext.getAppContext().getFolderManager().updateAllFolderStuff(got.folders, folderuuid);
						AppContext.getAppContext().getDocumentManager().updateAllDocumentStuff(got.documents, folderuuid);

						// now that we inserted into the database, we will read back from it.
						// we want the data in the Database to be the single source of truth.
							Vector<Folder> gotFolders = AppContext.getAppContext().getFolderManager().getChildFoldersGivenParentFolderId(folderuuid);
							for (Folder f : gotFolders) {	
								RTFile difolder = new RTFile();
								difolder.setExtension("");

								difolder.setName(f.getName());
								difolder.setSystemid(f.getSystemID());
								difolder.setUuid(Integer.parseInt (f.getUUID()));
								difolder.setType(AppContext.FOLDER);
								difolder.setShared(f.getShared());
								difolder.setAuthor(f.getOwnerId());
								difolder.setSequence(f.getSequence());
								rtFiles.add(difolder);
							}
							Vector<Document> gotDocuments = AppContext.getAppContext().getDocumentManager().getChildDocumentsGivenParentFolderId(folderuuid);
							for (Document d : gotDocuments) {
								RTFile diDocument = new RTFile();
								diDocument.setExtension(d.getExt());
								diDocument.setName(d.getName());
								diDocument.setAuthor(d.getAuthor());
								diDocument.setSystemid(d.getSystemID());
								diDocument.setUuid(Integer.parseInt (d.getUUID()));
								diDocument.setType(AppContext.DOCUMENT);
								diDocument.setSize(d.getSize());
								diDocument.setFileModifiedWhen(d.getFileModifiedWhen());
								diDocument.setVersion(d.getVersion());
								diDocument.setCreatedDate(d.getCreatedDate());
								diDocument.setModifiedDate(d.getModifiedDate());
								diDocument.setModifiedBy(d.getModifiedBy());
								diDocument.setInUse(d.getInUse());
								diDocument.setPublishedMoniker(d.getPublishedMoniker());
								diDocument.setSequence(d.getSequence());
								rtFiles.add(diDocument);
							}

						Collections.sort(rtFiles);
					} catch (JSONException e) {
						// Wrapped because this override only declares IllegalArgumentException; a
						// NumberFormatException from parseInt needs no wrapping, since it already
						// extends IllegalArgumentException.
						throw new IllegalArgumentException(e);
					}
					// The timestamp is written only after parsing, storing and reading back
					// succeed, so a failed response leaves the folder eligible for an immediate
					// retry.
					getFetchMap().put(systemid == null ? "root" : systemid, System.currentTimeMillis());
					return rtFiles;
				}

			});
			// The job id ties this request to the job returned below.
			AppContext.getAppContext().getSessionManager().submitDownloadJob(job.jobID, request);
		}
		return job;   
	}

	public DataManagerJob requestCreateFolder(String folder_id /*maybe null for root folder*/, String newFolderName, final DataManagerCallback responder, final Object state) throws JSONException {

		getFetchMap().remove(folder_id != null ? folder_id : "root"); // force a network refresh of the parent folder
		
		final DataManagerJob job = new DataManagerJob(state);

		// A null folder_id puts "root" into the URL, matching the key removed from the fetch map
		// above.
		String urlSubPart = String.format(AppContext.API_NEWFOLDER, folder_id == null ? "root" : folder_id);

		final DownloadJSONObjectRequest request = new DownloadJSONObjectRequest(urlSubPart, true);

		// The request body carries only the new name; a JSONException from put is passed on to the
		// caller, which is why this method declares it.
		request.jsonObject = new JSONObject()
		.put("name", newFolderName);

		job.logCalled("requestCreateFolder", request);
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(int failMessage) {
				return "Error creating new folder";
			}

		});
		AppContext.getAppContext().getSessionManager().submitDownloadJob(job.jobID, request);

		return job;
	}

	/**
	 * processResponseData is not overridden here, so the response is handled entirely by the base
	 * callback; nothing is stored locally and the fetch map is untouched.
	 */
	public DataManagerJob requestDocumentMetadata(final String systemId, final DataManagerCallback responder, final Object state) {
		final DataManagerJob job = new DataManagerJob(state);

		String urlSubPart = String.format(AppContext.API_DOCUMENTMETA, systemId);

		final DownloadJSONObjectRequest request = new DownloadJSONObjectRequest(urlSubPart, false);
		job.logCalled("requestDocumentMetadata", request);
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {

			@Override
			protected String getJobFailureMessage(int failMessage) {
				return "Error fetching doc metadata";
			}
		});
		AppContext.getAppContext().getSessionManager().submitDownloadJob(job.jobID, request);

		return job;
	}

	public DataManagerJob requestUpdateDocumentMetadata(final String systemId, final DataManagerCallback responder, final Object state) throws JSONException {
		final DataManagerJob job = new DataManagerJob(state);

		String urlSubPart = String.format(AppContext.API_DOCUMENTMETA, systemId);

		// Uses the three-argument request constructor, unlike the metadata read above, and sends a
		// body whose name is an empty string.
		final DownloadJSONObjectRequest request = new DownloadJSONObjectRequest(urlSubPart, false, true);
		request.jsonObject = new JSONObject()
		.put("name","");
		
		job.logCalled("requestUpdateDocumentMetadata", request);
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(int failMessage) {
				return "Error creating new folder";
			}
		});

		AppContext.getAppContext().getSessionManager().submitDownloadJob(job.jobID, request);
		return job;
	}

	public DataManagerJob requestFolderAbsPath(final String systemid, final DataManagerCallback responder, final Object state) {

		// Fetches absolute folder paths for the given folder and stores them in the folder manager.

		final DataManagerJob job = new DataManagerJob(state);

		String urlSubPart = String.format(AppContext.API_FOLDER_ABS_PATH, systemid == null ? "root" : systemid);

		final DownloadJSONObjectRequest request = new DownloadJSONObjectRequest(urlSubPart, false);
		job.logCalled("requestFolderAbsPath", request);
		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected Object processResponseData(Object gotJSONObject) throws IllegalArgumentException, IOException {

				RTFileDataStorageManager dirItemsManager = AppContext.getAppContext().getFileDataStorageManager();
				JSONObject cookedData = (JSONObject)gotJSONObject;
				try {
					RTFileDataStorageManager.WhoppingJSONReturnValue got = dirItemsManager.getFilesAbsGivenJSONObject(cookedData);
					// now need to update data storage with this
					if (!AppContext.getAppContext().getFolderManager().updateAllFolderAbs(got.folders)) {
						throw new IllegalArgumentException("folder path not stored");
					}
				}catch(Exception ex) {throw new IllegalArgumentException(ex);}

				return null;
			}
		});
		AppContext.getAppContext().getSessionManager().submitDownloadJob(job.jobID, request);
		return job;
	}
	
	/**
	 * Search results go straight from the parsed JSON to the returned list without touching the
	 * database or the fetch map, and they are neither sorted nor given uuid or sequence values.
	 */
	public DataManagerJob requestSearch(final String systemid, final String search_term, final DataManagerCallback responder, final Object state) {
		
		final DataManagerJob job = new DataManagerJob(state);

		String urlSubPart = String.format(AppContext.API_SEARCH, systemid == null ? "root" : systemid);

		DownloadJSONObjectRequest request = new DownloadJSONObjectRequest(urlSubPart, false);
		job.logCalled("requestSearch", request);
		// The term is sent with an "all:" prefix, so "report" becomes "all:report", and results
		// start at offset 0.
		request.addParameter("q", String.format("all:%s",search_term));
		request.addParameter("start", 0);

		request.setCallback(new BasicDownloadManagerDataCallback(handler, responder, job) {
			@Override
			protected String getJobFailureMessage(int failMessage) {
				return "Error in retrieving subfolders";
			}

			@Override
			protected Object processResponseData(Object gotJSONObject) throws IllegalArgumentException {
				RTFileDataStorageManager dirItemsManager = AppContext.getAppContext().getFileDataStorageManager();
				JSONObject cookedData = (JSONObject)gotJSONObject;

				final Vector<RTFile> rtFiles = new Vector<RTFile>();
				try {
					RTFileDataStorageManager.WhoppingJSONReturnValue got = dirItemsManager.getRTFilesGivenJSONObject(cookedData);
					// Either parsed list may be null here, so each is checked before looping.
					if (got.folders != null) {
						for (Folder f : got.folders) {	
							RTFile diFolder = new RTFile();
							diFolder.setExtension("");

							diFolder.setName(f.getName());
							diFolder.setSystemid(f.getSystemID());
							diFolder.setType(AppContext.FOLDER);
							diFolder.setShared(f.getShared());
							diFolder.setAuthor(f.getOwnerId());
							rtFiles.add(diFolder);
						}
					}
					if (got.documents!= null) {
						for (Document d : got.documents) {
							RTFile diDocument = new RTFile();
							diDocument.setExtension(d.getExt());	
							diDocument.setName(d.getName());
							diDocument.setAuthor(d.getAuthor());
							diDocument.setSystemid(d.getSystemID());
							diDocument.setType(AppContext.DOCUMENT);
							diDocument.setSize(d.getSize());
							diDocument.setFileModifiedWhen(d.getFileModifiedWhen());
							diDocument.setVersion(d.getVersion());
							diDocument.setCreatedDate(d.getCreatedDate());
							diDocument.setModifiedDate(d.getModifiedDate());
							diDocument.setModifiedBy(d.getModifiedBy());
							diDocument.setInUse(d.getInUse());
							diDocument.setPublishedMoniker(d.getPublishedMoniker());
							rtFiles.add(diDocument);
						}
					}
				}catch(Exception ex) {throw new IllegalArgumentException(ex);}

				return rtFiles;
			}
		});
		AppContext.getAppContext().getSessionManager().submitDownloadJob(job.jobID, request);

		return job;
	}
	
	/**
	 * Reads downloaded briefcase documents from the local database only. The job is never
	 * submitted, so it serves only to carry state back to the caller.
	 */
	public DataManagerJob requestBriefcaseItems(final DataManagerCallback responder, final Object state) {

		final DataManagerJob job = new DataManagerJob(state);

		executor.execute(new Runnable() {

			@Override
			public void run() {

				final Vector<RTFile> whoppingOut = new Vector<RTFile>();

				Vector<Document> gotDocuments = AppContext.getAppContext().getDocumentManager().getBriefcaseFiles();

				for (Document d : gotDocuments) {
					RTFile diDocument = new RTFile(d);
					// Only documents whose RTFile reports isDown are passed on; all others are
					// left out of the result.
					if (diDocument.isDown()) {
						whoppingOut.add(diDocument);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						responder.QueryComplete(whoppingOut);
					}
				});		

			}
		});

		return job;
	}
	
	/**
	 * Clears the document's download date on a pool thread, then answers the responder with a null
	 * result.
	 */
	public DataManagerJob requestDeleteBriefcaseItem(final String documentSystemId, final DataManagerCallback responder, final Object state) {

		final DataManagerJob job = new DataManagerJob(state);

		executor.execute(new Runnable() {

			@Override
			public void run() {
				AppContext.getAppContext().getDocumentManager().resetDownloadDate(documentSystemId);
				handler.post(new Runnable() {
					@Override
					public void run() {
						//TODO: should provide for failure case scenario
						responder.QueryComplete(null);
					}
				});		

			}
		});

		return job;
	}
	
	/**
	 * Sends nothing to the server; it only clears the fetch timestamp so the folder's next listing
	 * goes to the network.
	 */
	public void requestUpload(String systemid) {
		refreshFolder(systemid);
	}
	
	
	/**
	 * Uses the field directly; getFetchMap returns this same map.
	 */
	public void refreshFolder(String systemid) {
		mFetchMap.remove(systemid == null ? "root" : systemid); // force a network refresh next time
	}

	/**
	 * Returns the live shared map rather than a copy, so changes made through it affect throttling
	 * for every DataManager instance.
	 */
	public static Map<String, Long> getFetchMap() {
		return mFetchMap;
	}
}

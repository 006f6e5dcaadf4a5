/*
 * Describes one document or folder entry and carries it between Android components as a
 * Parcelable. Instances come from a Document, a Folder or a Parcel, and writeToParcel must stay in
 * step with the Parcel constructor. Sorting follows the sequence number, which the listing parser
 * sets to each item's position in the server response. getStoragePath derives the downloaded
 * copy's location from the save path, version and name, and isDown depends on it.
 */
package com.hp.hpflow;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.hp.hpflow.util.FileStorageUtils;

import java.io.File;
import java.io.IOException;

public class RTFile implements Parcelable, Comparable<RTFile> {
	private static final ALog log = new ALog("RTFile", false);
	
	// uuid, synonymous with a document id
	private int mUuid; // multiple versions of a file have the same uuid.
	private String mSystemid; // internal identifier. unique per system
	private String mName;
	private String mAuthor;
	private long mVersion;
	private long mCreatedDate;
	private long mModifiedDate;
	private String mModifiedBy;
	private String mExtension;
	private String mMimeType;
	private String mType; // AppContext.FOLDER or AppContext.DOCUMENT
	private long mSize;
	/**
	 * Filled from the document's file-created time by the Document constructor.
	 */
	private long mFileModifiedWhen;
	/**
	 * Null until it is set or until getStoragePath derives it.
	 */
	private String mLocalPath;
	private int mShared;
	private boolean mInUse;
	private String mPublishedMoniker;
	private int mSequence;

	public RTFile() {
	}
	
	/**
	 * A null document leaves every field at its default. The UUID string must parse as a decimal
	 * int, or NumberFormatException escapes. The local path, mime type and shared flag are not set
	 * here.
	 */
	public RTFile(Document document) {
		if (document != null) {
			// uuid is an integer, document.getUUID is a string.
			mUuid = Integer.parseInt(document.getUUID());
			mSystemid = document.getSystemID();
			mName = document.getName();
			mAuthor = document.getAuthor();
			mExtension = document.getExt();
			mType = AppContext.DOCUMENT;

			mSize = document.getSize();
			mFileModifiedWhen = document.getFileCreatedWhen();
			mVersion = document.getVersion();
			mCreatedDate = document.getCreatedDate();
			mModifiedDate = document.getModifiedDate();
			mModifiedBy = document.getModifiedBy();
			mInUse = document.getInUse();
			mPublishedMoniker = document.getPublishedMoniker();
			mSequence = document.getSequence();		
		}
	}
	
	/**
	 * Copies only the name, system id and sequence; the type and all other fields stay at their
	 * defaults.
	 */
	public RTFile(Folder folder) {
		if (folder != null) {
			setName(folder.getName());
			setSystemid(folder.getSystemID());
			mSequence = folder.getSequence();
		}
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one method must be
	 * mirrored in the other, or every later field shifts.
	 */
	public RTFile(Parcel source) {
		mUuid = source.readInt();
		mSystemid = source.readString();
		mName = source.readString();
		mAuthor = source.readString();
		mExtension = source.readString();
		mType = source.readString();
		mSize = source.readLong();
		mFileModifiedWhen = source.readLong();
		mLocalPath = source.readString();
		mMimeType = source.readString();
		mVersion = source.readLong();
		mCreatedDate = source.readLong();
		mModifiedDate = source.readLong();
		mModifiedBy = source.readString();
		mShared = source.readInt();
		// writeToParcel stores 1 or 0, and any positive int reads back as true.
		mInUse = (source.readInt() > 0) ? true: false;
		mPublishedMoniker = source.readString();
		mSequence = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mUuid);
		dest.writeString(mSystemid);
		dest.writeString(mName);
		dest.writeString(mAuthor);
		dest.writeString(mExtension);
		dest.writeString(mType);
		dest.writeLong(mSize);
		dest.writeLong(mFileModifiedWhen);
		dest.writeString(mLocalPath);
		dest.writeString(mMimeType);
		dest.writeLong(mVersion);
		dest.writeLong(mCreatedDate);
		dest.writeLong(mModifiedDate);
		dest.writeString(mModifiedBy);
		dest.writeInt(mShared);
		dest.writeInt(mInUse ? 1 : 0);
		dest.writeString(mPublishedMoniker);
		dest.writeInt(mSequence);
	}
	
    /**
     * Gives a way to regenerate the object
     */
	public static final Parcelable.Creator<RTFile> CREATOR = new Parcelable.Creator<RTFile>() {
		public RTFile createFromParcel(Parcel source) {
			return new RTFile(source);
		}

		public RTFile[] newArray(int size) {
			return new RTFile[size];
		}
	};

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		mAuthor = author;
	}

	public long getVersion() {
		return mVersion;
	}

	public void setVersion(long version) {
		mVersion = version;
	}

	public long getCreatedDate() {
		return mCreatedDate;
	}

	public void setCreatedDate(long createdDate) {
		mCreatedDate = createdDate;
	}

	public long getModifiedDate() {
		return mModifiedDate;
	}

	public void setModifiedDate(long modifiedDate) {
		mModifiedDate = modifiedDate;
	}
	
	public String getModifiedBy() {
		return mModifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		mModifiedBy = modifiedBy;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	public String getSystemid() {
		return mSystemid;
	}

	public void setSystemid(String systemid) {
		mSystemid = systemid;
	}

	public int getUuid() {
		return mUuid;
	}

	public void setUuid(int uuid) {
		mUuid = uuid;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public long getSize() {
		return mSize;
	}

	public void setSize(long size) {
		mSize = size;
	}

	public long getFileModifiedWhen() {
		return mFileModifiedWhen;
	}

	public void setFileModifiedWhen(long fileModifiedWhen) {
		mFileModifiedWhen = fileModifiedWhen;
	}
	
	public String getMimetype() {
		/* If no mime type has been set, derive it from the
		 * 	file extension on the fly. 
		 */
		String mimeType = null;
		
		if ( mMimeType == null ) {
			try
			{
				// Used only when no explicit type is set, and the result is not cached. The
				// extension is lower-cased first, so PDF looks up pdf. A null extension throws
				// inside the try and the method returns null, as it does for an extension the map
				// does not know.
				mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension().toLowerCase());
			}
			catch( Exception unused )
			{
				/* There is no remediation. */
			}
		}
		else {
			mimeType = mMimeType;
		}

		return mimeType;
	}

	public void setMimetype(String mimetype) {
		mMimeType = mimetype;
	}
	
	/**
	 * Returns whether the element is a folder or a document type
	 * 
	 * @return true if the element is a folder
	 */
	public boolean isDirectory() {
		return getType().equals(AppContext.FOLDER);
	}

	/**
	 * Orders ascending by sequence using comparisons rather than subtraction, e.g. sequences 3 and
	 * 7 give -1; equal sequences give 0 without looking at any other field.
	 */
	public int compareTo(RTFile another) {
		/* Sort the files by sequence number */
		if (getSequence() == another.getSequence()) {
			return 0;
		}
		return (getSequence() < another.getSequence()) ? -1 : 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public void setStoragePath(String storage_path)
	{
		mLocalPath = storage_path;
	}
	public String getStoragePath() {
		String path = mLocalPath;
		if (mLocalPath == null) {
			try {
				String sdCard = FileStorageUtils.getSavePath(AppContext.getAppContext().getContext());
				// With version 4 and name report.pdf, the candidate is the save path followed by
				// 4_report.pdf. It is kept, and cached in mLocalPath, only if it resolves inside
				// the save directory; any exception leaves the path null.
				String candidate = sdCard + String.valueOf(getVersion()) + "_"+ getName();
				if (isInsideFolder(sdCard, candidate)) {
					mLocalPath = candidate;
					path = mLocalPath;
				}
			}
			catch (Exception e) {
			}
		}
		/*
		 *  if the local path is non-null, as computed above,
		 *  then make sure it exists.
		 */
		if ( path != null ) {
			// Even a set or cached path is returned only if a file exists there now, so the result
			// is null for anything not yet on disk.
			File f = new File(path);
			if ( !(f.exists()) ) {
				path = null;
			}
		}

		return path;
	}
	private static boolean isInsideFolder(String base, String candidate) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		// The trailing separator makes a sibling such as /data/files2/x fail the prefix test
		// against /data/files.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Canonical form resolves dot-dot segments and symbolic links, so a name that climbs out
		// of the base is caught. getCanonicalPath may throw IOException, which getStoragePath
		// catches.
		String target = new File(candidate).getCanonicalPath();
		return target.startsWith(basePath);
	}

	/**
	 * 
	 * @return true if the file is already downloaded onto the device
	 */
	public boolean isDown() {
		// Checks the file system on every call through getStoragePath.
		return getStoragePath() != null;
	}
	public void setShared(int shared)
	{
		mShared = shared;
	}
	
	public boolean getShared()
	{
		// Only the value 1 counts as shared; any other int reads as false.
		return (mShared == 1) ? true : false;
	}

	public boolean inUse()
	{
		return mInUse;
	}
	
	public void setInUse(boolean inUse)
	{
		mInUse = inUse;
	}

	public void setPublishedMoniker(String moniker)
	{
		mPublishedMoniker = moniker;
	}
	
	public String getPublishedMoniker()
	{
		return mPublishedMoniker;
	}
	
	public int getSequence()
	{
		return mSequence;
	}

	public void setSequence(int mSequence)
	{
		this.mSequence = mSequence;
	}

	public RTFile getParent(){
		RTFile parent = null;
		log.info("prefetch app context");
		AppContext appContext = AppContext.getAppContext();
		
		log.info("fetched app context");
		FolderManager fm = appContext.getFolderManager();
		log.info("fetched folder manager %1$s", fm.toString());
		
		// Looks the parent up by system id. The result carries only the folder's name, system id
		// and sequence, and is null when the folder manager returns none.
		Folder parentFolder = fm.getParent(getSystemid());
		log.info("fetched parent folder  %1$s", parentFolder);
		
		parent = (parentFolder != null) ? new RTFile(parentFolder) : null;
		
		return parent;
			
	}
}

/*
 * Turns JSON responses from the server into holders of Folder, Document or SearchFolder objects.
 * Each parse method reads one array under a fixed key, data or path, and returns empty holders
 * when the key is absent. Per-item parsing is left to the factory methods on those classes.
 * removeFile instead hands a file to the application's document manager.
 */
package com.hp.hpflow;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTFileDataStorageManager
{
	private static final ALog log = new ALog("RTFileStorageManager", false);


	/* Holder for the folders and documents parsed from a JSON response. */
	public class WhoppingJSONReturnValue
	{
		/**
		 * Filled in the order the items appear in the JSON array.
		 */
		public Vector<Folder> folders = new Vector<Folder>();
		public Vector<Document> documents = new Vector<Document>();

	}
	public class WhoppingJSONReturnValueSearch
	{
		public Vector<SearchFolder> folders = new Vector<SearchFolder>();
	}
		
	public WhoppingJSONReturnValue 
	getRTFilesGivenJSONObject(JSONObject data) throws JSONException
	{
		WhoppingJSONReturnValue ret = new WhoppingJSONReturnValue();
		
		if ( data.has("data") ) {
			
			JSONArray directoryItems = data.getJSONArray("data");
			
			// The sequence is the index in the whole array, so folders and documents share one
			// numbering: folder, document, folder get 0, 1 and 2. Items of any other datasource
			// are skipped but still use up an index. An item with no datasource makes getString
			// throw, which ends the whole parse.
			for ( int ct = 0; ct < directoryItems.length(); ++ct ) {
				JSONObject directoryItem = directoryItems.getJSONObject(ct);
								
				if ( directoryItem.getString("datasource").equals("document") ) {
					Document doc = Document.createDocumentObjectGivenJSON(directoryItem);
					doc.setSequence(ct);
					ret.documents.add(doc);
				}
				else if ( directoryItem.getString("datasource").equals("documentFolder") ) {
					Folder folder = Folder.createFolderObjectGivenJSON(directoryItem);
					folder.setSequence(ct);
					ret.folders.add(folder);
				}
			}
		}

		return ret;
	}
	public WhoppingJSONReturnValueSearch
	getRTFilesGivenJSONObjectSearch(JSONObject data) throws JSONException
	{
		WhoppingJSONReturnValueSearch ret = new WhoppingJSONReturnValueSearch();
		
		if ( data.has("data") ) {
			
			JSONArray directoryItems = data.getJSONArray("data");
			
			for ( int ct = 0; ct < directoryItems.length(); ++ct ) {
				JSONObject directoryItem = directoryItems.getJSONObject(ct);
								
				if ( directoryItem.getString("datasource").equals("document") ) {
					/* documents are not collected by the search */
				}
				else if ( directoryItem.getString("datasource").equals("documentFolder") ) {
					// Search results keep only folders and set no sequence.
					SearchFolder folder = SearchFolder.createFolderObjectGivenJSON(directoryItem);
					ret.folders.add(folder);
				}
			}
		}

		return ret;
	}
	public WhoppingJSONReturnValue
	getAllFoldersGivenJSONObject(JSONObject data) throws JSONException
	{
		WhoppingJSONReturnValue ret = new WhoppingJSONReturnValue();
		
		if ( data.has("data") ) {
			
			JSONArray folders = data.getJSONArray("data");
			
			for ( int ct = 0; ct < folders.length(); ++ct ) {
				JSONObject folderJSON = folders.getJSONObject(ct);		
				
				// Every element is parsed as a folder; no datasource check is made here.
				Folder folder = Folder.createFolderObjectGivenJSON(folderJSON);
					
				ret.folders.add(folder);
			}
		}

		return ret;
	}
	
	public void removeFile( RTFile file) {
		DocumentManager documentManager =
			AppContext.getAppContext().getDocumentManager();
		// Removal goes by the file's UUID through the document manager.
		documentManager.removeDocumentByUUID(file);
		
	}
	
	public WhoppingJSONReturnValue 
	getFilesAbsGivenJSONObject(JSONObject data) throws JSONException
	{
		WhoppingJSONReturnValue ret = new WhoppingJSONReturnValue();
		
		if ( data.has("path") ) {
			
			JSONArray folders = data.getJSONArray("path");
			
			for ( int ct = 0; ct < folders.length(); ++ct ) {
				JSONObject folderJSON = folders.getJSONObject(ct);		
				
				// Path entries use the path-specific folder factory.
				Folder folder = Folder.createFolderObjectGivenJSONPath(folderJSON);
					
				ret.folders.add(folder);
			}
		}

		return ret;
	}
}

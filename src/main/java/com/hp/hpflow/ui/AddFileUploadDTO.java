/*
 * Holds the fields of one pending file upload in a single shared instance, so separate screens can
 * fill it in and read it back: title, tags, remote system id, upload type, photo, file path and
 * result intent. getDTO creates the instance on first use and returns that same one until
 * destroySingleton clears it. After that, the next getDTO starts over with default values.
 */
package com.hp.hpflow.ui;

import android.content.Intent;

import com.hp.hpflow.util.UploadImage;

public class AddFileUploadDTO {
	private String title;
    private String tags;
    private String remoteId;

    
    public enum FileUploadType { NONE, PHOTO, LIBRARY };
    /**
     * Starts as NONE, so a new instance reports no upload kind until setType is called.
     */
    private FileUploadType fileUploadType = FileUploadType.NONE;
    private UploadImage userPhoto;
    private String filepath;
    private Intent intentdata;
    
    private static AddFileUploadDTO fileUploadDTO;
    
    
    /**
     * Private, so instances come only from getDTO.
     */
    private AddFileUploadDTO(){}
      
    
    public static AddFileUploadDTO getDTO(){
        if(fileUploadDTO == null){
        	fileUploadDTO = new AddFileUploadDTO();
        }
        return fileUploadDTO;
    }
     
    /**
     * Drops the shared reference; the next getDTO builds a new instance with every field back at
     * its default.
     */
    public static void destroySingleton(){
    	fileUploadDTO = null;
    }
    
    public UploadImage getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(UploadImage userPhoto) {
        this.userPhoto = userPhoto;
    }
    
    public String getFilePath() {
        return filepath;
    }

    public void setFilePath(String filepath) {
        this.filepath = filepath;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public FileUploadType getType() {
        return fileUploadType;
    }

    public void setType(FileUploadType fileUploadType) {
        this.fileUploadType = fileUploadType;
    }

    public void setRemoteSystemId(String systemid) {
    	this.remoteId = systemid;
    }

    public String getRemoteSystemId() {
        return this.remoteId;
    }

    
    public Intent getIntentData() {
        return this.intentdata;
    }
    
    public void setIntentData(Intent data) {
    	this.intentdata = data;
    }
}

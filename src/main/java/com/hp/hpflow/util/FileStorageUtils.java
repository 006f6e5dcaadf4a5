package com.hp.hpflow.util;

import android.content.Context;
import android.os.Environment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Local storage layout, all on external storage so files can be moved between the directories with
 * File.renameTo: <external>/HPFlow/ is the root, HPFlow/tmp/ holds downloads in progress (the same
 * directory FileWebdavClient writes to) and HPFlow/files/ holds the saved documents.
 */
public class FileStorageUtils {

    public static String getFlowFilesPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/HPFlow/";
    }

    /**
     * Ends with a separator, since callers append the file name.
     */
    public static String getSavePath(Context context) {
        return getFlowFilesPath(context) + "files/";
    }

    /**
     * With "" this is the temporary directory itself, ending with a separator.
     */
    public static String getTemporalPathFor(Context context, String fileName) {
        return getFlowFilesPath(context) + "tmp/" + fileName;
    }

    public static void deleteDirectory(String path) throws IOException {
        FileUtils.deleteDirectory(new File(path));
    }

    /**
     * Total size of all files under the root. Throws IllegalArgumentException when the root does
     * not exist yet.
     */
    public static long getUsedSpace(Context context) {
        return FileUtils.sizeOfDirectory(new File(getFlowFilesPath(context)));
    }
}

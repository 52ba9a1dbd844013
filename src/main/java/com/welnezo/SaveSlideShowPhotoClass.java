/*
 * Manages a SlideShow folder in a subfolder, named after the app_name string, of the app cache
 * directory. photoPathFromSlideShow checks free space and storage state, creates the folders and
 * returns the folder path for saving. getAllPhotoShowFromFolder lists that folder, keeps readable
 * .jpg images and non-empty other files, and deletes the rest through deleteFile. Several methods
 * build the same path separately, so the folder names must stay in step.
 */
package com.welnezo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.welnezo.tools.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SaveSlideShowPhotoClass {

    private String TAG = "Type_S_LED";
    private String CLASS_NAME = "SaveSlideShowPhotoClass - ";

    Context context;
    private String targetName = "SlideShow";

    public SaveSlideShowPhotoClass(Context c) {
        this.context = c;
    }

    /**
     * Free space on the cache directory's volume in whole megabytes, rounded down: 2,621,440
     * blocks of 4096 bytes give 10240. StatFs rejects a bad path with IllegalArgumentException,
     * which is rethrown as IOException.
     */
    private long getAvailaleSize(Context context) throws IOException {
        try {
            File path = AppInfo.getAppCacheDir(context);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize / 1024 / 1024;
        }  catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    private boolean isSDCardValid(){
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * mkdir creates only one level, so the cache directory must already exist. A SecurityException
     * only prints a stack trace, and the File is returned whether or not the folder exists.
     */
    private File createRootFolder(Context context){
        File rootFolder = new File(AppInfo.getAppCacheDir(context)+"/"+context.getString(R.string.app_name));
        if(!rootFolder.exists()){
            try{
                rootFolder.mkdir();
            }catch(SecurityException se){
                se.printStackTrace();
            }
        }
        return rootFolder;
    }

    private File createTargetFolder(File rootFolder){
        File targetFolder = new File(rootFolder.getAbsolutePath()+"/"+ targetName);
        if(!targetFolder.exists()){
            try{
                targetFolder.mkdir();
            }catch(SecurityException se){
                se.printStackTrace();
            }
        }
        return targetFolder;
    }

    /**
     * Returns the folder path ending in "/", or null when free space is 10 MB or less or external
     * storage is not mounted, even though the folder is in the cache directory.
     */
    public String photoPathFromSlideShow(Context context) throws IOException {
        long availaleSize = getAvailaleSize(context);
        if(availaleSize <= 10){
            return null;
        }else{
            if(isSDCardValid()){
                File rootFolder = createRootFolder(context);
                File targetFolder = null;
                if (rootFolder !=null) {
                    targetFolder = createTargetFolder(rootFolder);
                }

                // rootFolder is never null here, because createRootFolder always returns a new
                // File.
                return targetFolder.getAbsoluteFile()+"/";
            }else{
                return null;
            }
        }
    }

    /**
     * Lists the valid photos and videos in the slide show folder, deleting invalid ones
    * */
    public ArrayList<String> getAllPhotoShowFromFolder(Context context) {
        // Returns null, not an empty list, when the folder can't be listed or holds nothing, so
        // callers must check for null.
        String dir = AppInfo.getAppCacheDir(context).getAbsolutePath();
        File targetFolder = new File(dir+"/"+context.getString(R.string.app_name)+"/"+ targetName);
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }

        String path = AppInfo.getAppCacheDir(context).getAbsolutePath() + "/"+context.getString(R.string.app_name)+"/"+ targetName +"/";
        File dirFile = new File(path);
        File[] list = dirFile.listFiles();

        if(list == null){
            Log.e(TAG, CLASS_NAME + "getAllPhotoShowFromFolder -> photoList is null");
            return null;
        }else if(list.length == 0) {
            Log.e(TAG, CLASS_NAME + "getAllPhotoShowFromFolder -> photoList.length is 0");
            return null;
        }

        ArrayList<String> photoShowArray = new ArrayList<>();

        for(int i=0; i<list.length; i++){
            String photoPath = path + list[i].getName();
            // Any path containing ".jpg" (case-sensitive) is checked as an image. Every other
            // entry is treated as a video and kept only if it is non-empty.
            if(photoPath.contains(".jpg")){
                // Check if the photo is a valid picture file or not
                boolean isPhotoValid = checkPhotoValid(photoPath);
                if(isPhotoValid){
                    photoShowArray.add(photoPath);
                }else{
                    deleteFile(context, photoPath);
                }
            }else{
                // Check if the video is valid format or not
                long mVideoSize = checkVideoLength(photoPath);
                if(mVideoSize != 0){
                    photoShowArray.add(photoPath);
                }else{
                    deleteFile(context, photoPath);
                }
            }
        }
        return photoShowArray;
    }

    private boolean checkPhotoValid(String path){
        boolean isValid = false;
        try{
            File file = new File(path);
            if(!file.exists()){
                return false;
            }
            // inJustDecodeBounds reads only the header to fill outWidth and outHeight, without
            // allocating pixels. A file that can't be decoded leaves them non-positive, so it
            // counts as invalid.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                // The stream is closed in finally, so a decode exception still releases the file
                // before the outer catch marks it invalid.
                in.close();
            }
            if(options.outWidth > 0 && options.outHeight > 0){
                // The photo file is a valid picture file
                isValid = true;
            }else{
                isValid = false;
            }

        }catch(Exception e){
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }

    /**
     * File.length returns 0 for a missing file as well as an empty one, so both cases lead to
     * deletion in getAllPhotoShowFromFolder.
     */
    private long checkVideoLength(String path){
        long mVideoSize = 0;
        try {
            File mVideoFile = new File (path);
            mVideoSize = mVideoFile.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mVideoSize;
    }

    /**
     * fName must be a full path, not a name within the folder. The folder listing only acts as a
     * check: if the folder can't be listed, nothing is deleted.
     */
    public void deleteFile(Context context,String fName) {
        String dir = AppInfo.getAppCacheDir(context).getAbsolutePath();
        File targetFolder = new File(dir+"/"+context.getString(R.string.app_name)+"/"+ targetName);
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }
        String path = AppInfo.getAppCacheDir(context).getAbsolutePath() + "/"+context.getString(R.string.app_name)+"/"+ targetName +"/";
        File dirFile = new File(path);
        File[] list = dirFile.listFiles();

        if(list == null){
            return;
        }

        File deleteFile = new File(fName);
        if(deleteFile.delete()){
            Log.d(TAG, CLASS_NAME + "deleteFile -> success");
        }else{
            Log.e(TAG, CLASS_NAME + "deleteFile -> fail");
        }
    }
}

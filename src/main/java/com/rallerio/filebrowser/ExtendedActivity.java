/*
 * Unity-hosted Android activity exposing static helpers that read media metadata (artist, title,
 * embedded artwork saved as a PNG in the app's external files directory) and list storage roots.
 * The static instance set in onCreate supplies the Context for artwork saving and the volume
 * lookup, so those helpers need the activity to be created first. getStoragePaths tries the volume
 * list from StorageManager and falls back to the primary external storage directory when that
 * yields nothing.
 */
package com.rallerio.filebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class ExtendedActivity extends UnityPlayerActivity {

	public static final String TAG = "ExtendedActivity";
	/**
	 * Read by extracArtwork and getVolumePaths; in getVolumePaths it is used outside the try, so a
	 * null here throws to the caller.
	 */
	public static ExtendedActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{   

		// call UnityPlayerActivity.onCreate()
		instance = this;
		super.onCreate(savedInstanceState);
	}

	public static String extracArtwork(String path) {
		// A random UUID gives each call its own file name, so repeated extractions never overwrite
		// earlier artwork.
		String pathName = "/" + UUID.randomUUID().toString() + ".png";
		
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		// Called outside the try, so a bad path throws to the caller instead of being caught.
		metaRetriver.setDataSource(path);
		try {
			byte[] art = metaRetriver.getEmbeddedPicture();
			metaRetriver.release();

			// This path is returned even when no embedded picture exists or it cannot be decoded, in
			// which case no file is written. If an exception occurs before this line, only the bare
			// "/<uuid>.png" name is returned.
			pathName = instance.getExternalFilesDir(null) + pathName;
				
			if(art != null) {
				Bitmap bmp = BitmapFactory.decodeByteArray(art, 0, art.length);
				if(bmp != null) {
					FileOutputStream fOutputStream = new FileOutputStream(pathName);
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
					fOutputStream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return pathName;
	}
	
	public static String getArtist(String path) {
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		metaRetriver.setDataSource(path);
		
		try {
			String artist = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// If extractMetadata throws, release is skipped and null is returned; null is also
			// returned when the tag is absent.
			metaRetriver.release();
			return artist;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public static String getTitle(String path) {
		MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
		metaRetriver.setDataSource(path);
		
		try {
			String title = metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			metaRetriver.release();
			return title;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	private static String[] getExternalStorageDirectory()
	{
		String[] tempStr = {};
		File f = Environment.getExternalStorageDirectory();
		// A null list means the directory is missing or unreadable, and the empty array is
		// returned instead.
		if (f.list() != null)
		{
			Log.d(TAG, "List:" + f.getAbsolutePath());
			tempStr = new String[]{ f.getAbsolutePath()};
		}
		return tempStr;
	}
	
	public static String[] getStoragePaths()
	{
		String[] tempStr = getVolumePaths();
		// Covers a failed reflective call, which leaves the empty array, as well as a null result.
		if (tempStr == null || tempStr.length == 0)
		{
			tempStr = getExternalStorageDirectory();
		}
		return tempStr;
	}
	
	private static String[] getVolumePaths()
	{
		String[] paths = {};
		
		StorageManager sm = (StorageManager) instance.getSystemService(Context.STORAGE_SERVICE);
		try {
			// StorageManager.getVolumePaths() is hidden, so it is called through reflection
			Class cls = sm.getClass();
			Method mtd = cls.getMethod("getVolumePaths");
			paths = (String[]) mtd.invoke(sm);
			
			for(int b = 0; b < paths.length; b++){
				Log.d(TAG, paths[b]);
			}
		} catch (IllegalAccessException iae) {
			iae.printStackTrace();
		} catch (InvocationTargetException ite) {
			ite.printStackTrace();
		} catch (NoSuchMethodException nsme) {
			nsme.printStackTrace();
		}
		
		return paths;
	}
	
}

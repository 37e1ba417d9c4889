/*
 * Stores one timestamp, in milliseconds as decimal text, in the app-private file "time.data" and
 * caches it in a static field. setTime writes the current time and updates the cache. getTime
 * reads the file only while the cache is null, and returns "0" for an empty or unreadable file.
 */
package com.meltalix.mobistart.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PersistenceUtils {

	/**
	 * Null until the first setTime or getTime. After that, getTime no longer reads the file.
	 */
	private static String time;
	static {
		// An empty file created here reads back as "0" in getTime.
		File file = new File("/data/data/com.meltalix.mobistart/files/time.data");
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean setTime(Context context){
		FileOutputStream outputStream = null;
		boolean ret = true;
		try {
			// MODE_PRIVATE replaces the file's earlier content, so the file holds only the latest
			// timestamp.
			outputStream = context.openFileOutput("time.data", Context.MODE_PRIVATE);
			// The cache is assigned before the write, so it holds the new value even if the write
			// then fails and false is returned.
			time = String.valueOf(System.currentTimeMillis());
			outputStream.write(time.getBytes());
		} catch (Exception e) {
			L.e("PersistansUtils.setTime", e.getMessage());
			ret = false;
		}
		finally{
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}
	
	public static String getTime(Context context){
		if(time == null) {
			FileInputStream inputStream = null;
			 ByteArrayOutputStream byteArrayOutputStream = null;
			 try {
			 	inputStream = context.openFileInput("time.data");
			 	byte[] buffer = new byte[1024];
				byteArrayOutputStream = new ByteArrayOutputStream();
				int len;
				while ((len = inputStream.read(buffer)) != -1) {
					byteArrayOutputStream.write(buffer, 0, len);
				}
				time = new String(byteArrayOutputStream.toByteArray());
				// An empty file, such as one just created by the static block, yields "0".
				if(time.equals("")) {
					time = "0";
				}
			 }
			catch (Exception e) {
				L.e("PersistansUtils.getTime", e.getMessage());
				time = "0";
			}
			finally{
				if(inputStream != null){
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				if(byteArrayOutputStream != null){
					try {
						byteArrayOutputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return time;
	}
}

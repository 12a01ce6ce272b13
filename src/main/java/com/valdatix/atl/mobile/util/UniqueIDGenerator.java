/*
 * Returns a per-install id kept in the file myuniqueid in the app's files directory. If that file
 * exists and is not empty, its first line is returned. Otherwise a new id is generated, written
 * and returned. Any I/O error is logged and the method returns an empty string.
 */
package com.valdatix.atl.mobile.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class UniqueIDGenerator {	

	private static final String TAG = "COMMON SERVICE";	
	
	public static String getUniqueId (Context context){
		
		File uniqueFile = new File(context.getFilesDir().getPath() + "/myuniqueid");
		
		String devID = null;
		if (devID != null){
			try{
				RandomAccessFile raf = new RandomAccessFile(uniqueFile, "rw");
				raf.setLength(0);
				raf.writeBytes(devID);
				raf.close();
				
				return devID;
			}catch(FileNotFoundException ex){
				Log.e(TAG, ex.getMessage(), ex);
			}catch(IOException ex){
				Log.e(TAG, ex.getMessage(), ex);				
			}
		}
		try{			
			// An empty file, left by a failed write, gets a new ID like a missing one.
			if(uniqueFile.exists() && uniqueFile.length() > 0){
				RandomAccessFile raf = new RandomAccessFile(uniqueFile,"r");
				// The id is written without a line end, so readLine returns the whole stored id.
				String id =raf.readLine();
				raf.close();
				return id;
			}
			else{ 
				String id = gen();
				RandomAccessFile raf = new RandomAccessFile(uniqueFile,"rw");
				try {
					// Truncating first keeps a shorter new id from leaving old bytes behind. The
					// finally block closes the file even when the write fails.
					raf.setLength(0);
					raf.writeBytes(id);
				} finally {
					raf.close();
				}
				return id;
			}
		}
		catch(FileNotFoundException ex){
			Log.e(TAG, ex.getMessage(), ex);			
		}catch(IOException ex){
			Log.e(TAG, ex.getMessage(), ex);			
		}
		
		return "";		
	}
	
	private static String getTelId(Context context){
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String telID = manager.getSimSerialNumber();
		// An empty value, the literal text "null", null itself, or fewer than five characters are
		// all treated as no id.
		if ("".equals(telID) || "null".equals(telID) || telID == null || telID.length() < 5){ 
			telID = null;
		}
		
		return telID;
	}
	
	private static String gen(){
		// Math.random is in [0, 1), so for time t the value lies in [t, 2t) before rounding. For
		// example, t = 1000 and random 0.25 give 1250.
		return String.valueOf(Math.round((System.currentTimeMillis() + (System.currentTimeMillis() * Math.random()))));
	}
	
	

}

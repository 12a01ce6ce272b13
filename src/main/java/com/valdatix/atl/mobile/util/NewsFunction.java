/*
 * Shows news once per app version. A marker file named VERSION_ plus appName plus version, in the
 * app's files directory, records that it was shown. newsAllreadyRead reports whether the marker
 * exists. getNewsDialog (custom layout) and _getNewsDialog (AlertDialog) both create the marker
 * before building a dialog from the newsRes string resource, with an optional title. Building a
 * dialog therefore marks the news as read even if it is never shown, so callers check
 * newsAllreadyRead first.
 */
package com.valdatix.atl.mobile.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valdatix.atl.mobile.R;

import java.io.File;
import java.io.IOException;

public class NewsFunction {

	private static final String PREFIX = "VERSION_";

	private String appName;
	private String version;
	private int newsRes;
	private int newsTitle = -1;
	private Context ctx;
	
	public NewsFunction(String appName,String version,int newsRes,Context ctx){
		this.appName = appName;
		this.version = version;
		this.newsRes = newsRes;
		this.ctx = ctx;
		
	}
	public NewsFunction(String appName,String version,int newsRes,int newsTitle,Context ctx){
		this.appName = appName;
		this.version = version;
		this.newsRes = newsRes;
		this.newsTitle = newsTitle;
		this.ctx = ctx;
		
	}
	
	private File getVersionFile(){
		File dir = ctx.getFilesDir();
		// Name and version are joined with no separator: appName "atl" and version "2.1" give
		// VERSION_atl2.1 under the files directory.
		return dir == null ? null :  new File(dir.getPath() + "/" + PREFIX + this.appName + this.version);
	}
	
	public boolean newsAllreadyRead(){
		File version = getVersionFile();

		// A null files directory counts as not read.
		return version != null && version.exists();
	}
	
	public Dialog getNewsDialog() throws IOException{

		File version = getVersionFile();
		// The marker is written before the dialog is built. If createNewFile fails, its
		// IOException reaches the caller.
		if (!version.exists()){
			version.createNewFile();
		}
		
		final Dialog dialog = new Dialog(this.ctx);
		dialog.setContentView(R.layout.news_dialog);
		
        // -1 means no title. Only the constructor with newsTitle sets one.
        if (this.newsTitle != -1) dialog.setTitle(this.newsTitle);
        
        // The news_dialog layout must contain a TextView with id text and a Button with id bOk.
        TextView tvText = (TextView)dialog.findViewById(R.id.text);        
        tvText.setText(this.newsRes);
 
        Button bOk = (Button)dialog.findViewById(R.id.bOk);
        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        return dialog;
    }
	
	/**
	 * Same marker side effect as getNewsDialog. It uses a standard AlertDialog with a cancelable
	 * "OK" button instead of the custom layout.
	 */
	public Dialog _getNewsDialog() throws IOException{
		
		File version = getVersionFile();
		if (!version.exists()){
			version.createNewFile();
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);        
        builder.setMessage(	this.newsRes);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
               }
           });
        if (this.newsTitle != -1) builder.setTitle(this.newsTitle);
		
		return builder.create();
	}
	
}

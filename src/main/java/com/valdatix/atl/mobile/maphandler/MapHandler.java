/*
 * Runs a three-step map update: preWork, then work, whose TaskDataContainer result is handed to
 * postWork. run(true) does work on an AsyncTask background thread with preWork and postWork on the
 * UI thread, while run() runs all three on the caller's thread. The constructor calls init once
 * ctx and map are set, and finalize calls destroy.
 */
package com.valdatix.atl.mobile.maphandler;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.valdatix.atl.mobile.util.Constants;

public abstract class MapHandler implements Constants {

	private Context ctx;
	private GoogleMap map;
	private AsyncTask<Integer, Integer, TaskDataContainer> task;
	
	public MapHandler(Context ctx, GoogleMap map) {
		super();
		
		this.ctx = ctx;
		this.map = map;
		
		// Runs before subclass field initializers, which would overwrite anything init assigns to
		// a field that has its own initializer.
		init();
	}

	protected abstract void init();
	protected abstract void preWork();
	protected abstract TaskDataContainer work();
	protected abstract void postWork(TaskDataContainer d);
	protected abstract void destroy();
	
	public Context getCtx() {
		return ctx;
	}

	public GoogleMap getMap() {
		return map;
	}
	
	public class TaskDataContainer {
		
		public Object[] data;
		
		public TaskDataContainer(Object ...objects) {
			super();
			
			this.data = objects;
		}
	}
	
	public void run() {
		run(false);
	}
	
	public void run(boolean async) {

		if(async) {

			// While the last task is RUNNING the call is dropped, not queued.
			if(task == null || task.getStatus() != AsyncTask.Status.RUNNING) {

				task = new AsyncTask<Integer, Integer, TaskDataContainer>() {

					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						preWork();
					}

					@Override
					protected TaskDataContainer doInBackground(Integer... params) {

						return work();
					}

					@Override
					protected void onPostExecute(TaskDataContainer result) {
						super.onPostExecute(result);

						postWork(result);
					}

				};

				task.execute();
			}

		} else {

			preWork();
			postWork(work());
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		destroy();
	}
}

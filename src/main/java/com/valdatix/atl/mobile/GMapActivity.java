/*
 * Drives the main map screen. onCreate looks up the views, gathers every runtime permission not
 * yet granted into one request, and builds four map handlers once the fragment's map is ready.
 * Each onResume then reapplies the map settings and listeners through onMapReadyCallback,
 * refreshes the warning icon and starts a server weather load. refreshGui is the shared redraw
 * path, called from camera moves, setup changes, layer toggles, weather arrivals and the
 * keep-screen-on loop. SettingsDatabase holds the shared state: onPause saves zoom and camera
 * target there and the next map-ready reads them back. A captured photo goes into a cache file,
 * whose path survives recreation, and is then sent as Base64 JPEG with the stored location.
 */
package com.valdatix.atl.mobile;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.valdatix.atl.mobile.comp.LocatingDialog;
import com.valdatix.atl.mobile.data.AsyncImageSender;
import com.valdatix.atl.mobile.data.AsyncUWZLoaderJSON;
import com.valdatix.atl.mobile.data.WeatherCallback;
import com.valdatix.atl.mobile.data.WeatherService;
import com.valdatix.atl.mobile.data.db.SettingsDatabase;
import com.valdatix.atl.mobile.data.db.WeatherDatabase;
import com.valdatix.atl.mobile.data.db.pojo.UWZState;
import com.valdatix.atl.mobile.data.db.pojo.Weatherbase;
import com.valdatix.atl.mobile.maphandler.MapHandlerAlarm;
import com.valdatix.atl.mobile.maphandler.MapHandlerFlash;
import com.valdatix.atl.mobile.maphandler.MapHandlerMyLocation;
import com.valdatix.atl.mobile.maphandler.MapHandlerWeather;
import com.valdatix.atl.mobile.service.BootReceiver;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.NewsFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implementing Constants lets the provider names, weather type codes and country code constants be
 * used without qualification.
 */
public class GMapActivity extends FragmentActivity implements Constants {

	/**
	 * Request code for the camera intent, and the only result code onActivityResult acts on;
	 * onCreate also passes it to the permission request.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	/**
	 * Ids for the showDialog/onCreateDialog mechanism; onCreateDialog builds the dialog that
	 * matches each id.
	 */
	private static final int DIALOG_NEWS = 1; 
	private static final int DIALOG_DETECT_MY_POSITION = 2;
	/**
	 * Written on the UI thread and read by the background refresh loop, hence volatile; true while
	 * the keep-screen-on menu item is checked.
	 */
	private volatile boolean keepScreenOn = false;
	/**
	 * Holds the current refresh loop; a loop exits once it is no longer the thread stored here, so
	 * starting a new loop retires the old one.
	 */
	private volatile Thread keepScreenOnLoop;
	private SettingsDatabase settings;
	/**
	 * All four handlers stay null until the map requested in onCreate is ready; refreshGui skips
	 * any that are still null.
	 */
	private MapHandlerAlarm handlerAlarm;
	private MapHandlerWeather handlerWeather;
	private MapHandlerFlash handlerFlash;
	private MapHandlerMyLocation handlerMyLocation;
	private WeatherDatabase weatherDatabase;
	private SupportMapFragment mapFragment; 
	private TextView tvLastUpdate;
	private TextView tvVersion;
	private ImageView uwzIcon;
	private ImageView openCom;
	private LinearLayout mapSetupContainer;
	private SeekBar mapSetupSeek;
	private Spinner mapSetupMapSpinner;
	private CheckBox mapSetupWeather;
	private CheckBox mapSetupFlash;
	/**
	 * Null until the options menu is first created, which onPause checks before it touches a menu
	 * item.
	 */
	private Menu menu;
	/**
	 * Time in ms of the last warning load that returned a colour; -1 makes the first refreshUWZ
	 * call load. It only moves on a coloured result, so empty results are retried on every
	 * refresh.
	 */
	private long lastUWZRefresh = -1;
	private WeatherService weatherService;
	
	private AdView adView;
	/**
	 * Medium date and short time in German formatting whatever the device locale; used for the
	 * last-update label.
	 */
	private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.GERMAN);
	private NewsFunction newsFunction;
	
	
	 /**
	  * Passed to getMapAsync on every onResume, so each return to the activity reapplies the
	  * settings and replaces all map and setup listeners.
	  */
	 private OnMapReadyCallback onMapReadyCallback = new OnMapReadyCallback(){
		
		@Override
		public void onMapReady(GoogleMap map) {
			
			// Stored positions 0 to 3 select normal, satellite, terrain and hybrid; any other
			// value falls back to normal. The spinner listener below repeats the same mapping.
			switch (settings.getMapSetupMap()) {
			case 0:map.setMapType(GoogleMap.MAP_TYPE_NORMAL);break;
			case 1:map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);break;
			case 2:map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);break;
			case 3:map.setMapType(GoogleMap.MAP_TYPE_HYBRID);break;
			default:map.setMapType(GoogleMap.MAP_TYPE_NORMAL);break;
			}
			
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setTiltGesturesEnabled(false);
			map.getUiSettings().setScrollGesturesEnabled(true);
			map.getUiSettings().setRotateGesturesEnabled(false);
			map.getUiSettings().setIndoorLevelPickerEnabled(false);
			map.getUiSettings().setMapToolbarEnabled(false);
			
			// Zoom buttons and pinch zoom exclude each other: turning the zoom-button setting on
			// switches zoom gestures off.
			map.getUiSettings().setZoomGesturesEnabled(!settings.getZoomButton());
			map.getUiSettings().setZoomControlsEnabled(settings.getZoomButton());
			
			map.setBuildingsEnabled(false);
			map.setIndoorEnabled(false);
			map.setTrafficEnabled(false);
			// The view-direction setting drives both the compass and, below, the my-location
			// layer.
			map.getUiSettings().setCompassEnabled(settings.getViewDirection());
			
			// The my-location layer is changed only when both location permissions are granted;
			// otherwise it keeps whatever state it had.
			if (ActivityCompat.checkSelfPermission(GMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(GMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				map.setMyLocationEnabled(settings.getViewDirection());
		    	
			
			/**
			 * Weather markers
			 */
			
			
			map.setOnMarkerClickListener(new OnMarkerClickListener() {
				
				@Override
				public boolean onMarkerClick(Marker m) {
					// Returning false leaves the click to the map's default marker behaviour; only
					// markers whose snippet is a numeric database id are handled here.
					boolean handled = false;
					if (m.getSnippet() == null || m.getSnippet().isEmpty()){
						return handled;
					}
					
					// This first parse only tests for a number, so an empty or non-numeric snippet
					// returns unhandled before any database lookup.
					try{
						Integer.parseInt(m.getSnippet());
					} catch (NumberFormatException e){
						return handled;
					}
					int weatherId = Integer.parseInt(m.getSnippet());

					// An id that is no longer in the database gives null, and the click stays
					// unhandled.
					Weatherbase w = weatherDatabase.getById(weatherId);
					if (w != null){
						// 4096: weather entry carrying an image
						if (w.isTypeInCode(WEATHER_TYPE_IMAGE)){
							// For image entries the info text is parsed as the image id that
							// openImage hands to the image viewer.
							openImage(new Integer(w.getInfotext()));
							handled = true;

							
						} else {
							// A null dialog leaves handled false, so the map's default marker
							// behaviour applies.
							Dialog d = handlerWeather.createWeatherInfoDialog(w);
							if (d != null){
								d.show();
								handled = true;
							} 
						}
					} 

					return handled;
				}
			});
			
			/**
			 * Change location
			 */
			
			map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
				
				@Override
				public void onMapLongClick(final LatLng point) {

					//load the locating provider setting
					final String provider = settings.getLocatingProvider();

					// A long press moves the stored position only when the manual provider is
					// selected; every other provider ignores it.
					if (LOCATION_PROVIDER_MANUAL.equals(provider)){

						// The position is saved at once; only the distance recalculation runs off
						// the UI thread.
						settings.setLocation(point);
						AsyncTask<Integer, Integer, Integer> recalc = new AsyncTask<Integer, Integer, Integer>() {
							@Override
							protected Integer doInBackground(Integer... params) {
								// The worker thread opens its own WeatherDatabase instance instead
								// of using the activity's field.
								WeatherDatabase database = new WeatherDatabase(GMapActivity.this);
								// Recomputes the distances of stored entries to the new point,
								// passing the age setting along.
								database.recalcDistance(point , settings.getAge());
								return 0;
							}

							@Override
							protected void onPostExecute(Integer result) {
								super.onPostExecute(result);

								// onPostExecute runs on the UI thread, so the toast, the camera
								// move and the watch push happen only after the recalculation has
								// finished.
								Toast.makeText(GMapActivity.this,R.string.locating_dialog_man_set,Toast.LENGTH_LONG).show();
								jumpToMyPosition(null);
								weatherService.sendToWatch();
							}
						};
						recalc.execute(0);
					}
				}
			});
			
			map.setOnCameraChangeListener(new OnCameraChangeListener() {
	
				@Override
				public void onCameraChange(CameraPosition position) {
					// Every camera move redraws all layers and can start a warning reload once
					// five minutes have passed.
					refreshGui();
				}
			});
			
			mapSetupSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Darkness is stored only when the drag ends, not on every progress step, so
					// each gesture causes a single redraw.
					settings.setMapSetupDarkness(seekBar.getProgress());
					refreshGui();
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					
				}
			});
			
			mapSetupMapSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The new position is stored first and then read back, so the map type always
					// matches the stored value.
					settings.setMapSetupMap(mapSetupMapSpinner.getSelectedItemPosition());
					switch (settings.getMapSetupMap()) {
					case 0:map.setMapType(GoogleMap.MAP_TYPE_NORMAL);break;
					case 1:map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);break;
					case 2:map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);break;
					case 3:map.setMapType(GoogleMap.MAP_TYPE_HYBRID);break;
					default:map.setMapType(GoogleMap.MAP_TYPE_NORMAL);break;
					}}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			// Restoring the selection can fire onItemSelected, which stores the same value and
			// sets the same map type again.
			mapSetupMapSpinner.setSelection(settings.getMapSetupMap());
			mapSetupFlash.setChecked(settings.getLayerFlash());
			mapSetupWeather.setChecked(settings.getLayerWeather());
			
			// Runs on every map-ready: if the package hasDonated looks for is installed the ad is
			// hidden, otherwise the ad view is resumed and a new ad request is loaded.
			if (hasDonated()){
				adView.setVisibility(View.GONE);
			} 
	    	else {
	    		adView.resume();
		        adView.setVisibility(View.VISIBLE);
		        AdRequest adRequest = new AdRequest.Builder().build();
		        adView.loadAd(adRequest);
	    	}

			refreshGui();
			// Restores the camera target and zoom that onPause saved into the settings.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(settings.getMapSetupLastLat(),settings.getMapSetupLastLng()), settings.getMapSetupZoom()));
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The photo path must survive recreation so that onActivityResult can still find the
		// captured file.
		if (savedInstanceState != null) {
			mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
		}

		// Check Permission

		if (Build.VERSION.SDK_INT >= 23) {
			// Each call only records a permission that is not yet granted; the check below then
			// asks for all of them in one request. Below API level 23 permissions come with
			// installation, so nothing is asked.
			checkAndRequestpermission(Manifest.permission.INTERNET);
			checkAndRequestpermission(Manifest.permission.RECEIVE_BOOT_COMPLETED);
			checkAndRequestpermission(Manifest.permission.VIBRATE);
			checkAndRequestpermission(Manifest.permission.CAMERA);
			checkAndRequestpermission(Manifest.permission.ACCESS_COARSE_LOCATION);
			checkAndRequestpermission(Manifest.permission.ACCESS_FINE_LOCATION);
			checkAndRequestpermission(Manifest.permission.ACCESS_NETWORK_STATE);
			checkAndRequestpermission(Manifest.permission.WAKE_LOCK);
			if (!missingPermissions.isEmpty()) {
				// The map-ready callback rechecks the location permissions each time, so a grant
				// is applied on the next map-ready pass.
				ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), REQUEST_IMAGE_CAPTURE);
			}
		}


		
		//load base components
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        settings = SettingsDatabase.getInstance(this);
        // NewsFunction gets the package name, the version and the news string resources; onStart
        // asks it whether the news dialog still needs showing.
        newsFunction = new NewsFunction(getPackage(), getVersion(), R.string.news_content, R.string.news_title, this);
        weatherService = WeatherService.getInstance(this);
        weatherDatabase = new WeatherDatabase(this);
        adView = (AdView) findViewById(R.id.adView);
        
        tvLastUpdate = (TextView) findViewById(R.id.last_update_text);
        tvVersion = (TextView) findViewById(R.id.app_version);
        tvVersion.setText("Version "+getVersion()+" ");
        uwzIcon = (ImageView) findViewById(R.id.icon_uwz);
        openCom = (ImageView) findViewById(R.id.sb_open_com);
        

        mapSetupSeek = (SeekBar) findViewById(R.id.mapSetupDarkness);
        // Darkness is kept in the range 0 to 100 and restored before any listener is attached, so
        // this call does not write back to the settings.
        mapSetupSeek.setMax(100);
        mapSetupSeek.setProgress(settings.getMapSetupDarkness());
        
        mapSetupContainer = (LinearLayout) findViewById(R.id.mapSetupContainer);
        mapSetupMapSpinner = (Spinner) findViewById(R.id.mapSetupMap);
        mapSetupWeather = (CheckBox) findViewById(R.id.mapSetupWeather);
        mapSetupFlash = (CheckBox) findViewById(R.id.mapSetupFlashes);

        // The handlers are created only once per activity, on this first map-ready; until then
        // refreshGui leaves them out.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap map) {
				handlerAlarm = new MapHandlerAlarm(GMapActivity.this, map);
		        handlerWeather = new MapHandlerWeather(GMapActivity.this, map);
		        handlerFlash = new MapHandlerFlash(GMapActivity.this, map);
		        handlerMyLocation = new MapHandlerMyLocation(GMapActivity.this, map);
		        }
		});	        
        
	}
	  


    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, so the news dialog comes back until newsAllreadyRead reports it
        // read.
        if (!newsFunction.newsAllreadyRead()){
    		showDialog(DIALOG_NEWS);
    	}
    }

	// Only one permission request can be pending at a time, so onCreate asks for all missing ones
	// in one request.
	private List<String> missingPermissions = new ArrayList<String>();

	/**
	 * Only collects the permission; onCreate makes the actual request once, after every call.
	 */
	private void checkAndRequestpermission(final String permission) {
		// check permission

		if(ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED) {

			missingPermissions.add(permission);

		}
	}

	@Override
    protected void onResume() {
    	super.onResume();
    	
    	// The community icon is made visible only for the three country constants; nothing here
    	// hides it, so in other locales it keeps its layout visibility.
    	if (ISO_COUNTRY_CODE_DEU.equals(Locale.getDefault().getISO3Country())) openCom.setVisibility(View.VISIBLE);
    	if (ISO_COUNTRY_CODE_AUT.equals(Locale.getDefault().getISO3Country())) openCom.setVisibility(View.VISIBLE);
    	if (ISO_COUNTRY_CODE_CHE.equals(Locale.getDefault().getISO3Country())) openCom.setVisibility(View.VISIBLE);

        // refreshUWZ limits itself to one reload per five minutes, so calling it on every resume
        // is cheap.
        refreshUWZ();
        mapFragment.getMapAsync(onMapReadyCallback);

    	// serviceIsRunning only looks at the last server load time; if that is older than 20
    	// minutes, an explicit broadcast goes to BootReceiver.
    	if (!serviceIsRunning()){
            sendBroadcast(new Intent(this, BootReceiver.class));
    	}
    	
    	loadWeatherData();
    }

	private void loadWeatherData() {
		// Only a successful load triggers a redraw; progress and errors are ignored, so after a
		// failure the last-update label keeps its old time.
		weatherService.loadFromServer(new WeatherCallback() {
			
			@Override
			public void onWeatherReceived(List<Weatherbase> wbs, int diffInMin) {
				// redraw the context and the legend
		    	refreshGui();
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onError() {
			}
		});
	}

    private void refreshUWZ(){
		// Reloads at most every five minutes (5*60*1000 = 300000 ms) after a successful load; for
		// example, a refresh 4 minutes after one is skipped, while one at 5 minutes loads.
		if (System.currentTimeMillis()-lastUWZRefresh >= 5*60*1000){
			// The icon is hidden while loading and stays hidden unless a warning colour comes
			// back.
			uwzIcon.setVisibility(View.GONE);
			AsyncUWZLoaderJSON uwzLoader = new AsyncUWZLoaderJSON(this){
				@Override
				protected void onPostExecute(UWZState result) {
					super.onPostExecute(result);
					// A colour of 0 counts as no warning state, the same as a null result.
					if (result == null || result.getColor() == 0){
						uwzIcon.setVisibility(View.GONE);
					}else{
			    		Paint p = new Paint();
			    		p.setColor(result.getColor());
			    		p.setStyle(Paint.Style.FILL);
			    		p.setAntiAlias(true);
			    		p.setAlpha(150);
			    		
			    		// Draws a 76x76 badge: a filled circle of radius 32 at the centre in the
			    		// state colour at alpha 150, then a 6 px white ring on the same circle.
			    		// The ring spans radius 29 to 35, so it stays inside the 38 px half-width.
			    		Bitmap bm = Bitmap.createBitmap(76, 76, Bitmap.Config.ARGB_4444);
			    		Canvas canvas = new Canvas(bm);
			    		canvas.drawCircle(38, 38, 32, p);

			    		p.setAlpha(255);
			    		p.setColor(Color.WHITE);
			    		p.setStyle(Paint.Style.STROKE);
			    		p.setStrokeWidth(6);
			    		
			    		canvas.drawCircle(38, 38, 32, p);
			    		
			    		uwzIcon.setImageBitmap(bm);
			    		uwzIcon.setVisibility(View.VISIBLE);
				    	lastUWZRefresh = System.currentTimeMillis();
					}
				}
			};
			uwzLoader.execute();
		}
	
    }
    
    /**
     * Shared redraw path: the warning check, then every handler that exists yet, then the
     * last-update label from the time of the last server load. Callers run it on the UI thread,
     * including the refresh loop through runOnUiThread.
     */
    private void refreshGui(){
    	refreshUWZ();
    	if (handlerAlarm != null) handlerAlarm.run();
    	if (handlerWeather != null) handlerWeather.run();
    	if (handlerFlash != null) handlerFlash.run();
    	if (handlerMyLocation != null) handlerMyLocation.run();
    	tvLastUpdate.setText(" "+df.format(new Date(settings.getLastLoadFromServer())));
    }
    
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// Kept so that onPause can uncheck the item at index 2 of the inflated menu.
		this.menu = menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.menu_settings:
	            startActivity(new Intent(this, SettingsActivity.class));
	            break;
	        case R.id.menu_mapsetup:
	        	// The same menu item toggles the map setup panel open and shut; closeMapSetup only
	        	// hides it.
	        	if (mapSetupContainer.getVisibility() == View.VISIBLE){
	        		mapSetupContainer.setVisibility(View.GONE);
	        	} else {
	        		mapSetupContainer.setVisibility(View.VISIBLE);
	        	}
	            break;
	            
	        case R.id.menu_position_gps:
	    		detectMyPosition();
	            break;
	            
	        case R.id.menu_screenon:
	        	
	        	// The check mark is flipped by hand, and the new state is read back to decide
	        	// between starting and stopping.
	        	item.setChecked(!item.isChecked());
	        	
	        	if (item.isChecked()){
	        		// The window flag keeps the display on, while the loop below keeps the shown
	        		// data current.
	        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        		keepScreenOn = true;
	        		// While keepScreenOn is true, this thread posts refreshGui to the UI thread
	        		// every 30 s. Clearing the flag, here or in onPause, ends the loop only after
	        		// the current sleep, so up to 30 s later. A loop started later replaces this one.
	        		keepScreenOnLoop = new Thread(new Runnable() {
	        			public void run() {
	        				while (keepScreenOn && keepScreenOnLoop == Thread.currentThread()){
	        					runOnUiThread(new Runnable() {
	        						public void run() {
	        							refreshGui();
	        						}
	        					});
	        					try {
	        						// Interrupts are swallowed; the loop condition is checked
	        						// again after each sleep.
	        						Thread.sleep(1000*30);
	        					} catch (InterruptedException e) {
	        					}
	        				}
	        			}
	        		});
	        		keepScreenOnLoop.start();
	        	} else {
	        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        		keepScreenOn = false;
	        	}
	        	
	        	break;
	        case R.id.menu_news:
	    		showDialog(DIALOG_NEWS);
	            break;
	        case R.id.menu_facebook:
	    		Intent i = new Intent(Intent.ACTION_VIEW);
	    		i.setData(Uri.parse("https://social.example/app-page/"));
	    		startActivity(i);
	        	break;
	        case R.id.menu_faq:
	            startActivity(new Intent(this, FAQActivity.class));
	            break;
	        default:
	            return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		adView.pause();
		if (menu != null){
			// Unchecks the item at index 2 and clears the window flag, so after the next resume
			// the menu and the window agree that keep-screen-on is off.
			MenuItem mi = menu.getItem(2);
			if (mi != null) mi.setChecked(false);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		keepScreenOn = false;
		
		// Saves the current zoom and camera target so that the next map-ready restores the same
		// view.
		mapFragment.getMapAsync(new OnMapReadyCallback(){
			
			@Override
			public void onMapReady(GoogleMap map) {
		    	settings.setMapSetupZoom(map.getCameraPosition().zoom);
		    	settings.setMapSetupLastLat(map.getCameraPosition().target.latitude);
		    	settings.setMapSetupLastLng(map.getCameraPosition().target.longitude);
			}
		});
	}
	

	
    @Override
    protected Dialog onCreateDialog(int id) {
    	// If building the news dialog throws IOException, the trace is printed and the base
    	// implementation is asked instead.
    	if (DIALOG_NEWS == id){
			try {
				return newsFunction.getNewsDialog();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} else if (DIALOG_DETECT_MY_POSITION == id){
    		// Once the dialog's locating is done, postLocating centres the map and pushes the data
    		// to the watch, as the manual long press does.
    		return new LocatingDialog(this){
				@Override
				public void postLocating() {
					jumpToMyPosition(null);
					weatherService.sendToWatch();
				}
			};
    	}
        return super.onCreateDialog(id);
    }
    

	
	/**
	 * Judges the service only by the time of the last server load: within 20 minutes (1200000 ms)
	 * counts as running. For example, a load 19 minutes ago gives true and one 21 minutes ago
	 * gives false.
	 */
	public boolean serviceIsRunning(){
		long now = System.currentTimeMillis();
		long lastAlarm = settings.getLastLoadFromServer();
		
		// running if the last load happened within the last 20 minutes
		if (now-lastAlarm <= 1200000L){
			return true;
		} else {
			return false;
		}
	}
	
	// ################# #
	// # Picture stuff # 
	// ################# #
	String mCurrentPhotoPath;
	
	/**
	 * Files go into the app cache directory with a timestamp prefix; createTempFile adds a unique
	 * part, so two captures in the same second do not collide.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "CAPTURE_" + timeStamp + "";
	    File storageDir = getCacheDir();
	    File image = File.createTempFile(
	        imageFileName,  // prefix 
	        ".jpg",         // suffix 
	        storageDir      // directory 
	    );

	    // Remember the path to read the photo after capture
	    mCurrentPhotoPath = image.getAbsolutePath();
	    Log.i("mCurrentPhotoPath",mCurrentPhotoPath);
	    return image;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The activity may be recreated while the camera app is open.
		outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
	}

	public void dispatchTakePictureIntent(View view) {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	        } catch (IOException ex) {
	            // Error occurred while creating the File
	        	ex.printStackTrace();
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            // The authority string must match a FileProvider declared for the app, or
	            // getUriForFile throws IllegalArgumentException.
	            Uri photoURI = FileProvider.getUriForFile(this,
	                    "com.valdatix.atl.mobile.GMapActivity",
	                    photoFile);
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
	            // The camera app writes the photo to photoURI; onActivityResult reads it back
	            // through mCurrentPhotoPath.
	            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	        }
	    }
	}

	/**
	 * ImageViewActivity receives the image id under the extra key "id".
	 */
	public void openImage(int id) {
	    Intent i = new Intent();
	    i.setClass(this, ImageViewActivity.class);
	    i.putExtra("id",id);
	    startActivity(i);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK){
			// The photo is decoded at full size, then compressed to JPEG at quality 80 before the
			// Base64 encoding.
			Bitmap bm = BitmapFactory.decodeFile(mCurrentPhotoPath);
			if (bm == null) {
				// The camera left no picture that can be decoded: there is nothing to send.
				Toast.makeText(this, R.string.view_sendweather_err, Toast.LENGTH_LONG).show();
				return;
			}

			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bao);

			// NO_WRAP puts the whole Base64 text on a single line.
			final String baStr = Base64.encodeToString(bao.toByteArray(),Base64.NO_WRAP);

			AsyncImageSender asyncImageSender = new AsyncImageSender(GMapActivity.this) {
				@Override
				public void  handleProgress(int p){}

				@Override
				public void handleResult(Exception e) {
					if (e == null){
						Toast.makeText(GMapActivity.this, R.string.view_sendweather_done, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(GMapActivity.this, R.string.view_sendweather_err, Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			};

			// The image goes out with the stored position, not with a fresh location fix.
			Location location = settings.getLocation();

			weatherService.sendImage(asyncImageSender, location, baStr);
			
		}
	}
	
	public void showUWZ(View view) {
            Intent i = new Intent(this, InfoCenterActivity.class);
            startActivity(i);
	}
	
	public void openCommunity(View view) {
        Intent i = new Intent(this, CommunityActivity.class);
        startActivity(i);
	}
	
	public void closeMapSetup(View view) {
		mapSetupContainer.setVisibility(View.GONE);
	}
	
	/**
	 * Redraws first and then centres on the stored position; newLatLng keeps the current zoom.
	 */
	public void jumpToMyPosition(View view) {
		refreshGui();
		mapFragment.getMapAsync(new OnMapReadyCallback(){
			
			@Override
			public void onMapReady(GoogleMap map) {
				map.moveCamera(CameraUpdateFactory.newLatLng(settings.getLatLng()));
			}
		});
	}
	

	
	public void detectMyPosition() {
		showDialog(DIALOG_DETECT_MY_POSITION);
    }
	
	/**
	 * Flips the stored flag, syncs the checkbox to the stored value and redraws; toggleLayerFlash
	 * below works the same way.
	 */
	public void toggleLayerWeather(View view) {
		settings.toggleLayerWeather();
		mapSetupWeather.setChecked(settings.getLayerWeather());
		refreshGui();
	}
	public void toggleLayerFlash(View view) {
		settings.toggleLayerFlash();
		mapSetupFlash.setChecked(settings.getLayerFlash());
		refreshGui();
	}

    public void sendWeather(View view) {
        startActivity(new Intent(this, SendWeatherActivity.class));
    }

    /**
     * Falls back to "Unknown" if the package info cannot be found; feeds the version label and
     * NewsFunction.
     */
    private String getVersion() {
    	String version = "Unknown";
    	try {

    	    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    	    version = pInfo.versionName;

    	} catch (PackageManager.NameNotFoundException e) {
    		//doing nothing
    	}
    	return version;
	}
    
    /**
     * Same lookup as getVersion, returning the package name or "Unknown".
     */
    private String getPackage() {
    	String packageName = "Unknown";
    	try {

    	    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    	    packageName = pInfo.packageName;

    	} catch (PackageManager.NameNotFoundException e) {
    		//doing nothing
    	}
    	return packageName;
	}
    
	/**
	 * Walks the list of installed applications and returns true as soon as one has the given
	 * package name; this runs on every map-ready.
	 */
	private boolean hasDonated(){
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA); 
		for (Iterator<ApplicationInfo> iterator = apps.iterator(); iterator.hasNext();) {
			ApplicationInfo applicationInfo = (ApplicationInfo) iterator.next();
			if ("com.valdatix.jumpfull".equals(applicationInfo.packageName)){
				return true; 
			}
		}
		return false;
	}
	
	/**
	 * The ad view is destroyed before the superclass teardown runs.
	 */
	@Override
	public void onDestroy(){
	    // Destroy the AdView.
		adView.destroy();

	    super.onDestroy();
	}
	


}

/*
 * Runs a weather viewer that fetches JSON data and HTML page templates over HTTP, caches each
 * response as a local file through StandardFunctions, and renders pages by filling |[...]| tokens
 * in those templates before loading them into WebViews held in a ViewFlipper. Navigation goes
 * through doPage, which builds or refreshes the target page's WebView and then calls showPage to
 * flip to it and switch the menu mode. Pages call back through the JavascriptBridge registered as
 * "jb", and its actions start further downloads. downloadURL routes each response by a type string
 * to a save-and-render handler. Shared fields such as selectedLocation, selectedIndex, locations
 * and each WebView's tag decide whether a page is rebuilt or reused. When no cached a2.php exists,
 * a sync pass downloads seventeen resources before completeInit builds the interface.
 */
package com.veldenor.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {
	
    static final LatLng HAMBURG = new LatLng(53.558, 9.927);
    static final LatLng KIEL = new LatLng(53.551, 9.993);
    
	/**
	 * UUID string built by getID and sent as the d= parameter of every server request; it stays
	 * empty until getID runs in onCreate.
	 */
	private String android_id = "";
	private String android_model = "";
	private String android_version = "";
	private AsyncHttpClient clientSync;
	
	/**
	 * Radar control bar buttons; clickHandler sends their presses to the radar or the interactive
	 * WebView, depending on mapType.
	 */
	private Button bRadarTab_1;
	private Button bRadarTab_2;
	private Button bRadarTab_3;
	private Button bRadarTab_4;
	private Button bRadarTab_5;
	/**
	 * Bottom tab buttons; clickHandler maps tabs 1 to 5 onto page ids 0 to 4.
	 */
	private Button bTab_1;
	private Button bTab_2;
	private Button bTab_3;
	private Button bTab_4;
	private Button bTab_5;
	/**
	 * Overlay with a reload button; the bridge action showRefresh shows it only while doRefresh is
	 * true, and any click in clickHandler hides it.
	 */
	private FrameLayout reloadScreen;
	private Button reloadButton;
	private WebView webViewGlobal;
	
	/**
	 * While true, progressSync ignores calls; doSync clears it for one sync batch, and
	 * progressSync sets it again when the seventeenth step is counted, so later a2 downloads no
	 * longer move the bar.
	 */
	private boolean startInit = true;
	/**
	 * Page number last passed to showPage; a finished a2 download redraws this page unless it is 3
	 * or 5, and gw2 output goes to the forecast view when it is 2 and to the marine view
	 * otherwise.
	 */
	private int currentPage = 0;
	/**
	 * Comma-separated location ids in favourites order, persisted in locations.txt and sent as the
	 * p= parameter of a2 requests.
	 */
	private String locations = "";
	/**
	 * Index into the places array of the a2 data, held as a decimal string; most page builders
	 * pass it through Integer.parseInt, so it must stay numeric.
	 */
	private String selectedIndex = "0";
	/**
	 * Location id looked up with the query 1,a2,places,<index>,10; the value "0" means none is
	 * chosen yet, which makes doPage select place 0.
	 */
	private String selectedLocation = "0";
	/**
	 * Location id that each sub-resource (g2, gw2, fd, w, m) was last downloaded for; bridge
	 * actions compare it with selectedLocation to decide between rendering the cached file and
	 * downloading again, and resetCurrentLocation empties them all.
	 */
	private String selectedLocation_g2 = "";
	private String selectedLocation_gw2 = "";
	private String selectedLocation_fd = "";
	private String selectedLocation_w = "";
	private String selectedLocation_m = "";
	/**
	 * Sent as the t= parameter of radar and interactive requests; doPage("3") resets the radar
	 * value to "0", and doRadar or doInteractive replace the values when given a non-empty
	 * location.
	 */
	private String selectedRadarLocation = "0";
	private String selectedInteractiveLocation = "0";
	
	/**
	 * Gate for getA2: cleared when a refresh starts and set again 30 s later by runnableRefresh,
	 * so getA2 calls inside that window are dropped; doSync sets it to true so its own a2 request
	 * gets through.
	 */
	private boolean doRefresh = true;
	
	/**
	 * Row templates cut out of page templates and kept so that later asynchronous downloads can be
	 * rendered without reading the template again: g2 from Observation, gw2 from Forecast or
	 * Marine (whichever was built last), ps and p2 from Add, w from Warnings, r2 from Radar and i
	 * from Interactive.
	 */
	private String g2HTML = "";
	private String gw2HTML = "";
	private String psHTML = "";
	private String p2HTML = "";
	private String wHTML = "";
	private String r2HTML = "";
	private String iHTML = "";
	/**
	 * Start and current time used by getTime to print elapsed milliseconds.
	 */
	private Date startTime = new Date();
	private Date currentTime = new Date();
	/**
	 * Restored from preferences in onCreate, then overwritten by doLocation and by the location
	 * listener; formatted with seven decimals in the a2 request.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Screen size in pixels from getScreenSize, sent with each a2 request.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * theme "0" is the weather-based background, "1" the national image plus a downloaded
	 * background, "2" clear and "3" gray; degree "1" means Celsius, anything else Fahrenheit;
	 * portrait "1" locks portrait, "2" landscape, anything else follows the sensor.
	 */
	private String theme = "0";
	private String degree = "0";
	private String portrait = "1";
	/**
	 * Weather background code read from field 61 of the selected place while theme is "0"; doTheme
	 * passes it to getWeatherBack to pick an asset file.
	 */
	private int theme_default = 0;
	/**
	 * Page number, as a string, of the page now shown; removeView moves the old value into
	 * viewsArray when the page changes.
	 */
	private String viewPrev = "1";
	/**
	 * Chooses whether radar control buttons drive the radar or the interactive WebView; showPage
	 * sets it only for pages 3 and 5.
	 */
	private String mapType = ""; //radar, interactive
	
	//INTERSTITIAL ADS
	private InterstitialAd interstitial;
	
	/**
	 * The activity itself, kept so that anonymous classes can pass a Context to StandardFunctions.
	 */
	private Context context;
	/**
	 * Page history: each page id appears at most once, and the most recently left page is at the
	 * end.
	 */
	private List<String> viewsArray = new ArrayList<String>();
	private StandardFunctions sFun;
	/**
	 * Map obtained lazily by createMap; stays null until the map page is first opened.
	 */
	private GoogleMap map = null;

	 /**
	  * Prints the milliseconds elapsed since the activity was created, labelled with text.
	  */
	 public void getTime(String text){

		    currentTime = new Date();
		    long difference = currentTime.getTime() - startTime.getTime();
			System.out.println("TIME_" + text + ":" + String.valueOf(difference));
	 }
	 
	 /**
	  * Builds the device UUID: the most significant 64 bits come from the hash of the ANDROID_ID
	  * string, and the least significant from the device id hash shifted into the upper 32 bits,
	  * OR'd with the SIM serial hash.
	  */
	 public void getID(){

		final TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// Prefixing "" turns a null return into the text "null", so the hashCode calls below
		// cannot throw.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		android_id = deviceUuid.toString();

	 }

	  /**
	   * Stops the five-minute a2 timer and location updates so neither fires after the activity is
	   * gone.
	   */
	  @Override
	  protected void onDestroy() {
		  handler.removeCallbacks(runnable);
		  ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		  super.onDestroy();
	  }

	  /**
	   * Back always finishes the activity; the page history in viewsArray is not used for back
	   * navigation.
	   */
	  @Override
	  public void onBackPressed() {
	    
			System.out.println("No Views Exit");
			super.onBackPressed();
			this.finish();
	    
	  }

	 /**
	  * On the UI thread, removes the current viewPrev from the history, appends it at the end and
	  * then makes vNext the current page. Example: viewsArray [1, 3], viewPrev "1", vNext "2"
	  * gives [3, 1] and viewPrev "2".
	  */
	 public void removeView(final String vPrev, final String vNext){
		 
			System.out.println("Remove INIT:" + viewPrev);
			
			this.runOnUiThread(new Runnable()
			   { 
			       public void run()
			       {
						// Because a page id is removed before it is appended, the list never holds
						// duplicates, so at most one entry matches and removing inside the forward
						// loop cannot skip a match.
						for (int i = 0; i < viewsArray.size(); i++) {
						if(viewsArray.get(i).equals(viewPrev)){
							System.out.println("Remove:" +viewsArray.get(i));
							viewsArray.remove(i);
						}
						}
						viewsArray.add(viewPrev);
						viewPrev = vNext;
						System.out.println("View:" +viewsArray.toString());
				}
			});

	 }
	 
	 /**
	  * Refreshes a2 and reschedules itself every 300000 ms (five minutes); the first schedule is
	  * made in onCreate, and the refresh is still subject to the doRefresh gate.
	  */
	 public void doTimerA2(){
		 
		 getA2();
		 handler.postDelayed(runnable, 300000);

	 }
	 
	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item ids 1 to 3 are matched in onOptionsItemSelected: refresh calls getA2, settings
	    // opens page 11 and information opens page 13.
	    menu.add(Menu.FIRST, 1, Menu.FIRST, "Refresh").setIcon(R.drawable.refresh);
	    menu.add(Menu.FIRST, 2, 2, "Settings").setIcon(R.drawable.settings);
	    menu.add(Menu.FIRST, 3, 3, "Information").setIcon(R.drawable.info);
	    return super.onCreateOptionsMenu(menu);
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 1:
			getA2();
		    return true;
	    case 2:
			doPage("11");
		    return true;
	    case 3:
			doPage("13");
		    return true;
	    }
		// Reached only for item ids other than 1 to 3.
		reloadScreen.setVisibility(View.INVISIBLE);
		return super.onOptionsItemSelected(item);
	}
	    
	@SuppressLint("NewApi")
	public void getScreenSize(){
	
       // API 13 and later use Display.getSize; older devices fall back to the deprecated getters.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }
        else
        {
        	Display display = getWindowManager().getDefaultDisplay(); 
        	width = display.getWidth();  // deprecated
        	height = display.getHeight();  // deprecated
        }
	}
	
	// Invoke displayInterstitial() when you are ready to display an interstitial.
	public void displayInterstitial() {
	    // If the ad has not finished loading, nothing is shown.
	    if (interstitial.isLoaded()) {
	      interstitial.show();
	    }
	}
 
	/**
	 * Posts runnableInterstitialAd once, after the start delay set in doInterstitialAds.
	 */
	final Handler handlerInterstitialAd = new Handler();
	Runnable runnableInterstitialAd = new Runnable() {
	   public void run() {
		   startInterstitialAds();
	   }
	};

	 /**
	  * Reads the ad settings stored by serverAdsSettings from an earlier a2 response; with the
	  * defaults, on first launch, ads stay disabled. The start value is in seconds, so the default
	  * "6" gives a 6000 ms delay.
	  */
	 private void doInterstitialAds(){
		 
		 if(getSetting("interstitaAdsEnable", "0").equals("1")){
			 
				String interstitaAdsStart = getSetting("interstitaAdsStart", "6");
				String interstitaAdsRepeat = getSetting("interstitaAdsRepeat", "36000");
				String interstitaAdsRetry = getSetting("interstitaAdsRetry", "10");
			 
				// A non-numeric stored start value throws NumberFormatException here, inside
				// onCreate.
				int interstitaAdsStartInt = Integer.parseInt(interstitaAdsStart);
				handlerInterstitialAd.postDelayed(runnableInterstitialAd, interstitaAdsStartInt * 1000);

			}
	 }
		
	 /**
	  * On the UI thread, creates the InterstitialAd on the first call only, requests an ad and
	  * installs a listener that shows it once loaded; any exception is printed and ignored.
	  */
	 private void startInterstitialAds(){
		 
		 runOnUiThread(new Runnable() { 
		@Override 
		public void run(){ 
		 
		 
			try{

				if (interstitial == null) {

				interstitial = new InterstitialAd(MainActivity.this);
		
				// Insert the Ad Unit ID
				interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

				} 
		   
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);

					// Prepare an Interstitial Ad Listener
					interstitial.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							// Call displayInterstitial() function
							displayInterstitial();
						}
					});
				
			}catch (Exception e){
				e.printStackTrace();
			}
				
				}}); 
	 }
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ad scheduling comes first; it only posts a delayed runnable, so no view needs to exist
        // yet.
        doInterstitialAds();
        
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.main); 
        context = this;
        sFun = new StandardFunctions();

		// Starts the five-minute refresh timer; onDestroy removes it.
		handler.postDelayed(runnable, 300000);

		// The stored string is parsed with Float.valueOf, so the restored coordinate is narrowed
		// to float precision (about seven significant digits) before it is stored back in the
		// double. On first run the default is the field's current value, 0.0.
		latitude = Float.valueOf(getSetting("latitude", String.valueOf(latitude))).floatValue();
		longitude = Float.valueOf(getSetting("longitude", String.valueOf(longitude))).floatValue();
		getID();
		android_model = Build.MODEL;
		android_version = String.valueOf(Build.VERSION.SDK_INT);
		System.out.println("Device ID:" +android_id);
		getScreenSize();
		doLocation();

		// These views must be bound before doTheme, doSync or completeInit fade or hide them.
		blackScreen = (FrameLayout)findViewById(R.id.blackScreen);
		ivLoad = (ImageView)findViewById(R.id.ivLoad);
		ivLoad.setVisibility(View.INVISIBLE);
		ivLoad.setBackgroundColor(Color.BLACK);
		frameInit = (FrameLayout)findViewById(R.id.frameInit);
		frameInit.setVisibility(View.INVISIBLE);
		
		theme = getSetting("setting_theme", theme);
		// Applies the stored theme at once; Integer.parseInt requires the stored value to be
		// numeric.
		doTheme(Integer.parseInt(theme));
		degree = getSetting("setting_degrees", degree);
		portrait = getSetting("setting_portrait", portrait);

		// Maps the stored orientation setting onto the requested orientation, using the same codes
		// as the setting_portrait bridge action.
		if (portrait.equals("1")){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (portrait.equals("2")){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		locations = sFun.readFile("locations.txt", this);
		
		// An empty result is treated as no saved list, and the default list is written and used.
		if(locations.equals("")){
			sFun.saveFile("0,1742,11437,14691,32257,10696,30231,20255,13182,15706", "locations.txt", this);
			locations = "0,1742,11437,14691,32257,10696,30231,20255,13182,15706";
		}
		
		String a2 = sFun.readFile("a2.php", this);
		
		// No cached a2 data means first run: doInit syncs every resource before the interface is
		// built. Otherwise completeInit builds it at once from cached files and refreshes in the
		// background.
		if(a2.length() == 0){
			doInit();
		}else{
			completeInit();
		}
		
	}

    /**
     * Writes "fetch" into sync.txt so that the downloaded sync value differs from it and doSync
     * starts the full download; completeInit is then reached from progressSync.
     */
    public void doInit(){
		
		sFun.saveFile("fetch", "sync.txt", this);
		downloadURL("http://forecast-host.example/w2/sync.txt", "sync", "");
    	
    }
	

    /**
     * Fetches sync again (a changed value makes doSync download all templates again), binds the
     * widgets, shows page 1, starts an a2 refresh and removes the black start-up cover.
     */
    public void completeInit(){
    	

		downloadURL("http://forecast-host.example/w2/sync.txt", "sync", "");
		
		initObjects();
		
		createTransparent();

		doPage("1");
		selectTab("1");
		
		getA2();
		
		doFadeOut(blackScreen);
	
    }
    
    /**
     * Must run before any doPage or showPage call, because clickHandler, showPage and the menu
     * code use these buttons and webViewMenu. The settings WebView is built here rather than
     * lazily, since createSettings writes straight into it.
     */
    public void initObjects(){

		createMenu();

        reloadScreen = (FrameLayout)findViewById(R.id.reloadScreen);
        reloadButton = (Button)findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(clickHandler);
        
		bTab_1 = (Button)findViewById(R.id.bTab_1);
		bTab_1.setOnClickListener(clickHandler);
     
		bTab_2 = (Button)findViewById(R.id.bTab_2);
		bTab_2.setOnClickListener(clickHandler);

		bTab_3 = (Button)findViewById(R.id.bTab_3);
		bTab_3.setOnClickListener(clickHandler);
		
		bTab_4 = (Button)findViewById(R.id.bTab_4);
		bTab_4.setOnClickListener(clickHandler);

		bTab_5 = (Button)findViewById(R.id.bTab_5);
		bTab_5.setOnClickListener(clickHandler);


		bRadarTab_1 = (Button)findViewById(R.id.bRadarTab_1);
		bRadarTab_1.setOnClickListener(clickHandler);
     
		bRadarTab_2 = (Button)findViewById(R.id.bRadarTab_2);
		bRadarTab_2.setOnClickListener(clickHandler);

		bRadarTab_3 = (Button)findViewById(R.id.bRadarTab_3);
		bRadarTab_3.setOnClickListener(clickHandler);
		
		bRadarTab_4 = (Button)findViewById(R.id.bRadarTab_4);
		bRadarTab_4.setOnClickListener(clickHandler);

		bRadarTab_5 = (Button)findViewById(R.id.bRadarTab_5);
		bRadarTab_5.setOnClickListener(clickHandler);
		
		
		
		webViewSettings = (WebView)findViewById(R.id.wvSettings);
		sFun.createWebView(webViewSettings, false);
		webViewSettings.addJavascriptInterface(new JavascriptBridge(), "jb");
		String HTML = sFun.readFile("Settings.htm", this);
		webViewSettings.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");	
		

    }
    
    /**
     * Five-minute a2 timer: each run calls doTimerA2, which posts the runnable again.
     */
    final Handler handler = new Handler();
	Runnable runnable = new Runnable() {
	   public void run() {
		   doTimerA2();
	   }
	};
	
	  /**
	   * Identifies the clicked button by comparing view ids, after first hiding the reload
	   * overlay.
	   */
	  View.OnClickListener clickHandler = new View.OnClickListener() {
	    public void onClick(View v) {

			reloadScreen.setVisibility(View.INVISIBLE);
	    	
	    	if(reloadButton.getId() == v.getId()){
				getA2();
				
	    	}else if(bTab_1.getId() == v.getId()){
				doPage("0");
				
	    	}else if(bTab_2.getId() == v.getId()){
				doPage("1");
				
	    	}else if(bTab_3.getId() == v.getId()){
				doPage("2");
				
	    	}else if(bTab_4.getId() == v.getId()){
				doPage("3");
				
	    	}else if(bTab_5.getId() == v.getId()){
				doPage("4");
				
	    	}else if(bRadarTab_1.getId() == v.getId()){

	    	}else if(bRadarTab_2.getId() == v.getId()){
	    		// The tag on bRadarTab_3 holds the play/stop state: "1" shows the play image and
	    		// "0" the stop image. Buttons 2 and 4 set it to "1" and send states 3 and 2 to the
	    		// active map.
	    		bRadarTab_3.setTag("1");
	    		ImageView ivRadarTab_3 = (ImageView)findViewById(R.id.ivRadarTab_3);
	    		ivRadarTab_3.setImageResource(R.drawable.play_image);
	    		if(mapType.equals("interactive")){
	    		doInteractiveControl("3");
	    		}else{
	    		doRadarControl("3");
	    		}
				
	    	}else if(bRadarTab_3.getId() == v.getId()){
	    		ImageView ivRadarTab_3 = (ImageView)findViewById(R.id.ivRadarTab_3);
	    		// A missing tag counts as "0". From "1", a press switches to "0" with the stop
	    		// image and sends state 1; from "0", it switches to "1" with the play image and
	    		// sends state 0.
	    		if(bRadarTab_3.getTag() == null) bRadarTab_3.setTag("0");
	    		if(bRadarTab_3.getTag().equals("1")){
		    		bRadarTab_3.setTag("0");
		    		ivRadarTab_3.setImageResource(R.drawable.stop_image);
			    	if(mapType.equals("interactive")){
			    	doInteractiveControl("1");
			    	}else{
			    	doRadarControl("1");
			    	}
	    		}else{
		    		bRadarTab_3.setTag("1");
		    		ivRadarTab_3.setImageResource(R.drawable.play_image);
			    	if(mapType.equals("interactive")){
			    	doInteractiveControl("0");
			    	}else{
			    	doRadarControl("0");
			    	}
	    		}
				
	    	}else if(bRadarTab_4.getId() == v.getId()){
	    		bRadarTab_3.setTag("1");
	    		ImageView ivRadarTab_3 = (ImageView)findViewById(R.id.ivRadarTab_3);
	    		ivRadarTab_3.setImageResource(R.drawable.play_image);
		    	if(mapType.equals("interactive")){
		    	doInteractiveControl("2");
		    	}else{
		    	doRadarControl("2");
		    	}
				
	    	}else if(bRadarTab_5.getId() == v.getId()){
		    	// Rebuilds the active map page with an empty location, which keeps the current
		    	// radar or interactive target.
		    	if(mapType.equals("interactive")){
		    	doInteractive("");
		    	}else{
		    	doRadar("");
		    	}
				
	    	}
	    	
			
	    }
	  };

	  /**
	   * Asks the network provider first and falls back to GPS only when the network gave no last
	   * known fix. Each provider used is registered with locationListener for updates every 1000
	   * ms or 500 m. If neither provider is enabled, or any exception occurs, the coordinates
	   * restored from preferences are kept.
	   */
	  public void doLocation(){
			try {
				LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				 
				// get GPS status
				boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			 
				// get network provider status
				boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			 
				if (!isGPSEnabled && !isNetworkEnabled)
				{
					// no network provider is enabled
				}
				else
				{
					  Location location = null;
						// First get location from Network Provider
						if (isNetworkEnabled) {
							lm.requestLocationUpdates(
									LocationManager.NETWORK_PROVIDER,
									1000,
									500, locationListener);
							Log.d("Network", "Network Enabled");
							if (lm != null) {
								location = lm
										.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
								if (location != null) {
									// Coordinates taken here are not written to preferences; only
									// updateWithNewLocation persists them.
									latitude = location.getLatitude();
									longitude = location.getLongitude();
								}
							}
						}
						// if GPS Enabled get lat/long using GPS Services
						if (isGPSEnabled) {
							if (location == null) {
								lm.requestLocationUpdates(
										LocationManager.GPS_PROVIDER,
										1000,
										500, locationListener);
								Log.d("GPS", "GPS Enabled");
								if (lm != null) {
									location = lm
											.getLastKnownLocation(LocationManager.GPS_PROVIDER);
									if (location != null) {
										latitude = location.getLatitude();
										longitude = location.getLongitude();
									}
								}
							}
						}
				}
		 
			} catch (Exception e) {
				e.printStackTrace();
			}
				System.out.println("Lat 1:" + latitude + "\nLong:" +longitude);
	  }
	  	
	  /**
	   * A disabled provider passes null, which updateWithNewLocation ignores, so the last
	   * coordinates remain in use.
	   */
	  private final LocationListener locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				updateWithNewLocation(location);
		}
	     
		public void onProviderDisabled(String provider) {
			updateWithNewLocation(null);
		}
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * Stores the new fix in the fields and in preferences as strings, which onCreate reads back on
	 * the next start.
	 */
	private void updateWithNewLocation(Location location) {
	    
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			putSetting("latitude", String.valueOf(latitude));
		    putSetting("longitude", String.valueOf(longitude));
			System.out.println("Lat 2:" + latitude + "\nLong:" +longitude);
		} 
	}  
	  
    /**
     * frameInit is the sync progress overlay, blackScreen the start-up cover, and ivLoad the
     * loading icon faded in and out around page changes.
     */
    private FrameLayout frameInit;
    private FrameLayout blackScreen;
    private ImageView ivLoad;
	/**
	 * On the UI thread, and only while doRefresh is true, closes the gate for 30000 ms, clears the
	 * per-location caches so that pages and sub-resources rebuild from the new data, and requests
	 * a2 with the current locations, units, orientation, device, coordinates and screen size.
	 */
	public void getA2(){
		
		runOnUiThread(new Runnable(){ 
		public void run(){ 

		if(doRefresh){
			doRefresh = false;
	        handlerRefresh.postDelayed(runnableRefresh, 30000);
	        
	        resetCurrentLocation();
			
			// Locale.US keeps the decimal point a '.', so a latitude of 53.558 is sent as
			// 53.5580000; any spaces in the finished URL become %20.
			String url = String.format(Locale.US, "http://forecast-host.example/v2/a2.php?v=2.13.52&p=%s&c=%s&port=%s&d=%s&e=%s&lat=%1.7f&lon=%1.7f&width=%d&height=%d&model=%s&sdkver=%s", locations, degree, portrait, android_id, "errors", latitude, longitude, width, height, android_model, android_version).replace(" ", "%20");
			downloadURL(url, "a2", "");

		}
		
		}}); 
	}

	/**
	 * Sends the same a2 request without the gate or the cache reset, and its response is only
	 * saved to a2.php, not redrawn; delete and move use it because the edit page has already
	 * updated itself in place.
	 */
	public void getA2_NC(){
		
		runOnUiThread(new Runnable(){ 
		public void run(){ 

		String url = String.format(Locale.US, "http://forecast-host.example/v2/a2.php?v=2.13.52&p=%s&c=%s&port=%s&d=%s&e=%s&lat=%1.7f&lon=%1.7f&width=%d&height=%d&model=%s&sdkver=%s", locations, degree, portrait, android_id, "errors", latitude, longitude, width, height, android_model, android_version).replace(" ", "%20");
		downloadURL(url, "a2_NC", "");

		}}); 
	}
	
	/**
	 * Empties every sub-resource marker so that the next bridge request downloads again, and
	 * empties the tag of each WebView built so far so that its create method rebuilds it. The null
	 * checks are needed because these views are created lazily.
	 */
	public void resetCurrentLocation(){
        selectedLocation_g2 = "";
        selectedLocation_gw2 = "";
        selectedLocation_fd = "";
        selectedLocation_w = "";
        selectedLocation_m = "";
        
        if(webViewDistrict != null){
        webViewDistrict.setTag("");
        }
        if(webViewMarine != null){
        webViewMarine.setTag("");
        }
        if(webViewMoon != null){
        webViewMoon.setTag("");
        }
        if(webViewWarnings != null){
        webViewWarnings.setTag("");
        }
        if(webViewForecast != null){
        webViewForecast.setTag("");
        }
        if(webViewObservation != null){
        webViewObservation.setTag("");
        }
        
	}

	private WebView webViewSettings;
	/**
	 * Shows a modal alert with a single Ok button that dismisses it; the download error paths use
	 * it.
	 */
	public void showMsgBox(String title, String text){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		    }
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

    /**
     * Bound by doSync; saveResponse holds the new sync value until every counted step has
     * finished.
     */
    private ProgressBar progressInit;
    private TextView textInit;
    private String saveResponse;
	/**
	 * Ignores an empty response and one equal to the stored sync.txt. Otherwise it shows the
	 * progress overlay with a maximum of 17, requests a2 and the sixteen templates, and each
	 * successful download advances the bar once through progressSync.
	 */
	public void doSync(final String response){
		
		if(response.length() == 0) return;

		String lastSync = sFun.readFile("sync.txt", this);

		if(lastSync.equals(response)) return;
		
		saveResponse = response;
		
		startInit = false;
		doFadeIn(frameInit);
		doFadeOut(blackScreen);
		
		progressInit = (ProgressBar)findViewById(R.id.progressInit);
		progressInit.setMax(17);
		textInit = (TextView)findViewById(R.id.textInit);


		// a2 is one of the 17 downloads the progress counts, so the 30-second gate must not hold it back.
		doRefresh = true;
	    getA2();

		downloadURL("http://forecast-host.example/w2/menu.htm?v=2.13.52&d=" + android_id, "menu", "");
		downloadURL("http://forecast-host.example/w2/favorite.htm?v=2.13.52&d=" + android_id, "favorite", "");
		downloadURL("http://forecast-host.example/w2/observation.htm?v=2.13.52&d=" + android_id, "observation", "");
		downloadURL("http://forecast-host.example/w2/forecast.htm?v=2.13.52&d=" + android_id, "forecast", "");
		downloadURL("http://forecast-host.example/w2/radar.htm?v=2.13.52&d=" + android_id, "radar", "");
		downloadURL("http://forecast-host.example/w2/more.htm?v=2.13.52&d=" + android_id, "more", "");
		downloadURL("http://forecast-host.example/w2/interactive.htm?v=2.13.52&d=" + android_id, "interactive", "");		
		downloadURL("http://forecast-host.example/w2/warnings.htm?v=2.13.52&d=" + android_id, "warnings", "");
		downloadURL("http://forecast-host.example/w2/moon.htm?v=2.13.52&d=" + android_id, "moon", "");
		downloadURL("http://forecast-host.example/w2/marine.htm?v=2.13.52&d=" + android_id, "marine", "");
		downloadURL("http://forecast-host.example/w2/district.htm?v=2.13.52&d=" + android_id, "district", "");
		downloadURL("http://forecast-host.example/w2/settings.htm?v=2.13.52&d=" + android_id, "settings", "");
		downloadURL("http://forecast-host.example/w2/add.htm?v=2.13.52&d=" + android_id, "add", "");
		downloadURL("http://forecast-host.example/w2/edit.htm?v=2.13.52&d=" + android_id, "edit", "");
		downloadURL("http://forecast-host.example/w2/info.htm?v=2.13.52&d=" + android_id, "info", "");
		downloadURL("http://forecast-host.example/w2/transparent.htm?v=2.13.52&d=" + android_id, "transparent", "");
	}
	
	/**
	 * Counts one finished sync step on the UI thread. When the bar was at 16 this is the
	 * seventeenth step, so startInit is set again and later calls are ignored. percent = (progress
	 * + 1) / 17 * 100, truncated; for example, the eighth step gives 8 / 17 * 100 = 47.05, shown
	 * as 47%.
	 */
	public void progressSync(){
		
		if (startInit) return;
		
		this.runOnUiThread(new Runnable(){ 
		public void run(){ 
			
			int progress = progressInit.getProgress();
			
			if (progress == 16) startInit = true;
			progressInit.setProgress(progress + 1);
			int percent = (int) ((progress+1.0)/17.0 * 100);
			if (percent > 100) percent = 100;
			textInit.setText(String.valueOf(percent) + "%");
			System.out.println(String.valueOf(progress + 1));
			
			if(percent == 100){
				// The new sync value is saved before completeInit so that completeInit's own sync
				// request finds it equal and doSync returns without starting another batch.
				sFun.saveFile(saveResponse, "sync.txt", context);
				doFadeOut(frameInit);
				
				completeInit();
			}
			
		}});
	}
	
	/**
	 * Duration 0 makes the fade-in immediate; the view is made visible first.
	 */
	public void doFadeIn(final View view) {

		this.runOnUiThread(new Runnable(){ 
		public void run(){ 

		view.setVisibility(View.VISIBLE);
		
		   Animation fadeIn = new AlphaAnimation(0, 1);
		   fadeIn.setInterpolator(new DecelerateInterpolator());
		   fadeIn.setDuration(0);

		   AnimationSet animation = new AnimationSet(false);
		   animation.addAnimation(fadeIn);
		   view.setAnimation(animation);
		   
		}});
		
	}
	
	/**
	 * A 500 ms alpha fade from 1 to 0 that starts after 10 ms; the view's visibility is set to
	 * INVISIBLE in the same step.
	 */
	public void doFadeOut(final View view) {

		this.runOnUiThread(new Runnable(){ 
		public void run(){ 

		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setStartOffset(10);
		fadeOut.setDuration(500);
		
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeOut);
		view.setAnimation(animation);
		view.setVisibility(View.INVISIBLE);
		
		}});
	}
	
    /**
     * Leaving the radar or interactive page (viewPrev 3 or 5) loads an empty document into it. If
     * no location is chosen yet, place 0 is selected. The target page is then built and told to
     * run showTitle, and showPage flips to it. Page ids are ViewFlipper child indices, so an id
     * with no branch still flips, and a non-numeric id throws in Integer.parseInt.
     */
    public void doPage(String pageId){
    	
    	if(viewPrev.equals("3")){
    		webViewRadar.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
    		
    	}else if(viewPrev.equals("5")){
    		webViewInteractive.loadDataWithBaseURL("file:///android_asset/", "", "text/html", "utf-8", "");
    		
    	}
    	
    	if(selectedLocation.equals("0")){
    		doInitalSelection();
    	}
    	
		//Display Loading Icon
    	doFadeIn(ivLoad);
		
		selectTab(pageId);
		setMenuTitle(" > Loading...");
			
    	if(pageId.equals("0")){
        	
    		createFavorites();
        	webViewFavorite.loadUrl("javascript:showTitle()");
        	
		}else if(pageId.equals("1")){
			
			createObservation();
        	webViewObservation.loadUrl("javascript:showTitle()");

		}else if(pageId.equals("2")){
			
			createForecast();
        	webViewForecast.loadUrl("javascript:showTitle()");
        	
		}else if(pageId.equals("3")){
			
			// Opening the radar from the menu always starts at target "0"; doRadar is the path
			// that passes a specific target.
			selectedRadarLocation = "0";
			createRadar();
        	webViewRadar.loadUrl("javascript:showTitle()");

		}else if(pageId.equals("4")){
			
			createMore();
        	webViewMore.loadUrl("javascript:showTitle()");
	
        }else if(pageId.equals("5")){
			
			doInteractive("");
	
		}else if(pageId.equals("6")){
			
			createMarine();
        	webViewMarine.loadUrl("javascript:showTitle()");
	
		}else if(pageId.equals("7")){
			
			createMap();
			setMenuTitle(" > Map");

		}else if(pageId.equals("8")){
			
			createEdit();
        	webViewEdit.loadUrl("javascript:showTitle()");

		}else if(pageId.equals("9")){
			
			createWarnings();
        	webViewWarnings.loadUrl("javascript:showTitle()");

		}else if(pageId.equals("10")){
			
			createDistrict();
			webViewDistrict.loadUrl("javascript:showTitle()");

		}else if(pageId.equals("11")){
			
			createSettings();
        	webViewSettings.loadUrl("javascript:showTitle()");
	
		}else if(pageId.equals("12")){
			
			createMoon();
        	webViewMoon.loadUrl("javascript:showTitle()");
        	
		}else if(pageId.equals("13")){
			
			createInfo();
        	webViewInfo.loadUrl("javascript:showTitle()");
	
		}else if(pageId.equals("14")){
			
			createAdd();
        	webViewAdd.loadUrl("javascript:showTitle()");

		}


		showPage(Integer.parseInt(pageId));
		
		//Remove Loading Icon
		doFadeOut(ivLoad);

    }

	/**
	 * Runs 30 s after each a2 refresh starts and reopens the doRefresh gate.
	 */
	Handler handlerRefresh = new Handler();
	Runnable runnableRefresh = new Runnable() {
	   public void run() {
		   doRefresh = true;
	   }
	};

	/**
	 * Values "0" to "3" become setRadState calls in the radar page; any other value, such as
	 * "rad_4", is treated as a frame id and updates the time and progress display through
	 * doMenuRadarUpdate.
	 */
	public void doRadarControl(final String value){
		
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {
		    	   
					if(value.equals("0")){
						webViewRadar.loadUrl("javascript:setRadState(0)");
					}else if(value.equals("1")){
						webViewRadar.loadUrl("javascript:setRadState(1)");
					}else if(value.equals("2")){
						webViewRadar.loadUrl("javascript:setRadState(2)");
					}else if(value.equals("3")){
						webViewRadar.loadUrl("javascript:setRadState(3)");
					}else{
						doMenuRadarUpdate(value);
					}

		       }
		   });
	}
	
	/**
	 * Same scheme as doRadarControl, for the interactive page: "0" to "3" become setInaState
	 * calls, and other values go to doMenuInteractiveUpdate.
	 */
	public void doInteractiveControl(final String value){
		
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {
		    	   
					if(value.equals("0")){
						webViewInteractive.loadUrl("javascript:setInaState(0)");
					}else if(value.equals("1")){
						webViewInteractive.loadUrl("javascript:setInaState(1)");
					}else if(value.equals("2")){
						webViewInteractive.loadUrl("javascript:setInaState(2)");
					}else if(value.equals("3")){
						webViewInteractive.loadUrl("javascript:setInaState(3)");
					}else{
						doMenuInteractiveUpdate(value);
					}
		    	   
		       }
		   });
	}

    /**
     * A non-empty location replaces the radar target. The page is flipped before it is built, and
     * the fourth tab (id "3") is highlighted.
     */
    public void doRadar(final String location){
    	
		this.runOnUiThread(new Runnable() { 
		public void run(){ 
    	
    	if(location.length() > 0)selectedRadarLocation = location;

		showPage(3);
		createRadar();
		selectTab("3");
    	
		}}); 
    }

    /**
     * Same flow as doRadar for page 5; the fifth tab (id "4") is highlighted.
     */
    public void doInteractive(final String location){
    	
		this.runOnUiThread(new Runnable() { 
		public void run(){ 
    	
    	if(location.length() > 0)selectedInteractiveLocation = location;
		
		showPage(5);
		createInteractive();
		selectTab("4");
		
		}});	
    }

    /**
     * The native radar bar and its text overlay are visible only in radar or interactive mode; the
     * mode name is also passed to the menu page's toggleMenu script.
     */
    public void toggleMenu(final String menu){
    	
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {
	    	   
					LinearLayout layout = (LinearLayout)findViewById(R.id.llDefaultMenu);
					LinearLayout llRadarMenu = (LinearLayout)findViewById(R.id.llRadarMenu);
					FrameLayout llRadarTextMenu = (FrameLayout)findViewById(R.id.llRadarTextMenu);
			    	if(menu.equals("radar") || menu.equals("interactive")){
				     llRadarMenu.setVisibility(View.VISIBLE);
				     llRadarTextMenu.setVisibility(View.VISIBLE);
			    	}else{
			    		llRadarMenu.setVisibility(View.INVISIBLE);
			    		llRadarTextMenu.setVisibility(View.INVISIBLE);
			    	}
			    	
			    	webViewMenu.loadUrl("javascript:toggleMenu('" + menu + "')");

		       }
		   });	
    	 
    }

    public void setMenuTitle(final String title){
    	
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {
		       }
		   });

    }
    
    /**
     * Resets all five tab backgrounds and then highlights tab tabId, counting from 0 (flTab_1 to
     * flTab_5). Ids outside 0 to 4, such as "11", leave every tab unhighlighted, and the menu page
     * is told the id either way.
     */
    public void selectTab(final String tabId){
    	
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {

		    	   
		    		   FrameLayout flTab_1 = (FrameLayout)findViewById(R.id.flTab_1); 
		    		   FrameLayout flTab_2 = (FrameLayout)findViewById(R.id.flTab_2);
		    		   FrameLayout flTab_3 = (FrameLayout)findViewById(R.id.flTab_3);
		    		   FrameLayout flTab_4 = (FrameLayout)findViewById(R.id.flTab_4);
		    		   FrameLayout flTab_5 = (FrameLayout)findViewById(R.id.flTab_5);
		    		   
		    		   flTab_1.setBackgroundResource(R.drawable.menu_item);
		    		   flTab_2.setBackgroundResource(R.drawable.menu_item);
		    		   flTab_3.setBackgroundResource(R.drawable.menu_item);
		    		   flTab_4.setBackgroundResource(R.drawable.menu_item);
		    		   flTab_5.setBackgroundResource(R.drawable.menu_item);
		    		   
		    		   if(tabId.equals("0")){
		    		    flTab_1.setBackgroundResource(R.drawable.menu_selected);
		    		   }else if(tabId.equals("1")){
			    		flTab_2.setBackgroundResource(R.drawable.menu_selected);
		    		   }else if(tabId.equals("2")){
			    		flTab_3.setBackgroundResource(R.drawable.menu_selected);
		    		   }else if(tabId.equals("3")){
			    		flTab_4.setBackgroundResource(R.drawable.menu_selected);
		    		   }else if(tabId.equals("4")){
			    		flTab_5.setBackgroundResource(R.drawable.menu_selected);
		    		   }
		    		   
		    		   webViewMenu.loadUrl("javascript:selectedTab('" + tabId + "')");

		       }
		   });

    }
    
    
    /**
     * Picks an asset background for the theme; theme 1 also downloads a server background, and doS
     * replaces the asset image with it when the download arrives. The default theme asks
     * getWeatherBack for a file name using theme_default.
     */
    public void doTheme(final int value){
    	
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {
		    	   
	    		  String img = "";
	    		  
	    		  if(value == 1){
	    			  
	    			  img = "images/backgrounds/nation_radar.jpg";
	    			  downloadURL("http://forecast-host.example/v2/s.php?s=2", "s", selectedLocation);
	    			  
	    		  }else if(value == 2){
	    			  
	    			  img = "images/backgrounds/clear.jpg";
	    			  
	    		  }else if(value == 3){
	    			  
	    			  img = "images/backgrounds/back_gray.jpg";
	    			  
	    		  }else{
	    			  
	    			  img = sFun.getWeatherBack(theme_default);
	    			  img = "images/backgrounds/" + img;
	    			
	    		  }

	    		  ImageView ivBackground = (ImageView)findViewById(R.id.imageView);

	    		  Drawable d = null;
	    		  // If the asset cannot be opened, the IOException is ignored and d stays null,
	    		  // which clears the background image.
	    		  try {
	    		    d = Drawable.createFromStream(getAssets().open(img), null);
	    		  } catch (IOException e) {
	    		  }
	    		  ivBackground.setImageDrawable(d);

		       }
		   });
    	
    }
    
    /**
     * A new id is put at the front of locations, saved, and a2 is refreshed (still subject to the
     * 30 s gate); a popup in the add page then reports success. A duplicate leaves the list
     * unchanged and shows a different popup.
     */
    public void addLocation(final String locationID){
		
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {

					if(!locationExists(locationID)){
						locations = locationID + "," + locations;
						sFun.saveFile(locations, "locations.txt", context);
						getA2();
						System.out.println("Locations:" + locations);

						System.out.println("OFFSET Y:" + String.valueOf(webViewAdd.getScrollY()));
						
						//Display Pop up
						webViewAdd.loadUrl("javascript:doInnerHTML('pop_title', 'New Location Added')");
						webViewAdd.loadUrl("javascript:doInnerHTML('pop_text', 'New location has been successfully added to Favorites location list. Find new location at the top of Favorite location list.<br><br><i>Tap anywhere on pop up window to hide.</i><br><br>')");
						// The popup is moved to the WebView's current scroll offset so that it
						// appears in the visible part of the page.
						webViewAdd.loadUrl("javascript:moveElement('id_pup', " + String.valueOf(webViewAdd.getScrollY()) + ")");
						webViewAdd.loadUrl("javascript:showHideDisplay('id_pup', '')");
						
					}else{
						
						System.out.println("OFFSET Y:" + String.valueOf(webViewAdd.getScrollY()));
						
						//Display Pop up
						webViewAdd.loadUrl("javascript:doInnerHTML('pop_title', 'Location Already Exists')");
						webViewAdd.loadUrl("javascript:doInnerHTML('pop_text', 'The location was not added to the favorite location list since it already exists in the favorite location list.<br><br><i>Tap anywhere on pop up window to hide.</i><br><br>')");
						webViewAdd.loadUrl("javascript:moveElement('id_pup', " + String.valueOf(webViewAdd.getScrollY()) + ")");
						webViewAdd.loadUrl("javascript:showHideDisplay('id_pup', '')");
						
					}

		    	   System.out.println("Locations DONE");

		       }
		   });

    }
    
    /**
     * Splits on commas with optional surrounding whitespace and compares each part exactly, so
     * with "0,1742" the id "1742" matches and "174" does not; locationID itself is not trimmed.
     */
    public boolean locationExists(final String locationID){
    	
        List<String> locationsArray = new ArrayList<String>(Arrays.asList(locations.split("\\s*,\\s*")));

        for (int i = 0; i < locationsArray.size(); i++) {

            if(locationsArray.get(i).equals(locationID)){

            	return true;
            	
            }
        }

		return false;
    	
    }

    /**
     * Removes the entry at a position, not by value: index is unboxed into int i, so remove(int)
     * is chosen. The list is then joined back together; e.g. "0,1742,11437" with index "1" gives
     * [0, 11437], then "0,11437". An index outside the list throws IndexOutOfBoundsException.
     */
    public void deleteLocation(final String index){
		
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {
		    	   
		            List<String> locationsArray = new ArrayList<String>(Arrays.asList(locations.split("\\s*,\\s*")));
		            int i = Integer.valueOf(index);
		            
		            locationsArray.remove(i);
		            System.out.println("Locations Delete Index:" + index);

		            // List.toString gives "[a, b]"; replacing ", " with "," and removing the
		            // brackets gives the stored form "a,b".
		            String newLocation = locationsArray.toString().replace(", ", ",").replace("[", "").replace("]", "");
		            System.out.println("Locations Delete 1:" + locations);
		            locations = newLocation;
		            
					sFun.saveFile(locations, "locations.txt", context);
					getA2_NC();

					System.out.println("Locations Delete 2:" + locations);

		       }
		   });

    }

    /**
     * Swaps entry i with its neighbour and tells the edit page to swap the same two rows; any
     * action other than "up" moves down. For example, "0,1742,11437" with index 2 moved up gives
     * "0,11437,1742". Moving up at index 0 or down at the last index throws
     * IndexOutOfBoundsException.
     */
    public void moveLocation(final String index, final String upDwn){
		
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {
		    	   
		            List<String> locationsArray = new ArrayList<String>(Arrays.asList(locations.split("\\s*,\\s*")));
		            int i = Integer.valueOf(index);
		            
		            if(upDwn.equals("up")){
		            	Collections.swap(locationsArray,i,i-1);
		            	webViewEdit.loadUrl("javascript:swapElements('" + String.valueOf(i) + "', '" +  String.valueOf(i-1) + "')");
		            }else{
		            	Collections.swap(locationsArray,i,i+1);
		            	webViewEdit.loadUrl("javascript:swapElements('" + String.valueOf(i) + "', '" +  String.valueOf(i+1) + "')");
		            }

		            System.out.println("Locations Delete Index:" + index);

		            String newLocation = locationsArray.toString().replace(", ", ",").replace("[", "").replace("]", "");
		            System.out.println("Locations Delete 1:" + locations);
		            locations = newLocation;

					sFun.saveFile(locations, "locations.txt", context);
					getA2_NC();

					System.out.println("Locations Delete 2:" + locations);

		       }
		   });

    }
    
    /**
     * Strips "ina_" to get the frame index and computes the percent as index / (images - 1) * 100,
     * truncated; for example, frame 3 of 7 images gives 3 / 6 * 100 = 50. With a single image the
     * divisor is 0, so the float result is Infinity or NaN and the int cast gives
     * Integer.MAX_VALUE or 0. If the JSON cannot be read, the progress stays 0.
     */
    public void doMenuInteractiveUpdate(String menuId){
    	
		final String ina_id = menuId.replace("ina_", "");
		int ina_progress = 0;
		String ina_date;
		try {
			
			String response = sFun.readFile("i.php", context);
			JSONObject responseObject = new JSONObject(response);
			JSONArray images = responseObject.getJSONArray("images");

			float ina_progress_f = Float.parseFloat(ina_id)/(images.length()-1) * 100;
			ina_progress = (int) ina_progress_f;
			
		} catch (JSONException e) {
		}
		
		String newquery = "|[1,i,images," + ina_id + ",1]|";
		ina_date = doWeatherReplace(newquery, 0 , 0);
		doRadarProgress(ina_date, ina_progress);
	
    }
    
    /**
     * Like doMenuInteractiveUpdate but for r2.php. If field 1 of the frame is empty, the time
     * shows "REFER TO IMAGE"; otherwise it comes from the type-2 query, with "color=red" removed
     * so that only a "<font >" tag remains, which doRadarProgress strips.
     */
    public void doMenuRadarUpdate(String menuId){
    	
		final String rad_id = menuId.replace("rad_", "");
		int rad_progress = 0;
		String rad_date;
		try {
			
			String response = sFun.readFile("r2.php", context);
			JSONObject responseObject = new JSONObject(response);
			JSONArray images = responseObject.getJSONArray("images");

			float rad_progress_f = Float.parseFloat(rad_id)/(images.length()-1) * 100;
			rad_progress = (int) rad_progress_f;
			
		} catch (JSONException e) {
		}
		
		String newquery = "|[1,r2,images," + rad_id + ",1]|";
        String rad_id_value = doWeatherReplace(newquery, 0 , 0);

        if(rad_id_value.equals("")){
        	
      		rad_date = "REFER TO IMAGE";
      		
	      }else{
	      	
	        newquery = "|[2,r2,images," + rad_id + ",1]|";
			rad_date = doWeatherReplace(newquery, 0 , 0).replace("color=red", "");
			
	     }
 
		doRadarProgress(rad_date, rad_progress);
	
    }

    /**
     * Sends the same time and percent to both the radar and the interactive elements of the menu
     * page, then shows a tag-free copy in the native bar. Removing "<font color=red>", "<font >"
     * and "</font>" leaves only the text between them.
     */
    public void doRadarProgress(final String date, final int progress){
    	
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {
		    	   
						   webViewMenu.loadUrl("javascript:doInnerHTML('id_rad_time', '" + date + "')");
						   webViewMenu.loadUrl("javascript:setObjectWidth('id_rad_progress', '" + progress + "%')");
						   webViewMenu.loadUrl("javascript:doInnerHTML('id_ina_time', '" + date + "')");
						   webViewMenu.loadUrl("javascript:setObjectWidth('id_ina_progress', '" + progress + "%')");
						   
						   final String t = date.replace("<font color=red>", "").replace("<font >", "").replace("</font>", "");
						   
							TextView tvRadarText = (TextView)findViewById(R.id.tvRadarText);
							tvRadarText.setText(t);
							ProgressBar pbRadarProgress = (ProgressBar)findViewById(R.id.pbRadarProgress);
							pbRadarProgress.setProgress(progress);
						   
		       }
		   });

    }

	/**
	 * Selects place 0 and saves its id to top.location. On a JSONException selectedLocation stays
	 * "0", so the next doPage tries again.
	 */
	public void doInitalSelection(){
		
		int index = 0;
        String query = "1,a2,places," + index + ",10";
        
        try {
        	
	            List<String> paramArray = Arrays.asList(query.split("\\s*,\\s*"));
	            selectedLocation = sFun.getWeatherValue(paramArray, this);
				sFun.saveFile(selectedLocation, "top.location", context);

        } catch (JSONException ei) {
        }
		
	}
	
    /**
     * Called by the obs bridge action with a place index: selects the place, saves its id, flips
     * to page 1 and builds the observation page; the caller highlights the tab.
     */
    public void doObservation(String index){
    	
    	selectedIndex = index;

        String query = "1,a2,places," + index + ",10";
        
        try {
        	
	            List<String> paramArray = Arrays.asList(query.split("\\s*,\\s*"));
	            selectedLocation = sFun.getWeatherValue(paramArray, this);
				sFun.saveFile(selectedLocation, "top.location", context);

        } catch (JSONException ei) {
        }
    	
    	showPage(1);
		createObservation();

    }

    public void showPage(final int pageNumber){

		// History is only updated when the page actually changes.
		if (!viewPrev.equals(String.valueOf(pageNumber))) removeView(viewPrev, String.valueOf(pageNumber));
		
		((TextView)findViewById(R.id.tvRadarText)).setText("Loading...");
		((ProgressBar)findViewById(R.id.pbRadarProgress)).setProgress(0);

		// Each page change resets the native radar text, progress bar and play/stop state.
		bRadarTab_3.setTag("0");
		((ImageView)findViewById(R.id.ivRadarTab_3)).setImageResource(R.drawable.stop_image);

		// mapType is changed only for pages 3 and 5; other pages keep the previous value while the
		// radar bar is hidden.
		if(pageNumber == 3){
			toggleMenu("radar");
			mapType = "radar";
			
		}else if(pageNumber == 5){
			toggleMenu("interactive");
			mapType = "interactive";
			
		}else{
			toggleMenu("menu");
		}
		
    	currentPage = pageNumber;

    	// pageNumber is used directly as the ViewFlipper child index, so the layout's child order
    	// must match the page ids 0 to 14.
    	this.runOnUiThread(new Runnable()
	    { 
			public void run()
			{

			   ((ViewFlipper)findViewById(R.id.viewFlipper)).setDisplayedChild(pageNumber);
	           
			   System.out.println("PAGE:" + String.valueOf(pageNumber));
			}
	    });

    }

    /**
     * Writes the labels for the stored theme, degree and orientation into the settings page, using
     * the same codes and labels as the bridge toggle actions.
     */
    public void createSettings(){
    	
		String s = getSetting("setting_theme", theme);
		
		if(s.equals("1")){
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', 'National')");
		}else if(s.equals("2")){
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', 'Clear')");
		}else if(s.equals("3")){
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', 'Visible')");
		}else{
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', 'Default')");
		}
    
		s = getSetting("setting_degrees", degree);
		if(s.equals("1")){
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_degrees', 'Celcius')");
		}else{
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_degrees', 'Fahrenheit')");
		}
		
		s = getSetting("setting_portrait", portrait);
		if(s.equals("1")){
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', 'Portrait')");
		}else if(s.equals("2")){
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', 'Landscape')");
		}else{
			webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', 'Unspecified')");
		}
    }
    
    /**
     * Sets up the map only on the first call: enables the my-location layer, moves the camera to
     * the last fix of the best enabled provider, zooms to level 10 over 2000 ms and clears
     * markers. Every call then requests p2_map, whose places doP2_map turns into markers.
     */
    public void createMap(){
		
		this.runOnUiThread(new Runnable() { 
		public void run(){ 
    	
		if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
    	              .findFragmentById(R.id.map);
    	      map = mapFragment.getMap();
    	      if (map != null) {
    	    	map.setMyLocationEnabled(true);
    	        // Move the camera to the last known location with a zoom of 10.
    	  	    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	  	    Criteria criteria = new Criteria();
    	  	    String bestProvider = locationManager.getBestProvider(criteria, true);
    	  	    
    	  	    Location location = bestProvider == null ? null : locationManager.getLastKnownLocation(bestProvider);
    	  	    if (location != null) {
    	  		    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
    	  		    map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
    	  		    map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
    	  		}
    	  	    
    	  	    map.clear();
    	  	    
    	      }}

		downloadURL("http://forecast-host.example/v2/p.php?d=" + android_id + "&s=0&map=1", "p2_map", selectedLocation);
		
		}});

    }
    
    /**
     * Multiplies by densityDpi / 160; for example, 15 at 320 dpi gives 30 pixels.
     */
    float getDPFromPixels(double pixels){
       DisplayMetrics metrics = new DisplayMetrics();
       getWindowManager().getDefaultDisplay().getMetrics(metrics);
       return (float) (pixels * (metrics.densityDpi / 160.0));
    }
    
    /**
     * Draws a 120 x 120 pixel marker: the map_temp image at the origin, the current temperature in
     * black one unit right and down of a white copy, and the minimum and maximum in smaller text
     * below. The marker is anchored at its bottom centre on the coordinate.
     */
    public void doMapMarker(double lat, double lng, String currentTemp, String minTemp, String maxTemp){
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(120, 120, conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        LatLng latLng = new LatLng(lat, lng);
        
        canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_temp), 0, 0, paint);
        
		paint.setTextSize(getDPFromPixels(15));
		paint.setColor(Color.BLACK);
        canvas.drawText(String.valueOf(currentTemp) + "\u00b0", getDPFromPixels(4), getDPFromPixels(19), paint);
		paint.setColor(Color.WHITE);
        canvas.drawText(String.valueOf(currentTemp) + "\u00b0", getDPFromPixels(3), getDPFromPixels(18), paint);

		paint.setTextSize(getDPFromPixels(10));
        canvas.drawText(String.valueOf(minTemp) + "\u00b0", getDPFromPixels(4), getDPFromPixels(35), paint);
        canvas.drawText(String.valueOf(maxTemp) + "\u00b0", getDPFromPixels(22), getDPFromPixels(35), paint); 

        
        map.addMarker(new MarkerOptions()
        .position(latLng)
        .icon(BitmapDescriptorFactory.fromBitmap(bmp))
        .anchor(0.5f, 1));

    }
    
    private WebView webViewInfo;
    /**
     * Built and filled only on the first visit; later visits reuse the loaded page.
     */
    public void createInfo(){
    	
    	if(webViewInfo == null){
        	
        	webViewInfo = (WebView)findViewById(R.id.wvInfo);
        	sFun.createWebView(webViewInfo, false);
    		webViewInfo.addJavascriptInterface(new JavascriptBridge(), "jb");

			try {
				String response = sFun.readFile("fd.php", context);
				doInfoUpdate(response);
				
			} catch (JSONException e) {
			}

    	}
    }
    
    public void doInfoUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Info.htm", this);
		
		webViewInfo.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");
    	
    }
    
    private WebView webViewEdit;
    /**
     * Built only once; later reordering is applied in place through swapElements rather than by
     * rebuilding.
     */
    public void createEdit(){
    	
    	if(webViewEdit == null){
        	
        	webViewEdit = (WebView)findViewById(R.id.wvEdit);
        	sFun.createWebView(webViewEdit, false);
    		webViewEdit.addJavascriptInterface(new JavascriptBridge(), "jb");

			try {
				String response = sFun.readFile("a2.php", context);
				doEditUpdate(response);
			} catch (JSONException e) {
			}

    	}
    }
    
    /**
     * Uses the template scheme shared by most pages: the block between the START and END markers
     * is cut out and replaced by a placeholder, the page-level tokens are filled for index 0, the
     * block is filled once per place with X set to that place's index, and the joined rows go in
     * place of the placeholder. With three places, rows are made for indices 0, 1 and 2.
     */
    public void doEditUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Edit.htm", this);
		String replaceHTML = sFun.getSubString(HTML, "<!-- START -->", "<!-- END -->");
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- REPLACE -->");
		String appendHTML = "";
		
		HTML = doWeatherReplace(HTML, 0 , 0) + "\n";
		
		JSONObject responseObject = new JSONObject(response);
		JSONArray places = responseObject.getJSONArray("places");
		
		for (int i=0; i < places.length(); i++) {
			
			appendHTML = appendHTML + doWeatherReplace(replaceHTML, i , 0) + "\n";
		}

		HTML = StringUtils.replace(HTML, "<!-- REPLACE -->", appendHTML);
		
		webViewEdit.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");

    }
    
    private WebView webViewAdd;
    /**
     * Built only once. The touch listener gives the WebView focus on touch down or up when it
     * lacks it (down falls through to up), and returning false leaves the event to the WebView.
     */
    public void createAdd(){
    	
    	if(webViewAdd == null){
        	
        	webViewAdd = (WebView)findViewById(R.id.wvAdd);
        	sFun.createWebView(webViewAdd, false);
    		webViewAdd.addJavascriptInterface(new JavascriptBridge(), "jb");
    		     webViewAdd.setOnTouchListener(new View.OnTouchListener() {

    		          @Override
    		          public boolean onTouch(View webView, MotionEvent motionEvent) {

    		               switch (motionEvent.getAction()) {
    		               case MotionEvent.ACTION_DOWN:

    		               case MotionEvent.ACTION_UP:

    		                    if (!webView.hasFocus()) {
    		                         webView.requestFocus();
    		                    }
    		                    break;
    		               }

    		               return false;
    		          }
    		     });

			try {
				doAddUpdate();
			} catch (JSONException e) {
			}

    	}
    }
    
    /**
     * Cuts the PS and P2 row templates into psHTML and p2HTML and leaves placeholders; doPS and
     * doP2 fill them after the ps and p2 downloads.
     */
    public void doAddUpdate() throws JSONException{
    	
		String HTML = sFun.readFile("Add.htm", this);

		psHTML = sFun.getSubString(HTML, "<!-- PS_START -->", "<!-- PS_END -->");
		HTML = StringUtils.replace(HTML, psHTML, "<!-- PS_REPLACE -->");

		p2HTML = sFun.getSubString(HTML, "<!-- P2_START -->", "<!-- P2_END -->");
		HTML = StringUtils.replace(HTML, p2HTML, "<!-- P2_REPLACE -->");

		webViewAdd.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");

    }
    
    private WebView webViewDistrict;
    /**
     * The WebView's tag holds the location id it was last built for: the page is rebuilt only when
     * that differs from selectedLocation, and a missing tag counts as "". resetCurrentLocation
     * empties the tag to force a rebuild.
     */
    public void createDistrict(){

		String sLocation = "";

    	if(webViewDistrict == null){

        	webViewDistrict = (WebView)findViewById(R.id.wvDistrict);
        	sFun.createWebView(webViewDistrict, false);
    		webViewDistrict.addJavascriptInterface(new JavascriptBridge(), "jb");

    	}

		if(webViewDistrict != null){
  		sLocation = (String)webViewDistrict.getTag();
		}
		if(sLocation == null){
			sLocation = "";
		}

		if(!sLocation.equals(selectedLocation)){
		webViewDistrict.setTag(selectedLocation);
		try {
			String response = sFun.readFile("fd.php", context);
			doDistrictUpdate(response);
			
		} catch (JSONException e) {
		}

		}

    	
    }

    public void doDistrictUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("District.htm", this);
		// Fills the template's tokens for the selected place.
		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex) , 0) + "\n";
		webViewDistrict.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");
 	
    }

    private WebView webViewMarine;
    /**
     * Same tag check as createDistrict: built once, and rebuilt only when the selected location
     * changes.
     */
    public void createMarine(){
    	
		String sLocation = "";

    	if(webViewMarine == null){
        	
        	webViewMarine = (WebView)findViewById(R.id.wvMarine);
        	sFun.createWebView(webViewMarine, false);
    		webViewMarine.addJavascriptInterface(new JavascriptBridge(), "jb");
        	
    	}
    	
		if(webViewMarine != null){
      		sLocation = (String)webViewMarine.getTag();
		}
		if(sLocation == null){
			sLocation = "";
		}

		if(!sLocation.equals(selectedLocation)){
		webViewMarine.setTag(selectedLocation);
		try {
			String response = sFun.readFile("a2.php", context);
			doMarineUpdate(response);
			
		} catch (JSONException e) {
		}

		}

    }

    /**
     * Cuts the GW2 block into the shared gw2HTML for doGW2, then fills the rest of the page for
     * the selected place.
     */
    public void doMarineUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Marine.htm", this);
		
		gw2HTML = sFun.getSubString(HTML,  "<!-- GW2_START -->", "<!-- GW2_END -->");

		HTML = StringUtils.replace(HTML, gw2HTML, "<!-- GW2_REPLACE -->");

		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex) , 0) + "\n";

		webViewMarine.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");

    }

    private WebView webViewMoon;
    /**
     * Same tag check as createDistrict, for the moon page.
     */
    public void createMoon(){
    	
		String sLocation = "";

    	if(webViewMoon == null){
        	
        	webViewMoon = (WebView)findViewById(R.id.wvMoon);
        	sFun.createWebView(webViewMoon, false);
    		webViewMoon.addJavascriptInterface(new JavascriptBridge(), "jb");
        	
    	}

		if(webViewMoon != null){
      		sLocation = (String)webViewMoon.getTag();
		}
		if(sLocation == null){
			sLocation = "";
		}

		if(!sLocation.equals(selectedLocation)){
		webViewMoon.setTag(selectedLocation);
		try {
			String response = sFun.readFile("a2.php", context);
			doMoonUpdate(response);
			
		} catch (JSONException e) {
		}

		}

    }
    
    /**
     * Both row templates are taken before the span START_1 to END_2 is replaced, because the
     * markers are gone afterwards. ",Y," in each row is fixed to the selected place, e.g. ",2,"
     * for index 2. Per moon entry i, row 1 is filled with plus = i (added to the fifth token
     * parameter) and row 2 with X = i; the loop length is the size of moon[selectedIndex].
     */
    public void doMoonUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Moon.htm", this);

		String replaceHTML = "";
		String replaceHTML_1 = sFun.getSubString(HTML,  "<!-- START_1 -->", "<!-- END_1 -->");
		String replaceHTML_2 = sFun.getSubString(HTML,  "<!-- START_2 -->", "<!-- END_2 -->");
		replaceHTML = sFun.getSubString(HTML,  "<!-- START_1 -->", "<!-- END_2 -->");

		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- REPLACE -->");

	    replaceHTML_1 = StringUtils.replace(replaceHTML_1, ",Y,", "," + selectedIndex + ",");
    	replaceHTML_2 = StringUtils.replace(replaceHTML_2, ",Y,", "," + selectedIndex + ",");

		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex) , 0) + "\n";
		
		String appendHTML = "";

		JSONObject responseObject = new JSONObject(response);
		JSONArray places = responseObject.getJSONArray("moon");
		JSONArray moon = places.getJSONArray(Integer.parseInt(selectedIndex));		
	
		for (int i=0; i < moon.length(); i++) {
			appendHTML = appendHTML + doWeatherReplace(replaceHTML_1, 0 , i) + "\n";
			appendHTML = appendHTML + doWeatherReplace(replaceHTML_2, i , 0) + "\n";
		}

		HTML = StringUtils.replace(HTML, "<!-- REPLACE -->", appendHTML);
		webViewMoon.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");

    }

    private WebView webViewWarnings;
    /**
     * Same tag check as createDistrict, for the warnings page.
     */
    public void createWarnings(){
    	
		String sLocation = "";
    	
    	if(webViewWarnings == null){
        	
        	webViewWarnings = (WebView)findViewById(R.id.wvWarnings);
        	sFun.createWebView(webViewWarnings, false);
    		webViewWarnings.addJavascriptInterface(new JavascriptBridge(), "jb");
        	
    	}

		if(webViewWarnings != null){
      		sLocation = (String)webViewWarnings.getTag();
		}
		if(sLocation == null){
			sLocation = "";
		}

		if(!sLocation.equals(selectedLocation)){
		webViewWarnings.setTag(selectedLocation);
		try {
			String response = sFun.readFile("w.php", context);
			doWarningsUpdate(response);
			
		} catch (JSONException e) {
		}

		}

    }

    /**
     * Cuts the warning row template into wHTML for doW and fills the page header for the selected
     * place.
     */
    public void doWarningsUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Warnings.htm", this);

		wHTML = sFun.getSubString(HTML, "<!-- START -->", "<!-- END -->");

		HTML = StringUtils.replace(HTML, wHTML, "<!-- REPLACE -->");
		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex) , 0) + "\n";

		webViewWarnings.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");

    }

    private WebView webViewMore;
    /**
     * Unlike the tag-checked pages, the more page is rebuilt on every visit from cached a2 data.
     */
    public void createMore(){
    	
    	if(webViewMore == null){
        	
        	webViewMore = (WebView)findViewById(R.id.wvMore);
        	sFun.createWebView(webViewMore, false);
    		webViewMore.addJavascriptInterface(new JavascriptBridge(), "jb");

    	}

		try {
			String response = sFun.readFile("a2.php", context);
			doMoreUpdate(response);
			
		} catch (JSONException e) {
		}

    }

    /**
     * The cut block is replaced with an empty string, so the page keeps no repeated rows.
     */
    public void doMoreUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("More.htm", this);
		String appendHTML = "";

		String replaceHTML = sFun.getSubString(HTML, "<!-- START -->", "<!-- END -->");
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- REPLACE -->");
		
		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0) + "\n";
		
		HTML = StringUtils.replace(HTML, "<!-- REPLACE -->", appendHTML);
		webViewMore.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");

    }

    private WebView webViewInteractive;
    /**
     * Rebuilt on every call from the cached i.php; the WebView is created only once.
     */
    public void createInteractive(){
    	
    	if(webViewInteractive == null){
        	
        	webViewInteractive = (WebView)findViewById(R.id.wvInteractive);
        	sFun.createWebView(webViewInteractive, true);
    		webViewInteractive.addJavascriptInterface(new JavascriptBridge(), "jb");
        	
    	}

		try {

			String response = sFun.readFile("i.php", context);
			doInteractiveUpdate(response);
			
		} catch (JSONException e) {
		}

    }
	
    /**
     * Keeps the cut block in iHTML, where doI later expands it once per image.
     */
    public void doInteractiveUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Interactive.htm", this);
		String replaceHTML = sFun.getSubString(HTML, "<!-- START -->", "<!-- END -->");
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- REPLACE -->");

		iHTML = replaceHTML;
		
		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0) + "\n";
		
		webViewInteractive.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");

    }
    
    private WebView webViewRadar;
    /**
     * Rebuilt on every call from the cached r2.php; the WebView is created only once.
     */
    public void createRadar(){
    	
    	if(webViewRadar == null){
        	
        	webViewRadar = (WebView)findViewById(R.id.wvRadar);
        	sFun.createWebView(webViewRadar, true);
    		webViewRadar.addJavascriptInterface(new JavascriptBridge(), "jb");
        	
    	}

		try {

			String response = sFun.readFile("r2.php", context);
			doRadarUpdate(response);
			
		} catch (JSONException e) {
		}

    }
    
    /**
     * Keeps the cut block in r2HTML, where doR2 later expands it once per frame.
     */
    public void doRadarUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Radar.htm", this);
		
		String replaceHTML = sFun.getSubString(HTML, "<!-- START -->", "<!-- END -->");
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- REPLACE -->");
		r2HTML = replaceHTML;
		
		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0) + "\n";
		
		webViewRadar.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");
    	
    }

    private WebView webViewForecast;
    /**
     * Same tag check as createDistrict, for the forecast page.
     */
    public void createForecast(){
    	
		String sLocation = "";

    	if(webViewForecast == null){
        	
        	webViewForecast = (WebView)findViewById(R.id.wvForecast);
        	sFun.createWebView(webViewForecast, false);
    		webViewForecast.addJavascriptInterface(new JavascriptBridge(), "jb");
        	
    	}

		if(webViewForecast != null){
      		sLocation = (String)webViewForecast.getTag();
		}
		if(sLocation == null){
			sLocation = "";
		}

		if(!sLocation.equals(selectedLocation)){
		webViewForecast.setTag(selectedLocation);
		try {
			String response = sFun.readFile("a2.php", context);
			doForecastUpdate(response);
			
		} catch (JSONException e) {
		}

		}
    	
    }
    
    /**
     * Cuts GW2 first and then the rows from the reduced template. Six rounds follow: row 1 is
     * filled with plus = i * 4 (4 to 24) and row 2 with plus = i (1 to 6); a token with fifth
     * parameter 20 reads field 24 in the first round of row 1 and field 44 in the last.
     */
    public void doForecastUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Forecast.htm", this);
		String appendHTML = "";

		gw2HTML = sFun.getSubString(HTML, "<!-- GW2_START -->", "<!-- GW2_END -->");

		HTML = StringUtils.replace(HTML, gw2HTML, "<!-- GW2_REPLACE -->");
		
		String replaceHTML = sFun.getSubString(HTML,  "<!-- START_1 -->", "<!-- END_2 -->");

		String replaceHTML_1 = sFun.getSubString(HTML,  "<!-- START_1 -->", "<!-- END_1 -->");
		String replaceHTML_2 = sFun.getSubString(HTML,  "<!-- START_2 -->", "<!-- END_2 -->");
		
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- REPLACE -->");

		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0) + "\n";
		
		for (int i = 1; i <= 6; i++) {

			appendHTML = appendHTML + doWeatherReplace(replaceHTML_1, Integer.parseInt(selectedIndex), i * 4) + "\n";
			appendHTML = appendHTML + doWeatherReplace(replaceHTML_2, Integer.parseInt(selectedIndex), i) + "\n";
		}
	
		HTML = StringUtils.replace(HTML, "<!-- REPLACE -->", appendHTML);
		
		webViewForecast.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");
		webViewForecast.refreshDrawableState();
	}

    private WebView webViewObservation;
    /**
     * Same tag check as createDistrict, for the observation page.
     */
    public void createObservation(){
    	
		String sLocation = "";

    	if(webViewObservation == null){
        	
        	webViewObservation = (WebView)findViewById(R.id.wvObservation);
        	sFun.createWebView(webViewObservation, false);
    		webViewObservation.addJavascriptInterface(new JavascriptBridge(), "jb");
        	
    	}

		if(webViewObservation != null){
      		sLocation = (String)webViewObservation.getTag();
		}
		if(sLocation == null){
			sLocation = "";
		}

		if(!sLocation.equals(selectedLocation)){
		webViewObservation.setTag(selectedLocation);
		try {
			String response = sFun.readFile("a2.php", context);
			doObservationUpdate(response);
			
		} catch (JSONException e) {
		}

		}

    }
    
    /**
     * Cuts the G2 block into g2HTML and fills eight rows with plus = i * 29, giving offsets 0, 29,
     * ..., 203. With the default theme, it then reads the weather code from field 61 of the place
     * and redraws the background.
     */
    public void doObservationUpdate(String response) throws JSONException{
    	
		String HTML = sFun.readFile("Observation.htm", this);
		String appendHTML = "";

		g2HTML = sFun.getSubString(HTML, "<!-- G2_START -->", "<!-- G2_END -->");

		HTML = StringUtils.replace(HTML, g2HTML, "<!-- G2_REPLACE -->");
		
		String replaceHTML = sFun.getSubString(HTML, "<!-- START -->", "<!-- END -->");
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- REPLACE -->");
		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0) + "\n";
		
		for (int i = 0; i <= 7; i++) {
			appendHTML = appendHTML + doWeatherReplace(replaceHTML, Integer.parseInt(selectedIndex), i * 29) + "\n";
		}
		
		 HTML = StringUtils.replace(HTML, "<!-- REPLACE -->", appendHTML);
		webViewObservation.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");

		if(theme.equals("0")){
			String query = "|[1,a2,places,X,61]|";
			theme_default = Integer.parseInt(doWeatherReplace(query, Integer.parseInt(selectedIndex) , 0));
	    	doTheme(Integer.parseInt(theme));
		}
    }
    
    
    private WebView webViewTransparent;
    /**
     * Loads the cached menu template only when it is non-empty; the first-run sync loads the
     * downloaded menu directly in downloadURL.
     */
    public void createMenu(){
    	
		webViewMenu = (WebView)findViewById(R.id.wvMenu);
    	sFun.createWebView(webViewMenu, false);
		webViewMenu.addJavascriptInterface(new JavascriptBridge(), "jb");
		
		String HTML = sFun.readFile("Menu.htm", this);
		if(!HTML.equals("")){
		webViewMenu.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");
		}
     
    }

    private WebView webViewMenu;
    /**
     * Builds the overlay WebView (wvTop) from the cached transparent template, skipping an empty
     * template.
     */
    public void createTransparent(){
    	
		webViewTransparent = (WebView)findViewById(R.id.wvTop);
    	sFun.createWebView(webViewTransparent, false);
		webViewTransparent.addJavascriptInterface(new JavascriptBridge(), "jb");
		
		String HTML = sFun.readFile("Transparent.htm", this);
		if(!HTML.equals("")){
		webViewTransparent.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");
		}
     
    }
    
    private WebView webViewFavorite;
    /**
     * Built and filled only once; later a2 downloads refresh it through doFavoritesUpdate
     * directly.
     */
    public void createFavorites(){
    	
    	if(webViewFavorite == null){
        	
        	webViewFavorite = (WebView)findViewById(R.id.wvFavorite);
    		sFun.createWebView(webViewFavorite, false);
    		webViewFavorite.addJavascriptInterface(new JavascriptBridge(), "jb");

			try {
		
				String response = sFun.readFile("a2.php", context);
				doFavoritesUpdate(response);

			} catch (JSONException e) {
			}

    	}

    }

	/**
	 * If the view does not exist yet, createFavorites builds and fills it from the cached file,
	 * and this call then fills it again from the given response, one row per place.
	 */
	public void doFavoritesUpdate(String response) throws JSONException{

		if(webViewFavorite == null) createFavorites();
		
		String HTML = sFun.readFile("Favorite.htm", this);
		String appendHTML = "";

		String replaceHTML = sFun.getSubString(HTML, "<!-- START -->", "<!-- END -->");
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- REPLACE -->");
		HTML = doWeatherReplace(HTML, 0 , 0) + "\n";
		
		JSONObject responseObject = new JSONObject(response);
		JSONArray places = responseObject.getJSONArray("places");

		for (int i = 0; i < places.length(); i++) {
			appendHTML = appendHTML + doWeatherReplace(replaceHTML, i, 0) + "\n";
		}
		 HTML = StringUtils.replace(HTML, "<!-- REPLACE -->", appendHTML);
		webViewFavorite.loadDataWithBaseURL("file:///android_asset/", HTML, "text/html", "utf-8", "");
 
	}
	
    /**
     * The template is escaped for a single-quoted JavaScript literal (newlines become \n, quotes
     * become &#39;) before its tokens are filled, and the result is written into element g2 of the
     * observation page.
     */
    public void doG2(){
    	
    	String jHTML = g2HTML.replace("\n", "\\n");
    	jHTML = jHTML.replace("'", "&#39;");
		String g2_url_value = doWeatherReplace(jHTML, Integer.parseInt(selectedIndex), 0);
		webViewObservation.loadUrl("javascript:doInnerHTML('g2', '" + g2_url_value + "')");
    	
    }
    
	/**
	 * Sends the filled gw2 block to the forecast page when page 2 is current, and to the marine
	 * page otherwise.
	 */
	public void doGW2(){

		String jHTML = gw2HTML.replace("\n", "\\n");
    	jHTML = jHTML.replace("'", "&#39;");
		
		if(currentPage == 2){
			String gw2_url_value = doWeatherReplace(jHTML, Integer.parseInt(selectedIndex), 0);
			webViewForecast.loadUrl("javascript:doInnerHTML('gw2', '" + gw2_url_value + "')");
		}else{
			String gw2_url_value = doWeatherReplace(jHTML, Integer.parseInt(selectedIndex), 0);
			webViewMarine.loadUrl("javascript:doInnerHTML('gw2', '" + gw2_url_value + "')");
		}

	}

    /**
     * Takes the body content of fd.php, escapes quotes and newlines for the JavaScript literal,
     * and writes it into element fd of the district page.
     */
    public void doFD(){
    	
    	String jHTML = sFun.readFile("fd.php", this);
    	jHTML = sFun.getSubString(jHTML, "<body style=\"background-color:transparent\">", "</body>");
    	jHTML = jHTML.replace("'", "&#39;");
    	jHTML = jHTML.replace("\n", "\\n");
		webViewDistrict.loadUrl("javascript:doInnerHTML('fd', '" + jHTML + "')");
    	
    }

    /**
     * Same extraction as doFD, using m.php and element m of the marine page.
     */
    public void doM(){
    	
    	String jHTML = sFun.readFile("m.php", this);
    	jHTML = sFun.getSubString(jHTML, "<body style=\"background-color:transparent\">", "</body>");
    	jHTML = jHTML.replace("'", "&#39;");
    	jHTML = jHTML.replace("\n", "\\n");
		webViewMarine.loadUrl("javascript:doInnerHTML('m', '" + jHTML + "')");
    	
    }
    
    /**
     * Builds rows from warnings index 1 onwards, because entry 0 supplies the title through the
     * query 1,w,warnings,0,0. If the JSON cannot be read, the rows stay empty and the title stays
     * "Warnings".
     */
    public void doW(){
 
		String response = sFun.readFile("w.php", this);
		String appendHTML = "";
		
		try {
			
			JSONObject responseObject = new JSONObject(response);
			JSONArray warnings = responseObject.getJSONArray("warnings");
			
			for (int i = 1; i < warnings.length(); i++) {
				appendHTML = appendHTML + doWeatherReplace(wHTML, i, 0) + "\n";
			}

		} catch (JSONException e) {
		}
		
		appendHTML = appendHTML.replace("'", "&#39;");
		appendHTML = appendHTML.replace("\n", "\\n");
		
		String w_title = "Warnings";
	    String query = "1,w,warnings,0,0";
	    try {
	            List<String> paramArray = Arrays.asList(query.split("\\s*,\\s*"));

	            w_title = sFun.getWeatherValue(paramArray, this) + " Warnings";

	    } catch (JSONException e) {
	    }
	    
    	webViewWarnings.loadUrl("javascript:doInnerHTML('w', '" + appendHTML + "')");
    	webViewWarnings.loadUrl("javascript:doInnerHTML('w_title', '" + w_title + "')");
		
    }

    /**
     * Fills psHTML once with index 0, without a per-row loop, and writes it into element ps of the
     * add page.
     */
    public void doPS(){
		
		this.runOnUiThread(new Runnable() { 
		public void run(){ 
    	
		String appendHTML = doWeatherReplace(psHTML, 0 , 0);
		appendHTML = appendHTML.replace("'", "&#39;");
		appendHTML = appendHTML.replace("\n", "\\n");
		webViewAdd.loadUrl("javascript:doInnerHTML('ps', '" + appendHTML + "')");

		}});

    	
    }
    

    /**
     * Fills p2HTML once per place in p2.php and writes the joined rows into element p2 of the add
     * page.
     */
    public void doP2(){
		
		this.runOnUiThread(new Runnable() { 
		public void run(){ 
    	
		String response = sFun.readFile("p2.php", context);
		String appendHTML = "";

		try {
			JSONObject responseObject = new JSONObject(response);
			JSONArray places = responseObject.getJSONArray("places");

			for (int i=0; i < places.length(); i++) {
				appendHTML = appendHTML + doWeatherReplace(p2HTML, i, 0) + "\n";
			}

		} catch (JSONException e) {

		}
		
		appendHTML = appendHTML.replace("'", "&#39;");
		appendHTML = appendHTML.replace("\n", "\\n");
		webViewAdd.loadUrl("javascript:doInnerHTML('p2', '" + appendHTML + "');");

		}});
    
    }

    /**
     * Each place array holds the latitude at index 5, the longitude at 6 and the current, minimum
     * and maximum temperatures at 7 to 9. A JSON error stops the loop, and the markers already
     * added remain.
     */
    public void doP2_map(final String response){
		
		this.runOnUiThread(new Runnable() { 
		public void run(){ 

			try {
					JSONObject responseObject = new JSONObject(response);
					JSONArray places = responseObject.getJSONArray("places");
				
					for (int i = 0; i < places.length(); i++) {
						
						JSONArray place = places.getJSONArray(i);
				
                        double lat = Double.parseDouble(place.getString(5));
                        double lng = Double.parseDouble(place.getString(6));
    				    
    				    doMapMarker(lat, lng, place.getString(7), place.getString(8), place.getString(9));

					}

			} catch (JSONException e) {

			}

		}});
    	
    }

    /**
     * Decodes the raw bytes of the server background; BitmapFactory returns null for data it
     * cannot decode, which clears the image.
     */
    public void doS(final byte[] data){
		
		this.runOnUiThread(new Runnable()
		   { 
		       public void run()
		       {

		    	   ImageView ivBackground = (ImageView)findViewById(R.id.imageView);
		    	   Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		    	   ivBackground.setImageBitmap(b);

		       }
		   });
    	
    }

    public void doI(String response) throws JSONException{
 
    	String HTML = iHTML;
		String replaceHTML = sFun.getSubString(HTML, "<!-- I_START -->", "<!-- I_END -->");
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- I_REPLACE -->");

		String appendHTML = "";
		String title = doWeatherReplace("|[1,i,images,0,3]|", 0, 0);

		String dates = "";

		JSONObject responseObject = new JSONObject(response);
		JSONArray images = responseObject.getJSONArray("images");

		for (int i = 0; i < images.length(); i++) {
			appendHTML = appendHTML + doWeatherReplace(replaceHTML, i, 0) + "\n";
			dates = dates + doWeatherReplace("|[1,i,images,X,1]|", i, 0) + ",";
		}
			
		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0) + "\n";
		HTML = StringUtils.replace(HTML, "<!-- I_REPLACE -->", appendHTML);
		HTML = HTML.replace("\n", "\\n");
		HTML = HTML.replace("'", "&#39;");

		webViewInteractive.loadUrl("javascript:doInnerHTML('i', '" + doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0)  + "')");
		webViewInteractive.loadUrl("javascript:doInteractiveLoop(" + String.valueOf(images.length()) + ", 0)");

		setMenuTitle(" > Maps > " + title);

    }
    
    /**
     * The radar counterpart of doI: expands the R2 block per frame from r2HTML, writes it into
     * element r2 and starts doRadarLoop with the frame count.
     */
    public void doR2(final String response) throws JSONException{
 
    	String HTML = r2HTML;

		String replaceHTML = sFun.getSubString(HTML, "<!-- R2_START -->", "<!-- R2_END -->");
		HTML = StringUtils.replace(HTML, replaceHTML, "<!-- R2_REPLACE -->");

		String appendHTML = "";
		String title = doWeatherReplace("|[1,r2,images,0,3]|", 0, 0);

		String dates = "";

		JSONObject responseObject = new JSONObject(response);
		JSONArray images = responseObject.getJSONArray("images");

		for (int i = 0; i < images.length(); i++) {
			appendHTML = appendHTML + doWeatherReplace(replaceHTML, i, 0) + "\n";
			dates = dates + doWeatherReplace("|[1,r2,images,X,1]|", i, 0) + ",";
		}
			
		HTML = doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0) + "\n";
		HTML = StringUtils.replace(HTML, "<!-- R2_REPLACE -->", appendHTML);
		HTML = HTML.replace("\n", "\\n");
		HTML = HTML.replace("'", "&#39;");
		
		webViewRadar.loadUrl("javascript:doInnerHTML('r2', '" + doWeatherReplace(HTML, Integer.parseInt(selectedIndex), 0)  + "')");
		webViewRadar.loadUrl("javascript:doRadarLoop(" + String.valueOf(images.length()) + ", 0)");

		setMenuTitle(" > Radar > " + title);
		
    }
    
    /**
     * Fills tokens until no "|[" remains: each pass takes the first token, substitutes i for X,
     * and for types 1 to 4 adds plus to the fifth parameter. It then looks the value up when the
     * token has at least two parameters, or uses the token text itself otherwise, and replaces
     * every copy of the token. Example: |[1,a2,places,X,10]| with i = 2 and plus = 29 reads
     * [1,a2,places,2,39].
     */
    public String doWeatherReplace(String replaceHTML, int i, int plus) {

		String appendHTML = replaceHTML;

		while (appendHTML.indexOf("|[") > -1)
		{
			String origPatternHTML = StringUtils.replace(sFun.getSubString(appendHTML, "|[", "]|"), "|[", "");
			
			String patternHTML = StringUtils.replace(origPatternHTML, "X", Integer.toString(i));
			String valueHTML = "";
			
			List<String> paramArray = Arrays.asList(patternHTML.split("\\s*,\\s*"));
			
			// A type 1 to 4 token with exactly four parameters passes this check, but set(4) then
			// throws IndexOutOfBoundsException. Arrays.asList allows set but not add.
			if (paramArray.size() > 3 )
			{
				if ((paramArray.get(0).equals("1") || paramArray.get(0).equals("2") || paramArray.get(0).equals("3") || paramArray.get(0).equals("4")))
				{
					paramArray.set(4, String.valueOf(Integer.parseInt(paramArray.get(4)) + plus));
				}
			}
			// A JSONException leaves valueHTML empty, so the token is simply removed.
			try {
				if (paramArray.size() > 1) {
					valueHTML = sFun.getWeatherValue(paramArray, this);
	            }else{
					valueHTML = patternHTML;
	            }
			} catch (JSONException ei) {
			}

			// A value that itself contains "|[" would be scanned again in a later pass.
			appendHTML = StringUtils.replace(appendHTML, "|[" + origPatternHTML + "]|", valueHTML);
		}
    	
    	return appendHTML;
	}
    
    /**
     * Takes the list after "adsInterstitial": [, removes quotes and spaces and splits on commas,
     * e.g. ["1", "6", "36000", "10"] becomes 1, 6, 36000, 10. The four values are stored as
     * enable, start, repeat and retry for doInterstitialAds on the next launch. With fewer than
     * four values, the values already stored stay and the error is printed.
     */
    public void serverAdsSettings(final String response){
		try {
			  List<String> adsItem = Arrays.asList(sFun.getSubString(response, "\"adsInterstitial\": [", "]").replace("\"", "").replace(" ", "").split(","));
			  //Intersitial
			  putSetting("interstitaAdsEnable", adsItem.get(0));
			  putSetting("interstitaAdsStart", adsItem.get(1));
			  putSetting("interstitaAdsRepeat", adsItem.get(2));
			  putSetting("interstitaAdsRetry", adsItem.get(3));
		
			}catch (Exception e) {
				System.out.println("Error serverAdsSettings:");
			}
    }

        /**
         * Uses a new client per request with a 60 s timeout and gzip. BinaryHttpResponseHandler
         * passes only the listed content types to onSuccess. The response is sent to a handler
         * chosen by type, and tag carries the location id the request was made for.
         */
        public void downloadURL(final String url, final String type, final String tag) {
        	try{
			    AsyncHttpClient client = new AsyncHttpClient();
			    client.setTimeout(60000);
		   	  	client.addHeader("Accept-Encoding", "gzip");
			    final String[] allowedContentTypes = new String[] { "text/html", "text/plain", "image/png", "image/jpeg", "text/plain; charset=UTF-8", "text/html; charset=UTF-8" };
			    client.get(url, new BinaryHttpResponseHandler(allowedContentTypes) {
			        @Override
			        public void onSuccess(byte[] fileData) {
				    try {
			                System.out.println(type);
			                if(fileData != null){
				            try {

				            	// ISO-8859-1 maps every byte to one character, so decoding never
				            	// fails and the text keeps the byte count of the data.
				            	String response = new String(fileData,"iso-8859-1");
				            	
				            	if(response != null ){
			            	
					            	if(!response.equals("")){
					                    //Sync
						                if (type.equals("sync")){
				
				            				doSync(response);
					            			
						                //Information Pages
						                }else if (type.equals("a2")){
				
				
					            			// Saves the data, counts one sync step, redraws the
					            			// current page (except radar and interactive) now that
					            			// getA2 has cleared the tags, and refreshes
					            			// favourites. A JSONException from the favourites
					            			// update also skips serverAdsSettings.
					            			try{
					            	    		sFun.saveFile(response, "a2.php", context);
					            	    		progressSync();

					            	    		if(currentPage != 3 && currentPage != 5){
					            	    			doPage(String.valueOf(currentPage));
					            	    		}
					            	    		
					            	    		doFavoritesUpdate(response);
					            			
												serverAdsSettings(response);
												
					            	    	}catch (JSONException e){
					            			}

						                }else if (type.equals("a2_NC")){
		            	    				sFun.saveFile(response, "a2.php", context);
		            	    				
						                //Sub Pages
						                }else if (type.equals("g2")){
				
		            	    				// Each sub-resource is saved, marked with the location
		            	    				// it was requested for, and rendered from the saved
		            	    				// file.
		            	    				sFun.saveFile(response, "g2.php", context);
		            	    				selectedLocation_g2 = tag;
		            	    				doG2();
				            			
			            				}else if (type.equals("gw2")){
				
		            	    				sFun.saveFile(response, "gw2.php", context);
		            	    				selectedLocation_gw2 = tag;
		            	    				doGW2();
		            			
			            				}else if (type.equals("fd")){
		            		
		            	    				sFun.saveFile(response, "fd.php", context);
		            	    				selectedLocation_fd = tag;
		            	    				doFD();
					            			
			            				}else if (type.equals("m")){
			            				
		            	    				sFun.saveFile(response, "m.php", context);
		            	    				selectedLocation_m = tag;
		            	    				doM();
					            			
			            				}else if (type.equals("w")){
			            				
		            	    				sFun.saveFile(response, "w.php", context);
		            	    				selectedLocation_w = tag;
		            	    				doW();
				            				
			            				}else if (type.equals("r2")){
				
		            	    				sFun.saveFile(response, "r2.php", context);
		            	    				
		            	    				try{
		            	    					doR2(response);
		            	    				}catch (JSONException e){
		            	    				}

		            	    			}else if (type.equals("i")){
				
		            	    				sFun.saveFile(response, "i.php", context);
				
		            	    				try{
		            	    					doI(response);
		            	    				}catch (JSONException e){
		            	    				}

		            	    			}else if (type.equals("ps")){
				
		            	    				sFun.saveFile(response, "ps.php", context);
		            	    				doPS();
		
		            	    			}else if (type.equals("p2")){
				
		            	    				sFun.saveFile(response, "p2.php", context);
		            	    				doP2();


		            	    			}else if (type.equals("p2_map")){
				
		            	    				doP2_map(response);
		
		            	    			}else if (type.equals("s")){

		            	    				// The bytes are saved as text and also passed raw to
		            	    				// doS for decoding.
		            	    				sFun.saveFile(response, "s.php", context);
		            	    				doS(fileData);
			
					            			//Load Pages
						                }else if (type.equals("menu")){
				
				            				// On the first-run sync webViewMenu is still null, so
				            				// the load throws a NullPointerException that the
				            				// inner catch swallows; the step has already been
				            				// counted by then.
				            				sFun.saveFile(response, "Menu.htm", context);
				            				progressSync();
		            	    				webViewMenu.loadDataWithBaseURL("file:///android_asset/", response, "text/html", "utf-8", "");
				            			
						                }else if (type.equals("favorite")){
				
				            				sFun.saveFile(response, "Favorite.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("observation")){
				            				
				            				sFun.saveFile(response, "Observation.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("forecast")){
				
				            				sFun.saveFile(response, "Forecast.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("radar")){
				
				            				sFun.saveFile(response, "Radar.htm", context);
				            				progressSync();
				            				
				            			}else if (type.equals("interactive")){
				
				            				sFun.saveFile(response, "Interactive.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("more")){
				
				            				sFun.saveFile(response, "More.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("warnings")){
				
				            				sFun.saveFile(response, "Warnings.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("moon")){
				
				            				sFun.saveFile(response, "Moon.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("marine")){
				
				            				sFun.saveFile(response, "Marine.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("district")){
				
				            				sFun.saveFile(response, "District.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("settings")){
				
				            				sFun.saveFile(response, "Settings.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("add")){
				
				            				sFun.saveFile(response, "Add.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("info")){
				
				            				sFun.saveFile(response, "Info.htm", context);
				            				progressSync();
				            				
						                }else if (type.equals("edit")){
					
				            				sFun.saveFile(response, "Edit.htm", context);
				            				progressSync();

						                }else if (type.equals("transparent")){
				
				            				sFun.saveFile(response, "Transparent.htm", context);
				            				progressSync();
				            				
					                    }
					            	}
				            	}
				            }catch(NullPointerException e){

						    }
			                }
						        
						   } catch(ClassCastException e){		
					        	// Any exception other than ClassCastException, including one
					        	// thrown while rendering, shows the connection dialog.
					        	System.out.println("Error 3:");
						   } catch(Exception e){
						        showMsgBox("Internet Connection Problem", "It seems we can not connect to the weather servers over the internet connection. Please check your internet connection.");
						   }
					   }
			        
			        @Override
			        public void onFailure(Throwable e, byte[] response) {
			        	// Retries once against the mirror host; tryDifferentServer returns "" for
			        	// a mirror URL, which ends the chain.
			        	System.out.println("Unlock server call failed");
			        	
			            String url2 = tryDifferentServer(url);
			            
			            if (!url2.equals("")) downloadURL(url2, type, tag);
			        
			        }
			    });
		   } catch(NullPointerException e){

		   } catch(ClassCastException e){		
	        	System.out.println("Error 3:");
		   } catch(Exception e){
		        showMsgBox("Internet Connection Problem", "It seems we can not connect to the weather servers over the internet connection. Please check your internet connection.");
		   }
		   
        }

        /**
         * Rewrites only URLs that contain the primary host, swapping the host prefix for the
         * mirror path, and returns "" for anything else.
         */
        public String tryDifferentServer(String url) {

		   String url2 = "";
		
           if (url.contains("//forecast-host.example/")) {
	            System.out.println("Try Different Server");
	            url2 = url.replace("http://forecast-host.example/", "http://mirror-host.example/noaa/");
           }

		   return url2;
        }
        
        /**
         * Splits the body on "&" and each item at "=". A space is added before the item so the key
         * lookup has a start delimiter, and one after it so the value lookup has an end delimiter.
         */
        public RequestParams getParam(final String post ) {

		  RequestParams params = new RequestParams();

		  List<String> postsItem = Arrays.asList(post.split("&"));

		  for (int i = 0; i < postsItem.size(); i++) {

			  String stringItem = postsItem.get(i);
			  String arg1 = sFun.getSubString(" " + stringItem, " ", "=");
			  String arg2 = sFun.getSubString(stringItem + " ", "=", " ");
		      params.put(arg1, arg2);
		      
		  }
		  
          return params;

        }
        
        /**
         * Posts the body as form parameters, with semicolons in the URL encoded as %3B. A g2_1
         * image goes to the observation page, and types containing gw2_ go to forecast or marine
         * by currentPage. Errors are handled as in downloadURL, including the single mirror retry.
         */
        public void downloadPostURL(final String url, final String post, final String type) {

        	try{
        		
		        String dUrl = StringUtils.replace(url, ";", "%3B");
		        AsyncHttpClient client = new AsyncHttpClient();
		        client.setTimeout(60000);
		   	  	client.addHeader("Accept-Encoding", "gzip");
			    final String[] allowedContentTypes = new String[] { "text/html", "text/plain", "image/png", "image/jpeg" };
		
			  client.post(dUrl, getParam(post),  new BinaryHttpResponseHandler(allowedContentTypes) {
			
			        @Override
			        public void onSuccess(byte[] fileData) {
	
						try {
				                System.out.println(type);
				                if(fileData != null){
					            	try {
				                    //ImageView
				                    if(type.equals("g2_1")){
	
				                    	String image64 = Base64.encodeToString(fileData, Base64.DEFAULT);
				                    	// Base64.DEFAULT breaks lines every 76 characters, so
				                    	// newlines are escaped to keep the JavaScript string
				                    	// literal on one line.
				                    	String base64Img = ("data:image/png;base64," + image64).replace("\n", "\\n");
				                    	webViewObservation.loadUrl("javascript:showBase64Img('g2_1', '" + base64Img + "')");
	
				                    }else if(type.indexOf("gw2_") >= 0){
	
				                    	String image64 = Base64.encodeToString(fileData, Base64.DEFAULT);
				                    	String base64Img = ("data:image/png;base64," + image64).replace("\n", "\\n");

				                    	if(currentPage == 2){
						                    	webViewForecast.loadUrl("javascript:showBase64Img('" + type + "', '" + base64Img + "')");
				                    	}else{
						                    	webViewMarine.loadUrl("javascript:showBase64Img('" + type + "', '" + base64Img + "')");
				                    	}
						                    	
				                    //String
				                    }else{
	
				                        new String(fileData,"iso-8859-1");
				                    }
						        	}catch(NullPointerException e){
			
								    }
				                }
						        
						   } catch(ClassCastException e){		
					        	System.out.println("Error 3:");
						   } catch(Exception e){
						        showMsgBox("Internet Connection Problem", "It seems we can not connect to the weather servers over the internet connection. Please check your internet connection.");
						   }
					   }
			        
			        @Override
			        public void onFailure(Throwable e, byte[] response) {
			        	System.out.println("Unlock server call failed");

			            String url2 = tryDifferentServer(url);
			            
			            if (!url2.equals("")) downloadPostURL(url2, post, type);
			        
			        }
			    });
				}catch(NullPointerException e){
				       
				}catch(ClassCastException e){		
				        System.out.println("Error 3:");
				}catch(Exception e){
				        showMsgBox("Internet Connection Problem", "It seems we can not connect to the weather servers over the internet connection. Please check your internet connection.");
				}

        }
		/**
		 * Exposed as "jb" to every page WebView. The annotation is needed for callMe to be
		 * callable on API 17 and later. Calls arrive off the UI thread, so the work is posted to
		 * it and callMe returns "" at once without waiting.
		 */
		final class JavascriptBridge {
		    @JavascriptInterface      
		    public String callMe(final String action, final String value ) {
		    	
				runOnUiThread(new Runnable() { 
				public void run(){ 
	
		    	List<String> paramArray;
		    	if(action.equals("showRefresh")){
		       	   
		    		if(value.equals("1") && doRefresh)
		    		{
		    			reloadScreen.setVisibility(View.VISIBLE);
		    		}else{
		    			reloadScreen.setVisibility(View.INVISIBLE);
		    		}

		    	}else if(action.equals("b64")){

		    		// value is a comma list of at least six items: the weather value it resolves
		    		// to must contain "?" to split into URL and post body, and item 5 names the
		    		// result type.
		    		paramArray = Arrays.asList(value.split("\\s*,\\s*"));
		            
		            try {
		            	
			            List<String> urlPost = Arrays.asList(sFun.getWeatherValue(paramArray, context).split("\\?"));
		            	downloadPostURL(urlPost.get(0), urlPost.get(1), paramArray.get(5));

		            } catch (JSONException e) {
		            }
		    		
		    	}else if(action.equals("g2")){

	            	// Renders the cached file when it was downloaded for the current location;
	            	// otherwise downloads it again, and the same rule applies to gw2, fd, w and m
	            	// below.
	            	if(selectedLocation_g2.equals(selectedLocation)){
	            		doG2();
	            	}else{
	        			downloadURL("http://forecast-host.example/v2/g2.php?d=" + android_id + "&s=" + selectedLocation, "g2", selectedLocation);
	            	}
		    		
		    	}else if(action.equals("gw2")){

	            	if(selectedLocation_gw2.equals(selectedLocation)){
	            		doGW2();
	            	}else{
	        			downloadURL("http://forecast-host.example/v2/gw2.php?d=" + android_id + "&s=" + selectedLocation, "gw2", selectedLocation);
	            	}
		    		
		    	}else if(action.equals("fd")){

	            	if(selectedLocation_fd.equals(selectedLocation)){
	            		doFD();
	            	}else{
	        			downloadURL("http://forecast-host.example/v2/fd.php?d=" + android_id + "&s=" + selectedLocation, "fd", selectedLocation);
	            	}
		    		
		    	}else if(action.equals("w")){
		    		
	            	if(selectedLocation_w.equals(selectedLocation)){
	            		doW();
	            	}else{
	        			downloadURL("http://forecast-host.example/v2/w.php?d=" + android_id + "&s=" + selectedLocation, "w", selectedLocation);
	            	}
		    		
		    	}else if(action.equals("m")){
		    		
	            	if(selectedLocation_m.equals(selectedLocation)){
	            		doM();
	            	}else{
	        			downloadURL("http://forecast-host.example/v2/m.php?d=" + android_id + "&s=" + selectedLocation, "m", selectedLocation);
	            	}
		    		
		    	}else if(action.equals("r2")){
		    		
    				// Radar and interactive data are always downloaded again, with the current
    				// target as t=.
    				downloadURL("http://forecast-host.example/v2/r3.php?d=" + android_id + "&p=" + selectedLocation + "&t=" + selectedRadarLocation, "r2", selectedLocation);
		    		
		    	}else if(action.equals("i")){

    				downloadURL("http://forecast-host.example/v2/i.php?d=" + android_id + "&p=" + selectedLocation + "&t=" + selectedInteractiveLocation, "i", selectedLocation);
		    		
		    	}else if(action.equals("ps")){
		    		
        			// Search text shorter than two characters is ignored.
        			if(value.length() > 1){
	        			downloadURL("http://forecast-host.example/v2/ps.php?d=" + android_id + "&p=" + value, "ps", selectedLocation);
        			}
		    		
		    	}else if(action.equals("p2")){

        			downloadURL("http://forecast-host.example/v2/p.php?d=" + android_id + "&s=" + value, "p2", selectedLocation);
		    		
		    	}else if(action.equals("add")){

		    		if(value.length() > 0)addLocation(value);
		    		
		    	}else if(action.equals("del")){
		    		
		    		if(value.length() > 0)deleteLocation(value);

		    	}else if(action.equals("up") || action.equals("dwn")){
		    		
		    		if(value.length() > 0)moveLocation(value, action);
		    		
		    	}else if(action.equals("mnu")){
		    		
		    		doPage(value);

		    	}else if(action.equals("rmn")){
		    		
		    		doRadar(value);

		    	}else if(action.equals("imn")){
		    		
		    		doInteractive(value);
		    		
		    	}else if(action.equals("obs")){
		    		//Display Loading Icon
		    		doFadeIn(ivLoad);
		    		
					doObservation(value);
					selectTab("1");
					
					//Remove Loading Icon
					doFadeOut(ivLoad);
		    		
			    }else if(action.equals("rad")){
			    	
			    	doRadarControl(value);
			    	
			    }else if(action.equals("ina")){
			    	
			    	doInteractiveControl(value);
			    	
			    }else if(action.equals("setting_theme")){
			    	
	    	    	// Cycles the theme 1 → 2 → 3 → 0 → 1, with any other stored value going to 1;
	    	    	// each step saves, updates the label and redraws the background.
	    	    	String s = getSetting("setting_theme", theme);
	    	    	
	    	    	if(s.equals("1")){
	    	    		putSetting("setting_theme", "2");
	            		theme = "2";
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', 'Clear')");
                        doTheme(2);
	    	    		
	    	    	}else if(s.equals("2")){
	    	    		putSetting("setting_theme", "3");
	            		theme = "3";
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', 'Visible')");
                        doTheme(3);
	    	    		
	    	    	}else if(s.equals("3")){
	    	    		putSetting("setting_theme", "0");
	            		theme = "0";
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', 'Default')");
                        doTheme(0);
	    	    		
	    	    	}else{
	    	    		putSetting("setting_theme", "1");
	            		theme = "1";
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_theme', 'National')");
                        doTheme(1);

	    	    	}
			    	
			    }else if(action.equals("setting_degrees")){

	    	    	// Toggles the units and refreshes a2, since the server receives them as c=;
	    	    	// the refresh is still subject to the 30 s gate.
	    	    	if(getSetting("setting_degrees", degree).equals("1")){
	            		putSetting("setting_degrees", "0");
	            		degree = "0";
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_degrees', 'Fahrenheit')");
	    	    	}else{
	            		putSetting("setting_degrees", "1");
	            		degree = "1";
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_degrees', 'Celcius')");

	    	    	}
	    	    	
	            	getA2();
			    	
			    }else if(action.equals("setting_portrait")){
			    	
	    	    	// Cycles the orientation 1 → 2 → 0 → 1 (portrait, landscape, sensor), applying
	    	    	// it at once.
	    	    	String s = getSetting("setting_portrait", portrait);
	    	    	
	    	    	if(s.equals("1")){
	    	    		putSetting("setting_portrait", "2");
	            		portrait = "2";
	            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', 'Landscape')");
	    	    	}else if(s.equals("2")){
	    	    		putSetting("setting_portrait", "0");
	            		portrait = "0";
	            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', 'Unspecified')");
	    	    	}else{
	    	    		putSetting("setting_portrait", "1");
	            		portrait = "1";
	            		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	       	    		webViewSettings.loadUrl("javascript:doInnerHTML('setting_portrait', 'Portrait')");
	    	    	
	    	    	}
			    	
			    }else if(action.equals("setting_reset")){
			    	
		    		// Restores the default favourites list, both in the file and in memory, and
		    		// refreshes.
		    		sFun.saveFile("0,1742,11437,14691,32257,10696,30231,20255,13182,15706", "locations.txt", context);
		    		locations = "0,1742,11437,14691,32257,10696,30231,20255,13182,15706";
            		webViewSettings.loadUrl("javascript:doInnerHTML('setting_reset', 'Resetted')");
           	    	getA2();
	
		    	}else if(action.equals("title")){
			    	
			    	setMenuTitle(value);
			    	
			    }else if(action.equals("webmenu")){
			    	
			    	// The web menu and the native llMenu replace each other: showing one hides the
			    	// other.
			    	if(value.equals("1")){
				    	webViewMenu.setVisibility(View.VISIBLE);
						LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
						llMenu.setVisibility(View.INVISIBLE);
			    	}else{
				    	webViewMenu.setVisibility(View.INVISIBLE);
						LinearLayout llMenu = (LinearLayout)findViewById(R.id.llMenu);
						llMenu.setVisibility(View.VISIBLE);
			    	}
			    	
			    }else if(action.equals("toggle_menu")){
			    	
		    		toggleMenu(value);
		    		
		    	}

	             
				}});

	             return "";
		    } 
		}
		
	    /**
	     * Writes to this activity's private preferences; commit writes synchronously before
	     * returning.
	     */
	    public void putSetting(String setting, String value) {
	          SharedPreferences settings = getPreferences(MODE_PRIVATE);
	          SharedPreferences.Editor editor = settings.edit();
	          editor.putString(setting, value);
	          editor.commit();
	    }
	
	    /**
	     * Returns def when the key is absent or a NullPointerException occurs.
	     */
	    public String getSetting(String setting, String def) {
	    	 String s = def;
	         try{

		          SharedPreferences settings = getPreferences(MODE_PRIVATE);
		          s = settings.getString(setting, s).toString();

		      }catch(NullPointerException e){

		      }
	          return s;
	    }

}

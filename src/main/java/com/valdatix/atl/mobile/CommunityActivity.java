/*
 * Hosts the web community in a WebView and lets its page script call back into the activity under
 * the name ICOM. The page's upload calls store the ids they pass in the pup_ fields and open an
 * image chooser. onActivityResult then posts the chosen image's bytes on a background task to a
 * service path built from the request code and those ids, and reloads the page through its refresh
 * form. The ids and the WebView state are saved and restored across recreation, and a banner ad is
 * shown unless a given package is installed.
 */
package com.valdatix.atl.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdatix.atl.mobile.util.Constants;
import com.valdatix.atl.mobile.util.UniqueIDGenerator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class CommunityActivity extends Activity implements Constants {

	public static String PARAM_STARTPAGE = "STARTPAGE";
	public static int STARTPAGE_NAV = 1;
	public static int STARTPAGE_POSTBOX = 2;

	private WebView webView;
	private AdView adView;

	private int pup_profileId, pup_questionId, pup_partnerId, pup_marketId;
	private String url;

	/**
	 * Counts load errors for the single retry in onReceivedError; it is only ever raised, so one
	 * activity instance retries once in total and afterwards shows the error page on every
	 * failure.
	 */
	private int errorCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community);

		// Needs the content view set first, since it looks up the WebView.
		mapElements(savedInstanceState);
		
		adView = (AdView) this.findViewById(R.id.adView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasDonated()) {
			adView.setVisibility(View.GONE);
		} else {
			adView.resume();
			adView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	/**
	 * The pup_ ids are kept because the activity can be recreated while a chooser opened by an
	 * upload call is still open; onActivityResult needs them to build the upload path.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pup_profileId", pup_profileId);
		outState.putInt("pup_questionId", pup_questionId);
		outState.putInt("pup_partnerId", pup_partnerId);
		outState.putInt("pup_marketId", pup_marketId);
		webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		info("onRestoreInstanceState");
		pup_profileId = savedInstanceState.getInt("pup_profileId");
		pup_questionId = savedInstanceState.getInt("pup_questionId");
		pup_partnerId = savedInstanceState.getInt("pup_partnerId");
		pup_marketId = savedInstanceState.getInt("pup_marketId");
		// Guards against a restore before mapElements has set the field; normally onCreate has
		// already done so.
		if (webView == null) {
			webView = (WebView) findViewById(R.id.community_webView);
		}
		webView.restoreState(savedInstanceState);
	}

	public void mapElements(Bundle savedInstanceState) {
		setTitle(R.string.app_name);
		webView = (WebView) findViewById(R.id.community_webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Every public method marked @JavascriptInterface becomes callable from page script as
		// ICOM.methodName(...).
		webView.addJavascriptInterface(this, "ICOM");
		url = "http://community.example:8080/DWC/Community?" + "&serial=" + getId() + "&version=20131216";
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the link. URLs whose host differs
				// from the one compared here open in an outside app via ACTION_VIEW, while that
				// host and URLs without a host stay in the WebView.
				boolean result = false;
				if (url != null) {
					Uri uri = Uri.parse(url);
					if (uri != null) {
						if (uri.getHost() != null && !"home.example".equalsIgnoreCase(uri.getHost())) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							result = true;
						}
					}
				}
				return result;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The first error reloads the failing URL once; later ones log at error level and
				// replace the page with an inline German message whose retry link points back at
				// the start URL.
				if (errorCount == 0) {
					info("onReceivedError(" + errorCount + "): " + errorCode + " " + description + " " + failingUrl);
					webView.loadUrl(failingUrl);
					errorCount++;
				} else {
					error("onReceivedError(" + errorCount + "): " + errorCode + " " + description + " " + failingUrl);
					String errorPage = "<html><head><title>Die Community</title><style type=\"text/css\">"
					        + "body { padding: 20px; margin: 2px; font: 1.0em Tahoma, Arial, sans-serif; "
					        + "background: #F5A9F2; color: #2b2b2b; }"
					        + "</style></head><body><h2>Huch, das sollte nicht passieren</h2>"
					        + "<h3>Wie es scheint wechseln wir gerade unserem Server die Windeln und sind sicher gleich wieder f\u00fcr dich da."
					        + "<br>"
					        + "<br>"
					        + "Bitte pr\u00fcfe deine Internetverbindung und versuche es einfach in ein paar Minuten <a href="
					        + url
					        + ">erneut</a>."
					        + "</h3>"
					        + "Sollten die Probleme weiter bestehen, wende dich bitte an support@mail.example, oder (noch besser) verwende die \"Supportanfrage\" Funktion aus dem Men\u00fc."
					        + "<br><br><br>" + "Vielen Dank,<br><i>Tom</i></body></html>";
					// Not loadData: the '#' of the colour would cut the page off there.
					webView.loadDataWithBaseURL(null, errorPage, "text/html; charset=UTF-8", "UTF-8", null);
				}
			}

		});

		// With saved state the page is not loaded here; onRestoreInstanceState restores the
		// WebView history afterwards instead.
		if (savedInstanceState != null) {
			info("restore webview: yes");
		} else {
			webView.loadUrl(url);
			info("restore webview: no");
		}
	}

	@Override
	public void onBackPressed() {
		// Back submits the page's own goBack form instead of closing the activity; backToApp is
		// the way to leave, since it calls the default back handling.
		webView.loadUrl("javascript:window.document.getElementById(\"goBack\").submit()");
	}

	public void backToApp(View v) {
		super.onBackPressed();
	}

	/**
	 * Submits the page's refresh form; the View is not used, so onPostExecute can pass null.
	 */
	public void refreshPage(View v) {
		webView.loadUrl("javascript:window.document.getElementById(\"refresh\").submit()");
	}

	public void back(View v) {
		webView.loadUrl("javascript:window.document.getElementById(\"goBack\").submit()");
	}

	/**
	 * Each upload call from the page keeps profileId plus one matching id, then opens a chooser
	 * for any openable image with its own request code, which onActivityResult maps back to an
	 * upload path.
	 */
	@JavascriptInterface
	public void uploadMarketImg(int profileId, int marketId) {
		System.out.println("uploadPersonalMsgImg: " + profileId + " " + marketId);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		pup_profileId = profileId;
		pup_marketId = marketId;
		Intent ci = Intent.createChooser(intent, "Foto ausw\u00e4hlen");
		startActivityForResult(ci, REQUEST_CODE_MARKET_UPLOAD);
	}

	@JavascriptInterface
	public void uploadPersonalMsgImg(int profileId, int partnerId) {
		System.out.println("uploadPersonalMsgImg: " + profileId + " " + partnerId);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		pup_profileId = profileId;
		pup_partnerId = partnerId;
		Intent ci = Intent.createChooser(intent, "Foto ausw\u00e4hlen");
		startActivityForResult(ci, REQUEST_CODE_PERSONAL_UPLOAD);
	}

	@JavascriptInterface
	public void uploadQuestionImg(int profileId, int questionId) {
		System.out.println("uploadQuestionImg: " + profileId + " " + questionId);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		pup_profileId = profileId;
		pup_questionId = questionId;
		Intent ci = Intent.createChooser(intent, "Foto ausw\u00e4hlen");
		startActivityForResult(ci, REQUEST_CODE_QUESTION_UPLOAD);
	}

	@JavascriptInterface
	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@JavascriptInterface
	public void uploadProfileImg(int profileId) {
		System.out.println("uploadProfileImg: " + profileId);
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		pup_profileId = profileId;
		Intent ci = Intent.createChooser(intent, "Profilfoto ausw\u00e4hlen");
		startActivityForResult(ci, REQUEST_CODE_PROFILE_UPLOAD);
	}

	/**
	 * These codes tell onActivityResult which kind of upload a chooser result belongs to, so they
	 * must stay distinct.
	 */
	private static final int REQUEST_CODE_QUESTION_UPLOAD = 1;
	private static final int REQUEST_CODE_PROFILE_UPLOAD = 2;
	private static final int REQUEST_CODE_PERSONAL_UPLOAD = 3;
	private static final int REQUEST_CODE_MARKET_UPLOAD = 4;

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Cancelled picks do nothing. The upload runs off the main thread because Android forbids
		// network access on it.
		if (resultCode == Activity.RESULT_OK) {
			AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
				@Override
				protected Integer doInBackground(Integer... params) {
					// Stays -1 when opening, copying or reading the response throws, so the toast
					// then reports -1. An unmatched request code leaves only the base path. For
					// example, a question pick with profile 7 and question 3 posts to the base
					// path plus question/7/3.
					int result = -1;
					String urlStr = "http://community.example:8080/DWC/ws/pictureservice/";
					if (requestCode == CommunityActivity.REQUEST_CODE_QUESTION_UPLOAD) {
						urlStr += "question/" + pup_profileId + "/" + pup_questionId;
					} else if (requestCode == CommunityActivity.REQUEST_CODE_PROFILE_UPLOAD) {
						urlStr += "profile/" + pup_profileId;
					} else if (requestCode == CommunityActivity.REQUEST_CODE_PERSONAL_UPLOAD) {
						urlStr += "personal/" + pup_profileId + "/" + pup_partnerId;
					} else if (requestCode == CommunityActivity.REQUEST_CODE_MARKET_UPLOAD) {
						urlStr += "market/" + pup_profileId + "/" + pup_marketId;
					}
					try {
						URL url = new URL(urlStr);
						HttpURLConnection con = (HttpURLConnection) url.openConnection();
						con.setRequestMethod("POST");
						con.setUseCaches(false);
						con.setDoInput(false);
						con.setDoOutput(true);
						con.setRequestProperty("accept", "application/json");
						con.setRequestProperty("content-type", "application/json");
						OutputStream output = con.getOutputStream();
						InputStream input = getContentResolver().openInputStream(data.getData());
						// The picked content is copied in 1024-byte chunks until read returns -1;
						// the finally block closes both streams even when a write fails.
						try {
							byte[] buffer = new byte[1024];
							while (true) {
								int length = input.read(buffer);
								if (length == -1)
									break;
								output.write(buffer, 0, length);
							}
						} finally {
							input.close();
							output.close();
						}
						// Asking for the response code completes the request and returns the
						// server's HTTP status.
						result = con.getResponseCode();
						con.disconnect();
						info("Response code: " + result);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return result;
				}

				@Override
				protected void onPostExecute(Integer result) {
					super.onPostExecute(result);
					// Only status 200 counts as success; the page's refresh form is submitted in
					// either case.
					if (result == 200) {
						Toast.makeText(CommunityActivity.this, "Upload erfolgreich", Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(CommunityActivity.this, "Upload nicht erfolgreich: " + result, Toast.LENGTH_LONG)
						        .show();
					}
					refreshPage(null);
				}
			};
			task.execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasDonated() {
		// Scans every installed package, including ones flagged as uninstalled, for one fixed
		// package name. onResume calls it each time, so the ad hides on the first resume after
		// that package is installed.
		List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (ApplicationInfo info : apps) {
			if ("com.valdatix.jumpfull".equals(info.packageName)) {
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		adView.pause();
	}
	
	@Override
	public void onDestroy() {
		// The ad view is destroyed before the activity itself is torn down.
		adView.destroy();
		super.onDestroy();
	}
	
	public void info(String s) {
		Log.i("DWC", s);
	}

	public void error(String s) {
		Log.e("DWC", s);
	}

	protected String getId() {
		return UniqueIDGenerator.getUniqueId(this);
	}

}

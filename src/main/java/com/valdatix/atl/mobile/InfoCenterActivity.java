/*
 * Shows a weather map or warning image picked from a spinner, with an ad banner that is hidden
 * when one particular other app is installed. Each spinner choice maps to a string array from
 * Constants whose third entry is the image URL and whose first two entries form the caption. The
 * listener builds a small HTML page from these and loads it into the WebView. A WebViewClient
 * keeps link loading inside the WebView and swaps in a fixed error page when loading fails. The ad
 * view follows the activity's resume, pause and destroy calls.
 */
package com.valdatix.atl.mobile;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valdatix.atl.mobile.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InfoCenterActivity extends Activity implements Constants {

	private Spinner content;
	private WebView webView;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_center);

		adView = (AdView) findViewById(R.id.adView);

		content = (Spinner) findViewById(R.id.infocenter_content);
		content.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				String[] arr = null;
				// Positions 0 to 3 pick fixed arrays, and any other position falls back to the
				// first one.
				switch (pos) {
				case 0:
					arr = INFOCENTER_WARN_EU;
					break;
				case 1:
					arr = INFOCENTER_WARN_DE;
					break;
				case 2:
					arr = INFOCENTER_SAT_EU;
					break;
				case 3:
					arr = INFOCENTER_MAP_US;
					break;
				default:
					arr = INFOCENTER_WARN_EU;
					break;
				}
				StringBuilder html = new StringBuilder();
				if (arr != null) {
					String url = arr[2];

					// Only the first '[' and the first ']' are used, and a URL without both is
					// loaded unchanged.
					int indexFrom = url.indexOf("[");
					int indexTo = url.indexOf("]");

					// a "[pattern]" part of the url is replaced by the current date in that format
					if (indexFrom > -1 && indexTo > -1) {
						// The snippet keeps its brackets so the replace below removes them too;
						// for example, a URL holding [HH] at 14 o'clock gets 14 in its place. The
						// German locale decides any month or day names the pattern produces.
						String snipped = url.substring(indexFrom, indexTo + 1);
						String pattern = snipped.replace("[", "").replace("]", "");

						SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.GERMAN);
						pattern = df.format(new Date());
						url = url.replace(snipped, pattern);
					}

					html.append("<html>");
					html.append("<head></head><body>");
					html.append("<img src='" + url + "' />");
					html.append("<br><br>");
					html.append(arr[0]);
					html.append(" - ");
					html.append(arr[1]);
					html.append("</body></html>");
				}
				// A null encoding means the data is not base64, and the charset is carried in the
				// MIME type.
				webView.loadData(html.toString(), "text/html; charset=UTF-8", null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		webView = (WebView) findViewById(R.id.infocenter_webView);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView follow links itself instead of handing them to
				// another app.
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// The failed page is replaced by a fixed German notice, built anew each time an
				// error arrives.
				super.onReceivedError(view, errorCode, description, failingUrl);
				StringBuilder fehler = new StringBuilder();
				fehler.append("<html><head>");
				fehler.append("<title>Die Community</title>");
				fehler.append("<style type=\"text/css\">");
				fehler.append("body { padding: 20px; margin: 2px; font: 1.0em Tahoma, Arial, sans-serif; background: #F5A9F2; color: #2b2b2b; }");
				fehler.append("</style>");
				fehler.append("</head><body>");
				fehler.append("<h2>Huch, das sollte nicht passieren</h2>");
				fehler.append("<h3>Wie es scheint wechseln wir gerade unserem Server die Windeln und sind sicher gleich wieder für dich da.<br><br>");
				fehler.append("oder (noch besser) verwende die \"Supportanfrage\" Funktion aus dem Menü.<br><br><br>");
				fehler.append("Vielen Dank,<br>");
				fehler.append("<i>Jonas</i>");
				fehler.append("</body></html>");
				// Not loadData: the '#' of the colour would cut the page off there.
				webView.loadDataWithBaseURL(null, fehler.toString(), "text/html; charset=UTF-8", "UTF-8", null);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume returns the spinner to its first entry.
		content.setSelection(0);

		// When the other app is found, the banner is hidden and no ad is requested; otherwise a
		// fresh ad request is made on every resume.
		if (hasDonated()) {
			adView.setVisibility(View.GONE);
		} else {
			adView.resume();
			adView.setVisibility(View.VISIBLE);
			adView.loadAd(new AdRequest.Builder().build());
		}
	}

	/**
	 * Scans every installed application for one fixed package name and returns true on the first
	 * match. GET_UNINSTALLED_PACKAGES also counts apps removed with their data kept.
	 */
	private boolean hasDonated() {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> lai = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (ApplicationInfo ai : lai) {
			if ("com.valdatix.jumpfull".equals(ai.packageName)) {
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
		// The ad view is destroyed before the superclass teardown.
		adView.destroy();
		super.onDestroy();
	}
}

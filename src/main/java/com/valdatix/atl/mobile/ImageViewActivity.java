/*
 * Shows one server image, chosen by the integer "id" extra, in a black WebView. The page is built
 * as an HTML string whose script switches the image between a rotated and an unrotated style on
 * each tap, and is then loaded as data.
 */
package com.valdatix.atl.mobile;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ImageViewActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.BLACK);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		// A missing extra gives -1, which is still put into the query string as ID=-1.
		int id = getIntent().getIntExtra("id", -1);
		String url = "http://images.example:7979/AndroidServices/ImageView?ID=" + id;

		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<style>");
		sb.append(".r0 { transform: rotate(0deg); width:100%; }");
		sb.append(".r90 { transform: rotate(90deg); height:100%; }");
		sb.append("</style>");
		sb.append("<script>");
		// rot() flips the image's class, so taps alternate between r90, the start state set on the
		// img tag, and r0, the full-width unrotated view.
		sb.append("   var rot = function() {");
		sb.append("       var elem = document.getElementById('image');");
		sb.append("       if (elem.className == 'r0') {");
		sb.append("           elem.className = 'r90';");
		sb.append("       } else {");
		sb.append("           elem.className = 'r0';");
		sb.append("       }");
		sb.append("   };");
		sb.append("</script>");
		sb.append("<body bgcolor='#000000'><img id='image' src='" + url + "' class='r90' onclick='rot()'></body>");
		sb.append("</html>");
		String site = sb.toString();

		// Not loadData: the page is no URL-encoded data, and its '#' would cut it off there.
		webView.loadDataWithBaseURL(null, site, "text/html", "UTF-8", null);
	}

	/**
	 * Closes the viewer the same way as the back key.
	 */
	public void closeView(View view) {
		onBackPressed();
	}
}

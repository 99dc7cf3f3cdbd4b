/*
 * Shows the app's help screen: onCreate inflates a layout holding a WebView and loads into it the
 * HTML that readHelp builds. readHelp reads the raw help resource line by line, then hands the
 * text to StringUtils.populateResourceString along with the app name, the configured server login
 * URL and the feedback URL. closeStream then closes the reader whatever the outcome.
 */
package com.quavevex.activities;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenrivio.mss.ui.MMSBaseActivity;
import com.quavevex.R;
import com.quavevex.dataStorage.ConfigManager;
import com.quavevex.utils.StringUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

// Activity displays ws help.
public class HelpActivity extends MMSBaseActivity{
	private final static String TAG = "HelpActivity";
	
	// Loads the help page from raw resources and populates the place holders with app name, portal url and feedback url.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.help_view);
        
        WebView myWebView = (WebView) findViewById(R.id.helpWebView);
        // The HTML is passed in as a string rather than loaded by URL, so the page shows the text
        // after the values are filled in.
        myWebView.loadDataWithBaseURL("about:blank", readHelp(this.getApplicationContext()).toString(), "text/html", "UTF-8", null);
    }
	
	// Utility method to populate html with application specific attributes from resources.
	private String readHelp(Context context) {
		BufferedReader bufReader = null;
		try {
			bufReader = new BufferedReader(
					new InputStreamReader(getResources().openRawResource(R.raw.help)));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = bufReader.readLine()) != null) {
				// readLine strips line terminators, so a newline is appended after each line to
				// keep the HTML's line structure.
				sb.append(line).append('\n');
			}
			String html = sb.toString();
			String sCompanyName = context.getString(R.string.ws_app_name);
			String sPortalUrl = ConfigManager.getInstance(context).getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
			String sFeedbackUrl = context.getString(R.string.ws_feedback_url);
			
			return StringUtils.populateResourceString(html, new String[] { sCompanyName, sPortalUrl, sFeedbackUrl });
		} catch (IOException e) {
			// On a read failure the page is shown empty instead of the exception reaching
			// onCreate; the finally block still closes the reader.
			return "";
		} finally {
			closeStream(bufReader);
		}
	} 
	
    /**
     * Close failures are ignored, and a null stream, left when the reader was never built, is
     * skipped.
     */
    private void closeStream(Closeable stream) {
    	if (stream != null) {
    		try {
    			stream.close();
    		} catch (IOException e) {
    		}
    	}
    }
}

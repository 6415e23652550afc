/*
 * Displays an HTML message taken from the msg_content extra of the current intent, including
 * images fetched over HTTP. setContent hands the markup to ContentParser, which parses it in the
 * background. Html.fromHtml calls getDrawable for each img tag, and getDrawable waits on an
 * ImageDownloader before sizing the image. The parsed text is placed in the TextView in
 * onPostExecute, on the main thread. createIntent builds a single-top intent, so a new message for
 * a visible screen arrives through onNewIntent, which swaps in the new intent before re-rendering.
 */
package es.dravaza.conanmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import es.dravaza.conanmobile.common.ComLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MessageDisplayerActivity extends Activity implements ImageGetter{
	public static final String CONTENT = "msg_content";
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_displayer);
		setContent();
		// Greater than GINGERBREAD_MR1 means HONEYCOMB or later, so exactly one branch runs on
		// every version: the action bar is cleared on newer versions and the custom title layout
		// is set on older ones.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getActionBar().setSubtitle("");
			getActionBar().setTitle("");
			getActionBar().setDisplayShowTitleEnabled(false);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.action_bar_disabled);
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent in setContent would still return the first intent and show
		// the old message.
		setIntent(intent);
		setContent();
	}
	
	private void setContent() {
		String message = getIntent().getStringExtra(CONTENT);
		// A missing extra clears the view instead of keeping the previous message.
		if(message==null) {
			((TextView) findViewById(R.id.message_content)).setText("");
		} else {
			// The markup is parsed, and its images fetched, off the main thread.
			new ContentParser().execute(message);
		}
	}
	
	public void close(final View v) {
		onBackPressed();
	}
	
	public static Intent createIntent(String contentString, Context context) {
		Intent intent = new Intent(context, MessageDisplayerActivity.class);
		intent.putExtra(CONTENT, contentString);
		// NEW_TASK lets a non-activity context such as a receiver start this screen. SINGLE_TOP
		// routes a repeat launch to onNewIntent when this screen is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * Converts using the display density. For example, 40 dip at density 1.5 gives 60 px, and the
	 * cast truncates any fraction.
	 */
	private int dipToPixels(float dip) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	@Override
	public Drawable getDrawable(String source) {
		try{
			ImageDownloader dowloader = new ImageDownloader();
			// get() blocks the calling thread, here the one parsing the HTML, until the download
			// ends; the download runs on the pool, as the parsing holds the serial executor. Any
			// failure, including a null drawable, is logged and null is returned.
			Drawable resultado = dowloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(source)).get();
			// The bitmap's intrinsic pixel size is treated as dips. A 50×30 image on a density 2.0
			// screen gets bounds of 100×60.
			resultado.setBounds(0,0,dipToPixels(resultado.getIntrinsicWidth()),dipToPixels(resultado.getIntrinsicHeight()));
			return resultado;
		}catch(Exception e){
			ComLog.e(MessageDisplayerActivity.class.getSimpleName(), "Error obteniendo imagen", e);
			return null;
		}
	}

	private class ContentParser extends AsyncTask<String, Void, Spanned> {

		@Override
		protected Spanned doInBackground(String... message) {
			return Html.fromHtml(message[0], MessageDisplayerActivity.this, null);
		}

		@Override
		protected void onPostExecute(Spanned content) {
			((TextView) findViewById(R.id.message_content)).setText(content);
			((TextView) findViewById(R.id.message_content)).setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private class ImageDownloader extends AsyncTask<URL, String, Drawable> {

		@Override
		protected Drawable doInBackground(URL... uris){
			// With no URL there is nothing to fetch, so the result is null.
			if(uris==null||uris.length==0) {
				return null;
			}
			InputStream in = null;
			HttpURLConnection conn = null;
			Drawable retrievedImage = null;
			try {
				conn=(HttpURLConnection) uris[0].openConnection();
				conn.setDoInput(true);
				conn.connect();
				in= conn.getInputStream();
				retrievedImage = BitmapDrawable.createFromStream(in,uris[0].getFile());
			} catch (IOException e1) {
				ComLog.e("MessageDisplayerActivity", "Error recibiendo mensaje GCM", e1);
			} finally {
				// The stream and the connection are released whether or not decoding succeeded. A
				// failure to close is only logged.
				try {
					if(in!=null) {
						in.close();
					}
				} catch (IOException e) {
					ComLog.e(ImageDownloader.class.getSimpleName(), "Error cerrando streams");
				}
				if(conn!=null){
					conn.disconnect();
				}
			}
			// This is null after an IOException.
			return retrievedImage;
		}
	}
}

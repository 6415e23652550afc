package es.dravaza.conanmobile;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Actividad para las pantallas con las licencias de liberías CC y SW libre.
 *
 *
 */
public class LicenseActivity extends Activity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license_activity);
		// Callers must pass the license text as HTML under the "License" extra. Without extras,
		// params is null and the getString call below throws.
		Bundle params = getIntent().getExtras();
		setTitle(R.string.title_preferences_license);
		((TextView) findViewById(R.id.license_text)).setText(Html.fromHtml(params.getString("License")));
		((TextView) findViewById(R.id.license_text)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Cierra la actividad.
	 *
	 * @param v
	 *            Vista que lanza el cerrado de la actividad.
	 */
	public void dismiss(final View v) {
			// Same as the back key.
			onBackPressed();
	}

}

package es.dravaza.conanmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import es.dravaza.conanmobile.common.ComLog;

/**
 * Actividad de acerca de. Muestra la información de versión y los enlaces
 * del producto.
 */
public class AboutActivity extends Activity {
	/**
	 * Tag passed to ComLog for every entry written by this screen.
	 */
	private static final String LOGTAG = "AboutActivity";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		printVersionInfo((TextView) findViewById(R.id.version_info));
		formatHTMLLink((TextView) findViewById(R.id.visit_webpage));
		formatHTMLLink((TextView) findViewById(R.id.visit_osi));
		formatHTMLLink((TextView) findViewById(R.id.email_suggestions));
	}

	/**
	 * Imprime la información del número de versión.
	 *
	 * @param versionView
	 *            Vista que muestra el número de versión final y el número de
	 *            desarrollo interno.
	 */
	private void printVersionInfo(final TextView versionView) {
		try {
			// Fills the two placeholders of R.string.version_info with versionName first and
			// versionCode second. The package info is fetched once for each argument.
			versionView.setText(getString(R.string.version_info,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the view keeps its layout text and only a log entry is written.
			ComLog.wtf(LOGTAG, "No hay versión de conanmobile!" +e);
		}
	}

	/**
	 * Presenta un campo de texto que contiene enlaces HTML.
	 *
	 * @param tv
	 *            TextView que contiene los enlaces HTML.
	 */
	private void formatHTMLLink(final TextView tv) {
		// The layout text is parsed again as HTML, so link tags belong in the string resource.
		// LinkMovementMethod is what makes the resulting spans tappable.
		tv.setText(Html.fromHtml(tv.getText().toString()));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Cierra la actividad.
	 *
	 * @param v
	 *            Vista que lanza el cerrado de la actividad.
	 */
	public void dismiss(final View v) {
		// Same path as the back key, so closing goes through the normal back handling.
		onBackPressed();
	}

	/**
	 * Lanza los intents correspondientes a los clicks realizados en
	 * los botones de la seccion de seguimiento
	 *
	 * @param v
	 *            Vista pulsada.
	 */
	public void visit(final View v) {
		// Only the twitter, facebook and gplus buttons map to a URL string resource.
		final Intent visitUrl = new Intent(Intent.ACTION_VIEW);
		switch(v.getId()) {
		case R.id.visit_twitter:
			visitUrl.setData(Uri.parse(getString(R.string.social_twitter)));
			break;
		case R.id.visit_facebook:
			visitUrl.setData(Uri.parse(getString(R.string.social_facebook)));
			break;
		case R.id.visit_gplus:
			visitUrl.setData(Uri.parse(getString(R.string.social_gplus)));
			break;
		default:
			ComLog.wtf(LOGTAG, "No se encuentra sitio social");
		}
		startActivity(visitUrl);
	}
}

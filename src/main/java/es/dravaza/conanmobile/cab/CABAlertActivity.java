/*
 * Shows the threats found for the current network's IP, built from the ResponseBean passed in the
 * intent. createIntent packs the bean under the data key, and both onCreate and onNewIntent read
 * it back and call prepareView. prepareView fills in the IP and renders HTML made of a header, one
 * line per evidence and a footer. Buttons either close the screen or open ConanMobileActivity
 * asking it to jump to the service view.
 */
package es.dravaza.conanmobile.cab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import es.dravaza.conanmobile.ConanMobileActivity;
import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.beans.ResponseBean;

import java.net.URL;

public class CABAlertActivity extends Activity {
    private static final String KEY_DATA = "data";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this runs before prepareView
        // calls setContentView; the icon itself can only be assigned afterwards.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        super.onCreate(savedInstanceState);

        ResponseBean data = (ResponseBean) getIntent().getExtras().get(KEY_DATA);

        prepareView(data);

		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				R.drawable.ic_launcher);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return the new bean, so a repeated alert
        // redraws with the latest reply instead of the first.
        setIntent(intent);

        ResponseBean data = (ResponseBean) getIntent().getExtras().get(KEY_DATA);

        prepareView(data);
    }

    private void prepareView(ResponseBean data) {
        String header = getString(R.string.cab_notif_header);
        String footer = getString(R.string.cab_notif_threat);
        String body = createNotifBody(data);

        View view = getLayoutInflater().inflate(R.layout.activity_cab, null);
        String ip = data.getIp();
        TextView ipTextView = (TextView) view
                .findViewById(R.id.ip_addr);
        ipTextView.setText(getString(R.string.cab_notif_ip_addr, ip));

        TextView content = (TextView) view
                .findViewById(R.id.content);
        content.setMovementMethod(LinkMovementMethod.getInstance());

        Spanned data2 = Html.fromHtml(header + body + footer);
        content.setText(data2);
        setContentView(view);
    }

    public void close(View v) {
        finish();
    }

    public void goCOM (View v) {
        Intent serviceIntent = new Intent(this, ConanMobileActivity.class);
        serviceIntent.putExtra("jump_to_service", true);
        startActivity(serviceIntent);
        finish();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a non-activity
     * context; NetworkCheckerService passes true.
     */
    public static Intent createIntent(Context c, ResponseBean data, boolean newTask) {
        Intent ret = new Intent(c, CABAlertActivity.class);
        ret.putExtra(KEY_DATA, data);
        if (newTask) ret.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return ret;
    }

    /**
     * Expects a non-null evidence list; the service only shows the alert when hasEvidences is
     * true. Names and links are HTML-encoded before going into the string resources, so their
     * characters cannot alter the markup.
     */
    private String createNotifBody(ResponseBean data) {
        StringBuffer buffer = new StringBuffer();
        for (ResponseBean.Evidence evidence : data.getEvidences()) {

            URL url = safeCreateUrlString(evidence.getDescriptionUrl());
            if (evidence.hasInfo() && url != null) {
                buffer.append(getString(
                        R.string.cab_notif_threat_name_info, htmlText(evidence.getName()),
                        htmlText(url.toString()), htmlText(url.getHost())));
            } else {
                buffer.append(getString(R.string.cab_notif_threat_name, htmlText(evidence.getName())));
            }
        }

        return buffer.toString();
    }
    
    private URL safeCreateUrlString(String urlStr) {
    	if (urlStr == null) {
    		return null;
    	}
    	
    	URL ret = urlIsOk(urlStr);
    	if (ret != null) {
    		return ret;
    	}
    	
    	ret = urlIsOk("https://" + urlStr);
    	if (ret != null) {
    		return ret;
    	}
    	
    	return null;
    }
    
    private String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private URL urlIsOk(String urlStr) {
    	try {
			return new URL(urlStr);
		} catch (Exception e) {
			return null;
		}
    }
}

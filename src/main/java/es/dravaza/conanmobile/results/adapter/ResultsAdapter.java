/*
 * Supplies the five fixed rows of a results summary list, each a Group holding a title, a
 * description and an icon from resources. A caller passes in the latest status descriptors through
 * update, which stores them and asks the list to redraw. getView then binds each row and, for the
 * first two rows only, may replace the default description with text chosen from the descriptor
 * whose id matches. Until update has been called, the status list is null and every row keeps its
 * default text.
 */
package es.dravaza.conanmobile.results.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.bean.Group;
import es.dravaza.conanmobile.common.provider.BriefStatusDescriptor;
import es.dravaza.conanmobile.common.views.MyTextView;
import es.dravaza.conanmobile.results.ResultFragment;
import es.dravaza.conanmobile.securityprofile.SettingsFragment;

import java.util.List;

public class ResultsAdapter extends BaseAdapter {

    private final transient Context context;
    /**
     * Null until the first update call; getView checks this before any lookup because
     * getDescriptor iterates it without a null check.
     */
    private transient List<BriefStatusDescriptor> status;

    public ResultsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Replaces the whole list rather than merging it, so a descriptor missing from s stops
     * affecting its row on the next redraw.
     */
    public void update(List<BriefStatusDescriptor> s) {
        status = s;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        // Fixed at five to match cases 0 to 4 in getItem, whose default branch returns null; the
        // two must change together.
        return 5;
    }

    @Override
    public Object getItem(int location) {
        // Each call builds a new Group from resources, so nothing is cached between calls.
        Object result;

        switch (location) {
            case 0:
                result = new Group(context.getString(R.string.settings_category_title),
                        context.getString(R.string.profile_header_ok),
                        context.getResources().getDrawable(R.drawable.config));
                break;

            case 1:
                result = new Group(context.getString(R.string.results_apps_header), context.getString(R.string.results_apps_message_good), context.getResources().getDrawable(R.drawable.aplicaciones));
                break;

            case 2:
                // VERSION_CODES.R is API 30, so API 30 or higher shows the Android 11/12
                // description and API 29 or lower shows the general one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    result = new Group(context.getString(R.string.permissions_category_title),
                            context.getString(R.string.perms_desc_android_11_12),
                            context.getResources().getDrawable(R.drawable.permisos));
                } else {
                    result = new Group(context.getString(R.string.permissions_category_title),
                            context.getString(R.string.perms_desc),
                            context.getResources().getDrawable(R.drawable.permisos));
                }

                break;

            case 3:
                // Empty description; getView only replaces the texts of rows 0 and 1, so this row
                // stays blank.
                result = new Group(context.getString(R.string.results_monitoring_header), "", context.getResources().getDrawable(R.drawable.monitor));
                break;

            case 4:
                result = new Group(context.getString(R.string.osi_title), context.getString(R.string.osi_short_subtitle), context.getResources().getDrawable(R.drawable.logo_osi_redux));
                break;

            default:
                result = null;
        }

        return result;
    }

    @Override
    public long getItemId(int location) {
        // The position doubles as the id because the rows never change order.
        return location;
    }

    @Override
    public View getView(int location, View reuseView, ViewGroup parent) {
        View view;
        if (reuseView != null) { // recuerdo si hay
            view = reuseView;
        } else {
            final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only reached when there is no view to recycle; a recycled view keeps its old texts
            // until they are overwritten below.
            view = inflater.inflate(R.layout.element_smallicon_title_subtitle, null);
        }
        final Group o = (Group)getItem(location);
        final ImageView image = view.findViewById(R.id.icon);
        final MyTextView title = view.findViewById(R.id.title);
        final MyTextView description = view.findViewById(R.id.subtitle);
        image.setImageDrawable(o.getGroupIcon());
        title.setText(Html.fromHtml(o.getGroupName()));
        // Default texts are set on every call, so a recycled view never keeps the status text of
        // the row it came from; the checks below only override them.
        description.setText(Html.fromHtml(o.getGroupDesc()));
        // Reads the descriptor SettingsFragment stores as RESULT_SQLITE_ID. The strings
        // "danger", "attention" and "clean" must match what it writes. Any other status keeps the
        // default text.
        if (location == 0 && status != null) {
            final BriefStatusDescriptor security = getDescriptor(SettingsFragment.RESULT_SQLITE_ID);
            if (security != null) {
                if ("danger".equals(security.getStatus())) {
                    description.setText(Html.fromHtml(context.getString(R.string.profile_header_danger)));
                }
                if ("attention".equals(security.getStatus())) {
                    description.setText(Html.fromHtml(context.getString(R.string.profile_header_attention)));
                }
                if ("clean".equals(security.getStatus())) {
                    description.setText(Html.fromHtml(context.getString(R.string.profile_header_ok)));
                }
            }
        } else if (location == 1 && status != null) {
            final BriefStatusDescriptor apps = getDescriptor(ResultFragment.APPS_TRANSITIONAL_ID);
            if (apps != null) {
                // On Android 11 and later, this text is shown whenever the apps descriptor exists,
                // whatever its status.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    description.setText(Html.fromHtml(context.getString(R.string.apps_header_danger_android_11_12)));
                } else if ("danger".equals(apps.getStatus()))
                    description.setText(Html.fromHtml(context.getString(R.string.apps_header_danger)));
                else if ("pending".equals(apps.getStatus()))
                    description.setText(Html.fromHtml(context.getString(R.string.results_apps_message_connerror)));
                else {
                    // Reached for "clean", for any other string and for a null status, because
                    // each equals call is made on the constant.
                    description.setText(Html.fromHtml(context.getString(R.string.apps_header_noproblems)));
                }
            }
        }

        return view;
    }

    /**
     * Linear scan that returns the first descriptor with the given id, or null when none matches;
     * later duplicates are ignored. Callers must make sure status is non-null first.
     */
    private BriefStatusDescriptor getDescriptor(int id) {
        for (BriefStatusDescriptor s : status) {
            if (s.getId() == id) {
                return s;
            }
        }
        return null;
    }
}

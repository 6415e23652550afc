package es.dravaza.conanmobile.osi_recommendations;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.HelpableContent;
import es.dravaza.conanmobile.osi_recommendations.parsers.ItemBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that contain the OSI recommendations.
 * 
 */
public class OSIRecommendationsFragment extends ListFragment implements HelpableContent,
        LoaderManager.LoaderCallbacks<List<ItemBean>>
{

    @Override
    public Loader<List<ItemBean>> onCreateLoader(int id, Bundle bundle)
    {
        // id and bundle are ignored; this fragment uses a single loader.
        return new OSIRecommendationsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<ItemBean>> loader, List<ItemBean> items)
    {
        // items is null when the loader caught an error while reading or parsing; the list is then
        // empty.
        ViewAdapter viewAdapter = new ViewAdapter(getActivity(),
                R.layout.element_article_view, items == null ? new ArrayList<ItemBean>() : items);
        setListAdapter(viewAdapter);
        // The adapter also handles row clicks by opening the item's link.
        getListView().setOnItemClickListener(viewAdapter);
    }

    @Override
    public void onLoaderReset(Loader<List<ItemBean>> loader)
    {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        LoaderManager lm = getLoaderManager();
        // Loader id 0 must match getLoader(0) in onResume. initLoader reuses an existing loader
        // across configuration changes.
        lm.initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_osi, container, false);
    }

    @Override
    public void onResume()
    {
        // Reloads the asset on every resume, even when data is already loaded. It depends on
        // onActivityCreated having created loader 0 first.
        getLoaderManager().getLoader(0).forceLoad();
        super.onResume();
    }

    @Override
    public View createHelpDialogContent(Context ctx)
    {
        TextView content = (TextView) LayoutInflater.from(ctx).inflate(R.layout.element_simple_textview, null);
        content.setText(Html.fromHtml(ctx.getString(R.string.dialog_osi)));
        return content;
    }

    /**
     * ViewAdapter that has as data source a list of ItemBean objects
     * and opens the link of the clicked item.
     * 
     */
    private class ViewAdapter extends ArrayAdapter<ItemBean> implements
            AdapterView.OnItemClickListener
    {
        /**
         * The layout must contain a TextView with id title, which getView reads into the holder.
         */
        private final int resId;

        /**
         * Constructor.
         * 
         * @param context Context of the Activity
         * @param textViewResourceId Id of the ListElement
         * @param objects The data source.
         */
        public ViewAdapter(Context context, int textViewResourceId,
                List<ItemBean> objects)
        {
            super(context, textViewResourceId, objects);

            this.resId = textViewResourceId;
        }
        
        private String stripHtml(String aValue, Integer aLength)
        {
            if (aValue != null)
            {
                // fromHtml drops tags and decodes entities. For example, "<b>Tip</b> &amp; more"
                // becomes "Tip & more".
                aValue = Html.fromHtml(aValue).toString();
                aValue = safeTrim(aValue, aLength);
                return aValue;
            }
            // A null title yields null, which setText shows as empty text.
            return null;
        }
        
        private String safeTrim(String aValue, Integer aLength)
        {
            // A null length keeps the whole text. Otherwise the text is cut to at most aLength
            // characters, e.g. "Hello world" with 5 gives "Hello".
            if (aLength != null && aValue.length() > aLength)
            {
                aValue = aValue.substring(0, aLength);
            }
            return aValue;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row keeps its holder in the tag, so findViewById runs only once per
            // created row.
            if (convertView == null)
            {
                LayoutInflater vi;
                vi = (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(resId, null, false);
                ViewHolder holder = new ViewHolder(
                        (TextView) convertView.findViewById(R.id.title));
                convertView.setTag(holder);
            }

            ItemBean item = getItem(position);

            ViewHolder holder = (ViewHolder) convertView.getTag();
            
            // A null length means the title is never shortened.
            holder.getText().setText(stripHtml(item.getTitle(), null));
            
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id)
        {
            ItemBean ib = getItem(position);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The link is used as given. If no installed app handles the URI, startActivity throws
            // ActivityNotFoundException.
            intent.setData(Uri.parse(ib.getLink()));

            parent.getContext().startActivity(intent);
        }

    }

    /**
     * A Holder for the title of an ItemBean row so we can avoid
     * calling the findViewById when we need the elements.
     * 
     */
    private class ViewHolder
    {
        private final TextView text;

        /**
         * Constructor.
         * 
         * @param text The TextView for the title of the item.
         */
        public ViewHolder(TextView text)
        {
            this.text = text;
        }

        /**
         * @return the title TextView
         */
        public TextView getText()
        {
            return text;
        }
    }
}

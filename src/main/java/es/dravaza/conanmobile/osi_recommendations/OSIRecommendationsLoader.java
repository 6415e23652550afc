/*
 * Reads the recommendations feed from the app's assets on a background thread and parses it with
 * SAX into ItemBean objects. The asset name comes from the properties Environment.getProperties
 * supplies, under KEY_FEED_FILE. Any failure yields null, which OSIRecommendationsFragment shows
 * as an empty list.
 */
package es.dravaza.conanmobile.osi_recommendations;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.osi_recommendations.parsers.ItemBean;
import es.dravaza.conanmobile.osi_recommendations.parsers.OSIRecommendationsHandler;
import es.dravaza.conanmobile.utils.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Loader used for obtain the OSI recommendations from the assets folder.
 * 
 */
public class OSIRecommendationsLoader extends AsyncTaskLoader<List<ItemBean>>
{
    private static final String LOGTAG = "OSIRecommendationsLoader";
    private static final String KEY_FEED_FILE = "osi_recommendations.file";

    /**
     * Constructor.
     * 
     * @param context The context of the loader
     */
    public OSIRecommendationsLoader(Context context)
    {
        super(context);
    }

    @Override
    public List<ItemBean> loadInBackground()
    {
        InputStream feed = null;
        try
        {

            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness on, the parser hands the handler namespace URIs and local
            // names.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            OSIRecommendationsHandler handler = new OSIRecommendationsHandler();

            // The property value must name a file under assets; if opening it fails, the exception
            // lands in the catch below.
            feed = getContext().getAssets().open(
                    Environment.getProperties(getContext())
                            .getProperty(KEY_FEED_FILE));
            sp.parse(feed, handler);

            // This value is computed before the finally block closes feed.
            return handler.getItems();
        }
        catch (Exception e)
        {
            // Catching Exception covers parser setup, SAX and IO errors alike; each ends in the
            // null returned at the end.
            ComLog.wtf(LOGTAG,
                    "No se ha podido acceder al contenido de recomendaciones",
                    e);
        }
        finally
        {
            // feed is still null if the failure came before open, leaving nothing to close.
            if (feed != null)
            {
                try
                {
                    feed.close();
                }
                catch (IOException e)
                {
                    ComLog.e(LOGTAG, "No se ha podido cerrar el fichero de recomendaciones");
                }
            }
        }

        return null;
    }
}

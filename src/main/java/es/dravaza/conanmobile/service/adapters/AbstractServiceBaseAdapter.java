package es.dravaza.conanmobile.service.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseExpandableListAdapter;

import es.dravaza.conanmobile.service.bean.actions.LogAction;

import java.util.List;

/**
 * This class is an abstract implementation, isolating concerns for the methods that really needify them.
 * 
 */
public abstract class AbstractServiceBaseAdapter extends BaseExpandableListAdapter {

    private final transient Context context;

    /**
     * Replaces the whole dataset with the given actions. Each subclass keeps only the actions it
     * shows and calls notifyDataSetChanged itself.
     */
    public abstract void update( List<LogAction> newActions );


    /**
     * Constructor.
     * 
     * @param ctx Context used for resources and inflating views.
     */
    public AbstractServiceBaseAdapter( Context ctx ) {
        this.context = ctx;
    }


    protected Context getContext() {
        return this.context;
    }


    /**
     * The inflater is looked up from the stored context on every call and is not cached.
     */
    protected LayoutInflater getLayoutInflater() {
        return (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }
}

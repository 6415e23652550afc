/*
 * Loads named fonts from the app's assets once and caches them for reuse.
 */
package es.dravaza.conanmobile.common.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {

	
	private static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

	public static Typeface get(final Context c, final String name){
		// The lock makes the check and insert one step, so each font loads once.
		synchronized(CACHE){
			if(!CACHE.containsKey(name)){
				// The name "Roboto" maps to the asset path fonts/Roboto.ttf.
				final Typeface t = Typeface.createFromAsset(c.getAssets(), String.format("fonts/%s.ttf", name));
				CACHE.put(name, t);
			}
			return CACHE.get(name);
		}
	}
}

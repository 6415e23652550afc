/*
 * Resolves a list of package names into display descriptors (label, optional package name and
 * icon) on a background thread. Each one is posted to the adapter on the main thread, so the
 * dialog list grows one app at a time. The progress view appears as soon as the task is built and
 * is hidden when the task finishes or is cancelled.
 */
package es.dravaza.conanmobile.permissions.beans;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.adapters.AppsAdapterSimple;
import es.dravaza.conanmobile.common.bean.Group;
import es.dravaza.conanmobile.common.resolvers.StaticResolver;

public class SimpleAppsResolver extends AsyncTask<String, Integer, Long> {
	private final transient Context context;
	private final transient View progressView;
	private final transient AppsAdapterSimple adapter;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Contexto de la aplicación.
	 * @param adapter
	 *            Adaptador asociado.
	 * @param progressView
	 *            Rueda de progreso asociada.
	 */
	public SimpleAppsResolver(final Context context,
			final AppsAdapterSimple adapter, final View progressView) {
		super();
		this.context = context;
		this.adapter = adapter;
		this.progressView = progressView;
		if (progressView != null) {
			progressView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected Long doInBackground(final String... packages) {
		// Handling, si no hay params lo registramos y devolvemos -1.
		if (packages == null || packages.length == 0) {
			// With no packages the task returns -1, and onPostExecute still hides the progress
			// view.
			ComLog.wtf("Prueba",
					"Se ha llamado la AsyncTask con parámetros erróneos");
			return Long.valueOf(-1);
		}

		for (int jj = 0; jj < packages.length; jj++) {
			// Leemos la info del package.
			final Group descriptor = new Group(StaticResolver.packageLabel(
					context, packages[jj], false), StaticResolver
					.packageLabel(context, packages[jj], false).equals(
							packages[jj]) ? "" : packages[jj],
					StaticResolver.packageIcon(context, packages[jj]));

			// The adapter may only be changed on the main thread, so each descriptor is posted to
			// the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					adapter.addDescriptor(descriptor);
				}
			});

			// Cancellation is checked only after posting, so a descriptor already posted is still
			// added.
			if (isCancelled()) {
				break;
			}
		}
		return Long.valueOf(1);
	}

	protected void onCancelled() {
		super.onCancelled();
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onPostExecute(final Long result) {
		super.onPostExecute(result);
		if (progressView != null) {
			progressView.setVisibility(View.GONE);
		}
	}
}

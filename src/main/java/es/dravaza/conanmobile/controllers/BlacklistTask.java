/*
 * Downloads and installs the blacklist on a background thread and reports its progress.
 * onPreExecute broadcasts a status intent with status true and may show a progress dialog.
 * doInBackground sends the device identifiers and any stored hash, then hands the result to
 * processDownloadedFile. That method either records that the list is current or hashes, unpacks
 * and loads the new file. onPostExecute clears the job registered in Environment, broadcasts
 * status false and shows a toast on success. Progress flows from newStatus through publishProgress
 * to onProgressUpdate, which stores the status and percentage and refreshes the dialog.
 */
package es.dravaza.conanmobile.controllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.dravaza.conanmobile.R;
import es.dravaza.conanmobile.common.ComLog;
import es.dravaza.conanmobile.common.Progressable;
import es.dravaza.conanmobile.common.utils.GZUtil;
import es.dravaza.conanmobile.communication.controllers.CommunicationController;
import es.dravaza.conanmobile.communication.controllers.SimpleRESTController;
import es.dravaza.conanmobile.monitoring.io.BlacklistAccessFactory;
import es.dravaza.conanmobile.utils.Environment;
import es.dravaza.conanmobile.utils.HashUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Map;

public class BlacklistTask extends AsyncTask<String, Integer, String> implements Progressable {

    private static final String LOGTAG = "BlacklistTask";


    private transient Dialog dialog;

    /**
     * Index into the blacklist_update string array shown by the dialog.
     */
    private transient int statusId;

    private transient int progress;

    /**
     * Stays -1 unless a new blacklist was loaded and its hash stored, which sets it to 0 and
     * enables the success toast.
     */
    private transient int exitCode = -1;

    private final transient boolean isShowDialog;

    private final transient boolean showNotification;

    private final transient Context context;

    public BlacklistTask(Context context, boolean isShowDialog, boolean showNotification) {
        super();

        this.context = context;
        this.isShowDialog = isShowDialog;

        this.showNotification = showNotification;
    }

    /**
     * downloadedFile is either the literal "Up to date" (case ignored) or the path of the
     * downloaded archive. Each status id passed to newStatus is an index into the dialog's string
     * array, paired with a percentage.
     */
    private void processDownloadedFile(String downloadedFile, String cacheDir) {
        if (downloadedFile.equalsIgnoreCase("Up to date")) {
            newStatus(1, 100);
            Calendar fecha = Calendar.getInstance();
            // When the list is already current, only the check time is stored and the stored hash
            // is kept. exitCode stays -1, so no toast is shown.
            Environment.getBlacklistPreferences(context).edit().putLong(ServiceController.KEY_PREF_BLACKLIST_INFO, fecha.getTimeInMillis()).commit();
        } else {
            newStatus(4, 0);
            String checksum;
            try {
                // The hash is taken from the compressed download before unpacking. It is stored
                // only after createBlacklist succeeds, so the next request sends the hash of the
                // last archive that was actually applied.
                checksum = HashUtils.getSHA1Checksum(downloadedFile);
                String updateFile = GZUtil.unpack(downloadedFile, cacheDir);
                newStatus(5, 0);
                // A null unpack result counts as failure. createBlacklist receives this task as
                // its Progressable, so it can report progress through newStatus.
                if (null != updateFile && BlacklistAccessFactory.getPreferredInstance(context).createBlacklist(context, updateFile, this)) {
                    newStatus(6, 100);
                    exitCode = 0;
                    SharedPreferences shared = Environment.getBlacklistPreferences(context);
                    Calendar fecha = Calendar.getInstance();
                    // The hash and the update time are written together in one commit.
                    shared.edit().putString("hash", checksum)
                            .putLong(ServiceController.KEY_PREF_BLACKLIST_INFO, fecha.getTimeInMillis()).commit();
                } else {
                    newStatus(2, 100);
                }

            } catch (IOException e) {
                // An IOException from hashing or unpacking ends with failure status 2 at 100
                // percent.
                ComLog.wtf(LOGTAG, "No encuentro el fichero que acabo de descargar!");
                newStatus(2, 100);
            }
        }
    }

    @Override
    protected String doInBackground(String... arg) {


        exitCode = -1;
        // The timeout is read as a string property, so a missing or non-numeric value makes
        // parseInt throw.
        CommunicationController communicationClient = new SimpleRESTController(Integer.parseInt((String) Environment
                .getProperties(context).get("connectionTimeout")));
        Map<String, String> params = Environment.obtainDeviceIdentifier(context);
        // The stored hash is sent only when one exists. The first run sends none, which lets the
        // server return a full list.
        if (null != Environment.getBlacklistPreferences(context).getString("hash", null)) {
            params.put("blacklistHash", Environment.getBlacklistPreferences(context).getString("hash", null));
        }
        String downloadedFile = communicationClient.retrieveBlacklist(params,
                Environment.getProperties(context).getProperty("blacklist.file"), context.getCacheDir()
                        .getAbsolutePath(), this);

        // A null download result is reported as failure status 2, and nothing is stored.
        if (null == downloadedFile) {
            newStatus(2, 100);
        } else {
            processDownloadedFile(downloadedFile, context.getCacheDir().getAbsolutePath());
        }

        // The return value is always null. The outcome is carried by exitCode and by the published
        // statuses.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Clearing the registered job lets ServiceController.launchUpdateTask start another
        // update.
        Environment.setBlacklistUpdateJob(null);
        Intent statusIntent = new Intent("es.dravaza.conanmobile.BLACKLIST_STATUS");
        statusIntent.setPackage("es.dravaza.conanmobile");
        statusIntent.putExtra("status", false);
        context.sendBroadcast(statusIntent);
        // Keeps the final status on screen for one second before dismissing. This sleep runs on
        // the main thread.
        if (dialog != null && dialog.isShowing()) {
            try {
                Thread.sleep(1000);
                dialog.dismiss();
            } catch (InterruptedException e) {
                ComLog.e(LOGTAG, "Error descansando", e);
            }
        }
        ComLog.d(LOGTAG, "Actualización finalizada con exitcode " + exitCode);
        // The toast is shown only when notifications were requested and a new blacklist was
        // actually loaded.
        if (showNotification && exitCode == 0) {
            Toast.makeText(context, R.string.blacklist_updated_toast, Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(result);

    }

    /**
     * The neutral button only closes the dialog, and the task keeps running.
     */
    private Dialog initDialog(Context context) {
        return new AlertDialog.Builder(context).setCancelable(true)
                .setNeutralButton(R.string.blacklist_dialog_hide, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setTitle(R.string.blacklist_dialog_title)
                .setView(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_blacklist, null))
                .create();
    }

    @Override
    protected void onPreExecute() {
        Intent statusIntent = new Intent("es.dravaza.conanmobile.BLACKLIST_STATUS");
        statusIntent.setPackage("es.dravaza.conanmobile");
        statusIntent.putExtra("status", true);
        context.sendBroadcast(statusIntent);

        super.onPreExecute();
        // The dialog is shown after the status broadcast.
        if (isShowDialog) {
            showDialog(context);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is the status index and values[1] the percentage. A third value passed through
        // newStatus is ignored here.
        statusId = values[0];
        progress = values[1];
        if (dialog != null && dialog.isShowing()) {
            updateDialog();
        }
    }

    public void showDialog(Context context) {
        dialog = initDialog(context);
        dialog.show();
        // Fills the new dialog with the latest stored status, so a dialog opened in the middle of
        // a run shows current progress.
        updateDialog();
    }

    private void updateDialog() {
        TextView txt = (TextView) dialog.findViewById(R.id.estado);
        ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progreso);
        // statusId must be a valid index into the array, or this lookup throws.
        txt.setText(context.getResources().getStringArray(R.array.blacklist_update)[statusId]);
        pb.setProgress(progress);
    }

    @Override
    public void newStatus(int... integers) {
        // Only two or three values are forwarded to publishProgress. Any other count is logged and
        // dropped.
        if (integers.length == 2) {
            publishProgress(integers[0], integers[1]);
        } else if (integers.length == 3) {
            publishProgress(integers[0], integers[1], integers[2]);
        } else {
            ComLog.wtf(LOGTAG, "Progreso inválido");
        }
    }
}

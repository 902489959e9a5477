/*
 * Fetches a JSON version description on a background task, compares its versionCode with the
 * installed one, and reports to a listener on the main thread. When the server version is higher,
 * it shows a dialog whose update button opens the download URL in a browser. For optional updates,
 * the other button or a cancel calls back into SplashActivity to move on. Each checkForUpdate call
 * starts a new task but overwrites the one shared listener field.
 */
package com.java.homerosoftware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Must be an Activity for the dialog and a SplashActivity for the continue path. It is also
     * used for toasts and for starting the browser.
     */
    private Context context;
    private UpdateListener listener;

    public interface UpdateListener {
        void onUpdateCheckComplete(boolean updateAvailable);
        void onError(String error);
    }

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void checkForUpdate(UpdateListener listener) {
        this.listener = listener;
        // doInBackground runs on a worker thread; onPostExecute then runs on the main thread,
        // where dialogs and listener calls happen.
        new CheckUpdateTask().execute("https://updates.example/version.json");
    }

    private class CheckUpdateTask extends AsyncTask<String, Void, UpdateInfo> {
        /**
         * Set on the worker thread and read in onPostExecute whenever the result is null.
         */
        private String errorMessage = "";

        @Override
        protected UpdateInfo doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Ten seconds each for connecting and reading. A stalled server ends in an
                // exception and takes the error path.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);

                int responseCode = connection.getResponseCode();
                // Any other status, such as 404, becomes "Error HTTP: 404" and a null result.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                    StringBuilder jsonContent = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonContent.append(line);
                    }

                    JSONObject jsonObject = new JSONObject(jsonContent.toString());

                    UpdateInfo updateInfo = new UpdateInfo();
                    // All five keys are required with these types. A missing key or a mismatched
                    // type throws JSONException, which the catch below turns into an error.
                    updateInfo.versionCode = jsonObject.getInt("versionCode");
                    updateInfo.versionName = jsonObject.getString("versionName");
                    updateInfo.updateUrl = jsonObject.getString("update_url");
                    updateInfo.changelog = jsonObject.getString("changelog");
                    updateInfo.mandatory = jsonObject.getBoolean("mandatory");

                    reader.close();
                    inputStream.close();
                    connection.disconnect();

                    return updateInfo;
                } else {
                    errorMessage = "Error HTTP: " + responseCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, whether network, parsing or timeout, ends here, and the null return
                // signals the error.
                errorMessage = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(UpdateInfo updateInfo) {
            if (updateInfo != null) {
                int currentVersion = getCurrentVersionCode();
                Log.d("UpdateChecker", "Current: " + currentVersion + ", Server: " + updateInfo.versionCode);

                // With installed code 5, a server code of 6 shows the dialog, while 5 or 4 reports
                // no update.
                if (updateInfo.versionCode > currentVersion) {
                    showUpdateDialog(updateInfo);
                    // Notificamos que hay actualización disponible
                    if (listener != null) {
                        // The listener learns of the update as soon as the dialog is shown, not
                        // after the user chooses. Moving on is left to the dialog's buttons.
                        listener.onUpdateCheckComplete(true);
                    }
                } else {
                    // Notificamos que no hay actualizaciones
                    if (listener != null) {
                        listener.onUpdateCheckComplete(false);
                    }
                }
            } else {
                Log.e("UpdateChecker", "Error: " + errorMessage);
                if (listener != null) {
                    listener.onError(errorMessage);
                }
            }
        }
    }

    /**
     * Returns 0 when the package lookup fails, so any positive server code then counts as newer.
     */
    private int getCurrentVersionCode() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * If the context is not a live Activity this returns silently, yet the listener is still told
     * true.
     */
    private void showUpdateDialog(UpdateInfo updateInfo) {
        // Verificar que el contexto sea una Activity y no esté terminando
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Nueva versión disponible");

        String message = updateInfo.changelog + "\n\nVersión: " + updateInfo.versionName;
        builder.setMessage(message);

        builder.setPositiveButton("Actualizar", (dialog, which) -> {
            // Al hacer clic en Actualizar, abre la descarga
            downloadAndInstall(updateInfo.updateUrl);
        });

        // A mandatory update gets no dismiss option: only the update button, and the dialog cannot
        // be cancelled.
        if (!updateInfo.mandatory) {
            builder.setNegativeButton("Ahora no", (dialog, which) -> {
                // Al hacer clic en "Ahora no", continúa a MainActivity
                continueToMainActivity();
            });
            // Dismissing by back press or an outside tap goes on as "Ahora no" does.
            builder.setOnCancelListener(dialog -> continueToMainActivity());
            builder.setCancelable(true);
        } else {
            builder.setCancelable(false);
        }

        try {
            // Exceptions from show, such as a window that is no longer valid, are logged and
            // swallowed.
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for any other context type.
     */
    private void continueToMainActivity() {
        if (context instanceof SplashActivity) {
            ((SplashActivity) context).goToMainActivity();
        }
    }

    private void downloadAndInstall(String apkUrl) {
        // Mostrar mensaje de descarga
        Toast.makeText(context, "Descargando actualización...", Toast.LENGTH_SHORT).show();

        // Abrir en navegador
        openInBrowser(apkUrl);
    }

    private void openInBrowser(String apkUrl) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
            // Required when starting an activity from a non-Activity context.
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);

            // Mostrar mensaje adicional
            Toast.makeText(context, "La descarga se abrirá en tu navegador", Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error al abrir el enlace de descarga", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Filled by doInBackground from the JSON keys, with "update_url" mapped to updateUrl.
     */
    public static class UpdateInfo {
        public int versionCode;
        public String versionName;
        public String updateUrl;
        public String changelog;
        public boolean mandatory;
    }
}

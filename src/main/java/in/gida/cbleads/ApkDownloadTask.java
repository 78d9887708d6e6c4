/*
 * Downloads an APK from the URL given to execute, stores it in the app's files directory, and
 * opens the system installer only if the archive declares this app's package name and carries
 * exactly the installed app's signing certificates. setContext must be called before execute,
 * since doInBackground uses the context for storage, the package manager and starting the
 * installer. Failures are printed and otherwise dropped, and the caller gets no result.
 */
package in.gida.cbleads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class ApkDownloadTask extends AsyncTask<String, Void, Void> {
    private Context context;

    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Compares the signatures as HashSets, so order and duplicates don't matter but every
     * certificate must match on both sides. Returns false when the archive can't be parsed, either
     * side has no signatures, the package names differ, or any lookup throws.
     */
    private boolean isSignedLikeThisApp(File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    protected Void doInBackground(String... params) {
        try {
            // params[0] is the download URL, and any further params are ignored.
            URL url = new URL(params[0]);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            // The same single file is overwritten on every download. It stays in the app's own
            // storage, so no other app can replace it between the signature check and the install.
            String PATH = context.getFilesDir() + "/cb.apk";
            File file = new File(PATH);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = c.getInputStream();

            // A read may fill less than the 1024-byte buffer, so writing only len1 bytes keeps the
            // copy exact.
            byte[] buffer = new byte[1024];
            int len1 = 0;
            while ((len1 = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len1);
            }

            fos.close();
            is.close();

            // The check reads the finished file, so both streams are closed first. A rejected file
            // is deleted and nothing is launched.
            if (!isSignedLikeThisApp(file)) {
                file.delete();
                return null;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Before Android 7 the installer reads the file by its path; from 7 on it gets a
            // content URI with a read grant.
            file.setReadable(true, false);
            // getUriForFile needs a FileProvider registered under the package name plus ".files"
            // whose paths cover the files directory. Otherwise it throws and the catch below ends
            // the task.
            intent.setDataAndType(Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(context, context.getPackageName() + ".files", file)
                    : Uri.fromFile(file), "application/vnd.android.package-archive");
            // NEW_TASK lets a non-activity context start the installer, and the read grant lets
            // the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}

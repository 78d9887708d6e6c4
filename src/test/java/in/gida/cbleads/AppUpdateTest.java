/*
 * Checks the update path. When the server reports a version above AppState.versionCode, whether at
 * sign-in, in a sync, or through a stored versionAvailable at start, the app downloads cb.apk into
 * its files directory and compares the archive's signatures with the installed package's. If they
 * differ, the file is deleted, no activity starts, and the user is left on the login screen with
 * no worker. If they match, an install intent is started on a content URI that grants read
 * permission.
 */
package in.gida.cbleads;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: app update. */
public class AppUpdateTest extends AppTest {
    private File apk;

    /** A stale file where the download goes, in the app's own storage: only a completed download that fails the check removes it. */
    @Before
    public void staleDownload() throws Exception {
        // JUnit runs the superclass @Before first, so host.app already exists here, before any
        // test opens the app.
        apk = new File(host.app.getFilesDir(), "cb.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "stale".getBytes());
    }

    private String versionAvailable() {
        return prefs().getString("versionAvailable", null);
    }

    /** The update file was fetched from the stand-in, failed the signature check and was deleted; nothing was installed. */
    private void assertRefusedUpdate() {
        assertFalse(apk.exists());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals(View.VISIBLE, host.view(R.id.loginCon).getVisibility());
        assertNull(AppState.worker);
    }

    @Test
    public void aHigherVersionAtSignInDownloadsTheUpdateAndLogsOut() {
        // The expected "20" means versionCode is 19, which theSameVersionPromptsNothing confirms.
        server.version = AppState.versionCode + 1;
        host.open();
        signIn(ASHA, "asha123");
        assertEquals("20", versionAvailable());
        assertRefusedUpdate();
    }

    @Test
    public void aHigherVersionInASyncPromptsTheUpdate() {
        openDashboard();
        server.version = AppState.versionCode + 1;
        host.tap(R.id.refresh);
        assertEquals("20", versionAvailable());
        assertRefusedUpdate();
    }

    @Test
    public void aHigherStoredVersionPromptsTheUpdateAtStart() {
        openDashboard();
        // The version is written straight to prefs without the server reporting it, showing that
        // the stored value alone triggers the update when the app reopens.
        prefs().edit().putString("versionAvailable", "20").commit();
        reopen();
        assertRefusedUpdate();
    }

    @Test
    public void anUpdateSignedLikeTheAppIsOfferedFromTheAppsOwnStorage() throws Exception {
        // The same Signature array goes to the installed package and, through
        // setPackageArchiveInfo, to the path of cb.apk, so the check finds a match.
        Signature[] signatures = {new Signature("c0ffee")};
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures = signatures;
        PackageInfo archive = new PackageInfo();
        archive.packageName = host.app.getPackageName();
        archive.signatures = signatures;
        shadowOf(host.app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        server.version = AppState.versionCode + 1;
        host.open();
        signIn(ASHA, "asha123");
        Intent install = shadowOf(host.app).getNextStartedActivity();
        // The data is a content URI under the app's own authority rather than a file path; masking
        // the flags checks only the read-grant bit and lets other flags be set.
        assertEquals("content://in.gida.cbleads.files/update/cb.apk", install.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Equal contents with stubs/server/cb.apk show that the download replaced the "stale"
        // bytes.
        assertEquals(new String(Files.readAllBytes(new File("stubs/server/cb.apk").toPath())), new String(Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void theSameVersionPromptsNothing() {
        openDashboard();
        host.tap(R.id.refresh);
        // "19" equals the running version, so nothing is downloaded: the stale file stays and
        // appCon remains visible.
        assertEquals("19", versionAvailable());
        assertEquals(View.VISIBLE, host.view(R.id.appCon).getVisibility());
        assertEquals(true, apk.exists());
    }
}

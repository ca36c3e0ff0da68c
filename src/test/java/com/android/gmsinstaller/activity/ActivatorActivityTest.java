/*
 * Robolectric tests drive the activator activity from a controller that is built fresh before each
 * test. They click its buttons, send download broadcasts and content changes, and advance the main
 * looper so that posted and delayed work runs before the assertions. The checks cover button text
 * and state, the progress bar, toasts, the download requests the shadow DownloadManager records,
 * the intents sent to the policy service, and the reboot dialog. Two nested shadows, switched on
 * per test through @Config, replace startService and the DownloadManager query.
 */
package com.android.gmsinstaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.gmsinstaller.R;
import com.android.gmsinstaller.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivatorActivityTest {

    /**
     * The controller is kept so that a test can drive the activity's later lifecycle steps itself.
     */
    private ActivityController<ActivatorActivity> mController;
    private ActivatorActivity mActivity;
    private Button mActivator;
    private ProgressBar mProgressBar;
    private DownloadManager mDownloadManager;
    /**
     * The shadow records each enqueued request, so tests can count requests and read their
     * settings.
     */
    private ShadowDownloadManager mDownloads;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the views exist before they are looked up.
        mController = Robolectric.buildActivity(ActivatorActivity.class).setup();
        mActivity = mController.get();
        mActivator = mActivity.findViewById(R.id.btn_activator);
        mProgressBar = mActivity.findViewById(R.id.downloadProgressBar);
        mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloads = shadowOf(mDownloadManager);
    }

    @Test
    public void opensWithButtonsDescriptionAndHiddenProgressBar() {
        assertEquals(mActivity.getString(R.string.activator_txt), mActivator.getText().toString());
        assertEquals(mActivity.getString(R.string.activator_cancel_txt), textOf(R.id.btn_activator_cancel));
        assertEquals(mActivity.getString(R.string.activator_desc_txt), textOf(R.id.activator_desc));
        assertTrue(mActivator.isEnabled());
        assertEquals(View.INVISIBLE, mProgressBar.getVisibility());
    }

    @Test
    public void activateWithoutNetworkSaysSoAndDownloadsNothing() {
        // With no active network info, the device reports no connection before the click.
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        clickActivate();

        assertEquals(mActivity.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        // Zero requests shows that the click returned before anything was enqueued.
        assertEquals(0, mDownloads.getRequestCount());
        assertTrue(mActivator.isEnabled());
        assertEquals(View.INVISIBLE, mProgressBar.getVisibility());
    }

    @Test
    public void activateWithNetworkEnqueuesHiddenWifiDownloadOfGmsApk() {
        long id = clickActivate();

        assertEquals(mActivity.getString(R.string.gms_start_downlaod), mActivator.getText().toString());
        assertFalse(mActivator.isEnabled());
        assertEquals(View.VISIBLE, mProgressBar.getVisibility());
        assertEquals(1, mDownloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(mDownloads.getRequest(id));
        assertEquals(Constants.DOWNLOAD_URL_GOOGLE_PLAY_SERVICES, request.getUri().toString());
        assertEquals("https", request.getUri().getScheme());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, request.getNotificationVisibility());
        assertFalse(request.getVisibleInDownloadsUi());
        // Only the trailing file name is compared, and the directory part is left unchecked.
        assertTrue(request.getDestination().toString().endsWith("/" + Constants.DOWNLOAD_FILE_NAME));
    }

    @Test
    @Config(shadows = ByteCountDownloadManager.class)
    public void downloadChangeShowsBytesSoFarOfTotal() {
        long id = clickActivate();
        ShadowDownloadManager.ShadowRequest request = shadowOf(mDownloads.getRequest(id));
        request.setBytesSoFar(512);
        request.setTotalSize(2048);

        // The test expects the activity to watch this URI. Idling the looper lets that handler run
        // and re-read the counts.
        mActivity.getContentResolver().notifyChange(Constants.CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Worked case: 512 bytes of 2048 must give a determinate bar with max 2048 and progress
        // 512.
        assertFalse(mProgressBar.isIndeterminate());
        assertEquals(2048, mProgressBar.getMax());
        assertEquals(512, mProgressBar.getProgress());
    }

    @Test
    public void completedDownloadEnablesEachPackageThenTipsReboot() {
        // A completion sent before the click and one for a different id must both be ignored,
        // which the null next-service check confirms.
        sendDownloadComplete(1);
        long id = clickActivate();
        sendDownloadComplete(id + 1);
        assertNull(shadowOf(mActivity).getNextStartedService());

        // Only the id the activity enqueued switches the label and sends one enable request per
        // package.
        sendDownloadComplete(id);
        assertEquals(mActivity.getString(R.string.gms_start_activator), mActivator.getText().toString());
        assertPolicyRequests(true);

        // The success toast, the restored button and the reboot dialog come from work delayed
        // within two seconds, so the clock is advanced that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(mActivity.getString(R.string.activator_success), ShadowToast.getTextOfLatestToast());
        assertEquals(mActivity.getString(R.string.activator_txt), mActivator.getText().toString());
        assertTrue(mActivator.isEnabled());
        AlertDialog dialog = assertRebootTip();
        // The positive button is expected to dismiss the dialog once the looper runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelDisablesEachPackageThenTipsReboot() {
        mActivity.findViewById(R.id.btn_activator_cancel).performClick();
        assertPolicyRequests(false);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(mActivity.getString(R.string.activator_cancel_success), ShadowToast.getTextOfLatestToast());
        assertRebootTip();
    }

    @Test
    public void leavingBeforeTheRebootTipShowsNoDialog() {
        mActivity.findViewById(R.id.btn_activator_cancel).performClick();
        // The activity is destroyed before the delayed tip is due, and no dialog may appear
        // afterwards.
        mController.pause().stop().destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(shadows = NoPolicyServiceContext.class)
    public void cancelWithoutPolicyServiceSaysItFailed() {
        // Under NoPolicyServiceContext startService returns null, which the activity must report
        // as a failed cancel while still showing the reboot tip.
        mActivity.findViewById(R.id.btn_activator_cancel).performClick();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(mActivity.getString(R.string.activator_cancel_fail), ShadowToast.getTextOfLatestToast());
        assertRebootTip();
    }

    /**
     * Clicks activate, lets posted work finish, then returns the id of the first recorded
     * download, or -1 when nothing was enqueued.
     */
    private long clickActivate() {
        mActivator.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = mDownloadManager.query(new DownloadManager.Query());
        // moveToFirst is false on an empty cursor, and that gives the -1.
        return c.moveToFirst() ? c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)) : -1;
    }

    private void sendDownloadComplete(long id) {
        // The broadcast carries the download id the way DownloadManager does. Idling delivers it
        // to any registered receiver before the caller asserts.
        mActivity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String textOf(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Expects one started-service intent for each entry of disabled_app_package_names, in array
     * order. Each must carry the explicit component, the update_policy action, that package name
     * and the given enabled flag. The final null check rules out extra requests.
     */
    private void assertPolicyRequests(boolean enabled) {
        for (String packageName : mActivity.getResources().getStringArray(R.array.disabled_app_package_names)) {
            Intent intent = shadowOf(mActivity).getNextStartedService();
            assertEquals(new ComponentName("com.jide.apppolicy", "com.jide.apppolicy.AppPolicyService"),
                    intent.getComponent());
            assertEquals("update_policy", intent.getAction());
            assertEquals(packageName, intent.getStringExtra("package_name"));
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(enabled, intent.getBooleanExtra("enabled", !enabled));
        }
        assertNull(shadowOf(mActivity).getNextStartedService());
    }

    private AlertDialog assertRebootTip() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Title and message are read through the shadow, which keeps what was set on the dialog.
        assertEquals(mActivity.getString(R.string.dialog_tip), shadowOf(dialog).getTitle().toString());
        assertEquals(mActivity.getString(R.string.dialog_reboot), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** A device without the policy service: startService finds nothing to start. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class NoPolicyServiceContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // Null is the value startService gives when no service matches the intent.
            return null;
        }
    }

    /** The host's query with the byte counts readable by getInt, as on a device. */
    @Implements(DownloadManager.class)
    public static class ByteCountDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only the columns the progress path reads are rebuilt: id, bytes so far, total size
            // and status.
            String[] columns = {
                    DownloadManager.COLUMN_ID, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS
            };
            Cursor c = super.query(query);
            MatrixCursor counts = new MatrixCursor(columns);
            while (c.moveToNext()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Each value is read with getLong and stored as a Long, which MatrixCursor can
                    // hand back through getInt as well as getLong.
                    row[i] = c.getLong(c.getColumnIndexOrThrow(columns[i]));
                }
                counts.addRow(row);
            }
            // The inner cursor is closed here, and the caller owns the returned copy.
            c.close();
            return counts;
        }
    }
}

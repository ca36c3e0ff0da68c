package com.android.gmsinstaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.gmsinstaller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivatorActivityTest {

    private ActivatorActivity mActivity;
    private Button mActivator;
    private ProgressBar mProgressBar;
    private DownloadManager mDownloadManager;
    private ShadowDownloadManager mDownloads;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(ActivatorActivity.class);
        mActivator = (Button) mActivity.findViewById(R.id.btn_activator);
        mProgressBar = (ProgressBar) mActivity.findViewById(R.id.downloadProgressBar);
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
        shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        clickActivate();

        assertEquals(mActivity.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mDownloads.getRequestCount());
        assertTrue(mActivator.isEnabled());
        assertEquals(View.INVISIBLE, mProgressBar.getVisibility());
    }

    private long clickActivate() {
        mActivator.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = mDownloadManager.query(new DownloadManager.Query());
        return c.moveToFirst() ? c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)) : -1;
    }

    private String textOf(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}

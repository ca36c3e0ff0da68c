/*
 * Drives a two-step flow from one screen: tapping the activate button downloads an APK through
 * DownloadManager, then sends a policy-update service intent for each package in a resource list.
 * A single main-thread Handler orders every step: the button posts the start message, a
 * ContentObserver posts progress while the activity is resumed, a broadcast receiver posts
 * completion for the enqueued id, and the service loop posts a delayed result that restores the
 * button and shows a reboot tip. The cancel button skips the download and sends the same intents
 * with enabled set to false.
 */
package com.android.gmsinstaller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.gmsinstaller.R;
import com.android.gmsinstaller.utils.Constants;
import com.android.gmsinstaller.utils.Utils;

import java.util.Arrays;
import java.util.List;

public class ActivatorActivity extends Activity {

    private ProgressBar mDownloadProgressBar;
    private Button mActivator;

    private static final String ACTION_UPDATE_POLICY = "update_policy";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_ENABLED = "enabled";

    private static final String PKG_NAME = "com.jide.apppolicy";
    private static final String PKG_CLS = "com.jide.apppolicy.AppPolicyService";

    /**
     * Message codes for the flow's stages, each handled in the Handler callback in the order they
     * are posted on the main thread.
     */
    private static final int MSG_DOWNLOAD_START_GMS = 1;
    private static final int MSG_DOWNLOAD_ING_GMS = 2;
    private static final int MSG_DOWNLOAD_DONE_GMS = 3;
    private static final int MSG_ACTIVATOR_DONE_GMS = 4;
    private Handler mHandler;
    /**
     * Static, so it is shared by all instances of this activity; initData replaces it on each
     * onCreate.
     */
    private static List<String> mPackageNames;

    private DownloadManager mDownloadManager;
    /**
     * Boxed so that null means nothing has been enqueued yet; the observer and receiver ignore
     * events until startDownload sets it.
     */
    private Long mDownloadId;
    private CompleteReceiver mCompleteReceiver;
    private DownloadChangeObserver mDownloadObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();

        setContentView(R.layout.activator);

        // Built with no Looper argument, so it is bound to the main thread running onCreate; it
        // must exist before DownloadChangeObserver is constructed, since that passes mHandler to
        // its superclass to get onChange calls on this thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean status = true;
                switch (msg.what) {
                    case MSG_DOWNLOAD_START_GMS:
                        if (!Utils.isNetworkConnected(getApplicationContext())) {
                            Toast.makeText(ActivatorActivity.this,
                                R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                            // Without a connection the button stays enabled and no download
                            // starts, so the user can simply tap again.
                            return status;
                        }
                        mDownloadProgressBar.setVisibility(View.VISIBLE);
                        mActivator.setText(R.string.gms_start_downlaod);
                        // Stays disabled through the download and service round-trip; only
                        // MSG_ACTIVATOR_DONE_GMS enables it again, which keeps a second download
                        // from being enqueued.
                        mActivator.setEnabled(false);
                        startDownload();
                        break;
                    case MSG_DOWNLOAD_ING_GMS:
                        // arg1 is bytes downloaded and arg2 the total, e.g. 300 of 1200 fills a
                        // quarter of the bar; the total is -1 when no size is known yet.
                        mDownloadProgressBar.setIndeterminate(false);
                        mDownloadProgressBar.setMax(msg.arg2);
                        mDownloadProgressBar.setProgress(msg.arg1);
                        break;
                    case MSG_DOWNLOAD_DONE_GMS:
                        mDownloadProgressBar.setVisibility(View.INVISIBLE);
                        mActivator.setText(R.string.gms_start_activator);
                        startActivator(true);
                        break;
                    case MSG_ACTIVATOR_DONE_GMS:
                        mDownloadProgressBar.setVisibility(View.INVISIBLE);
                        mActivator.setText(R.string.activator_txt);
                        mActivator.setEnabled(true);
                        // arg1 carries a string resource id chosen in startActivator, so the
                        // resource-id overload of makeText is used.
                        Toast.makeText(ActivatorActivity.this, msg.arg1, Toast.LENGTH_SHORT)
                                .show();
                        rebootTipDialog();
                        break;
                    default:
                        // Returning false lets the Handler fall through to its own handleMessage
                        // for codes it does not know.
                        status = false;
                        break;
                }
                return status;
            }
        });
        mDownloadProgressBar = findViewById(R.id.downloadProgressBar);
        mActivator = findViewById(R.id.btn_activator);
        mActivator.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_START_GMS);
            }
        });
        Button activatorCancel = findViewById(R.id.btn_activator_cancel);
        activatorCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skips the download and sends the policy intents with enabled false; the result
                // arrives through the same MSG_ACTIVATOR_DONE_GMS path.
                startActivator(false);
            }
        });
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mDownloadObserver = new DownloadChangeObserver();

        // 注册广播监听Download Manager下载完成事件
        mCompleteReceiver = new CompleteReceiver();
        // Registered for the activity's whole lifetime and removed in onDestroy, so completion is
        // seen even while paused.
        registerReceiver(mCompleteReceiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 注册ContentObserver监听下载
        getContentResolver().registerContentObserver(Constants.CONTENT_URI, true, mDownloadObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so progress reaches the bar only while the activity is in front.
        getContentResolver().unregisterContentObserver(mDownloadObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mCompleteReceiver);
        // Drops a pending delayed result so it cannot toast or show a dialog after the activity is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initData() {
        mPackageNames = Arrays.asList(getResources().getStringArray(
                R.array.disabled_app_package_names));
    }

    private void startDownload() {
        // Indeterminate until the observer reports the first byte counts.
        mDownloadProgressBar.setIndeterminate(true);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(
                Constants.DOWNLOAD_URL_GOOGLE_PLAY_SERVICES));
        // A null type puts the file directly in the app's external files directory.
        request.setDestinationInExternalFilesDir(this, null,
               Constants.DOWNLOAD_FILE_NAME);
        // 设置为可被媒体扫描器找到
        request.allowScanningByMediaScanner();
        // 仅允许wifi下载
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        // 设置为在下载界面和通知栏中不可见
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setMimeType("application/downloadgms");
        // The returned id is what the observer queries and the receiver matches against.
        mDownloadId = mDownloadManager.enqueue(request);
    }

    /**
     * Sends one explicit service intent per listed package with its name and the enabled flag;
     * startService returns null when the target service cannot be found, and any such failure
     * turns the whole result into the fail text. With an empty list nothing is sent and the
     * success text is still picked.
     */
    private void startActivator(boolean enabled) {
        if (mPackageNames != null) {
            boolean status = true;
            for (int i = 0; i < mPackageNames.size(); i++) {
                Intent intent = new Intent(ACTION_UPDATE_POLICY);
                intent.putExtra(KEY_PACKAGE_NAME, mPackageNames.get(i));
                intent.putExtra(KEY_ENABLED, enabled);
                intent.setComponent(new ComponentName(PKG_NAME, PKG_CLS));
                if (startService(intent) == null) {
                    status = false;
                }
            }
            int resultTextId = R.string.activator_fail;
            if (enabled) {
                resultTextId = status ? R.string.activator_success : R.string.activator_fail;
            } else {
                resultTextId = status ? R.string.activator_cancel_success
                        : R.string.activator_cancel_fail;
            }
            Message msg = new Message();
            msg.what = MSG_ACTIVATOR_DONE_GMS;
            msg.arg1 = resultTextId;
            // The result is shown 2000 ms later; onDestroy removes it if the activity ends first.
            mHandler.sendMessageDelayed(msg, 2000);
        }
    }

    /**
     * 获取某项下载的字节数及状态
     * 
     * @param downloadId 下载id
     * @return 已下载字节数、总字节数和下载状态
     */
    public int[] getBytesAndStatus(long downloadId) {
        // Defaults of -1 bytes and status 0 are returned when no row matches the id.
        int[] bytesAndStatus = new int[] {
                -1, -1, 0
        };
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = mDownloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                // 已经下载的字节数
                bytesAndStatus[0] = c.getInt(c
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                // 总需下载的字节数
                bytesAndStatus[1] = c.getInt(c
                        .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // 下载状态
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    /*
     * 监听内容提供数据变化的观察者
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            super(mHandler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change under the downloads URI lands here, so progress is read back by the
            // stored id; before the first enqueue the id is null and changes are ignored.
            if (mDownloadId != null) {
                int[] bytesAndStatus = getBytesAndStatus(mDownloadId);
                // arg1 and arg2 carry downloaded and total bytes; the status is boxed into obj.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_DOWNLOAD_ING_GMS, bytesAndStatus[0],
                        bytesAndStatus[1], bytesAndStatus[2]));
            }
        }
    }

    /**
     * 下载完成后启动激活
     */
    class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // -1 is used when the broadcast carries no id extra.
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Unboxes mDownloadId after the null check, so completion of any other download is
            // ignored.
            if (mDownloadId != null && completeDownloadId == mDownloadId) {// 判断是否为当前下载完成
                mHandler.sendEmptyMessage(MSG_DOWNLOAD_DONE_GMS);
            }
        }
    }

    /**
     * Shown after each activation or cancel result; the OK button only dismisses it.
     */
    public void rebootTipDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dialog_tip);
        alert.setMessage(R.string.dialog_reboot);
        alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alert.create().show();
    }
    
}

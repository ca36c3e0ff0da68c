/*
 * Holds the download address and local file name the activity uses when it enqueues its APK, plus
 * the downloads-provider URI it observes for progress.
 */
package com.android.gmsinstaller.utils;

import android.net.Uri;

public class Constants {
    public static final String DOWNLOAD_URL_GOOGLE_PLAY = "http://apkc.mumayi.com/2014/12/05/88/882698/Androidyuanshengshichang_V5.1.11_mumayi_92290.apk";
    public static final String DOWNLOAD_URL_GOOGLE_PLAY_SERVICES = "https://apk.wdjcdn.com/1/fd/061d3642b9364d8d6f68fcf4d47bcfd1.apk";
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    public static final String DOWNLOAD_FILE_NAME = "gms.apk";
    
}

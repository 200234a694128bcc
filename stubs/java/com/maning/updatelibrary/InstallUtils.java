// Stand-in for the maning updatelibrary InstallUtils: downloads an APK over HTTP in the background and
// hands installing it to the platform's package installer.
package com.maning.updatelibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InstallUtils {
    private static volatile boolean isDownloading;
    private static DownloadCallBack mDownloadCallBack;
    private final Handler mHandler;
    private String apkUrl;
    private String apkPath;

    private InstallUtils(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    public static InstallUtils with(Context context) {
        return new InstallUtils(context);
    }

    public InstallUtils setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public InstallUtils setApkPath(String apkPath) {
        this.apkPath = apkPath;
        return this;
    }

    public InstallUtils setCallBack(DownloadCallBack callBack) {
        mDownloadCallBack = callBack;
        return this;
    }

    public static boolean isDownloading() {
        return isDownloading;
    }

    // A screen made again while downloading takes over the progress reports
    public static void setDownloadCallBack(DownloadCallBack callBack) {
        mDownloadCallBack = callBack;
    }

    public void startDownload() {
        isDownloading = true;
        report(new Runnable() {
            @Override
            public void run() {
                mDownloadCallBack.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(apkPath);
                    file.getParentFile().mkdirs();
                    HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                    final long total = conn.getContentLengthLong();
                    long current = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            current += n;
                            final long loaded = current;
                            report(new Runnable() {
                                @Override
                                public void run() {
                                    mDownloadCallBack.onLoading(total, loaded);
                                }
                            });
                        }
                    } finally {
                        conn.disconnect();
                    }
                    finish(new Runnable() {
                        @Override
                        public void run() {
                            mDownloadCallBack.onComplete(apkPath);
                        }
                    });
                } catch (final Exception e) {
                    finish(new Runnable() {
                        @Override
                        public void run() {
                            mDownloadCallBack.onFail(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void report(final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadCallBack != null) r.run();
            }
        });
    }

    // The last report: the download is over once it runs on the main thread
    private void finish(final Runnable r) {
        report(new Runnable() {
            @Override
            public void run() {
                isDownloading = false;
                r.run();
            }
        });
    }

    public static void checkInstallPermission(Activity activity, InstallPermissionCallBack callBack) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
            callBack.onGranted();
        } else {
            callBack.onDenied();
        }
    }

    // Opens the system's "install unknown apps" setting; the answer is checked when the screen is back
    public static void openInstallPermissionSetting(final Activity activity, final InstallPermissionCallBack callBack) {
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                a.unregisterActivityLifecycleCallbacks(this);
                checkInstallPermission(a, callBack);
            }

            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public static void installAPK(Activity activity, String path, InstallCallBack callBack) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // This stub always hands the installer a file Uri from Uri.fromFile, while the library
            // uses a FileProvider content Uri on Android 7 and later.
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            callBack.onSuccess();
        } catch (Exception e) {
            callBack.onFail(e);
        }
    }

    public interface DownloadCallBack {
        void onStart();

        void onComplete(String path);

        void onLoading(long total, long current);

        void onFail(Exception e);

        // Reported by a cancelled download; this stand-in offers no cancel
        void cancle();
    }

    public interface InstallPermissionCallBack {
        void onGranted();

        void onDenied();
    }

    public interface InstallCallBack {
        void onSuccess();

        void onFail(Exception e);
    }
}

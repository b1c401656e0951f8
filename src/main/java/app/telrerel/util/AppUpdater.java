/*
 * Checks a remote version description for a newer build and walks the user through updating.
 * checkUpdate shows a progress dialog and runs CheckVersionTask, which fetches and parses the XML
 * into the version fields and returns a trigger code. onPostExecute maps that code either to a
 * toast plus a listener call, or to an update dialog whose buttons are the listener classes in
 * this package. DownloadThread writes the APK into downloadDir and reports progress and completion
 * through UpdateHandler, which calls installApk. The cancelled and progress fields are shared
 * between that worker thread and the UI side.
 */
package app.telrerel.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import app.util.AppConfig;

import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

public class AppUpdater {
    private static String TAG = AppUtils.getLogTag(AppUpdater.class);
    /**
     * Absolute path of the external download folder. It stays null when external storage isn't
     * mounted, and in that case DownloadThread writes nothing.
     */
    private String downloadDir;

    // 最新版本
    private static final int LATEST_VERSION = 1;
    // 强制更新版本
    private static final int FORCE_UPDATE = 2;

    private String apkName;
    private String versionName;
    private String apkUrl;
    private String changelog;
    /**
     * APK size in bytes as given by the XML. The update dialog divides it by 1000 using integer
     * division, so 2048000 is shown as 2048K.
     */
    private int size;
    private int latestVersionCode;
    private int currentVersionCode;
    /**
     * Highest installed version code that must update. An installed code at or below it gets the
     * dialog without a postpone option.
     */
    private int forceVersion;
    Context context;
    /**
     * Set only when the context implements StateCallback, and every call on it is null-checked.
     */
    StateCallback listener;

    private String versionXml = null;

    /**
     * Created when the updater is constructed, so the no-argument Handler constructor ties it to
     * the constructing thread's Looper. The download thread posts its messages to it.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new UpdateHandler(this);

    private Dialog downloadDialog;
    /**
     * Percentage written by the download thread before each message 1 and read by UpdateHandler
     * when it sets the bar.
     */
    int progress;
    ProgressBar progressBar;
    private ProgressDialog checkingDialog;

    /**
     * Set by CancelClickListener. The download loop checks it after each chunk and stops writing.
     */
    boolean cancelled = false;

    public AppUpdater(Context context) {
        if (context instanceof StateCallback) {
            this.listener = (StateCallback) context;
        }
        this.context = context;

        // downloadDir is computed once here, so if storage is mounted later this instance still
        // has no download folder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            downloadDir = Environment.getExternalStorageDirectory() + File.separator
                    + "download";
        }
    }

    private void parseVersionXml(String xml) {
        Element rootElement = AppConfig.parseDocument(xml).getDocumentElement();

        // Expects the root's first child node to be the version element. Each value is the text of
        // the first tag with that name.
        Element versionNode = (Element) rootElement.getChildNodes().item(0);

        // A missing tag makes item(0) null and a non-numeric value makes parseInt throw. Both
        // callers catch Exception and treat either as a failed check.
        latestVersionCode = Integer.parseInt(versionNode.getElementsByTagName("versionCode").item(0)
                .getTextContent());
        versionName = versionNode.getElementsByTagName("versionName").item(0).getTextContent();
        apkName = versionNode.getElementsByTagName("apkName").item(0).getTextContent();
        // The name is checked before the remaining fields are read, so a rejected name leaves the
        // earlier fields already overwritten. The callers then return code 0 and show no update
        // dialog.
        if (!isInDownloadDir(apkName)) {
            throw new IllegalArgumentException("apkName outside download dir: " + apkName);
        }
        apkUrl = versionNode.getElementsByTagName("apkUrl").item(0).getTextContent();
        changelog = versionNode.getElementsByTagName("changelog").item(0).getTextContent();
        size = Integer.parseInt(versionNode.getElementsByTagName("size").item(0).getTextContent());
        forceVersion = Integer.parseInt(versionNode.getElementsByTagName("forceVersion").item(0)
                .getTextContent());
    }

    /**
     * Resolves the base and base/name to canonical paths, collapsing .. segments and links, then
     * requires the target to lie below the base. For base /sdcard/download, app.apk gives
     * /sdcard/download/app.apk and passes, while ../x.apk gives /sdcard/x.apk and fails.
     */
    private boolean isInDownloadDir(String name) {
        try {
            File base = new File(downloadDir == null ? "" : downloadDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            String basePath = base.getPath();
            // The trailing separator keeps a sibling such as /sdcard/downloads/app.apk from
            // matching the prefix /sdcard/download.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that can't be canonicalized is treated as outside the folder.
            return false;
        }
    }

    /**
     * forceUpdate swaps the negative button from postponing the update to finishing the activity.
     */
    private void showUpdateDialog(boolean forceUpdate) {
        AlertDialog.Builder updateDialogBuilder = new AlertDialog.Builder(context);
        updateDialogBuilder.setTitle("\"示例钱包\"更新");
        updateDialogBuilder.setMessage("升级到 : " + versionName + "(" + size / 1000 + "K)\n" + changelog);
        // 立即升级
        updateDialogBuilder.setPositiveButton("现在更新", new InstallClickListener(this));
        // 退出应用
        if (forceUpdate) {
            updateDialogBuilder.setNegativeButton("退出应用", new ExitClickListener(this));
        } else {
            updateDialogBuilder.setNegativeButton("稍后更新", new LaterClickListener(this));
        }

        Dialog updateDialog = updateDialogBuilder.create();
        // Neither back nor an outside tap dismisses it, so the user must pick one of the two
        // buttons.
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.show();
    }

    /**
     * start Activity to access update url
     */
    final void openUpdateUrl() {
        // Hands apkUrl to whichever app handles ACTION_VIEW for it, so the download happens
        // outside this class.
        Intent updateIntent = new Intent();
        updateIntent.setAction(Intent.ACTION_VIEW);
        updateIntent.setData(Uri.parse(apkUrl));
        context.startActivity(updateIntent);
    }

    /**
     * create and show Update Process Bar Dialog
     */
    private void showDownloadDialog() {
        AlertDialog.Builder progressDialogBuilder = new AlertDialog.Builder(context);
        progressDialogBuilder.setTitle("正在下载");

        View progressView = LayoutInflater.from(context).inflate(R.layout.update_progress, null);
        // Kept in a field so UpdateHandler can move the bar while the download runs.
        progressBar = (ProgressBar) progressView.findViewById(R.id.update_progress);

        progressDialogBuilder.setView(progressView);
        progressDialogBuilder.setNegativeButton("取消", new CancelClickListener(this));
        downloadDialog = progressDialogBuilder.create();
        downloadDialog.show();
        downloadDialog.setCancelable(false);
        downloadDialog.setCanceledOnTouchOutside(false);

        // The download starts right after the dialog appears. The dialog's cancel button sets
        // cancelled, which the download loop checks.
        startDownload();
    }

    /**
     * start a New Thread to Download apk file
     */
    private void startDownload() {
        new DownloadThread().start();
    }

    /**
     * check if apk file exists in file system
     * 
     * @return <code>true</code> if the apk file exists in the download dir
     */
    final boolean isApkDownloaded() {
        return new File(downloadDir, apkName).exists();
    }

    /**
     * Install New Apk file which has been downloaded
     */
    final void installApk() {
        File apk = new File(downloadDir, apkName);
        // Returns silently when the file is absent.
        if (!apk.exists()) {
            return;
        }

        // Install Call
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.parse("file://" + apk.toString()),
                "application/vnd.android.package-archive");
        context.startActivity(installIntent);
    }

    /**
     * <pre>
     * step 1 : check whether network is connected or not
     * step 2 : check latest version from network
     * step 3 : if latest version is greater than current version then show the update dialog,
     *          which forces the update if current version is not greater than forceVersion
     * </pre>
     */
    public void checkUpdate() {
        // onPostExecute cancels this dialog, and AsyncTask.execute has to be called on the main
        // thread.
        checkingDialog = AppUtils.createProgressDialog(context, "正在加载", "正在检测新版本");
        checkingDialog.show();
        new CheckVersionTask().execute();
    }

    /**
     * Runs the same network, fetch and parse steps as CheckVersionTask, but synchronously on the
     * caller's thread. It only reports whether the installed code is below the latest one, shows
     * nothing and ignores forceVersion.
     */
    public boolean hasUpdate() {
        boolean update = false;

        if (!AppUtils.isNetworkConnected(context) || !AppUtils.isServerReachable()) {
            return update;
        }

        // 获取versionXml
        versionXml = PaymentApi.fetchUpdateXml();
        if (versionXml == null || versionXml.length() == 0) {
            return update;
        }

        try {
            parseVersionXml(versionXml);
        } catch (Exception e) {
            DebugLog.logWarn(TAG, "解析更新描述文件异常,{}" + e.getLocalizedMessage());
            // 无法解析远程更新文件，不提醒用户升级
            return update;
        }

        currentVersionCode = AppUtils.getVersionCode(context);
        if (currentVersionCode < latestVersionCode) {
            update = true;
        }

        return update;
    }

    // 检测版本
    private class CheckVersionTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Result codes are 0 for failure, 1 (LATEST_VERSION) for up to date, 2 (FORCE_UPDATE)
            // for a mandatory update and 3 for an optional update.
            int triggerType = 0;

            if (!AppUtils.isNetworkConnected(context) || !AppUtils.isServerReachable()) {
                return triggerType;
            }

            // 获取versionXml
            versionXml = PaymentApi.fetchUpdateXml();
            if (versionXml == null || versionXml.length() == 0) {
                return triggerType;
            }

            try {
                parseVersionXml(versionXml);
            } catch (Exception e) {
                DebugLog.logWarn(TAG, "解析更新描述文件异常,{}" + e.getLocalizedMessage());
                // 无法解析远程更新文件，升级失败
                return triggerType;
            }

            currentVersionCode = AppUtils.getVersionCode(context);

            // With a latest code of 7, an installed 7 or higher gives 1. Installed 5 with
            // forceVersion 5 gives 2, and installed 5 with forceVersion 4 gives 3.
            if (currentVersionCode >= latestVersionCode) {
                // 当前版本为最新版本
                triggerType = LATEST_VERSION;
            } else {
                if (currentVersionCode <= forceVersion) {
                    // 强制升级版本
                    triggerType = FORCE_UPDATE;
                } else {
                    // 不是最新版也不是强制升级
                    triggerType = 3;
                }
            }

            return triggerType;
        }

        @Override
        protected void onPostExecute(Integer result) {
            checkingDialog.cancel();
            // Only codes 0 and 1 reach the listener here. Codes 2 and 3 open the update dialog,
            // whose buttons decide what happens next.
            switch (result) {
            case 0:
            	AppUtils.makeShortToast(context, "检查更新失败.").show();
            	if (listener != null) listener.onStateChanged(result);
            	break;
            // 当前已经是最新版本-最新版本
            case LATEST_VERSION: {
                    AppUtils.makeShortToast(context, "示例钱包为最新版").show();
                    if (listener != null) listener.onStateChanged(result);
                    break;
                }
            // 必须强制升级的版本-强制版本
            case FORCE_UPDATE: {
                    // pop up update dialog to force update user's client
                    showUpdateDialog(true);
                    break;
                }
            // 不是最新版也不是强制升级
            case 3: {
                    // pop up update dialog
                    showUpdateDialog(false);
                }
            }
        }
    }
    
    private class DownloadThread extends Thread {
        @Override
        public void run() {
            try {
                // Without a download folder the thread only dismisses the dialog.
                if (downloadDir != null) {
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();

                    int fileSize = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    // create a dir if not exists
                    File pathDir = new File(downloadDir);
                    if (!pathDir.exists()) {
                        pathDir.mkdir();
                    }

                    File apkFile = new File(downloadDir, apkName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    int nRead = 0;
                    byte buffer[] = new byte[1024];
                    do {
                        nRead = is.read(buffer);
                        count += nRead;
                        // Progress is the bytes read so far over the reported content length, so
                        // 512000 of 1024000 gives 50.
                        progress = (int) (((float) count / fileSize) * 100);
                        // 更新进度
                        handler.sendEmptyMessage(1);
                        // A read of zero or less ends the stream, and message 2 then asks the
                        // handler to install the finished file.
                        if (nRead > 0) {
                            fos.write(buffer, 0, nRead);
                        } else {
                            // request install
                            handler.sendEmptyMessage(2);
                            break;
                        }
                    } while (!cancelled); // click "cancel button" with cancelled
                                          // set true

                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // close the download dialog
            downloadDialog.dismiss();
        }
    }
}

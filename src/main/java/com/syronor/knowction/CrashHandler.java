/*
 * Replaces the default uncaught-exception handler so that a crash ends in a toast, a crash report
 * and a controlled process exit. The singleton is built in a static block and switched on by init.
 * On a crash, saveCrashReport shows the toast from its own looper thread and builds a report at
 * most once per minute, using a timestamp kept in the Settings preferences. Depending on AppInfo
 * flags, it writes the report to external storage and uploads it through ApiClient, then finishes
 * all activities and exits.
 */
package com.syronor.knowction;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.syronor.knowction.http.bean.HttpResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

import retrofit2.Call;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 初始化应用程序崩溃处理器。
     */
    private void installHandler(Context context) {
        // The previous handler is saved before it is replaced so that uncaughtException can chain
        // to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static void init(Context context) {
        getInstance().installHandler(context.getApplicationContext());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashReport(ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashReport(final Throwable ex) {
        // A Toast needs a Looper on the thread that shows it, so a fresh thread prepares one and
        // loops; the loop keeps that thread alive until the process exits.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(AppContext.getInstance().getContext(), "程序异常退出了！", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }).start();
        final long curTime = System.currentTimeMillis();
        final Preferences prefs = Preferences.get("Settings");
        // The default of 0 lets the first crash through. Example: a crash 30,000 ms after the last
        // one fails the 60,000 ms test, so no report is built, yet the app still exits below;
        // Math.abs also counts a clock moved back by over a minute as a new window.
        final long lastTime = prefs.getLong(KEY_APP_CRASH_LAST, 0);
        //一分钟内不重复收集
        if (Math.abs(curTime - lastTime) > 1 * 60 * 1000) {
            prefs.putLong(KEY_APP_CRASH_LAST, curTime);
            // The yyyyMMddHHmmss string serves as both the report's Time line and the log file
            // name; the one-minute gap keeps two reports from sharing a name.
            String curTimeStr = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(curTime);
            StringBuilder sb = buildReport(curTimeStr, ex);
            Logger.error("AppCrashCatcher", sb.toString());
            String logFilePath = null;
            if (AppInfo.isCrashLogFileEnabled()) {//自定义的错误信息收集
                logFilePath = writeLogFile(curTimeStr, sb);
            }
            // The file path is passed along so the local file is deleted after a successful
            // upload; the empty path from a failed write means nothing is deleted.
            if (AppInfo.isCrashUploadEnabled()) {
                uploadCrashLog(logFilePath, sb);
            }
        }
        //结束应用
        try {
            // The 1.5 s sleep gives the toast thread and the queued upload time to run before
            // System.exit ends the process.
            ActivityStackManager.getInstance().finishAll();
            Thread.sleep(1500);
            System.exit(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private void uploadCrashLog(final String filePath, StringBuilder reportSb) {
        Call<HttpResult<Object>> callLog = ApiClient.getInstance(AppContext.getInstance().getContext())
                .createService(ErrorReportApi.class).reportError("YOUR_CRASH_REPORT_KEY", reportSb.toString());
        ApiClient.getInstance(AppContext.getInstance().getContext())
                .enqueue(callLog, new ApiClient.ResultCallback<Object>() {
                    @Override
                    public void onSuccess(HttpResult<Object> result) {
                        Logger.info("knowction", "upload crash log success===========");
                        //删除本地log文件
                        if (!TextUtils.isEmpty(filePath)) {
                            new File(filePath).delete();
                        }
                    }

                    @Override
                    public void onError(String errorMsg) {
                        Logger.info("knowction", "upload crash log failed===========");
                    }
                });
    }

    private StringBuilder buildReport(String curTimeStr, Throwable ex) {
        StringBuilder sb = new StringBuilder()
                .append(String.format(Locale.getDefault(),
                        "Time=%s\n"
                                + "VersionName=%s\n"
                                + "VersionCode=%d\n"
                                + "Manufacturer=%s\n"
                                + "Model=%s\n"
                                + "VersionOS=%s\n",
                        curTimeStr,
                        AppInfo.getVersionName(),
                        AppInfo.getVersionCode(),
                        Build.MANUFACTURER,
                        Build.MODEL,
                        Build.VERSION.RELEASE));

        final StringWriter info = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(info);
        // Starts at the direct cause when there is one, otherwise at the exception itself, and
        // prints each link down the cause chain into the report.
        Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        sb.append(info.toString());
        return sb;
    }

    private String writeLogFile(String curTimeStr, StringBuilder sb) {
        try {
            String fileName = curTimeStr + ".txt";
            // Writes only when external storage is mounted; every failure path, including a
            // directory that cannot be created, returns an empty string instead of a path.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dir = new File(crashDir);
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        return "";
                    }
                }
                File fileLog = new File(dir, fileName);
                String filePath = fileLog.getAbsolutePath();
                fileLog.createNewFile();
                FileOutputStream fos = new FileOutputStream(fileLog);
                fos.write(sb.toString().getBytes());
                fos.flush();
                fos.close();
                return filePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Resolves to MKV/crash under the external storage root, computed once into crashDir when the
     * class loads.
     */
    private static String getCrashDir() {
        return String.format("%s%s%s%s%s",
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                File.separator,
                "MKV",
                File.separator,
                "crash");
    }


    private Thread.UncaughtExceptionHandler defaultHandler;

    private static CrashHandler instance;

    static {
        instance = new CrashHandler();
    }

    private static final String crashDir = getCrashDir();

    private static final String KEY_APP_CRASH_LAST = "app_crash_last";
}

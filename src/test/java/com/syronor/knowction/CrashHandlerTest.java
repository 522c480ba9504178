/*
 * Crashes a background thread and checks what CrashHandler does, as the default uncaught-exception
 * handler. It should show a toast, write one report file and then pass the throwable on to the
 * handler it replaced. Private fields are reached by reflection: the previous handler is swapped
 * for a recording lambda, and the report directory is read from a static field. The crashing
 * thread is interrupted in its timed wait, so the process keeps running.
 */
package com.syronor.knowction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * Makes a private CrashHandler field readable and writable for the test.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field f = CrashHandler.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void anUncaughtExceptionShowsTheToastAndWritesTheReportThenGoesToThePreviousHandler() throws Exception {
        // The Device is created before the crash, because its constructor resets ShadowToast and
        // would otherwise erase the toast.
        Device device = new Device();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        List<Throwable> passedOn = new ArrayList<>();
        // Without this swap the exception would reach the JVM's real default handler.
        field("defaultHandler").set(CrashHandler.getInstance(), (Thread.UncaughtExceptionHandler) (t, e) -> passedOn.add(e));

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("测试崩溃");
        });
        crashing.start();
        // The null argument works because crashDir is static.
        File dir = new File((String) field("crashDir").get(null));
        // the report written, the handler waits before ending the process: interrupted there, the test stops short of the exit
        while (crashing.isAlive()) {
            // The list can be null before the directory exists. Interrupting only once a file
            // exists and the thread is in a timed wait keeps the write from being cut short.
            if (dir.list() != null && dir.list().length > 0 && crashing.getState() == Thread.State.TIMED_WAITING) {
                crashing.interrupt();
            }
            Thread.sleep(5);
        }
        device.waitFor(() -> ShadowToast.showedToast("程序异常退出了！"));

        File[] reports = dir.listFiles();
        // Exactly one file is expected, so the directory must start empty.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        // The first line must match the file name without its extension: a file "X.txt" must start
        // with "Time=X\n".
        assertTrue(report.startsWith("Time=" + reports[0].getName().replace(".txt", "") + "\nVersionName=1.1.6\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: 测试崩溃"));
        assertEquals("测试崩溃", passedOn.get(0).getMessage());
    }
}

package app.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    @Test
    public void crashIsWrittenToAReportAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // a handler installed by an earlier test would keep that test's report folder
            Thread.setDefaultUncaughtExceptionHandler(null);
            Application app = RuntimeEnvironment.getApplication();
            AppInitializer.init(app);
            AppInitializer.initialize(app);
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

            Throwable[] handedOn = new Throwable[1];
            IllegalStateException crash = new IllegalStateException("boom");
            new CrashHandler((t, e) -> handedOn[0] = e).uncaughtException(Thread.currentThread(), crash);

            assertSame(crash, handedOn[0]);
            File[] reports = new File(CrashReportInfo.reportDir).listFiles((d, n) -> n.endsWith(".stacktrace"));
            assertEquals(1, reports.length);
            assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("boom"));
            // with no previous handler the report is still written and nothing throws
            new CrashHandler(null).uncaughtException(Thread.currentThread(), crash);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}

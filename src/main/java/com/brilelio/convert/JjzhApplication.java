/*
 * Sets up process-wide crash logging and analytics when the application starts. onCreate installs
 * a default uncaught-exception handler before it initializes analytics, consent and usage-day
 * tracking, so failures in those later steps are already caught. The handler records the crash
 * through ErrorLogManager and sends a short stability event. It then hands the throwable to
 * whichever default handler was installed before it.
 */
package com.brilelio.convert;

import android.app.Application;

import com.brilelio.jjgszh.analytics.AnalyticsClient;
import com.brilelio.jjgszh.common.UsageDayTracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class JjzhApplication extends Application {
    /**
     * Static re-entry guard, set while a crash is being recorded. If logging itself throws into
     * the handler, the nested call skips logging and goes straight to delegation instead of
     * recursing.
     */
    private static boolean loggingCrash;

    private Thread.UncaughtExceptionHandler appCrashHandler;

    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Skips installation when the current default handler is already the one stored in
        // appCrashHandler.
        if (previous == appCrashHandler) return;
        appCrashHandler = (thread, throwable) -> {
            // 防止日志记录失败时递归调用自身
            boolean alreadyLogging = loggingCrash;
            if (!alreadyLogging) {
                loggingCrash = true;
                try {
                    ErrorLogManager manager = new ErrorLogManager(this);
                    String summary = throwable.getClass().getSimpleName() + ": "
                            + throwable.getMessage() + " (线程 " + thread.getName() + ")";
                    if (throwable instanceof OutOfMemoryError) {
                        // OOM 时不收集完整堆栈，只记最小信息
                        manager.logCrashLite("FATAL", summary, "OutOfMemoryError: " + throwable.getMessage());
                    } else {
                        manager.logCrash("FATAL", summary, stackTraceToString(throwable));
                    }
                    trackCrash(throwable);
                } catch (Throwable loggingError) {
                    // 日志记录失败不应影响正常崩溃处理流程
                }
            }
            // 再交给原先的默认处理器
            try {
                // The identity check keeps the handler from calling itself if it was captured as
                // its own predecessor.
                if (previous != null && previous != appCrashHandler) {
                    previous.uncaughtException(thread, throwable);
                }
            } finally {
                // Only the outermost invocation clears the flag, so a nested crash raised during
                // logging cannot reset the guard while the outer call is still running.
                if (!alreadyLogging) loggingCrash = false;
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(appCrashHandler);
    }

    private static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** 上报崩溃类型和前几帧应用栈，作为稳定性事件。 */
    private void trackCrash(Throwable t) {
        try {
            Map<String, Object> props = new HashMap<>();
            props.put("type", t.getClass().getName());
            // Sends only up to six application frames plus the exception class name, which keeps
            // the stability event small.
            props.put("frames", FailureLog.appFrames(t, 6));
            AnalyticsClient.trackBlocking("app_crash", "stability", props);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The crash handler goes in first so that anything thrown by the analytics, consent or
        // usage tracking setup below is already logged.
        installCrashHandler();
        AnalyticsClient.install(this);
        AnalyticsConsentManager.initialize(this);
        UsageDayTracker.touch(getSharedPreferences("convert_prefs", MODE_PRIVATE));
    }
}

/* Stand-in for mobile-ffmpeg (not served by any registry): hands the same arguments to the system's ffmpeg program
 * (Debian's ffmpeg package) in a process of its own, one thread a run; the callback gets the process's exit code,
 * or 255 when it was cancelled or could not be started. */
package com.arthenica.mobileffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    public static final int RETURN_CODE_CANCEL = 255;
    private static final AtomicLong nextId = new AtomicLong(3000);
    private static final Map<Long, Process> running = new ConcurrentHashMap<>();

    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long id = nextId.incrementAndGet();
        new Thread(() -> callback.apply(id, execute(id, arguments))).start();
        return id;
    }

    private static int execute(long id, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.add("-nostdin");
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
            running.put(id, process);
            int rc = process.waitFor();
            return running.remove(id) == null ? RETURN_CODE_CANCEL : rc;
        } catch (IOException | InterruptedException e) {
            running.remove(id);
            return RETURN_CODE_CANCEL;
        }
    }

    /** Cancels every run in progress. */
    public static void cancel() {
        for (Long id : running.keySet()) {
            Process process = running.remove(id);
            if (process != null) {
                process.destroy();
            }
        }
    }
}

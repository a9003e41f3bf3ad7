/*
 * Only when debugMode is on, hands report content to the TaskEngine as a task that appends it
 * between start and end markers to event.txt in the public Downloads directory and logs it.
 * Failures while writing are printed and do not propagate.
 */
package com.yy.sdk.report.utils;

import android.os.Environment;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.engine.Task;
import com.yy.sdk.report.engine.TaskEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class Debug {

	public static boolean debugMode = false;
    /**
     * Resolved once, when the class loads.
     */
    private final static File REPOSITORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    private static void persistEvent(String content) {
        if (debugMode) {
            // mkdir creates only the last level; if it fails, opening the file below throws and
            // the error is only printed.
            if(!REPOSITORY.exists()) {
                REPOSITORY.mkdir();
            }
            OutputStreamWriter out = null;
            try {
                // Append mode, so each report is added after earlier ones instead of replacing the
                // file.
                out = new OutputStreamWriter(new FileOutputStream(REPOSITORY.getAbsolutePath() + File.separator + "event.txt", true),"UTF-8");
                out.write("开始上报:\n" + content + "\n结束上报\n\n");
                out.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * debugMode is checked again when the task runs; if it was turned off meanwhile, the file
     * write is skipped but the content is still logged.
     */
    public static void debug(final String content) {
        if (debugMode) {
            TaskEngine.buildEngine().add(new Task("report end and save log to event.txt:") {
                @Override
                public void execute() {
                    persistEvent(content);
                    ReportLog.d("report-content:%s", content);
                }
            });
        }
    }
}

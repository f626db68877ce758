/*
 * Appends one timestamped line per call to a daily file laid out as root/yyyy/MM/dd.log, creating
 * the year and month folders when needed. writeLog builds the folder path from the current date
 * and calls createDirectories only when that folder is missing, then opens the day file in append
 * mode. Each call opens and closes its own writer, so calls share no state.
 */
package app.miniprogram.bridge;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 写日志的类
 *
 */
public class FileLogger {

    /**
     * Creates the path one level at a time, because mkdir makes a single level; for a/b/c/ it
     * tries a/b/ and then a/b/c/, skipping those that exist. The first segment is never created;
     * for an absolute path it is empty, so tmp starts at the root separator.
     */
    public static void createDirectories(String dir) {
        int len;
        String[] path = dir.split(File.separator);
        len = path.length;
        String tmp = path[0] + File.separator;
        for (int k = 1; k < len; k++) {
            tmp += path[k] + File.separator;
            File dirt = new File(tmp);
            if (!dirt.exists()) {
                dirt.mkdir();
            }
        }
    }

    /**
     * 写日志
     */
    public static void writeLog(String rootPath, String tag, String content) {
        final String fileCatalogStrFormat = "yyyy";
        final String fileMonthStrFormat = "MM";
        final String fileDayStrFormat = "dd";
        final String logTimeInfoStrFormat = "[yyyy-MM-dd HH:mm:ss]";
        final String fileEndStr = ".log";
        // One Date feeds the folders, the file name and the line stamp, so all of them agree even
        // when a call runs across midnight.
        Date date = new Date();
        BufferedWriter bw = null;
        SimpleDateFormat sdf = new SimpleDateFormat("", Locale.SIMPLIFIED_CHINESE);
        sdf.applyPattern(fileCatalogStrFormat);
        String filePathStr = sdf.format(date);
        // 年文件夹
        filePathStr = rootPath + File.separator + filePathStr + File.separator;
        sdf.applyPattern(fileMonthStrFormat);
        // 月文件夹
        filePathStr += sdf.format(date) + File.separator;
        sdf.applyPattern(fileDayStrFormat);
        if (!new File(filePathStr).exists()) {
            createDirectories(filePathStr);
        }
        // 创建文件
        filePathStr += sdf.format(date) + fileEndStr;
        File file = new File(filePathStr);
        sdf.applyPattern(logTimeInfoStrFormat);
        String logTimeInfoStr = sdf.format(date);

        try {
            // Append mode (true) keeps the day's earlier lines, and each line ends with CR LF,
            // e.g. "[yyyy-MM-dd HH:mm:ss] tag content".
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true)));
            bw.write(logTimeInfoStr + " " + tag + " " + content + "\r\n");
        } catch (Exception e) {
        } finally {
            // Closing flushes the buffered line. Failures while opening, writing or closing are
            // swallowed, so the caller never sees them.
            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (IOException e) {
            }
        }
    }
}

package net.fenneren.FileUtil;

import java.io.File;

public class FileUtil {

    /**
     * Size of the file in bytes, 0 when it is null or does not exist.
     */
    public static long fileSize(File file) {
        return file == null ? 0 : file.length();
    }
}

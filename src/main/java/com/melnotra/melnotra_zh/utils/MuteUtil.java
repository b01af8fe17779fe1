/*
 * Static helpers for raw audio byte files. readFile splits a file into 1600-byte blocks after
 * dropping a 24-byte leading header. writeFile and writeString append bytes or text to a file
 * under a directory. muteFile copies an input file to an output file, keeping only blocks that
 * AudioUtil.isMute does not flag. The directory-based methods create the directory and an empty
 * file when they are missing, and I/O failures are printed rather than thrown.
 */
package com.melnotra.melnotra_zh.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MuteUtil {

    /**
     * 按1600字节分块读取文件，第一块的前24字节为头，需要去掉
     */
    public static List<byte[]> readFile(String FILE_DIR, String filePath) {
        // Each entry is one 1600-byte block in file order; a missing or empty file yields an empty
        // list, because available() is 0 from the start.
        List<byte[]> DATA_LIST = new ArrayList<>();
        File file = new File(FILE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = new File(file, filePath);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileInputStream fis = null;
        // i is the header length still to skip: 24 for the first read and 0 after it, so only the
        // first buffer is oversized and trimmed.
        int i = 24;

        try {
            fis = new FileInputStream(f);
            byte[] bytes;
            while (fis.available() > 0) {
                // Example: a 3224-byte file gives a 1624-byte first read trimmed to 1600, then one
                // 1600-byte read. A short final read leaves the unfilled tail of the new array as
                // zeros, so every entry is 1600 bytes long.
                bytes = new byte[1600 + i];
                fis.read(bytes);
                if (i > 0) {
                    byte[] realBytes = new byte[1600];
                    // bytes.length - i is always 1600 here, so the copy exactly fills realBytes
                    // and drops the first 24 bytes.
                    System.arraycopy(bytes, i, realBytes, 0, bytes.length - i);
                    bytes = realBytes;
                    i = 0;
                }
                // On an exception the loop stops and the blocks collected so far are still
                // returned.
                DATA_LIST.add(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return DATA_LIST;
    }

    /**
     * Appends data to FILE_DIR/filePath, creating the directory and file first when absent.
     */
    public static void writeFile(String FILE_DIR, String filePath, byte[] data) {
        File file = new File(FILE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f1 = new File(file, filePath);
        if (!f1.exists()) {
            try {
                f1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos1 = null;
        try {
            // The true flag opens in append mode, so repeated calls accumulate data instead of
            // overwriting it.
            fos1 = new FileOutputStream(f1, true);
            fos1.write(data);
            LogUtil.e("写入数据长度：" + data.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos1 != null) {
                try {
                    fos1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Reads inputFilePath in 640-byte blocks and writes a block to outputFilePath only when
     * AudioUtil.isMute, called with 16, returns false. The output stream is opened without append,
     * so an existing output file is truncated first.
     */
    public static void muteFile(String inputFilePath, String outputFilePath) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(inputFilePath);

            fos = new FileOutputStream(outputFilePath);
            byte[] bytes1 = new byte[640];
            int n;
            while ((n = fis.read(bytes1)) != -1) {
                LogUtil.w(Arrays.toString(bytes1));
                boolean isMute = AudioUtil.isMute(bytes1, 16);
                if (!isMute) {
                    LogUtil.e(Arrays.toString(bytes1));
                    // n can be smaller than the buffer on the last read, so only the bytes
                    // actually read are written.
                    fos.write(bytes1, 0, n);
                } else {
                    bytes1 = new byte[1024];
                    LogUtil.e("NULL");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {

                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the string's bytes to FILE_DIR/filePath, creating the directory and file when
     * missing.
     */
    public static void writeString(String FILE_DIR, String filePath, String string) {
        File file = new File(FILE_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f1 = new File(file, filePath);
        if (!f1.exists()) {
            try {
                f1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos1 = null;
        try {
            fos1 = new FileOutputStream(f1, true);
            // The logged value is the character count, which can differ from the number of bytes
            // written.
            LogUtil.e("写入：" + filePath + ", " + string.length());
            // getBytes() with no argument encodes with the platform default charset.
            fos1.write(string.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos1 != null) {
                try {
                    fos1.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}

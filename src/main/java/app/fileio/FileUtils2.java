/*
 * Static helpers that read whole files as bytes or text, overwrite and delete files, and turn a
 * line-based stream into a pattern of parenthesized entries joined by pipes. readBytes,
 * readTextFile and writeTextFile close their stream on every exit path. They print exceptions
 * instead of throwing them, and a Throwable that is not an Exception is rethrown only after the
 * stream has been closed. A missing path yields null, the caller's default or no action rather
 * than an error.
 */
package app.fileio;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils2 {

    /**
     * Reads a file into a byte array. Returns null if the file is missing or cannot be opened.
     */
    public static byte[] readBytes(String str) {
        File file = new File(str);
        byte[] bArr = null;
        if (file.exists() && file.isFile()) {
            FileInputStream openInput = null;
            try {
                openInput = new FileInputStream(file);
                // The array is sized from the file length up front and filled in 128-byte chunks.
                // If a read fails after this point, the partly filled array is returned rather
                // than null.
                bArr = new byte[(int) file.length()];
                byte[] buffer = new byte[128];
                int i = 0;
                while (true) {
                    int readBuf = openInput.read(buffer);
                    // read returns -1 at end of stream, and 0 is treated as the end too.
                    if (readBuf <= 0) {
                        break;
                    }
                    System.arraycopy(buffer, 0, bArr, i, readBuf);
                    i += readBuf;
                }
                try {
                    openInput.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (openInput != null) {
                    try {
                        openInput.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                // Errors that are not Exceptions still close the stream and then reach the caller.
                if (openInput != null) {
                    try {
                        openInput.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                }
                throw th;
            }
        }
        return bArr;
    }

    /**
     * Joins the lines of the stream up to the first empty line into "(a)|(b)|...";
     * text from '#' on is dropped and a leading '%' is removed.
     */
    public static String readLines(InputStream inputStream) {
        // Uses the platform default charset; this method never closes the stream, so the caller
        // keeps ownership of it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        try {
            while (true) {
                String readBuf = reader.readLine();
                // An empty line ends the input even if more lines follow. A line that is only a
                // comment, such as "#x", does not end it, because this check runs before the
                // comment is stripped.
                if (readBuf == null || readBuf.isEmpty()) {
                    break;
                }
                if (readBuf.contains("#")) {
                    int indexOf = readBuf.indexOf("#");
                    // A '#' at position 0 empties the line, which is then skipped. Otherwise the
                    // text before the '#' is trimmed, so "%abc # note" becomes "%abc". Lines
                    // without '#' are not trimmed.
                    readBuf = indexOf > 0 ? readBuf.substring(0, indexOf).trim() : "";
                }
                if (!readBuf.isEmpty()) {
                    // Lines "foo" and then "%bar" give "(foo)|(bar)"; only the leading '%' is
                    // removed.
                    result = (result + (result.isEmpty() ? "" : "|")) + (readBuf.startsWith("%")
                            ? "(" + readBuf.substring(1, readBuf.length()) + ")"
                            : "(" + readBuf + ")");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Reads the entire file as a text string. Returns str2 if the file is missing or reading fails. */
    public static String readTextFile(String str, String str2) {
        // content keeps the default until a full read succeeds, so a failure while opening or
        // reading returns str2. An empty file returns an empty string, not str2.
        String content = str2;
        File file = new File(str);
        if (file.exists() && file.isFile()) {
            char[] cArr = new char[32];
            FileReader fileReader = null;
            try {
                // FileReader decodes the file with the platform default charset.
                fileReader = new FileReader(file);
                int read;
                StringBuffer sb = new StringBuffer();
                do {
                    read = fileReader.read(cArr);
                    if (read > 0) {
                        sb.append(new String(cArr, 0, read));
                    }
                } while (read > 0);
                content = sb.toString();
                try {
                    fileReader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                if (fileReader != null) {
                    try {
                        fileReader.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
                throw th;
            }
        }
        return content;
    }

    public static void writeTextFile(String str, String string) {
        FileWriter writer;
        File file = new File(str);
        // Only a file that already exists is written; a missing path does nothing. FileWriter
        // truncates the file and replaces its whole content.
        if (file.exists()) {
            writer = null;
            try {
                writer = new FileWriter(file);
                writer.write(string);
                writer.flush();
                try {
                    writer.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("FileUtils", "------------->>>fix audio writeValueToFile: " + string + " error!!");
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
                throw th;
            }
        }
    }

    /** Deletes a file; no-op if path is null, empty, or file doesn't exist. */
    public static void deleteFile(String str) {
        if (str != null && !str.isEmpty()) {
            File file = new File(str);
            if (file.exists()) {
                // The result of delete is ignored, so a failed delete gives no signal.
                file.delete();
            }
        }
    }
}

/*
 * Static helpers for small text and byte files: turning a pattern list into one alternation
 * string, reading a whole stream or file into a string with a fallback value, reading a file into
 * a byte array, overwriting an existing file and deleting a file. The methods share no state and
 * may be called in any order. Each reader catches its own errors, logs or prints them, and returns
 * the fallback or whatever it had built so far instead of throwing.
 */
package util.log;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
	/**
	 * Builds an alternation from the stream: each non-empty line, cut before its first '#' and
	 * then trimmed, becomes one parenthesised group, and the groups are joined with '|'. For
	 * example the lines "abc # note", "%x" and "# only" give "(abc)|(x)": the leading '%' is
	 * dropped and the line starting with '#' adds nothing.
	 */
	public static String readPattern(InputStream pattern) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(pattern));
		String tmp = "";
        try {
            String line;
        	boolean isEnd = false;
            do {
                // Reading stops at the end of the stream or at the first empty line, so lines
                // after a blank line are ignored; a line holding only spaces is not empty here and
                // becomes a group.
                if ((line = reader.readLine()) == null || line.isEmpty()) {
                	isEnd = true;
                } 
                if (!isEnd) {
                	if (line.contains("#")) {
                		int index = line.indexOf("#");
                		// A '#' in the first column makes the whole line a comment; otherwise only
                		// the text before it is kept.
                		if (index > 0) {
                			line = line.substring(0, index).trim();
                		} else {
                			line = "";
                		}
                	}
                	if (!line.isEmpty()) {
                	    tmp = tmp + (tmp.isEmpty() ? "" : "|");
                		tmp = tmp + (line.startsWith("%") ? "(" + line.substring(1,line.length()) + ")" : "(" + line + ")");
                	}
                }
            } while (!isEnd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tmp;
    }
	public static void deleteFile(String path) {
		// Null or empty paths are ignored, and a path that does not exist is left alone.
		if (path == null || path.isEmpty()) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
	/**
	 * Reads all lines of the stream joined together; returns defaultVal if the stream is null or reading fails.
	 */
	public static String readValueFromRaw(InputStream inputStream, String defaultVal) {
		if(inputStream != null) {
			StringBuilder sb = new StringBuilder();
	        String line;
	        BufferedReader reader = null;
	        try {
	            reader = new BufferedReader(new InputStreamReader(inputStream));
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	            }
	            // The fallback is replaced only after the whole stream has been read; an
	            // IOException part-way through leaves the caller's default in place.
	            defaultVal = sb.toString();
	        } catch (IOException e) {
	            Log.e("FileUtils", "Error reading raw resource: " + e.getMessage());
	        } finally {
	            if (reader != null) {
	                try {
	                    reader.close();
	                } catch (IOException e) {
	                    Log.e("FileUtils", "Error closing reader: " + e.getMessage());
	                }
	            }
	        }
		}
        return defaultVal;
	}

	/**
	 * Returns the file's full text, read 32 chars at a time, or defaultVal when the path is
	 * missing, names a directory or cannot be read; unlike readValueFromRaw it keeps the line
	 * breaks.
	 */
	public static String readValueFromFile(String path,String defaultVal) {
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			FileReader reader = null;
			try {
				reader = new FileReader(file);
				char[] buf = new char[32];
				int len = 0;
				StringBuffer value = new StringBuffer();
				while ((len = reader.read(buf)) > 0) {
					value.append(new String(buf, 0, len));
				}
				defaultVal = value.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				if(reader !=null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return defaultVal;
	}

	/**
	 * Sizes the array from file.length() and copies each 128-byte chunk in at a running offset; it
	 * returns null when the path is not a regular file.
	 */
	public static byte[] readByteFromFile(String path){
		byte[] returnValue = null;
		File file=new File(path);
		if(file.exists() && file.isFile()){
			FileInputStream reader=null;
			try {
			
				reader=new FileInputStream(file);
				int fileSize = (int) file.length();
				returnValue = new byte [fileSize];
				byte[] buf = new byte [128];
				int len = 0;
				int offset = 0;
				while ((len = reader.read(buf)) > 0) {
					System.arraycopy(buf, 0, returnValue, offset, len);
					offset += len;
				}
			
			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(reader !=null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		}
		return returnValue;
	}

	/**
	 * Only an existing file is written, and a FileWriter opened without append truncates it, so
	 * the value replaces the old contents; a missing file is not created and the caller is not
	 * told.
	 */
	public static void writeValueToFile(String path,String value) {
		File file = new File(path);
		if (file.exists()) {
			FileWriter writer = null;
			try {
				writer = new FileWriter(file);
				writer.write(value);
				writer.flush();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Doran", "------------->>>fix audio writeValueToFile: " + value + " error!!");
			}finally {
				if(writer != null){
					try {
						writer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}

/*
 * Appends bytes to a file's end, creating the file when missing; I/O errors are only logged, never
 * thrown.
 */
package app.media;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class FileAppender {
    public static void appendBytes(String fileName, byte[] content) {
        RandomAccessFile randomFile = null;
        try {
            // 打开一个随机访问文件流，按读写方式
            randomFile = new RandomAccessFile(fileName, "rw");
            // 文件长度，字节数
            long fileLength = randomFile.length();
            // 将写文件指针移到文件尾。
            randomFile.seek(fileLength);
            // After the seek, existing bytes stay untouched, and a new or empty file receives
            // content from offset 0.
            randomFile.write(content);
            randomFile.close();
        } catch(IOException e){
            Log.i("SmartDVR", "method3 "+e.getMessage().toString());
            e.printStackTrace();
        }
    }
}

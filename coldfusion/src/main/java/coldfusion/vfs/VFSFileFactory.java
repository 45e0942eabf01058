/*
 * Gives the file operations their File objects and streams, all from the local file system through
 * java.io. The virtual-file check always answers false, so every caller takes the local-file
 * route. The overloads only differ in how a path is given: as a string, as parent and child, or as
 * a File.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the file operations. Virtual file systems (ram://, s3://) are not served here: every path is a plain file.
 */
public class VFSFileFactory {

    public static File getFileObject(String path) {
        return new File(path);
    }

    public static File getFileObject(String parent, String child) {
        return new File(parent, child);
    }

    public static File getFileObject(File parent, String child) {
        return new File(parent, child);
    }

    public static boolean checkIfVFile(String path) {
        return false;
    }

    public static boolean exists(File f) {
        return f.exists();
    }

    public static InputStream getInputStream(File f) throws IOException {
        return new FileInputStream(f);
    }

    public static InputStream getInputStream(String path) throws IOException {
        return new FileInputStream(path);
    }

    /**
     * FileOutputStream creates the file if it is absent and truncates it unless append is true. A
     * missing parent folder makes it throw FileNotFoundException.
     */
    public static OutputStream getOutputStream(String path) throws IOException {
        return new FileOutputStream(path);
    }

    public static OutputStream getOutputStream(String path, boolean append) throws IOException {
        return new FileOutputStream(path, append);
    }

    public static OutputStream getOutputStream(File f, boolean append) throws IOException {
        return new FileOutputStream(f, append);
    }
}

/*
 * Tests FileUtils on real files: folders, listings, text and binary reads and writes, properties
 * files, copy, move and delete, MIME types, metadata and attributes, and object save and load. The
 * static root is prepared once by runtime() with lib/tika-config.xml and backs the runtime service
 * given to ServiceFactory. dir is a fresh temp folder per test, and p and put build paths in it.
 * Exceptions named without a package, such as FileNotFoundException, are the classes of
 * coldfusion.tagext.io, not java.io. objectSaveLoad also needs the JVM-wide serialization filter,
 * which it installs only if none is set yet.
 */
package coldfusion.tagext.io;

import static coldfusion.tagext.io.FileUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.ObjectInputFilter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// FileUtils on real files in a temp folder.
class FileUtilsTest {
    @TempDir
    static File root; // server root: lib/tika-config.xml as shipped
    @TempDir
    File dir;

    @BeforeAll
    static void runtime() throws Exception {
        new File(root, "lib").mkdirs();
        Files.copy(new File("src/main/cfusion/lib/tika-config.xml").toPath(), new File(root, "lib/tika-config.xml").toPath());
        // Set once for the class, because root is static and shared by all tests.
        ServiceFactory.setRuntimeService(new RuntimeServiceImpl(root.getPath()));
    }

    String p(String name) {
        return new File(dir, name).getPath();
    }

    void put(String name, String content) throws Exception {
        File f = new File(dir, name);
        // Creates missing parent folders, so nested names like sub/d.txt work.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
    }

    @Test
    void directories() throws Exception {
        createDirectory(p("a/b"));
        // Creating a folder that already exists is an error, not a no-op.
        assertThrows(CannotCreateDirectoryException.class, () -> createDirectory(p("a/b")));
        put("a/b/x.txt", "12345");
        put("a/b/c/y.txt", "123");
        assertThrows(DirectoryIsFileException.class, () -> createDirectory(p("a/b/x.txt")));
        // The size sums files at every depth: 5 bytes in x.txt plus 3 in c/y.txt gives 8.
        assertEquals(8, getDirectorySize(p("a")));
        assertThrows(InvalidDirectoryException.class, () -> getDirectorySize(p("none")));

        renameDirectory(p("a/b"), "b2"); // a bare name stays beside the old one
        assertTrue(new File(dir, "a/b2/c/y.txt").exists());
        createDirectory(p("a/b3"));
        // Renaming onto an existing folder fails rather than merging.
        assertThrows(NewDirectoryExistedException.class, () -> renameDirectory(p("a/b2"), p("a/b3")));
        assertThrows(InvalidDirectoryException.class, () -> renameDirectory(p("none"), "x"));

        // Without the recursive flag only an empty folder may be deleted; b3 is empty, so its
        // plain delete succeeds.
        assertThrows(NonEmptyDirectoryCannotBeDeletedException.class, () -> deleteDirectory(p("a/b2"), false));
        deleteDirectory(p("a/b2"), true);
        deleteDirectory(p("a/b3"), false);
        assertArrayEquals(new String[0], new File(dir, "a").list());
    }

    @Test
    void listing() throws Exception {
        put("a.txt", "aaa");
        put("b.csv", "bbbbbbbbbb");
        put("c.log", "c");
        put("sub/d.txt", "ddddd");
        String d = dir.getPath();
        // Filters split on | and match regardless of case, so *.TXT catches a.txt; size desc puts
        // b.csv (10 bytes) before a.txt (3), while c.log and sub are filtered out.
        assertEquals(List.of("b.csv", "a.txt"), listFiles(d, false, "name", "*.TXT|*.csv", "size desc"));
        // Recursive with "path" gives full paths, and sorting by directory first puts the root's
        // a.txt before sub/d.txt.
        assertEquals(List.of(p("a.txt"), p("sub/d.txt")), listFiles(d, true, "path", "*.txt", "directory, name"));
        assertEquals(List.of("sub"), listFiles(d, false, "name", null, null, "dir"));
        // An empty filter matches everything, and type "file" leaves out sub.
        assertEquals(List.of("a.txt", "b.csv", "c.log"), listFiles(d, false, "name", "", "name", "file"));
        assertEquals(List.of("c.log"), listFiles(d, false, "name", List.of("*.log"), null));
        // A FileFilter object can serve as the filter; a.txt is the only 3-byte file, and "type,
        // name" puts the folder first.
        assertEquals(List.of("sub", "a.txt"), listFiles(d, false, "name", (java.io.FileFilter) f -> f.length() == 3 || f.isDirectory(), "type, name"));
        // A missing folder yields an empty list, not an exception.
        assertEquals(List.of(), listFiles(p("none"), false, "name", null, null));
        assertThrows(DirectoryTag.InvalidTypeAttributeException.class, () -> listFiles(d, false, "name", null, null, "link"));
        // An Integer as filter is refused.
        assertThrows(InvalidFileFilterException.class, () -> listFiles(d, false, "name", 5, null));

        // Recursive query rows cover all five entries, and name desc orders them sub, d.txt,
        // c.log, b.csv, a.txt. Per the checks below, column 0 is the name, 1 the size, 2 the type,
        // 3 the modified Date and 6 the containing folder.
        List<Object[]> q = ((FileListTable) listFiles(d, true, "query", null, "name desc")).getRows(); // FileListTable.COLUMNS
        assertEquals(5, q.size());
        assertEquals("sub", q.get(0)[0]);
        assertEquals("Dir", q.get(0)[2]);
        // Row 1 is sub/d.txt, 5 bytes, in the folder sub.
        assertEquals(5L, q.get(1)[1]);
        assertEquals(new File(dir, "sub").getPath(), q.get(1)[6]);
        assertEquals(new File(dir, "a.txt").lastModified(), ((Date) q.get(4)[3]).getTime());
    }

    @Test
    void readWriteText() throws Exception {
        writeFile(p("t.txt"), "h\u00e9llo", "UTF-8");
        // é takes two bytes in UTF-8, so five characters make six bytes.
        assertEquals(6, new File(p("t.txt")).length());
        assertEquals("h\u00e9llo", readFile(p("t.txt"), "UTF-8"));
        // With the last argument true, writeFile adds a line separator; appendFile with false adds
        // none, giving hé, separator, more.
        writeFile(p("t.txt"), "h\u00e9", "ISO-8859-1", true);
        appendFile(p("t.txt"), "more", false, "ISO-8859-1");
        assertEquals("h\u00e9" + LINE_SEPARATOR + "more", readFile(p("t.txt"), "ISO-8859-1"));
        // UTF-16: the appended text must not bring a second byte order mark
        writeFile(p("u.txt"), "ab", "UTF-16");
        // Charset names ignore case, and here the true flag puts the separator after xy.
        appendFile(p("u.txt"), "xy", true, "utf-16");
        assertEquals("abxy" + LINE_SEPARATOR, readFile(p("u.txt"), "UTF-16"));
        // a byte order mark sets the charset when none is given, and is not part of the text
        Files.write(new File(p("bom8.txt")).toPath(), new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'o', 'k'});
        assertEquals("ok", readFile(p("bom8.txt"), null));
        // A UTF-8 mark is dropped even when the charset is named.
        assertEquals("ok", readFile(p("bom8.txt"), "UTF-8"));
        Files.write(new File(p("bom16.txt")).toPath(), new byte[] {(byte) 0xFF, (byte) 0xFE, 'o', 0, 'k', 0});
        assertEquals("ok", readFile(p("bom16.txt"), null));
        // A missing file gives FileTag.SingleFileOperationException for both text and binary
        // reads.
        assertThrows(FileTag.SingleFileOperationException.class, () -> readFile(p("none.txt"), null));

        byte[] bytes = {0, 1, 2, (byte) 255};
        // Binary content needs no charset; the values 0 to 255 round trip unchanged.
        writeFile(p("b.bin"), bytes, null);
        assertArrayEquals(bytes, readBinaryFile(p("b.bin")));
        assertThrows(FileTag.SingleFileOperationException.class, () -> readBinaryFile(p("none.bin")));
    }

    @Test
    void propertiesFiles() throws Exception {
        // A whole-number double is stored as 8500, without a fraction.
        writePropertiesFile(p("c.properties"), "port", 8500.0, "UTF-8");
        // Writing a Map to the same file keeps port, so entries merge into the file.
        writePropertiesFile(p("c.properties"), Map.of("name", "\u00fc"), "UTF-8");
        CaseSensitiveStruct s = readPropertiesFileInStruct(p("c.properties"), "UTF-8");
        assertEquals(Map.of("port", "8500", "name", "\u00fc"), s);
        // This struct's keys are case-sensitive, so PORT finds nothing.
        assertNull(s.get("PORT"));
        assertEquals("\u00fc", readPropertiesFile(p("c.properties"), null).get("name"));
        // The mark does not become part of the first key, which stays greeting.
        put("bom.properties", "\uFEFFgreeting=Gr\u00fc\u00dfe"); // UTF-8 with a byte order mark
        assertEquals("Gr\u00fc\u00dfe", readPropertiesFile(p("bom.properties"), "UTF-8").get("greeting"));
        // The non-ASCII value is written as a UTF-8 character, not as a backslash-u escape.
        assertTrue(Files.readString(new File(p("c.properties")).toPath()).contains("name=\u00fc"));
        put("c.txt", "a=b");
        // Only files with the .properties extension are read.
        assertThrows(InvalidFileExtensionException.class, () -> readPropertiesFile(p("c.txt"), null));
        // Here java.io.FileNotFoundException is thrown, unlike the package's own class used in the
        // MIME tests.
        java.io.FileNotFoundException e = assertThrows(java.io.FileNotFoundException.class,
                () -> readPropertiesFile(p("none.properties"), null));
        assertEquals("The file " + p("none.properties") + " does not exist.", e.getMessage());
    }

    @Test
    void copyMoveDelete() throws Exception {
        put("a.txt", "abc");
        new File(dir, "out").mkdir();
        // A folder destination keeps the source name, giving out/a.txt.
        copy(p("a.txt"), p("out")); // into a folder: same name
        copy(p("a.txt"), p("out/b.txt"));
        assertEquals("abc", Files.readString(new File(dir, "out/b.txt").toPath()));
        // Paths that differ only in case count as the same file.
        assertThrows(FileTag.SourceEqualsDestinationException.class, () -> copy(p("a.txt"), p("A.TXT")));
        assertThrows(FileCopyException.class, () -> copy(p("none.txt"), p("out")));

        move(p("out/b.txt"), p("c.txt"));
        assertFalse(new File(dir, "out/b.txt").exists());
        assertEquals("abc", Files.readString(new File(dir, "c.txt").toPath()));
        // A missing source gives InvalidSourceException.
        assertThrows(FileTag.InvalidSourceException.class, () -> move(p("none.txt"), p("d.txt")));

        put("tree/x/y.txt", "y");
        createDestination(p("copy")); // the directory tag makes the destination first
        // The destination comes before the source here; with the first argument true, the nested
        // x/y.txt is copied.
        copyDirectory(true, null, p("copy"), p("tree"));
        assertEquals("y", Files.readString(new File(dir, "copy/x/y.txt").toPath()));

        delete(p("c.txt"));
        assertFalse(new File(dir, "c.txt").exists());
        // Deleting the same file again fails with FileDoesNotExistException.
        assertThrows(FileDoesNotExistException.class, () -> delete(p("c.txt")));
    }

    @Test
    void mimeMetadataAttributes() throws Exception {
        put("a.txt", "text");
        // With false the type comes from the name, so a.txt gives text/plain.
        assertEquals("text/plain", getMimeType(p("a.txt"), false));
        Files.write(new File(p("image.dat")).toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0});
        // The .dat name gives no such type, so the result shows the content was read.
        assertEquals("image/png", getMimeType(p("image.dat"), true)); // by content
        assertThrows(FileNotFoundException.class, () -> getMimeType(p("none.txt"), false));

        // Keys match regardless of case, NAME as well as size, and the size comes back as the
        // string "4".
        Map m = getFileMetadata(p("a.txt"));
        assertEquals("a.txt", m.get("NAME"));
        assertEquals("4", m.get("size"));
        assertEquals("file", m.get("type"));
        assertThrows(FileNotFoundException.class, () -> getFileMetadata(p("none")));

        // The Date is 10^12 ms after the epoch, checked against lastModified.
        setLastModified(p("a.txt"), new Date(1_000_000_000_000L));
        assertEquals(1_000_000_000_000L, new File(p("a.txt")).lastModified());
        assertThrows(CFLocaleBase.InvalidDateTimeException.class, () -> setLastModified(p("a.txt"), null));
        assertThrows(FileNotFoundException.class, () -> setLastModified(p("none"), new Date()));

        // Each digit is one set of modes for owner, group and others: 6 is rw-, 4 r-- and 0 ---.
        // This needs a POSIX file system.
        setUnixAccessMode(p("a.txt"), 640);
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(p("a.txt")).toPath())));
        // readOnly clears only the write bit, keeping read for owner and group.
        setFileAttributes(p("a.txt"), "readOnly");
        assertEquals("r--r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(p("a.txt")).toPath())));

        // The ".." is resolved, so x/../a.txt becomes a.txt in dir.
        assertEquals(p("a.txt"), getCanonicalPath(p("x/../a.txt"), false));
        // A relative path is refused.
        assertThrows(InvalidPathException.class, () -> getCanonicalPath("x/a.txt", false));
    }

    /**
     * Serializable but outside the built-in allow-list, so loading it must fail.
     */
    static class Bean implements Serializable {
        int n = 7;
    }

    @Test
    void objectSaveLoad() throws Exception {
        if (ObjectInputFilter.Config.getSerialFilter() == null) { // the server start installs it once per JVM
            // Called by reflection with setAccessible; it takes the server root path.
            Method load = Class.forName("coldfusion.server.SerializationFilterManager").getDeclaredMethod("loadJavaSerializationFilter", String.class);
            load.setAccessible(true);
            load.invoke(null, root.getPath());
        }
        Struct s = new Struct();
        s.put("k", List.of(1, "v"));
        // writeObjectToFile writes the file and returns the serialized bytes; with a null path it
        // only returns the bytes.
        byte[] bytes = writeObjectToFile(p("o.bin"), s);
        // loadInstance takes either a path or a byte array.
        assertEquals(s, loadInstance(p("o.bin"), null));
        assertEquals(s, loadInstance(bytes, null));
        assertEquals(s, loadInstance(writeObjectToFile(null, s), null));

        // A plain Object is not Serializable, so saving it fails.
        assertThrows(SerializationException.class, () -> writeObjectToFile(p("x.bin"), new Object()));
        // An Integer argument gives ObjectFormatException.
        assertThrows(ObjectFormatException.class, () -> loadInstance(5, null));
        assertThrows(FileNotFoundException.class, () -> loadInstance(p("none.bin"), null));
        // Four bytes that are not a serialization stream are rejected as corrupt.
        assertThrows(CorruptStreamException.class, () -> loadInstance(new byte[] {1, 2, 3, 4}, null));
        // a class outside the allow-list is refused
        FileStreamWrapper.GeneralIOException e = assertThrows(FileStreamWrapper.GeneralIOException.class,
                () -> loadInstance(writeObjectToFile(null, new Bean()), null));
        // The filter's refusal surfaces as an InvalidClassException wrapped in GeneralIOException.
        assertTrue(e.getCause() instanceof java.io.InvalidClassException, e.getCause().toString());
    }
}

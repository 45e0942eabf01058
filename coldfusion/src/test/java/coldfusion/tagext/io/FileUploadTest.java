/*
 * Tests the upload helpers of FileUtils against multipart requests built in memory. A test appends
 * parts to the shared body buffer through part and file, then calls request, which closes the body
 * with the final boundary and wraps it in a proxy request and a FusionContext. The returned page
 * context goes to upload or uploadAll with a destination from d(). setUp points ServiceFactory at
 * a runtime service that reads its blocked-extension list from the blocked field at each call, so
 * a test can change it between uploads. body.reset() starts a fresh set of parts within one test.
 */
package coldfusion.tagext.io;

import static coldfusion.tagext.io.FileUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.PageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Upload from a multipart/form-data request (hand-written request through java.lang.reflect.Proxy).
class FileUploadTest {
    /**
     * Content that the strict check in strictChecksContentWithTika accepts as image/png, in
     * contrast to the plain text sent under the same claimed type.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
    @TempDir
    File root;
    @TempDir
    File dest;
    /**
     * Returned by the proxy in setUp for getBlockedExtForFileUpload; setting it to "*" makes the
     * next upload fail with AllFileUploadsBlockedException.
     */
    String blocked = "exe,bat"; // the server's blocked upload extensions
    final ByteArrayOutputStream body = new ByteArrayOutputStream(); // the parts of the next request

    @BeforeEach
    void setUp() throws Exception {
        // The runtime service is built on this temp root and finds lib/tika-config.xml there,
        // copied from the shipped file relative to the working folder.
        new File(root, "lib").mkdirs();
        Files.copy(new File("src/main/cfusion/lib/tika-config.xml").toPath(), new File(root, "lib/tika-config.xml").toPath());
        RuntimeServiceImpl runtime = new RuntimeServiceImpl(root.getPath());
        // Only getBlockedExtForFileUpload is answered by the test; every other call goes to the
        // real runtime with the same arguments. The lambda reads blocked when it is called, not
        // when the proxy is made.
        ServiceFactory.setRuntimeService((RuntimeService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RuntimeService.class}, (p, m, a) -> m.getName().equals("getBlockedExtForFileUpload") ? blocked : m.invoke(runtime, a)));
    }

    /**
     * Appends one part with the boundary XyZ that request() closes. With fileName null the part
     * has no filename or Content-Type, so it is a plain form field, like "title" and "note". An
     * empty fileName still writes filename="", and the helpers then treat the field as holding no
     * file. Returns this so calls chain.
     */
    FileUploadTest part(String field, String fileName, String type, byte[] content) {
        String head = "--XyZ\r\nContent-Disposition: form-data; name=\"" + field + "\""
                + (fileName == null ? "" : "; filename=\"" + fileName + "\"\r\nContent-Type: " + type) + "\r\n\r\n";
        body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        body.writeBytes(content);
        // The CRLF ends the content, so the next boundary line starts directly after it.
        body.writeBytes("\r\n".getBytes());
        return this;
    }

    FileUploadTest file(String field, String fileName, String text) {
        return part(field, fileName, "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }

    // binds a request with the parts so far to this thread, and returns its page context
    PageContext request(String contentType) {
        // Copies the body instead of writing the closing boundary into it, so more parts can be
        // added later and request() called again, as acceptAndBlock does for pc2.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(body.toByteArray());
        all.writeBytes("--XyZ--\r\n".getBytes());
        ByteArrayInputStream in = new ByteArrayInputStream(all.toByteArray());
        ServletInputStream sin = new ServletInputStream() {
            public int read() { return in.read(); }
            // Reports finished once the backing array is used up; isReady is always true because
            // the data is in memory.
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        // Only the method, content type and input stream are answered; any other request method
        // returns null.
        HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
                    case "getMethod" -> "POST";
                    case "getContentType" -> contentType;
                    case "getInputStream" -> sin;
                    default -> null;
                });
        return new FusionContext(req, (HttpServletResponse) null).pageContext;
    }

    PageContext request() {
        // The boundary here must match the XyZ written by part().
        return request("multipart/form-data; boundary=XyZ");
    }

    String d() {
        // The trailing slash marks a folder, so the client file name is kept; d() + "a.txt"
        // instead names the saved file.
        return dest.getPath() + "/";
    }

    String read(String name) throws Exception {
        return Files.readString(new File(dest, name).toPath());
    }

    @Test
    void uploadOneAndNameConflicts() throws Exception {
        // The client path uses backslashes, yet only its last segment is kept: serverFile is
        // notes.txt.txt, clientFileName drops the last extension to notes.txt, and fileSize 5 is
        // the byte count of "hello".
        file("title", null, "x").file("doc", "C:\\docs\\notes.txt.txt", "hello");
        Struct r = upload(d(), "doc", null, "error", request(), false);
        assertEquals("notes.txt.txt", r.get("serverFile"));
        assertEquals("notes.txt", r.get("clientFileName"));
        assertEquals("txt", r.get("clientFileExt"));
        assertEquals("text", r.get("contentType"));
        assertEquals("plain", r.get("contentSubType"));
        assertEquals(5L, r.get("fileSize"));
        assertEquals(Boolean.TRUE, r.get("fileWasSaved"));
        assertEquals("hello", read("notes.txt.txt"));

        body.reset();
        file("doc", "notes.txt.txt", "again");
        // The field may also be named with a form. prefix. With nameConflict "error", the existing
        // notes.txt.txt makes the upload throw, with REASON FILE_EXISTS in the exception struct.
        FileOverwriteException e = assertThrows(FileOverwriteException.class, () -> upload(d(), "form.doc", null, "error", request(), false));
        assertEquals(FILE_EXISTS, e.getAsStruct().get("REASON"));
        r = upload(d(), "doc", null, "skip", request(), false);
        assertEquals(Boolean.FALSE, r.get("fileWasSaved"));
        assertEquals("hello", read("notes.txt.txt"));
        // makeunique puts a number before the last extension, so notes.txt.txt becomes
        // notes.txt1.txt.
        r = upload(d(), "doc", null, "makeunique", request(), false);
        assertEquals("notes.txt1.txt", r.get("serverFile"));
        assertEquals("again", read("notes.txt1.txt"));
        r = upload(d(), "doc", null, "overwrite", request(), false);
        assertEquals(Boolean.TRUE, r.get("fileWasOverwritten"));
        assertEquals("again", read("notes.txt.txt"));
    }

    @Test
    void acceptAndBlock() throws Exception {
        file("doc", "notes.txt", "hi");
        // This one page context serves several uploads of the same part below.
        PageContext pc = request();
        assertEquals("notes.txt", upload(d() + "a.txt", "doc", "text/*,image/png", "error", pc, false).get("clientFile"));
        assertTrue(new File(dest, "a.txt").exists());
        // An accept list may hold extensions such as .txt instead of MIME types.
        upload(d(), "doc", ".txt", "error", pc, false, false, null, false, null);
        InvalidUploadTypeException e = assertThrows(InvalidUploadTypeException.class,
                () -> upload(d(), "doc", "image/*", "overwrite", pc, false));
        assertEquals("text/plain", e.getMimeType());
        // Here accept is null, but the ".csv" in the eighth argument still rejects a .txt file.
        assertThrows(InvalidUploadTypeException.class, () -> upload(d(), "doc", null, "overwrite", pc, false, false, ".csv", false, null));

        // With the seventh argument true, the same .txt accept ends in BlockedUploadTypeException,
        // and the struct's CLIENTFILENAME has no extension.
        BlockedUploadTypeException b = assertThrows(BlockedUploadTypeException.class,
                () -> upload(d(), "doc", ".txt", "overwrite", pc, false, true, null, false, null));
        assertEquals("notes", b.getAsStruct().get("CLIENTFILENAME"));
        // skipped with continueOnError: the error lands in the named variable
        upload(d(), "doc", "text/plain", "overwrite", pc, false, true, null, true, "errs");
        // The error variable holds an Array of structs, the first with REASON INVALID_FILE_TYPE,
        // and no exception is thrown.
        assertEquals(INVALID_FILE_TYPE, ((Map) ((Array) pc.getAttribute("errs")).get(0)).get("REASON"));

        // extensions blocked by the server settings
        file("tool", "tool.EXE", "MZ").file("readme", "README", "r");
        PageContext pc2 = request();
        // The blocked list "exe,bat" also matches the upper-case EXE.
        assertThrows(BlockedUploadTypeException.class, () -> upload(d(), "tool", null, "error", pc2, false));
        assertThrows(EmptyFileExtensionException.class, () -> upload(d(), "readme", null, "error", pc2, false));
        blocked = "*";
        assertThrows(AllFileUploadsBlockedException.class, () -> upload(d(), "doc", null, "error", request(), false));
    }

    @Test
    void strictChecksContentWithTika() throws Exception {
        // The fake part claims image/png but carries text.
        part("pic", "p.png", "image/png", PNG).part("fake", "f.png", "image/png", "plain text".getBytes());
        PageContext pc = request();
        // With strict true the content is inspected, so subtype png comes from the bytes.
        Struct r = upload(d(), "pic", "image/png", "error", pc, true);
        assertEquals("png", r.get("contentSubType"));
        assertTrue(new File(dest, "p.png").exists());
        // The reported MIME type is the one found in the content, text/plain, and nothing is left
        // in dest.
        InvalidUploadTypeException e = assertThrows(InvalidUploadTypeException.class, () -> upload(d(), "fake", "image/png", "error", pc, true));
        assertEquals("text/plain", e.getMimeType());
        assertFalse(new File(dest, "f.png").exists());
        // Strict checking with an accept list of extensions only throws MimeTypeRequiredException.
        assertThrows(MimeTypeRequiredException.class, () -> upload(d(), "fake", ".png", "error", pc, true));
        assertThrows(BlockedUploadTypeException.class, () -> upload(d(), "fake", "text/plain", "error", pc, true, true, null, false, null));
    }

    @Test
    void uploadAllAndMissingFiles() throws Exception {
        // Two files share the field doc, note has no filename and empty has filename="", so
        // uploadAll saves only a.txt and b.txt, in request order.
        file("doc", "a.txt", "1").file("doc", "b.txt", "22").file("note", null, "n").file("empty", "", "");
        Array all = uploadAll(d(), null, "error", request(), false, false, null);
        assertEquals(2, all.size());
        assertEquals("b.txt", ((Map) all.get(1)).get("serverFile"));
        assertEquals("22", read("b.txt"));

        body.reset();
        file("doc", "c.txt", "3");
        PageContext pc = request();
        // No field of this name is in the request.
        FormFileNotFoundException e = assertThrows(FormFileNotFoundException.class, () -> upload(d(), "other", null, "error", pc, false));
        assertEquals("The form field does not contain a file.", e.getMessage());
        // Added to the body after pc was made, so a new request() is needed to see it.
        file("empty", "", "");
        assertThrows(FormFileNotFoundException.class, () -> upload(d(), "empty", null, "error", request(), false));
        // A destination of only blanks counts as undefined.
        assertThrows(DestinationNotDefinedException.class, () -> upload(" ", "doc", null, "error", pc, false));
        // Without a multipart content type, uploadAll refuses the request.
        assertThrows(CFFileNonMultipartException.class, () -> uploadAll(d(), null, "error", request("text/plain"), false, false, null));
    }
}

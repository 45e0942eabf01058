/*
 * Builds the FORM scope of the current request from its raw body, once per request: getFormScope
 * makes the scope on the FusionContext and calls fill the first time. fill reads the whole body
 * into memory, then either cuts a multipart body into parts with parse or decodes a url-encoded
 * one. Both routes go through append, which joins repeated names, and collect names for
 * FIELDNAMES. parse also copies each file part to a temp file and indexes it in tempFiles.
 */
package coldfusion.filter;

import coldfusion.runtime.Array;
import coldfusion.runtime.LocalScope;
import coldfusion.util.FastHashtable;
import coldfusion.util.HTMLTools;
import coldfusion.util.RuntimeWrapper;

import com.oreilly.servlet.multipart.FilePart;
import com.oreilly.servlet.multipart.Part;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The FORM scope of a request. For a multipart/form-data request it also holds the parts, in order, and the
 * temp file of each file part (by upper-case field name: a File, or an Array of Files when the name repeats);
 * the field value of a file is its temp file path.
 */
public class FormScope extends LocalScope {
    /**
     * Null until a multipart body is parsed, so getPartsArray returns null for url-encoded and
     * other requests.
     */
    private List<Part> parts;
    private final FastHashtable tempFiles = new FastHashtable();
    /**
     * Set as fill's first step, so a body is read at most once, even when parsing throws.
     */
    private boolean filled;

    /** The form scope of the current request, filled from its multipart body on first use. */
    public static FormScope getFormScope() {
        FusionContext context = FusionContext.getCurrent();
        if (context.formScope == null) {
            context.formScope = new FormScope();
        }
        FormScope scope = context.formScope;
        if (!scope.filled) {
            scope.fill(context.getRequest());
        }
        return scope;
    }

    public List getPartsArray() {
        return parts;
    }

    public FastHashtable getTempFiles() {
        return tempFiles;
    }

    /**
     * Reads a multipart/form-data or url-encoded body (other requests are left alone): repeated names joined with
     * commas, values decoded in the request charset.
     */
    public void fill(HttpServletRequest request) {
        filled = true;
        String type = request.getContentType();
        // A multipart type with no boundary parameter counts as neither form type, so its body is
        // left unread.
        boolean multipart = type != null && type.startsWith("multipart/form-data") && type.contains("boundary=");
        if (!multipart && (type == null || !type.startsWith("application/x-www-form-urlencoded"))) {
            return;
        }
        String charset = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
        Set<String> names = new LinkedHashSet<String>();
        try {
            // The request stream is consumed here and the whole body is held in memory.
            byte[] body = request.getInputStream().readAllBytes();
            if (multipart) {
                // Takes the text after boundary= up to the next semicolon, trimmed and unquoted;
                // e.g. boundary="abc"; x=1 gives abc, and the delimiter searched for is CRLF--abc.
                String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].trim().replace("\"", "");
                parse(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), charset, names);
            } else {
                FastHashtable fields = HTMLTools.parseQueryString(new String(body, StandardCharsets.ISO_8859_1));
                for (Map.Entry<Object, Object> field : fields.entrySet()) {
                    // Decoding the body as ISO-8859-1 maps each byte to one char, so
                    // getBytes(ISO_8859_1) restores those bytes and decoding them in the request
                    // charset rebuilds multi-byte characters.
                    String name = new String(((String) field.getKey()).getBytes(StandardCharsets.ISO_8859_1), charset);
                    for (String value : (String[]) field.getValue()) {
                        append(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), charset));
                    }
                    names.add(name);
                }
            }
        } catch (IOException e) {
            throw new RuntimeWrapper(e);
        }
        // The LinkedHashSet lists each name once, in the order it was first seen.
        put("FIELDNAMES", String.join(",", names));
        addFilledKeys(names);
    }

    private void parse(byte[] body, byte[] delimiter, String charset, Set<String> names) throws IOException {
        parts = new ArrayList<Part>();
        // end: just past a delimiter; the first one has no leading CRLF
        int first = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        // With boundary X the delimiter is CRLF--X (5 bytes); a body starting --X gives first 0
        // and end 3, the byte just after --X.
        int end = first < 0 ? -1 : first + delimiter.length - 2;
        // A delimiter followed by '-' is the closing --X--, which stops the loop; the length check
        // keeps the two-byte CRLF skip inside the body.
        while (end >= 0 && end + 2 <= body.length && body[end] != '-') {
            int headerStart = end + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            // A part with no blank line after its headers, or with no later delimiter, ends
            // parsing; the parts already read are kept.
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, charset);
            // The content stops where the next delimiter starts, and that delimiter's leading CRLF
            // is excluded, so the line break before the boundary is not part of the value.
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if (fileName == null) {
                parts.add(new Part(name) {
                    public boolean isFile() {
                        return false;
                    }
                });
                append(name, new String(content, charset));
            } else {
                String contentType = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        // 13 is the length of content-type:, and when several such headers appear
                        // the last one wins.
                        contentType = line.substring(13).trim();
                    }
                }
                // An empty filename, sent for a file field left blank, is stored as null, yet a
                // temp file is still written for it.
                parts.add(new FilePart(name, fileName.isEmpty() ? null : fileName, contentType));
                File temp = File.createTempFile("cfupload", ".tmp");
                temp.deleteOnExit();
                Files.write(temp.toPath(), content);
                // The first upload under an upper-cased name is kept as a plain File; a second
                // turns the entry into an Array of both, and later ones are appended to that
                // Array.
                Object old = tempFiles.get(name.toUpperCase());
                if (old == null) {
                    tempFiles.put(name.toUpperCase(), temp);
                } else {
                    Array files = old instanceof Array ? (Array) old : new Array();
                    if (old instanceof File) {
                        files.add(old);
                    }
                    files.add(temp);
                    tempFiles.put(name.toUpperCase(), files);
                }
                append(name, temp.getPath());
            }
            names.add(name);
            // Points just past the delimiter just found, where the loop test checks for the
            // closing dashes.
            end = next + delimiter.length;
        }
    }

    // a repeated field name joins its values with commas
    private void append(String name, String value) {
        // e.g. values 1 then 2 under the same name leave "1,2".
        Object old = table.get(name);
        put(name, old == null ? value : old + "," + value);
    }

    // a parameter of the Content-Disposition header, e.g. name="file1"
    private static String headerParam(String headers, String param) {
        // The [; ] before the parameter keeps name from matching inside filename; case is ignored,
        // the first match wins, and an empty quoted value gives "".
        Matcher m = Pattern.compile("(?i)[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        // Plain search that returns the first match at or after from (a negative from counts as
        // 0), or -1 when there is none or the pattern is longer than the data.
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}

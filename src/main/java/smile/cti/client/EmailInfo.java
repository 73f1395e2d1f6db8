/*
 * Models e-mail messages. The second constructor stores the header fields and the attachment list,
 * and passes the subject with type 5 to setContent. writeTo writes these fields as a
 * multipart/mixed MIME file with CRLF line ends and every body and attachment in Base64. getMap
 * swaps the inherited content for a header map when a recipient is set. The first constructor
 * leaves the fields null, so its getMap result is the inherited map unchanged.
 */
package smile.cti.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An e-mail message (type 5). An outgoing mail is written as a MIME file (writeTo) that is
 * uploaded as the message's file; the message content sent is then the header map plus "file".
 */
public class EmailInfo extends FileInfo {

    private static final long serialVersionUID = 1L;

    private String to, cc, bcc, from, subject, text, html;
    private List<File> attachments;

    public EmailInfo(String id, String orig, String content, int type, int status, long time) {
        super(id, orig, content, type, status, time);
    }

    public EmailInfo(String to, String cc, String bcc, String from, String subject, String text, String html,
            List<File> attachments) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
        this.from = from;
        this.subject = subject;
        this.text = text;
        this.html = html;
        // Copying means later changes to the caller's list do not alter this mail. A null argument
        // becomes an empty list, so writeTo then adds no attachment parts.
        this.attachments = attachments != null ? new ArrayList<File>(attachments) : new ArrayList<File>();
        setContent(subject != null ? subject : "", 5);
    }

    public String getTo() {
        return to;
    }

    /**
     * A plain MIME mail: the text and html bodies, then each attachment in Base64.
     */
    public void writeTo(File file) throws IOException {
        // The boundary starts with "=_". The underscore is not in the Base64 alphabet, so no
        // encoded body line can match a delimiter.
        String boundary = "=_" + Long.toHexString(System.nanoTime());
        // Only the byte stream is closed, in finally. The writer buffers characters, so the flush
        // at the end is needed, or the tail of the file would be lost.
        OutputStream out = new FileOutputStream(file);
        try {
            Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            header(w, "From", from);
            header(w, "To", to);
            header(w, "Cc", cc);
            header(w, "Bcc", bcc);
            // Only the subject is encoded, so non-ASCII text survives in that header. The other
            // headers are written as given.
            header(w, "Subject", subject != null ? encode(subject) : null);
            // Locale.US keeps the day and month names in English whatever the default locale is.
            header(w, "Date", new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
            header(w, "MIME-Version", "1.0");
            header(w, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
            // The empty line ends the top-level header block.
            w.write("\r\n");
            if (text != null) {
                part(w, boundary, "text/plain; charset=UTF-8", null);
                // The MIME encoder itself breaks long output into lines joined by CRLF. The added
                // CRLF ends the last line before the next delimiter.
                w.write(Base64.getMimeEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\r\n");
            }
            if (html != null) {
                part(w, boundary, "text/html; charset=UTF-8", null);
                w.write(Base64.getMimeEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)) + "\r\n");
            }
            for (File attachment : attachments) {
                part(w, boundary, "application/octet-stream; name=\"" + attachment.getName() + "\"", attachment.getName());
                w.write(Base64.getMimeEncoder().encodeToString(read(attachment)) + "\r\n");
            }
            w.write("--" + boundary + "--\r\n");
            w.flush();
        } finally {
            out.close();
        }
    }

    private static void header(Writer w, String name, String value) throws IOException {
        // Null or empty values write nothing, so an unset Cc or Bcc header is left out.
        if (value != null && value.length() > 0) {
            w.write(name + ": " + value + "\r\n");
        }
    }

    /**
     * Writes the delimiter, the part's own headers and the empty line that ends them. Bodies pass
     * a null filename, so only attachments get a Content-Disposition.
     */
    private static void part(Writer w, String boundary, String type, String filename) throws IOException {
        w.write("--" + boundary + "\r\n");
        header(w, "Content-Type", type);
        header(w, "Content-Transfer-Encoding", "base64");
        if (filename != null) {
            header(w, "Content-Disposition", "attachment; filename=\"" + filename + "\"");
        }
        w.write("\r\n");
    }

    /**
     * For example "Hi" becomes the bytes 48 69, which encode to "SGk=" and give
     * "=?UTF-8?B?SGk=?=".
     */
    private static String encode(String s) {
        return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
    }

    private static byte[] read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The array is sized from the length when the file is read. The loop repeats because
            // one read may return fewer bytes. If the stream ends early, the remaining bytes stay
            // zero.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r == -1) {
                    break;
                }
                n += r;
            }
            return data;
        } finally {
            in.close();
        }
    }

    /**
     * For an outgoing mail the content is a map of the headers; sendMessage_ adds "file".
     */
    @Override
    public Map getMap() {
        // "from" and "subject" are put even when they are null, while "cc" and "bcc" are added
        // only when they are set.
        Map map = super.getMap();
        if (to != null) {
            Map content = new HashMap();
            content.put("to", to);
            content.put("from", from);
            content.put("subject", subject);
            if (cc != null) {
                content.put("cc", cc);
            }
            if (bcc != null) {
                content.put("bcc", bcc);
            }
            map.put("content", content);
        }
        return map;
    }
}

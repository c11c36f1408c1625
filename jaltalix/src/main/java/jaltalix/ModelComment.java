package jaltalix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The name and comment in a PMX file's header, which the user agrees to before the model is
 * applied; the agreement is kept as the comment's fingerprint.
 */
public final class ModelComment {
    public final String title;
    public final String body;
    /** File name of the model the comment came from; empty for one made from text. */
    public final String source;

    private ModelComment(String title, String body, String source) {
        this.title = title;
        this.body = body;
        this.source = source;
    }

    public static ModelComment of(String text) {
        return new ModelComment("", text == null ? "" : text, "");
    }

    /**
     * Reads only the header of the PMX file. The local name and comment are used, or the English
     * ones when the local ones are blank. A model without a comment, or a file that cannot be read,
     * gives an empty comment (nothing to agree to).
     */
    public static ModelComment parse(String path) {
        Path file = Path.of(path);
        String source = file.getFileName() != null ? file.getFileName().toString() : path;
        try (InputStream stream = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            byte[] head = in.readNBytes(9);
            // PMX header: "PMX " magic, a 4-byte version, then the globals count at byte 8.
            if (head.length < 9 || head[0] != 'P' || head[1] != 'M' || head[2] != 'X') return new ModelComment("", "", source);
            // head[8] is signed. A count above 127 reads as negative, readNBytes throws, and the
            // catch returns an empty comment.
            byte[] globals = in.readNBytes(head[8]);
            // The first global is the text encoding. Any value other than 1 is read as UTF-16LE.
            Charset cs = globals.length > 0 && globals[0] == 1 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE;
            String name = text(in, cs), nameEnglish = text(in, cs);
            String comment = text(in, cs), commentEnglish = text(in, cs);
            String body = comment.isBlank() ? commentEnglish.trim() : comment.trim();
            // With no body the title stays empty too, so a model that has a name but no comment
            // has nothing to agree to.
            return new ModelComment(body.isEmpty() ? "" : name.isBlank() ? nameEnglish.trim() : name.trim(), body, source);
        } catch (IOException | RuntimeException e) {
            return new ModelComment("", "", source);
        }
    }

    private static String text(DataInputStream in, Charset cs) throws IOException {
        int len = Integer.reverseBytes(in.readInt());
        // Lengths are little-endian and capped at 16 MiB (1 << 24), so a corrupt length cannot
        // force a huge allocation. A file cut short gives a shorter string, not an error.
        if (len < 0 || len > (1 << 24)) throw new IOException("text length " + len);
        return new String(in.readNBytes(len), cs);
    }

    /** SHA-256 (hex) of title and body: the same comment always gives the same fingerprint. */
    public String fingerprint() {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((title + "\n" + body).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String headline() {
        return title.isBlank() ? source : title;
    }

    public String subline() {
        return title.isBlank() ? "" : source;
    }

    public String text() {
        return body;
    }
}

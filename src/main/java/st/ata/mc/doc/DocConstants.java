package st.ata.mc.doc;

import st.ata.util.Text;

/**
 * Media types, encodings and header names of MIME documents. Media types and subtypes are
 * lower case, header names canonical (see {@link Header#canonizeHeader}); attribute names are
 * lower case Strings.
 */
public interface DocConstants {
    Text TEXT = new Text("text");
    Text IMAGE = new Text("image");
    Text AUDIO = new Text("audio");
    Text VIDEO = new Text("video");
    Text APPLICATION = new Text("application");
    Text MULTIPART = new Text("multipart");
    Text MESSAGE = new Text("message");

    Text RFC822 = new Text("rfc822");
    Text PLAIN = new Text("plain");
    Text DIGEST = new Text("digest");

    /**
     * SimpleDoc.getBody undoes only BASE_64 and QUOTED_PRINTABLE; any other encoding leaves the
     * body raw.
     */
    Text SEVEN_BIT = new Text("7bit");
    Text BASE_64 = new Text("base64");
    Text QUOTED_PRINTABLE = new Text("quoted-printable");

    Text CONTENT_TYPE = new Text("Content-Type");
    Text CONTENT_TRANSFER_ENCODING = new Text("Content-Transfer-Encoding");
    Text CONTENT_DISPOSITION = new Text("Content-Disposition");

    /**
     * As getFilename notes, FILENAME comes from the disposition and NAME from the content type.
     */
    String FILENAME = "filename";
    String NAME = "name";
    String CHARSET = "charset";
    String BOUNDARY = "boundary";
}

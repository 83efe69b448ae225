/*
 * Shared marker names as Text, plus MIME subtype strings grouped into archive and compression,
 * PGP, and PKCS families. All interface fields are implicitly public static final.
 */
package st.ata.mc.term;

import st.ata.util.Text;

public interface TokenizerConstants
{
	/**
	 * These are single shared Text instances. In-place methods such as toLower would change them
	 * for every user.
	 */
	Text DOCUMENT = new Text("X-Marker-Document");
	Text HEADER = new Text("X-Marker-Header");
	Text BODYPART = new Text("X-Marker-Body-Part");
	Text BODY = new Text("X-Marker-Body");
	
	Text PLAIN = new Text("plain");
	Text HTML = new Text("html");
	Text MSWORD = new Text("msword");
	
	/**
	 * Field lower-cases these three markers to build its field fingerprints.
	 */
	Text DOCTYPE = new Text("X-Marker-Doctype");
	Text OBJECTID = new Text("X-Marker-Objectid");
	Text COLLECTION = new Text("X-Marker-Collection");

	/**
	 * Subtypes of archive and compressed content.
	 */
	static final String GZ = "gz";
	static final String GZIP = "gzip";
	static final String GTAR = "gtar";
	static final String ZIP = "zip";
	static final String X_ZIP_COMPRESSED = "x-zip-compressed";
	static final String X_BUNZIP2 = "x-bunzip2";
	static final String X_BZIP = "x-bzip";
	static final String X_BZIP2 = "x-bzip2";
	static final String X_COMPRESSED = "x-compressed";
	static final String X_COMPRESSED_TAR = "x-compressed-tar";
	static final String X_GTAR = "x-gtar";
	static final String X_GUNZIP = "x-gunzip";
	static final String X_GZ = "x-gz";
	static final String X_GZIP = "x-gzip";
	static final String X_GZIP_COMPRESSED = "x-gzip-compressed";
	static final String X_STUFFIT = "x-stuffit";
	static final String X_TAR_GZ = "x-tar-gz";
	static final String X_TGZ = "x-tgz";
	
	/**
	 * Subtypes of PGP content.
	 */
	static final String PGP = "pgp";
	static final String PGP_ENCRYPTED = "pgp-encrypted";
	static final String PGP_KEYS = "pgp-keys";
	static final String PGP_SIGNATURE = "pgp-signature";
	static final String X_PGP_MESSAGE = "x-pgp-message";
	
	/**
	 * Subtypes of PKCS certificate and signature content.
	 */
	static final String X_PKCS12 = "x-pkcs12";
	static final String X_PKCS7_CERTS = "x-pkcs7-certs";
	static final String X_PKCS7_MIME = "x-pkcs7-mime";
	static final String X_PKCS7_SIGNATURE = "x-pkcs7-signature";
	

}

/*
 * Maps a file extension to a small integer category code: image, audio, video, spreadsheet,
 * word-processing document, plain text, PDF, compressed, or 0 for unknown. tipoByExt lowercases
 * its argument and settles ".txt", and anything containing ".pdf", by itself. Otherwise it looks
 * the string up in the static table tavolaTipiFile to get a MIME type string. It then picks the
 * category by testing that MIME string for words such as "image", "audio" or "zip", and returns
 * the matching value of the public static int fields. The table is filled once, when the class is
 * initialized, and tipoByExt only reads it, so no call order is needed beyond using the class.
 */
package it.solravel.appload;

import java.util.Hashtable;

/**
 * Holds only static members: the category codes, the extension table and tipoByExt, so callers use
 * them through the class name without creating an instance.
 */
public class Funzioni2 {
	
	/* INPUT
    parametro 1 ESTENSIONE DEL FILE che fai analizzare
	
	PROCESSO
    La cerco nella tavolaTipiFile
    Lo analizzo in base al tipo
    Ritorno un  intero che mappa il numero come definito nelle costanti 
    
    BOH= non esiste o è indefinito
    IMMAGINE= 1
    AUDIO=2
    VIDEO=3
    XLS=4
    DOC=5
    TXT=6
    PPW=7
    PDF=8 
    COMPRESSED=9
	*/

	public static int boh=0;
	/**
	 * Returned by tipoByExt when the MIME value contains "image", for example ".jpg", whose last
	 * put is "image/pjpeg", or ".dwg", which ends as "image/x-dwg". These fields are not final, so
	 * tipoByExt returns whatever value each one holds at the time of the call.
	 */
	public static int immagine=1;
	/**
	 * Returned for MIME values containing "audio" or "midi". The test looks for the word anywhere
	 * in the string, so ".aip" with "text/x-audiosoft-intra" also gives 2.
	 */
	public static int audio=2;
	/**
	 * Returned for MIME values containing "video" once the image, audio and midi tests have
	 * failed, for example ".mov" with "video/quicktime".
	 */
	public static int video=3;
	/**
	 * Returned for MIME values containing "excel". ".xls" is put four times, and each of its
	 * values, ending with "application/x-msexcel", contains "excel", so the result is 4 whichever
	 * put is last.
	 */
	public static int xls=4;
	/**
	 * Returned for MIME values containing "word", which covers "application/msword" for ".doc" and
	 * also "application/wordperfect" for ".wp".
	 */
	public static int doc=5;
	/**
	 * Returned only when the lowercased argument equals ".txt". Other keys whose table value is
	 * "text/plain", such as ".log", give 0 because that value contains none of the tested words.
	 */
	public static int txt=6;
	public static int ppw=7;
	/**
	 * Returned for any argument whose lowercase form contains ".pdf", checked before the table
	 * lookup, so "report.pdf" yields 8 although it is not a key.
	 */
	public static int pdf=8;
	/**
	 * Returned for MIME values containing "compress" or "zip". The "zip" test also matches
	 * "application/x-gzip" for ".gz" and "application/x-bzip2" for ".bz2".
	 */
	public static int compressed=9;
	
	/**
	 * Built as an anonymous Hashtable subclass whose instance-initializer block runs every put
	 * below once, while this static field is initialized during class initialization, so the table
	 * is full before tipoByExt can read it. Keys are matched by exact string equality, so a lookup
	 * must include the leading dot and be in lower case, as in ".jpg"; "jpg" or "photo.jpg" finds
	 * no key. Values are MIME strings that tipoByExt only scans for substrings.
	 */
	public static Hashtable<String, String> tavolaTipiFile = new Hashtable<String, String>() {
	// Hashtable is Serializable, so this anonymous subclass carries its own serialization version
	// identifier.
	private static final long serialVersionUID = 1L;


		{
        // Hashtable.put replaces any earlier value for an existing key. Many extensions below are
        // put more than once, and only the last put of each key counts, so moving or deleting a
        // line can change what tipoByExt returns for that key.
        put("3dm", "x-world/x-3dmf");
        put(".pyc", "applicaiton/x-bytecode.python");
        put(".dwg", "application/acad");
        put(".arj", "application/arj");
        put(".mm",  "application/base64");
        put(".mme", "application/base64");
        // ".hqx" is put six times across the table. Its last value, "application/x-mac-binhex40",
        // contains none of the words tipoByExt tests, so ".hqx" gives 0.
        put(".hqx", "application/binhex");
        put(".hqx", "application/binhex4");
        put(".boo", "application/book");
        put(".book", "application/book");
        put(".cdf", "application/cdf");
        put(".ccad", "application/clariscad");
        put(".dp", "application/commonground");
        put(".drw", "application/drafting");
        put(".tsp", "application/dsptype");
        put(".dxf", "application/dxf");
        put(".evy", "application/envoy");
        // This "excel" group yields 4 through the substring test. ".xlsx" has no key in the table
        // and gives 0.
        put(".xl", "application/excel");
        put(".xla", "application/excel");
        put(".xlb", "application/excel");
        put(".xlc", "application/excel");
        put(".xld", "application/excel");
        put(".xlk", "application/excel");
        put(".xll", "application/excel");
        put(".xlm", "application/excel");
        put(".xls", "application/excel");
        put(".xlt", "application/excel");
        put(".xlv", "application/excel");
        put(".xlw", "application/excel");
        put(".fif", "application/fractals");
        put(".frl", "application/freeloader");
        put(".spl", "application/futuresplash");
        put(".tgz", "application/gnutar");
        put(".vew", "application/groupwise");
        put(".hlp", "application/hlp");
        put(".hta", "application/hta");
        put(".unv", "application/i-deas");
        put(".iges", "application/iges");
        put(".igs", "application/iges");
        put(".inf", "application/inf");
        // ".class" is put three times and ends as "application/x-java-class", which matches no
        // tested word, so it gives 0.
        put(".class", "application/java");
        put(".class", "application/java-byte-code");
        put(".lha", "application/lha");
        put(".lzx", "application/lzx");
        put(".bin", "application/macbinary");
        put(".bin", "application/mac-binary");
        put(".hqx", "application/mac-binhex");
        put(".hqx", "application/mac-binhex40");
        put(".cpt", "application/mac-compactpro");
        put(".mrc", "application/marc");
        put(".mbd", "application/mbedlet");
        put(".mcd", "application/mcad");
        put(".aps", "application/mime");
        put(".pot", "application/mspowerpoint");
        put(".pps", "application/mspowerpoint");
        put(".ppt", "application/mspowerpoint");
        put(".ppz", "application/mspowerpoint");
        // ".doc" has only this put, and "msword" contains "word", so tipoByExt returns 5 for it.
        put(".doc", "application/msword");
        put(".dot", "application/msword");
        put(".w6w", "application/msword");
        put(".wiz", "application/msword");
        put(".word", "application/msword");
        put(".wri", "application/mswrite");
        put(".mcp", "application/netmc");
        put(".a", "application/octet-stream");
        put(".arc", "application/octet-stream");
        put(".arj", "application/octet-stream");
        put(".bin", "application/octet-stream");
        put(".com", "application/octet-stream");
        put(".dump", "application/octet-stream");
        // "application/octet-stream" matches no tested word, so ".exe" and the other keys whose
        // last value is this string give 0.
        put(".exe", "application/octet-stream");
        put(".lha", "application/octet-stream");
        put(".lhx", "application/octet-stream");
        put(".lzh", "application/octet-stream");
        put(".lzx", "application/octet-stream");
        put(".o","application/octet-stream");
        put(".psd", "application/octet-stream");
        put(".saveme", "application/octet-stream");
        put(".uu", "application/octet-stream");
        put(".zoo", "application/octet-stream");
        put(".oda", "application/oda");
        put(".pdf", "application/pdf");
        put(".p10", "application/pkcs10");
        put(".p12", "application/pkcs-12");
        put(".p7c", "application/pkcs7-mime");
        put(".p7m", "application/pkcs7-mime");
        put(".p7s", "application/pkcs7-signature");
        put(".crl", "application/pkcs-crl");
        put(".cer", "application/pkix-cert");
        put(".crt", "application/pkix-cert");
        put(".crl", "application/pkix-crl");
        put(".text", "application/plain");
        put(".ai", "application/postscript");
        put(".eps", "application/postscript");
        put(".ps","application/postscript");
        put(".ppt", "application/powerpoint");
        put(".part", "application/pro_eng");
        put(".prt", "application/pro_eng");
        put(".rng", "application/ringing-tones");
        put(".rtf", "application/rtf");
        put(".rtx", "application/rtf");
        put(".sdp", "application/sdp");
        put(".sea", "application/sea");
        put(".set", "application/set");
        put(".stl", "application/sla");
        put(".smi", "application/smil");
        put(".smil", "application/smil");
        put(".sol", "application/solids");
        put(".sdr", "application/sounder");
        put(".step", "application/step");
        put(".stp", "application/step");
        put(".ssm", "application/streamingmedia");
        put(".tbk", "application/toolbook");
        put(".vda", "application/vda");
        put(".fdf", "application/vnd.fdf");
        put(".hgl", "application/vnd.hp-hpgl");
        put(".hpg", "application/vnd.hp-hpgl");
        put(".hpgl", "application/vnd.hp-hpgl");
        put(".pcl", "application/vnd.hp-pcl");
        put(".xlb", "application/vnd.ms-excel");
        put(".xlc", "application/vnd.ms-excel");
        put(".xll", "application/vnd.ms-excel");
        put(".xlm", "application/vnd.ms-excel");
        put(".xls", "application/vnd.ms-excel");
        put(".xlw", "application/vnd.ms-excel");
        put(".sst", "application/vnd.ms-pki.certstore");
        put(".pko", "application/vnd.ms-pki.pko");
        put(".cat", "application/vnd.ms-pki.seccat");
        put(".stl", "application/vnd.ms-pki.stl");
        put(".pot", "application/vnd.ms-powerpoint");
        put(".ppa", "application/vnd.ms-powerpoint");
        put(".pps", "application/vnd.ms-powerpoint");
        put(".ppt", "application/vnd.ms-powerpoint");
        put(".pwz", "application/vnd.ms-powerpoint");
        put(".mpp", "application/vnd.ms-project");
        put(".ncm", "application/vnd.nokia.configuration-message");
        put(".rng", "application/vnd.nokia.ringing-tone");
        put(".rm",  "application/vnd.rn-realmedia");
        put(".rnx",  "application/vnd.rn-realplayer");
        put(".wmlc",  "application/vnd.wap.wmlc");
        put(".wmlsc", "application/vnd.wap.wmlscriptc");
        put(".web", "application/vnd.xara");
        put(".vmd", "application/vocaltec-media-desc");
        put(".vmf", "application/vocaltec-media-file");
        // ".wp" keeps "application/wordperfect" and gives 5. ".wpd" is put again later as
        // "application/x-wpwin", which lacks "word", so ".wpd" gives 0.
        put(".wp", "application/wordperfect");
        put(".wp5", "application/wordperfect");
        put(".wp6", "application/wordperfect");
        put(".wpd", "application/wordperfect");
        put(".w60", "application/wordperfect6.0");
        put(".wp5", "application/wordperfect6.0");
        put(".w61", "application/wordperfect6.1");
        put(".wk1", "application/x-123");
        put(".aim",  "application/x-aim");
        put(".aab", "application/x-authorware-bin");
        put(".aam", "application/x-authorware-map");
        put(".aas", "application/x-authorware-seg");
        put(".bcpio", "application/x-bcpio");
        put(".bin", "application/x-binary");
        put(".hqx", "application/x-binhex40");
        put(".bsh", "application/x-bsh");
        put(".sh", "application/x-bsh");
        put(".shar", "application/x-bsh");
        put(".elc", "application/x-bytecode.elisp (compiled elisp)");
        // "bzip" contains "zip", so the zip test classes both ".bz" and ".bz2" as compressed (9).
        put(".bz", "application/x-bzip");
        put(".boz", "application/x-bzip2");
        put(".bz2", "application/x-bzip2");
        put(".cdf", "application/x-cdf");
        put(".vcd", "application/x-cdlink");
        put(".cha", "application/x-chat");
        put(".chat", "application/x-chat");
        put(".ras", "application/x-cmu-raster");
        put(".cco", "application/x-cocoa");
        put(".cpt", "application/x-compactpro");
        // Both values put for ".z" contain "compress", so it gives 9 whichever put is last.
        put(".z",  "application/x-compress");
        // A later put leaves ".gz" as "application/x-gzip". That value has no "compress" but does
        // contain "zip", so the result stays 9.
        put(".gz", "application/x-compressed");
        put(".tgz", "application/x-compressed");
        put(".z", "application/x-compressed");
        put(".zip", "application/x-compressed");
        put(".nsc", "application/x-conference");
        put(".cpio", "application/x-cpio");
        put(".cpt", "application/x-cpt");
        put(".csh", "application/x-csh");
        put(".deepv", "application/x-deepv");
        put(".dcr", "application/x-director");
        put(".dir", "application/x-director");
        put(".dxr", "application/x-director");
        put(".dvi", "application/x-dvi");
        put(".elc", "application/x-elc");
        put(".env", "application/x-envoy");
        put(".evy", "application/x-envoy");
        put(".es", "application/x-esrehber");
        put(".xla", "application/x-excel");
        put(".xlb", "application/x-excel");
        put(".xlc", "application/x-excel");
        put(".xld", "application/x-excel");
        put(".xlk", "application/x-excel");
        put(".xll", "application/x-excel");
        put(".xlm", "application/x-excel");
        put(".xls", "application/x-excel");
        put(".xlt", "application/x-excel");
        put(".xlv", "application/x-excel");
        put(".xlw", "application/x-excel");
        put(".mif", "application/x-frame");
        put(".pre", "application/x-freelance");
        put(".gsp", "application/x-gsp");
        put(".gss", "application/x-gss");
        put(".gtar", "application/x-gtar");
        put(".gz", "application/x-gzip");
        put(".gzip", "application/x-gzip");
        put(".hdf", "application/x-hdf");
        put(".help", "application/x-helpfile");
        put(".hlp", "application/x-helpfile");
        put(".imap", "application/x-httpd-imap");
        put(".ima",  "application/x-ima");
        put(".ins", "application/x-internett-signup");
        put(".iv", "application/x-inventor");
        put(".ip", "application/x-ip2");
        put(".class", "application/x-java-class");
        put(".jcm", "application/x-java-commerce");
        put(".js", "application/x-javascript");
        put(".skd", "application/x-koan");
        put(".skm", "application/x-koan");
        put(".skp", "application/x-koan");
        put(".skt", "application/x-koan");
        put(".ksh", "application/x-ksh");
        put(".latex", "application/x-latex");
        put(".ltx", "application/x-latex");
        put(".lha", "application/x-lha");
        put(".lsp", "application/x-lisp");
        put(".ivy", "application/x-livescreen");
        put(".wq1", "application/x-lotus");
        put(".scm", "application/x-lotusscreencam");
        put(".lzh",  "application/x-lzh");
        put(".lzx",  "application/x-lzx");
        put(".bin", "application/x-macbinary");
        put(".hqx", "application/x-mac-binhex40");
        put(".mc$", "application/x-magic-cap-package-1.0");
        put(".mcd", "application/x-mathcad");
        put(".mm", "application/x-meme");
        put(".mid", "application/x-midi");
        put(".midi", "application/x-midi");
        put(".mif", "application/x-mif");
        put(".nix", "application/x-mix-transfer");
        put(".xml", "application/xml");
        put(".asx", "application/x-mplayer2");
        put(".xla", "application/x-msexcel");
        put(".xls",  "application/x-msexcel");
        put(".xlw",  "application/x-msexcel");
        put(".ppt",  "application/x-mspowerpoint");
        put(".ani",  "application/x-navi-animation");
        put(".nvd",  "application/x-navidoc");
        put(".map",  "application/x-navimap");
        put(".stl",  "application/x-navistyle");
        put(".cdf",  "application/x-netcdf");
        put(".nc", "application/x-netcdf");
        put(".pkg",  "application/x-newton-compatible-pkg");
        put(".aos", "application/x-nokia-9000-communicator-add-on-software");
        put(".omc",  "application/x-omc");
        put(".omcd", "application/x-omcdatamaker");
        put(".omcr", "application/x-omcregerator");
        put(".pm4",  "application/x-pagemaker");
        put(".pm5",  "application/x-pagemaker");
        put(".pcl",  "application/x-pcl");
        put(".plx",  "application/x-pixclscript");
        put(".p10",  "application/x-pkcs10");
        put(".p12",  "application/x-pkcs12");
        put(".spc",  "application/x-pkcs7-certificates");
        put(".p7r",  "application/x-pkcs7-certreqresp");
        put(".p7c",  "application/x-pkcs7-mime");
        put(".p7m",  "application/x-pkcs7-mime");
        put(".p7a",  "application/x-pkcs7-signature");
        put(".css",  "application/x-pointplus");
        put(".pnm",  "application/x-portable-anymap");
        put(".mpc", "application/x-project");
        put(".mpt", "application/x-project");
        put(".mpv", "application/x-project");
        put(".mpx", "application/x-project");
        put(".wb1", "application/x-qpro");
        put(".rtf", "application/x-rtf");
        put(".sdp", "application/x-sdp");
        put(".sea", "application/x-sea");
        put(".sl", "application/x-seelogo");
        put(".sh", "application/x-sh");
        put(".sh", "application/x-shar");
        put(".shar",  "application/x-shar");
        put(".swf",  "application/x-shockwave-flash");
        put(".sit",  "application/x-sit");
        put(".spr", "application/x-sprite");
        put(".sprite",  "application/x-sprite");
        put(".sit",  "application/x-stuffit");
        put(".sv4cpio",  "application/x-sv4cpio");
        put(".sv4crc",  "application/x-sv4crc");
        // "application/x-tar" contains neither "compress" nor "zip", so ".tar" gives 0. ".tgz"
        // differs: its last value is "application/x-compressed", so it gives 9.
        put(".tar",  "application/x-tar");
        put(".sbk",  "application/x-tbook");
        put(".tbk",  "application/x-tbook");
        put(".tcl",  "application/x-tcl");
        put(".tex",  "application/x-tex");
        put(".texi",  "application/x-texinfo");
        put(".texinfo",  "application/x-texinfo");
        put(".roff",  "application/x-troff");
        put(".t",  "application/x-troff");
        put(".tr",  "application/x-troff");
        put(".man",  "application/x-troff-man");
        put(".me",  "application/x-troff-me");
        put(".ms",  "application/x-troff-ms");
        // This first value for ".avi" already contains "video". The later puts, ending with
        // "video/x-msvideo", keep the result at 3.
        put(".avi",  "application/x-troff-msvideo");
        put(".ustar",  "application/x-ustar");
        put(".vsd",  "application/x-visio");
        put(".vst",  "application/x-visio");
        put(".vsw", "application/x-visio");
        // The tests look for a word anywhere in the value, not only at its start, so
        // "audioexplosion" here makes ".mzz" give 2.
        put(".mzz", "application/x-vnd.audioexplosion.mzz");
        put(".xpix", "application/x-vnd.ls-xpix");
        put(".vrml", "application/x-vrml");
        put(".src",  "application/x-wais-source");
        put(".wsrc",  "application/x-wais-source");
        put(".hlp",  "application/x-winhelp");
        put(".wtk",  "application/x-wintalk");
        put(".svr", "application/x-world");
        put(".wrl", "application/x-world");
        put(".wpd",  "application/x-wpwin");
        put(".wri",  "application/x-wri");
        put(".cer",  "application/x-x509-ca-cert");
        put(".crt",  "application/x-x509-ca-cert");
        put(".der",  "application/x-x509-ca-cert");
        put(".crt",  "application/x-x509-user-cert");
        // ".zip" is put four times and ends as "multipart/x-zip" from a later put. That still
        // contains "zip", so ".zip" gives 9.
        put(".zip", "application/x-zip-compressed");
        put(".zip",  "application/zip");
        put(".aif",   "audio/aiff");
        put(".aifc",  "audio/aiff");
        put(".aiff",  "audio/aiff");
        put(".au",  "audio/basic");
        put(".snd", "audio/basic");
        put(".it", "audio/it");
        put(".funk", "audio/make");
        put(".my",  "audio/make");
        put(".pfunk", "audio/make");
        put(".pfunk", "audio/make.my.funk");
        put(".rmi", "audio/mid");
        put(".kar",  "audio/midi");
        put(".mid", "audio/midi");
        put(".midi",  "audio/midi");
        put(".mod", "audio/mod");
        put(".m2a",  "audio/mpeg");
        put(".mp2", "audio/mpeg");
        put(".mpa", "audio/mpeg");
        put(".mpg", "audio/mpeg");
        put(".mpga", "audio/mpeg");
        // ".mp3" is put again further down, and its last put is an audio type, so tipoByExt
        // returns audio (2) for it. ".mp2", ".mpa" and ".mpg" end as video types.
        put(".mp3", "audio/mpeg3");
        put(".la",   "audio/nspaudio");
        put(".lma", "audio/nspaudio");
        put(".s3m", "audio/s3m");
        put(".tsi", "audio/tsp-audio");
        put(".tsp", "audio/tsplayer");
        put(".qcp", "audio/vnd.qcelp");
        put(".voc", "audio/voc");
        put(".vox", "audio/voxware");
        put(".wav", "audio/wav");
        put(".snd", "audio/x-adpcm");
        put(".aif", "audio/x-aiff");
        put(".aifc", "audio/x-aiff");
        put(".aiff", "audio/x-aiff");
        put(".au", "audio/x-au");
        put(".gsd", "audio/x-gsm");
        put(".gsm",  "audio/x-gsm");
        put(".jam", "audio/x-jam");
        put(".lam", "audio/x-liveaudio");
        put(".xm",  "audio/xm");
        put(".mid", "audio/x-mid");
        put(".midi", "audio/x-mid");
        put(".mid",  "audio/x-midi");
        put(".midi",  "audio/x-midi");
        put(".mod",  "audio/x-mod");
        put(".mp2",  "audio/x-mpeg");
        put(".mp3",  "audio/x-mpeg-3");
        put(".m3u",  "audio/x-mpequrl");
        put(".la",  "audio/x-nspaudio");
        put(".lma", "audio/x-nspaudio");
        put(".ra", "audio/x-pn-realaudio");
        put(".ram", "audio/x-pn-realaudio");
        // ".rm" first held "application/vnd.rn-realmedia", which matches nothing. This later put
        // replaces it, so ".rm" gives 2.
        put(".rm", "audio/x-pn-realaudio");
        put(".rmm", "audio/x-pn-realaudio");
        put(".rmp", "audio/x-pn-realaudio");
        put(".ra",  "audio/x-pn-realaudio-plugin");
        put(".rmp", "audio/x-pn-realaudio-plugin");
        put(".rpm", "audio/x-pn-realaudio-plugin");
        put(".sid", "audio/x-psid");
        put(".ra", "audio/x-realaudio");
        put(".vqf",  "audio/x-twinvq");
        put(".vqe",  "audio/x-twinvq-plugin");
        put(".vql", "audio/x-twinvq-plugin");
        put(".mjf",  "audio/x-vnd.audioexplosion.mjuicemediafile");
        put(".voc", "audio/x-voc");
        put(".wav",  "audio/x-wav");
        put(".pdb",  "chemical/x-pdb");
        put(".xyz",  "chemical/x-pdb");
        // ".dwf" is replaced later by "model/vnd.dwf". Neither value matches a tested word, so it
        // gives 0.
        put(".dwf", "drawing/x-dwf (old)");
        put(".bm",  "image/bmp");
        put(".bmp", "image/bmp");
        put(".ras",  "image/cmu-raster");
        put(".rast", "image/cmu-raster");
        put(".fif",  "image/fif");
        put(".flo", "image/florian");
        put(".turbot", "image/florian");
        put(".g3", "image/g3fax");
        put(".gif",  "image/gif");
        put(".ief",  "image/ief");
        put(".iefs",  "image/ief");
        put(".jfif", "image/jpeg");
        put(".jfif-tbnl", "image/jpeg");
        put(".jpe", "image/jpeg");
        put(".jpeg",  "image/jpeg");
        // ".jpg" is replaced later by "image/pjpeg". Both values contain "image", so it gives 1.
        put(".jpg",  "image/jpeg");
        put(".jut",  "image/jutvision");
        put(".nap", "image/naplps");
        put(".naplps", "image/naplps");
        put(".pic", "image/pict");
        put(".pict",  "image/pict");
        put(".jfif", "image/pjpeg");
        put(".jpe",  "image/pjpeg");
        put(".jpeg",  "image/pjpeg");
        put(".jpg",  "image/pjpeg");
        put(".png",  "image/png");
        put(".x-png",  "image/png");
        put(".tif",  "image/tiff");
        put(".tiff",  "image/tiff");
        // ".mcf" starts as an image type here but is later put as "text/mcf", which matches
        // nothing, so it ends at 0 rather than 1.
        put(".mcf",  "image/vasa");
        // ".dwg" and ".dxf" end as "image/x-dwg" after earlier application values, so both give 1.
        put(".dwg",  "image/vnd.dwg");
        put(".dxf",  "image/vnd.dwg");
        put(".svf",  "image/vnd.dwg");
        put(".fpx",  "image/vnd.fpx");
        put(".fpx", "image/vnd.net-fpx");
        put(".rf", "image/vnd.rn-realflash");
        put(".rp",  "image/vnd.rn-realpix");
        put(".wbmp",  "image/vnd.wap.wbmp");
        put(".xif", "image/vnd.xiff");
        put(".xbm",  "image/xbm");
        put(".ras",  "image/x-cmu-raster");
        put(".dwg",  "image/x-dwg");
        put(".dxf",  "image/x-dwg");
        put(".svf",  "image/x-dwg");
        put(".ico", "image/x-icon");
        put(".art", "image/x-jg");
        put(".jps", "image/x-jps");
        put(".nif", "image/x-niff");
        put(".niff", "image/x-niff");
        put(".pcx", "image/x-pcx");
        put(".pct",  "image/x-pict");
        put(".xpm", "image/xpm");
        put(".pnm",  "image/x-portable-anymap");
        put(".pbm",  "image/x-portable-bitmap");
        put(".pgm",  "image/x-portable-graymap");
        put(".pgm",  "image/x-portable-greymap");
        put(".ppm", "image/x-portable-pixmap");
        put(".qif", "image/x-quicktime");
        put(".qti", "image/x-quicktime");
        put(".qtif", "image/x-quicktime");
        put(".rgb",  "image/x-rgb");
        put(".tif", "image/x-tiff");
        put(".tiff", "image/x-tiff");
        put(".bmp",  "image/x-windows-bmp");
        put(".xbm",  "image/x-xbitmap");
        put(".xbm",  "image/x-xbm");
        put(".pm", "image/x-xpixmap");
        put(".xpm", "image/x-xpixmap");
        put(".xwd",  "image/x-xwd");
        put(".xwd",  "image/x-xwindowdump");
        put(".ivr",  "i-world/i-vrml");
        put(".mht",  "message/rfc822");
        put(".mhtml", "message/rfc822");
        put(".mime", "message/rfc822");
        put(".iges",  "model/iges");
        put(".igs", "model/iges");
        put(".dwf",  "model/vnd.dwf");
        put(".vrml", "model/vrml");
        put(".wrl", "model/vrml");
        put(".wrz", "model/vrml");
        put(".pov", "model/x-pov");
        put(".gzip", "multipart/x-gzip");
        put(".ustar", "multipart/x-ustar");
        put(".zip", "multipart/x-zip");
        // After these lines, ".mid" and ".midi" are overwritten once more, and they end as
        // "x-music/x-midi", which tipoByExt takes as audio (2) by its "midi".
        put(".mid", "music/crescendo");
        put(".midi", "music/crescendo");
        // ".kar" was "audio/midi" earlier, which would give 2. This later value contains neither
        // "audio" nor "midi", so ".kar" gives 0.
        put(".kar",  "music/x-karaoke");
        put(".pvu",  "paleovu/x-pv");
        put(".asp", "text/asp");
        put(".css",  "text/css");
        put(".acgi", "text/html");
        put(".htm", "text/html");
        put(".html", "text/html");
        put(".htmls", "text/html");
        put(".htx", "text/html");
        put(".shtml",  "text/html");
        put(".mcf",  "text/mcf");
        put(".pas", "text/pascal");
        // ".c" is later replaced by "text/x-c". Neither value matches a tested word, so ".c" gives
        // 0.
        put(".c", "text/plain");
        put(".c++",  "text/plain");
        put(".cc", "text/plain");
        put(".com", "text/plain");
        put(".conf", "text/plain");
        put(".cxx",  "text/plain");
        put(".def", "text/plain");
        put(".f",  "text/plain");
        put(".f90", "text/plain");
        put(".for", "text/plain");
        put(".g",  "text/plain");
        put(".h", "text/plain");
        put(".hh", "text/plain");
        put(".idc",  "text/plain");
        put(".jav", "text/plain");
        put(".java", "text/plain");
        put(".list", "text/plain");
        put(".log", "text/plain");
        put(".lst", "text/plain");
        put(".m", "text/plain");
        put(".mar",  "text/plain");
        put(".pl", "text/plain");
        put(".sdml", "text/plain");
        put(".text",  "text/plain");
        put(".txt", "text/plain");
        put(".rt", "text/richtext");
        put(".rtf", "text/richtext");
        put(".rtx", "text/richtext");
        put(".wsc", "text/scriplet");
        put(".sgm", "text/sgml");
        put(".sgml", "text/sgml");
        put(".tsv", "text/tab-separated-values");
        put(".uni",  "text/uri-list");
        put(".unis", "text/uri-list");
        put(".uri", "text/uri-list");
        put(".uris",  "text/uri-list");
        put(".abc", "text/vnd.abc");
        put(".flx", "text/vnd.fmi.flexstor");
        put(".rt",  "text/vnd.rn-realtext");
        put(".wml", "text/vnd.wap.wml");
        put(".wmls",  "text/vnd.wap.wmlscript");
        put(".htt", "text/webviewhtml");
        put(".asm", "text/x-asm");
        put(".s", "text/x-asm");
        put(".aip", "text/x-audiosoft-intra");
        put(".c", "text/x-c");
        put(".cc",  "text/x-c");
        put(".cpp", "text/x-c");
        put(".htc",  "text/x-component");
        put(".f", "text/x-fortran");
        put(".f77",  "text/x-fortran");
        put(".f90",  "text/x-fortran");
        put(".for",  "text/x-fortran");
        put(".h",  "text/x-h");
        put(".hh",  "text/x-h");
        put(".jav",  "text/x-java-source");
        put(".java",  "text/x-java-source");
        put(".lsx",  "text/x-la-asf");
        put(".m", "text/x-m");
        put(".xml", "text/xml");
        put(".p", "text/x-pascal");
        put(".hlb",  "text/x-script");
        put(".csh",  "text/x-script.csh");
        put(".el",  "text/x-script.elisp");
        put(".scm",  "text/x-script.guile");
        put(".ksh",  "text/x-script.ksh");
        put(".lsp",  "text/x-script.lisp");
        put(".pl",  "text/x-script.perl");
        put(".pm",  "text/x-script.perl-module");
        put(".py", "text/x-script.phyton");
        put(".rexx",  "text/x-script.rexx");
        put(".scm", "text/x-script.scheme");
        put(".sh", "text/x-script.sh");
        put(".tcl", "text/x-script.tcl");
        put(".tcsh",  "text/x-script.tcsh");
        put(".zsh",  "text/x-script.zsh");
        put(".shtml",  "text/x-server-parsed-html");
        put(".ssi",  "text/x-server-parsed-html");
        put(".etx", "text/x-setext");
        put(".sgm",  "text/x-sgml");
        put(".sgml",  "text/x-sgml");
        put(".spc", "text/x-speech");
        put(".talk", "text/x-speech");
        put(".uil", "text/x-uil");
        put(".uu",  "text/x-uuencode");
        put(".uue",  "text/x-uuencode");
        put(".vcs", "text/x-vcalendar");
        put(".afl", "video/animaflex");
        put(".avi", "video/avi");
        put(".avs", "video/avs-video");
        put(".dl",  "video/dl");
        put(".fli", "video/fli");
        put(".gl", "video/gl");
        put(".m1v", "video/mpeg");
        put(".m2v", "video/mpeg");
        put(".mp2", "video/mpeg");
        put(".mp3", "video/mpeg");
        put(".mpa", "video/mpeg");
        put(".mpe", "video/mpeg");
        put(".mpeg",  "video/mpeg");
        put(".mpg", "video/mpeg");
        put(".avi", "video/msvideo");
        // ".mov", ".moov" and ".qt" give 3 through the "video" test. ".qif" and ".qtif" above hold
        // "image/x-quicktime" and give 1.
        put(".moov",  "video/quicktime");
        put(".mov", "video/quicktime");
        put(".qt", "video/quicktime");
        put(".vdo", "video/vdo");
        put(".viv", "video/vivo");
        put(".vivo",  "video/vivo");
        put(".rv", "video/vnd.rn-realvideo");
        put(".viv", "video/vnd.vivo");
        put(".vivo", "video/vnd.vivo");
        put(".vos", "video/vosaic");
        put(".xdr",  "video/x-amt-demorun");
        put(".xsr",  "video/x-amt-showrun");
        put(".fmf", "video/x-atomic3d-feature");
        put(".dl",  "video/x-dl");
        put(".dif", "video/x-dv");
        put(".dv", "video/x-dv");
        put(".fli", "video/x-fli");
        put(".gl", "video/x-gl");
        put(".isu", "video/x-isvideo");
        put(".mjpg", "video/x-motion-jpeg");
        put(".mp2", "video/x-mpeg");
        put(".mp3",  "audio/x-mpeg-3");
        put(".mp2",  "video/x-mpeq2a");
        put(".asf", "video/x-ms-asf");
        put(".asx", "video/x-ms-asf");
        put(".asx", "video/x-ms-asf-plugin");
        put(".avi", "video/x-msvideo");
        put(".qtc", "video/x-qtc");
        // ".scm" is put four times: as "application/x-lotusscreencam", as two "text/x-script"
        // values and finally as "video/x-scm", so it gives 3.
        put(".scm",  "video/x-scm");
        put(".movie", "video/x-sgi-movie");
        put(".mv", "video/x-sgi-movie");
        // "windows/metafile" contains none of the tested words, so ".wmf" gives 0.
        put(".wmf", "windows/metafile");
        put(".mime", "www/mime");
        put(".ice", "x-conference/x-cooltalk");
        put(".xgz", "xgl/drawing");
        put(".xmz", "xgl/movie");
        put(".mid",   "x-music/x-midi");
        put(".midi", "x-music/x-midi");
        put(".3dmf", "x-world/x-3dmf");
        put(".qd3",  "x-world/x-3dmf");
        put(".qd3d", "x-world/x-3dmf");
        put(".svr",  "x-world/x-svr");
        put(".vrml", "x-world/x-vrml");
        put(".wrl", "x-world/x-vrml");
        put(".wrz", "x-world/x-vrml");
        // This is the last put. Any put added after it would override an earlier value for the
        // same extension.
        put(".vrt", "x-world/x-vrt");
    }
};

	//Funzione che parte da un'estensione e ne ritorna il tipo
		public static int tipoByExt(String estenz) {
			// Every branch of the if/else chain below assigns tipo, which satisfies Java's
			// definite-assignment rule for the return without an initial value. The argument is
			// lowercased first, so ".JPG" and ".jpg" give the same code. A null argument throws
			// NullPointerException from toLowerCase.
			int tipo;
			//SE estenzione è .txt
			String valore=estenz.toLowerCase();
			// ".txt" is decided here by exact equality because its table value, "text/plain",
			// contains none of the words tested below and would give 0. The ".pdf" test that
			// follows uses contains, not equals, so "report.pdf" and ".pdf.bak" both give 8.
			// "notes.txt" fails this equality, is not a key and gives 0. "application/pdf" would
			// also fall through to 0 if it were looked up.
			if(valore.equals(".txt"))tipo=txt;
			//estenzione pdf
			else if(valore.contains(".pdf"))tipo=pdf;
			else {
				//ESTENZIONE QUALUNQUE
				String mimetype=tavolaTipiFile.get(valore);
				// A string with no key, such as ".docx" or "photo.jpg", gives 0 here. The tests
				// after it run in order and the first match wins: "image", then "audio" or "midi",
				// "video", "excel", "word", and finally "compress" or "zip". A value such as
				// "application/octet-stream" matches none of them and also gives 0.
				if(mimetype==null) tipo=boh;
				else
				if(mimetype.contains("image")) tipo=immagine;
				else if(mimetype.contains("audio") || mimetype.contains("midi")) tipo=audio;
				else if(mimetype.contains("video")) tipo=video;
				else if(mimetype.contains("excel")) tipo=xls;
				else if (mimetype.contains("word")) tipo=doc;
				else if((mimetype.contains("compress")) || (mimetype.contains("zip"))) tipo=compressed;
				else tipo=boh;
			}			
			// Worked trace: ".Mp3" lowercases to ".mp3", is not ".txt" and has no ".pdf". It looks
			// up "audio/x-mpeg-3", has no "image" but contains "audio", and returns 2. ".XLS"
			// looks up "application/x-msexcel", fails the image, audio, midi and video tests,
			// matches "excel" and returns 4.
			return tipo;
		}

}

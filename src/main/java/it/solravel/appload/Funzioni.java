/*
 * Static helpers shared by the app: bitmap overlay and framing, turning a file or content URI into
 * a path, hashing a file into a long, finding an icon for a file URI, and choosing a
 * locale-specific asset name. None of the methods keep state between calls; the only shared state
 * is the public flags, and DEBUGGING gates console output here and in other classes. The helpers
 * that can fail catch their own errors and return a fallback value (null, an empty string, zero or
 * the input) rather than throwing checked exceptions.
 */
package it.solravel.appload;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.DigestInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @usage Classe di funzioni statiche di propria utility
 */
public class Funzioni {

    /**
     * Global switch read by several classes; when true, error and lifecycle messages go to
     * standard output.
     */
    public static boolean DEBUGGING = false;
    public static boolean MYSELF = false;


    /**
     * Returns the byte as an unsigned value in 0..255 by masking off sign extension, e.g.
     * (byte)0xF0, which is -16, becomes 240.
     */
    public static short uByte(byte inp){
        return (short) (inp & 0xff);
    }

    /**
     * Inserts "(version)" before the last dot: "report.txt" with 3 gives "report(3).txt" and
     * "a.tar.gz" gives "a.tar(3).gz". A name with no dot gets the suffix at the end ("readme(3)"),
     * and a name whose last dot is its first character, like ".config", gets it in front
     * ("(3).config").
     */
    public static String getFileWithVersion(String nome,int version){
        String retval;
        int pos = nome.lastIndexOf(".");
        if (pos<0){
            retval = nome+"("+Integer.toString(version)+")";
        } else if (pos == 0) {
            retval = "("+Integer.toString(version)+")"+nome;
        } else {
            retval = nome.substring(0, pos);
            retval += "(" + Integer.toString(version) + ")";
            retval+=nome.substring(pos);
        }
        return retval;
    }

    /**
     * Draws bmp2 centred over bmp1 on a new bitmap as wide as bmp1 and as tall as the taller of
     * the two; if either input is null, bmp1 is returned unchanged, so a null bmp1 yields null.
     */
    public static Bitmap joinImages(Bitmap bmp1,Bitmap bmp2){
        Bitmap bmOverlay;
        if (bmp1==null || bmp2==null){
            bmOverlay = bmp1;
        } else {
            int maxHeight = bmp1.getHeight();
            if (maxHeight < bmp2.getHeight()) {
                maxHeight = bmp2.getHeight();
            }
            bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, 0, 0, null);
            // The offset centres bmp2 on bmp1's centre, not the canvas's: with bmp1 100x60 and
            // bmp2 40x80 the canvas is 100x80 and bmp2 lands at (30,-10), so its top 10 rows fall
            // outside.
            canvas.drawBitmap(bmp2, (bmp1.getWidth()/2)-(bmp2.getWidth()/2), (bmp1.getHeight()/2)-(bmp2.getHeight()/2), null);
        }
        return bmOverlay;
    }


    /**
     * Returns a new bitmap holding bmp1 padded by 8 pixels per side plus 2, with a 2-pixel rounded
     * rectangle (corner radius 10) in the given colour drawn around it; a null bitmap is returned
     * as is.
     */
    public static Bitmap bordImage(Bitmap bmp1,int colore){
        final int GAP_LARGH=8;
        int colBox = colore;
        Paint paint = new Paint();
        paint.setColor(colBox);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        Bitmap bmOverlay = bmp1;
        if (bmp1!=null) {
            int borderBottom = GAP_LARGH*2+bmp1.getHeight();
            int borderRight = GAP_LARGH*2+bmp1.getWidth();
            // Example: a 100x50 image gives a 118x68 bitmap, with the image at (8,8) and the frame
            // from (1,1) to (116,66), so the stroke stays inside the edges.
            bmOverlay = Bitmap.createBitmap(borderRight+2, borderBottom+2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, GAP_LARGH, GAP_LARGH, null);
            canvas.drawRoundRect(new RectF(1, 1, borderRight, borderBottom), 10, 10, paint);
        }
        return bmOverlay;
    }

    /**
     * Same layout as bordImage but with a 3-pixel gap and an oval outline inscribed in the frame
     * rectangle, which is a circle when the image is square.
     */
    public static Bitmap bordImageCircle(Bitmap bmp1,int colore){
        final int GAP_LARGH=3;
        int colBox = colore;
        Paint paint = new Paint();
        paint.setColor(colBox);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        Bitmap bmOverlay = bmp1;
        if (bmp1!=null) {
            int borderBottom = GAP_LARGH*2+bmp1.getHeight();
            int borderRight = GAP_LARGH*2+bmp1.getWidth();
            bmOverlay = Bitmap.createBitmap(borderRight+2, borderBottom+2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmOverlay);
            canvas.drawBitmap(bmp1, GAP_LARGH, GAP_LARGH, null);
            canvas.drawArc(new RectF(1, 1, borderRight, borderBottom),0,360,false,paint);
        }
        return bmOverlay;
    }

    /**
     * Maps a URI to a filesystem path: "file" URIs give their path part and "content" URIs give
     * the media DATA column of the first row. Null, other schemes, empty results and any query
     * exception all give "".
     */
    public static String uriToPath(Uri uri,Context context){
        String retval;
        if (uri == null) {
            retval = "";
        }else {
            String uriString = uri.toString();
            if (uriString.startsWith("file")){
                retval = uri.getPath();
            } else if (uriString.startsWith("content")){
                Cursor cursor = null;
                try {
                    // The cursor is closed in the finally block whether the query succeeds,
                    // returns no rows or throws.
                    cursor =context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        retval = cursor.getString(0);
                    }else {
                        retval="";
                    }
                } catch (Exception e) {
                    retval="";
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                retval="";
            }
        }
        return retval;
    }


    /**
     * Reads the whole file through an MD5 digest stream and returns the first 8 of the 16 digest
     * bytes as a long; a missing or unreadable file, or a missing MD5 provider, returns 0.
     */
    public static Long getFileMD5(String fileName){

        // Both the read buffer and the buffered stream use 4 MiB, so large files are read in few
        // calls at the cost of two 4 MiB allocations per call.
        byte[] b=new byte[4*1024*1024];
        FileInputStream fis=null;
        try{

            fis=new FileInputStream(fileName);
            BufferedInputStream bis = new BufferedInputStream(fis, 4*1024*1024);
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            DigestInputStream dis = new DigestInputStream(bis, md);
            // la lettura passa dal digest stream per aggiornare l'MD5
            while(dis.read(b)!=-1){
            }
            byte[] recChecksum = md.digest();
            dis.close();
            ByteBuffer byteBuffer = ByteBuffer.wrap(recChecksum);
            // ByteBuffer reads big-endian by default, so digest bytes 0..7 become the long's most
            // to least significant bytes.
            return byteBuffer.getLong();
        } catch (IOException err){
            if (DEBUGGING) System.out.println("MD5:"+err.getMessage());
            return 0l;
        } catch (NoSuchAlgorithmException err2){
            if (DEBUGGING) System.out.println("MD5:"+err2.getMessage());
            return 0l;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

    }


    /**
     * Asks the package manager which activities handle a VIEW intent with this URI and a fixed
     * compressed-archive MIME type, and returns the icon of the last one listed, or null when none
     * match.
     */
    public static Drawable getFileIcon(Uri fileUiri,Context context){
        Intent innt=new Intent("android.intent.action.VIEW");
        String mimetype = "application/x-compress";
        Drawable retval = null;
        innt.setData(fileUiri);
        innt.setType(mimetype);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(innt, 0);
        for (ResolveInfo info : infos) {
            retval = info.loadIcon(context.getPackageManager());
            info.loadLabel(context.getPackageManager());
        }
        return retval;
    }


    /**
     * Picks a localized asset name from rawFN by inserting the default locale's lowercase
     * language, and first language plus "_" plus variant, before the extension, falling back to
     * rawFN when neither form is in the root asset listing.
     */
    public static String getFileNameLocal(Context context,String rawFN){
        String retval="";
        String loc = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        String vrt = Locale.getDefault().getVariant().toLowerCase(Locale.US);
        ArrayList <String> allfiles = new ArrayList<String>();
        // carico su un arraylist la listfile degli asset con una funzione che non solleva eccezioni
        try { String files[] = context.getAssets().list("");
            for(int i=0;i<files.length;i++){
                allfiles.add(files[i]);
            }
        } catch (IOException e) {

        }
        // splittiamo tutto in path name e ext
        String prefix="";
        String sfilename="";
        String sfileExt="";
        // Splits rawFN at the last "/" into prefix and bare name, then at the last "." of the name
        // into base and extension; without a dot the extension is empty.
        int nextPos = rawFN.lastIndexOf("/");
        if (nextPos >= 0) {
            sfilename = rawFN.substring(nextPos+1);
            prefix = rawFN.substring(0,nextPos);
        } else {
            // non ci sono separatori di percorso
            sfilename = new String(rawFN);
            prefix = "";
        }
        nextPos = sfilename.lastIndexOf(".");
        if (nextPos >= 0) {
            sfileExt = sfilename.substring(nextPos+1);
            sfilename=sfilename.substring(0,nextPos);
        } else {
            sfileExt = "";
        }

        // cerchiamo ora il file
        retval=prefix+"/"+sfilename+loc+"_"+vrt+"."+sfileExt;
        // Only the bare candidate name is compared against the root asset listing, while the
        // returned path keeps the prefix. Example: "doc/help.html" with language "it" and empty
        // variant tries "helpit_.html", then "helpit.html", returning "doc/helpit.html" if the
        // latter is listed, else "doc/help.html".
        if (!allfiles.contains(sfilename+loc+"_"+vrt+"."+sfileExt)) {
            // non ho trovato in assets  con paese e versione, riposo a cercare solo la lingua
            retval=prefix+"/"+sfilename+loc+"."+sfileExt;
            if (!allfiles.contains(sfilename+loc+"."+sfileExt)) {
                // rimetto file standard tanto al massimo andrà in errore
                retval = rawFN;
            }
        }
        return retval;
    }

}

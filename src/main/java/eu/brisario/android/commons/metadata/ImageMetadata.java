package eu.brisario.android.commons.metadata;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.exif.ExifReader;
import eu.brisario.files.FileUtils;
import eu.brisario.media.geo.GeoPoint;
import eu.brisario.iptc.IptcEditor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.a.a.a.a.h;
import org.a.a.a.b.f.b_2;
import org.a.a.a.b.l.a.j;
import org.format.validator.f;

/**
 * Edits image metadata by writing an edited copy to a scratch file in a buffer directory and then
 * copying that file back over the document.
 */
public class ImageMetadata {
    /**
     * Returns the location that ExifReader finds in the document. The stream is closed even when
     * reading throws.
     */
    public static GeoPoint readIptc(Context context, Uri uri)
            throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream2());
        try {
            return ExifReader.readLocation(originalStream);
        } finally {
            originalStream.close();
        }
    }

    /**
     * Sets the caption, or removes it when caption is null or empty. On any failure the streams
     * are closed and the scratch file is deleted, and the document itself is not written.
     */
    public static void writeCaption(Context context, Uri uri, File bufferDir, String caption) throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        File editFile = uniqueFile(bufferDir, documentFile.getName());
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream2());
        OutputStream outputStream;
        try {
            // If the scratch file cannot be opened, the input stream that is already open has to
            // be closed here, because no later block closes it.
            outputStream = new BufferedOutputStream(new FileOutputStream(editFile));
        } catch (IOException e) {
            try {
                originalStream.close();
            } catch (IOException ioe) {
                // ignore
            }
            throw e;
        }
        try {
            boolean hasText = caption != null && !caption.isEmpty();
            if (hasText) {
                IptcEditor.writeCaption(originalStream, outputStream, caption);
            } else {
                IptcEditor.removeCaption(originalStream, outputStream);
            }
        } catch (Exception e) {
            // Any exception from the editor is wrapped in an IOException, so callers only have to
            // handle one type.
            try {
                originalStream.close();
            } catch (IOException ioe) {
                // ignore
            }
            try {
                outputStream.close();
            } catch (IOException ioe) {
                // ignore
            }
            if (!editFile.delete()) {
                throw new IOException("Error changing caption.", e);
            }
            throw new IOException("Error changing caption.", e);
        }
        // Both streams must be closed before commitOutput. Closing the output flushes its buffer,
        // and without that the copied file would be missing its last bytes.
        try {
            originalStream.close();
        } catch (IOException ioe) {
            try {
                outputStream.close();
            } catch (IOException oe) {
                // ignore
            }
            if (!editFile.delete()) {
                throw ioe;
            }
            throw ioe;
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            if (!editFile.delete()) {
                throw e;
            }
            throw e;
        }
        commitOutput(documentFile, editFile);
    }

    /**
     * Runs readCaption on a new thread. The callback runs on that thread, not on the caller's
     * thread, and it is never called if reading fails.
     */
    public static void loadCaptionAsync(final Context context,
            final Uri uri, final CaptionCallback callback) {
        Thread thread = new Thread("IPTCCaptionAbstract") {
            @Override
            public void run() {
                String caption;
                try {
                    caption = readCaption(context, uri);
                } catch (IOException e) {
                    return;
                }
                callback.onCaptionRead(uri, caption);
            }
        };
        thread.start();
    }

    /**
     * Any exception from the editor is wrapped in an IOException. An error while closing after a
     * successful read propagates unchanged.
     */
    public static String readCaption(Context context, Uri uri) throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream2());
        String caption;
        try {
            caption = IptcEditor.readCaption(originalStream);
        } catch (Exception e) {
            try {
                originalStream.close();
            } catch (IOException ioe) {
                // ignore
            }
            throw new IOException(e);
        }
        originalStream.close();
        return caption;
    }

    /**
     * Writes the position into the Exif data while keeping the other fields. writeExif reads the
     * document twice: once to parse it and once to copy the image.
     */
    public static void writeGpsPosition(Context context, Uri uri, File bufferDir, double latitude, double longitude)
            throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        File editFile = uniqueFile(bufferDir, documentFile.getName());
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(editFile));
        try {
            writeExif(context, uri, outputStream, latitude, longitude, null, false);
        } catch (org.a.a.a.d | org.a.a.a.e e) {
            try {
                outputStream.close();
            } catch (IOException e2) {
                // ignore
            }
            if (!editFile.delete()) {
                throw new IOException("Error writing Exif GPS position.", e);
            }
            throw new IOException("Error writing Exif GPS position.", e);

        }
        try {
            outputStream.close();
        } catch (IOException e) {
            if (!editFile.delete()) {
                throw e;
            }
            throw e;
        }
        commitOutput(documentFile, editFile);
    }

    /**
     * Removes the GPS fields. If no Exif output set can be obtained, nothing is written, and
     * commitOutput then discards the empty scratch file, so the document stays unchanged.
     */
    public static void stripGps(Context context, Uri uri, File bufferDir)
            throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        File editFile = uniqueFile(bufferDir, documentFile.getName());
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(editFile));
        try {
            writeStrippedExif(context, uri, outputStream);
        } catch (org.a.a.a.d | org.a.a.a.e e) {
            try {
                outputStream.close();
            } catch (IOException e2) {
                // ignore
            }
            if (!editFile.delete()) {
                throw new IOException(e);
            }
            throw new IOException(e);
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            if (!editFile.delete()) {
                throw e;
            }
            throw e;
        }
        commitOutput(documentFile, editFile);
    }

    /**
     * Returns the directory whether or not mkdirs succeeded.
     */
    public static File getPicturesDirectory(String dirName) {
        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * Keeps the existing Exif fields, and starts a new output set when none can be read. Dates are
     * only added when addDate is set, and altitude only when it is non-null.
     */
    private static void writeExif(Context context, Uri uri, OutputStream outputStream, double latitude, double longitude,
            Double altitude, boolean addDate)
            throws IOException, org.a.a.a.d, org.a.a.a.e {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream2());
        h metadata;
        try {
            metadata = f.a(originalStream, null);
        } finally {
            originalStream.close();
        }
        b_2 jpegMetadata = (b_2) metadata;
        org.a.a.a.b.l.d.h outputSet = null;
        if (jpegMetadata != null) {
            org.a.a.a.b.l.h em = jpegMetadata.a();
            if (em != null) {
                outputSet = em.c();
            }
        }
        if (outputSet == null) {
            outputSet = new org.a.a.a.b.l.d.h();
        }

        // Longitude comes first here, then latitude.
        outputSet.a(longitude, latitude);

        if (addDate) {
            // Uses the Exif date layout, with colons between the date parts as well. The value is
            // the device's local time at the moment of writing.
            SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            String exifDate = df.format(new Date());

            org.a.a.a.b.l.d.e exifDirectory = outputSet.d();
            // Dates that are already present are kept; only missing ones are filled in.
            if (exifDirectory.b(org.a.a.a.b.l.d.e.ag) == null) {
                exifDirectory.a(org.a.a.a.b.l.d.e.ag, exifDate);
            }
            if (exifDirectory.b(org.a.a.a.b.l.d.e.af) == null) {
                exifDirectory.a(org.a.a.a.b.l.d.e.af, exifDate);
            }
        }
        if (altitude != null) {
            org.a.a.a.b.l.d.e directory = outputSet.e();
            directory.a(j.bH_);
            // Any altitude of 0 or above gives 0, and anything below zero gives 1, so 0.0 counts
            // as the non-negative case.
            directory.a(j.bH_, altitude >= 0 ? (byte) 0 : (byte) 1);
            directory.a(j.bI_);
            directory.a(j.bI_, org.a.a.a.a.k.a(altitude.doubleValue()));
        }
        // The first stream was used up by parsing, so a new one is opened to copy the image data.
        originalStream = new BufferedInputStream(documentFile.openInputStream2());
        try {
            new org.a.a.a.b.f.a.a_2().a(originalStream, outputStream, outputSet);
        } finally {
            originalStream.close();
        }
    }

    private static void writeStrippedExif(Context context, Uri uri, OutputStream outputStream)
            throws IOException, org.a.a.a.d, org.a.a.a.e {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream2());
        h metadata;
        try {
            metadata = f.a(originalStream, null);
        } finally {
            originalStream.close();
        }
        b_2 jpegMetadata = (b_2) metadata;
        org.a.a.a.b.l.d.h outputSet = null;
        if (jpegMetadata != null) {
            org.a.a.a.b.l.h em = jpegMetadata.a();
            if (em != null) {
                outputSet = em.c();
            }
        }
        // When there is no output set, nothing is written to outputStream.
        if (outputSet != null) {
            org.a.a.a.b.l.d.e directory = outputSet.e();
            directory.a(j.bH_);
            directory.a(j.bI_);
            directory.a(j.bD_);
            directory.a(j.bE_);
            directory.a(j.bF_);
            directory.a(j.bG_);

            originalStream = new BufferedInputStream(documentFile.openInputStream2());
            try {
                new org.a.a.a.b.f.a.a_2().a(originalStream, outputStream, outputSet);
            } finally {
                originalStream.close();
            }
        }
    }

    /**
     * Returns the first free name in outputDir: name, then appendIndex(name, 2), then 3, and so
     * on.
     */
    private static File uniqueFile(File outputDir, String name) {
        // try unmodified name first
        File editFile = new File(outputDir, name);
        // try names with incremented index
        int index = 2;
        while (editFile.exists()) {
            editFile = new File(outputDir, FileUtils.appendIndex(name, index));
            index++;
        }
        return editFile;
    }

    /**
     * A missing or empty output is discarded without touching the target. The scratch file is
     * deleted only when the target's size matches it afterwards; otherwise it stays in the buffer
     * directory.
     */
    private static void commitOutput(DocumentFile targetDocument, File outputFile) throws IOException {
        if (!outputFile.isFile() || outputFile.length() == 0) {
            outputFile.delete();
        } else {
            targetDocument.copyFromFile(outputFile);
            if (targetDocument.getSize() == outputFile.length()) {
                outputFile.delete();
            }
        }
    }

}

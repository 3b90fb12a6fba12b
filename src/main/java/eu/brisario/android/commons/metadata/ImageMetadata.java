/*
 * Reads and edits metadata of images addressed by content Uris: the Exif GPS location, the IPTC
 * caption, and writing or removing Exif GPS tags. Each edit follows the same path: FileOps
 * resolves the Uri to a DocumentFile, the edited copy is streamed into a fresh file in a
 * caller-given buffer directory chosen by uniqueFile, all streams are closed, and only then does
 * commitOutput copy that file back over the document. Exif edits open the source twice, once to
 * parse the existing metadata and once to rewrite it losslessly. Caption reading is also offered
 * on a background thread that reports through CaptionCallback.
 */
package eu.brisario.android.commons.metadata;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import eu.brisario.android.commons.files.DocumentFile;
import eu.brisario.android.commons.files.FileOps;
import eu.brisario.exif.ExifReader;
import eu.brisario.files.FileUtils;
import eu.brisario.commons.geo.GeoPoint;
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

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;

public class ImageMetadata {
    /**
     * Parsing is delegated to ExifReader; the finally block closes the stream whether the read
     * returns or throws.
     */
    public static GeoPoint readLocation(Context context, Uri uri)
            throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream());
        try {
            return ExifReader.readLocation(originalStream);
        } finally {
            originalStream.close();
        }
    }

    /**
     * A null or empty caption removes the existing caption instead of writing an empty one. The
     * document is only overwritten after both streams close without error; every failure path
     * first deletes the partial buffer file and then throws.
     */
    public static void writeCaption(Context context, Uri uri, File bufferDir, String caption) throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        // The buffer file starts from the document's own name, so the edited copy keeps that name
        // when it is free in bufferDir.
        File editFile = uniqueFile(bufferDir, documentFile.getName());
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream());
        OutputStream outputStream;
        // If the buffer file cannot be opened, the already opened input is closed before
        // rethrowing, so no stream is left open.
        try {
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
        // Input is closed before output; a failure closing either one discards the buffer file, so
        // a possibly incomplete copy is never committed.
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
        // Reached only after both streams closed cleanly.
        commitOutput(documentFile, editFile);
    }

    /**
     * The callback runs on the new worker thread, not on the caller's thread, so code touching
     * views must switch threads itself. When readCaption throws, the thread ends silently and the
     * callback is never called.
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
     * Any exception from IptcEditor is wrapped in an IOException after closing the stream; a
     * failure while closing after a successful read propagates as is.
     */
    public static String readCaption(Context context, Uri uri) throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream());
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
     * Writes latitude and longitude only: writeExif is called with no altitude and without adding
     * dates. The buffer file is opened before the try, so every later failure deletes it before
     * rethrowing.
     */
    public static void writeGpsPosition(Context context, Uri uri, File bufferDir, double latitude, double longitude)
            throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        File editFile = uniqueFile(bufferDir, documentFile.getName());
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(editFile));
        try {
            writeExif(context, uri, outputStream, latitude, longitude, null, false);
        } catch (org.apache.commons.imaging.ImageReadException | org.apache.commons.imaging.ImageWriteException e) {
            try {
                outputStream.close();
            } catch (IOException e2) {
                // ignore
            }
            if (!editFile.delete()) {
                throw new IOException("Error writing Exif GPS position.", e);
            }
            throw new IOException("Error writing Exif GPS position.", e);

        } catch (IOException e) {
            org.apache.commons.io.IOUtils.closeQuietly(outputStream);
            editFile.delete();
            throw e;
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
     * If the image has no Exif data, writeStrippedExif writes nothing, the buffer file stays
     * empty, and commitOutput deletes it without touching the document.
     */
    public static void stripGps(Context context, Uri uri, File bufferDir)
            throws IOException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        File editFile = uniqueFile(bufferDir, documentFile.getName());
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(editFile));
        try {
            writeStrippedExif(context, uri, outputStream);
        } catch (org.apache.commons.imaging.ImageReadException | org.apache.commons.imaging.ImageWriteException e) {
            try {
                outputStream.close();
            } catch (IOException e2) {
                // ignore
            }
            if (!editFile.delete()) {
                throw new IOException(e);
            }
            throw new IOException(e);
        } catch (IOException e) {
            org.apache.commons.io.IOUtils.closeQuietly(outputStream);
            editFile.delete();
            throw e;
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
     * The result of mkdirs is not checked, so the returned directory may still not exist if
     * creation failed.
     */
    public static File getPicturesDirectory(String dirName) {
        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * Expects JPEG input, since the parsed metadata is cast to JpegImageMetadata. Existing Exif
     * fields are carried over and only GPS, optional dates and optional altitude are changed
     * before the lossless rewrite into outputStream.
     */
    private static void writeExif(Context context, Uri uri, OutputStream outputStream, double latitude, double longitude,
            Double altitude, boolean addDate)
            throws IOException, org.apache.commons.imaging.ImageReadException, org.apache.commons.imaging.ImageWriteException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream());
        org.apache.commons.imaging.common.ImageMetadata metadata;
        try {
            metadata = Imaging.getMetadata(originalStream, null);
        } finally {
            originalStream.close();
        }
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        // Reuse the image's existing Exif set when there is one, otherwise start from an empty set
        // so the GPS tags can still be added.
        org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet = null;
        if (jpegMetadata != null) {
            org.apache.commons.imaging.formats.tiff.TiffImageMetadata em = jpegMetadata.getExif();
            if (em != null) {
                outputSet = em.getOutputSet();
            }
        }
        if (outputSet == null) {
            outputSet = new org.apache.commons.imaging.formats.tiff.write.TiffOutputSet();
        }

        // Commons Imaging takes longitude first and latitude second, the reverse of this method's
        // parameter order.
        outputSet.setGPSInDegrees(longitude, latitude);

        // Dates use the Exif text form yyyy:MM:dd HH:mm:ss in local time and fill only the date
        // tags that are absent, so an existing DateTimeOriginal is kept.
        if (addDate) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            String exifDate = df.format(new Date());

            org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();
            if (exifDirectory.findField(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED) == null) {
                exifDirectory.add(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, exifDate);
            }
            if (exifDirectory.findField(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL) == null) {
                exifDirectory.add(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, exifDate);
            }
        }
        // The reference byte is 0 for an altitude at or above zero and 1 below it; for example
        // -12.5 gives reference 1. Each tag is removed before being added so it is not present
        // twice.
        if (altitude != null) {
            org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory directory = outputSet.getOrCreateGPSDirectory();
            directory.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
            directory.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF, altitude >= 0 ? (byte) 0 : (byte) 1);
            directory.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
            directory.add(GpsTagConstants.GPS_TAG_GPS_ALTITUDE, org.apache.commons.imaging.common.RationalNumber.valueOf(altitude.doubleValue()));
        }
        // A second stream is needed because the first was consumed and closed by metadata parsing.
        originalStream = new BufferedInputStream(documentFile.openInputStream());
        try {
            new org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter().updateExifMetadataLossless(originalStream, outputStream, outputSet);
        } finally {
            originalStream.close();
        }
    }

    /**
     * Removes the six GPS position and altitude tags and rewrites the image. When the image has no
     * Exif set, nothing is written to outputStream.
     */
    private static void writeStrippedExif(Context context, Uri uri, OutputStream outputStream)
            throws IOException, org.apache.commons.imaging.ImageReadException, org.apache.commons.imaging.ImageWriteException {
        DocumentFile documentFile = FileOps.forUri(context, uri);
        InputStream originalStream = new BufferedInputStream(documentFile.openInputStream());
        org.apache.commons.imaging.common.ImageMetadata metadata;
        try {
            metadata = Imaging.getMetadata(originalStream, null);
        } finally {
            originalStream.close();
        }
        JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
        org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet = null;
        if (jpegMetadata != null) {
            org.apache.commons.imaging.formats.tiff.TiffImageMetadata em = jpegMetadata.getExif();
            if (em != null) {
                outputSet = em.getOutputSet();
            }
        }
        if (outputSet != null) {
            // getOrCreateGPSDirectory adds an empty GPS directory when none exists, so the
            // removals never run against a missing directory.
            org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory directory = outputSet.getOrCreateGPSDirectory();
            directory.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE_REF);
            directory.removeField(GpsTagConstants.GPS_TAG_GPS_ALTITUDE);
            directory.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
            directory.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE);
            directory.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
            directory.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE);

            originalStream = new BufferedInputStream(documentFile.openInputStream());
            try {
                new org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter().updateExifMetadataLossless(originalStream, outputStream, outputSet);
            } finally {
                originalStream.close();
            }
        }
    }

    /**
     * Tries the unchanged name first, then FileUtils.appendIndex with index 2, 3 and so on, until
     * a name is found that does not exist in outputDir. For example, if the plain name is taken,
     * the next candidate is appendIndex(name, 2).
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
     * A missing or empty buffer file means nothing was written, so it is deleted and the target is
     * left as it was. Otherwise the file is copied into the target, and the buffer copy is deleted
     * only when the target's reported size equals its length; on a mismatch it stays in the buffer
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

/*
 * Callback interface that receives one File per call and returns nothing.
 */
package eu.brisario.android.commons.collage;

import java.io.File;

interface FileConsumer {

    public void accept(File t);
}

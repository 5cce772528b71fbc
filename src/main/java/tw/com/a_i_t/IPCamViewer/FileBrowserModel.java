/*
 * Holds only the checked exception that FileNode's constructors throw for an entry without a name.
 */
package tw.com.a_i_t.IPCamViewer;

/**
 * Model of camera file lists; a file entry it cannot take raises ModelException.
 */
public class FileBrowserModel {

    public static class ModelException extends Exception {
        public ModelException(String message) {
            super(message);
        }
    }
}

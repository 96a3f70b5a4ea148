package beldetia.marvin.util;

/**
 * Marker of the classes that deal with the copy (clipboard) options: the user settings, the
 * preferences dialog and the clipboard transferable.
 */
public interface CopyOptConstants {
}

/*
 * Declares an empty interface whose only use is as a type marker.
 */
package app.filebrowser;

public interface MarkerInterface {


}

/*
 * Photo store operations that each return a string, with import_ also taking a size.
 */
package app.selsario.core.mobile;

public interface PhotoLibrary {
    String export(String bucket, String name);

    String import_(String bucket, String name, long size);

    String list();

    String listError();

    String remove(String bucket);

}

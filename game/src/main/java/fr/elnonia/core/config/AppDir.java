/*
 * Keeps the app's file folder in shared static state: use sets it, and file builds paths inside it
 * or gives null until use has run.
 */
package fr.elnonia.core.config;

import java.io.File;

/** The folder Lookout keeps its files in, {@code <gameDir>/config/lookout}, known once the game starts. */
public final class AppDir {
    private static File dir;

    private AppDir() {}

    public static void use(File folder) {
        dir = folder;
    }

    /** A file in that folder, or null before the folder is known. */
    public static File file(String name) {
        return dir == null ? null : new File(dir, name);
    }
}

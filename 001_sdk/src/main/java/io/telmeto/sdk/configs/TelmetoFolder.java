package io.telmeto.sdk.configs;

import java.util.List;

/**
 * Navigation methods return TelmetoFolder, so calls can be chained; get and set always act on the
 * current folder.
 */
public interface TelmetoFolder {
    TelmetoFolder createFolder(String folderName);

    TelmetoFolder folder(String folderName);

    TelmetoFolder folderOrCreate(String folderName);

    // Get an entry from current folder
    String get(String key);

    // Get an entry from current folder as an integer
    int getInt(String key);

    // Set an entry in current folder
    String set(String key, String value);

    boolean hasFolder(String folderName);

    String deleteFolder(String folderName);

    // Get the name of this folder
    String getFolderName();

    // Get list of all folders
    List<Folder> getFolders();

    // Navigate through folder hierarchy by path names
    TelmetoFolder path(String... folderNames);
}

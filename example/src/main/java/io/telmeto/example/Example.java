package io.telmeto.example;

import io.telmeto.sdk.Telmeto;
import io.telmeto.sdk.configs.Folder;

/**
 * Reads an item of a folder, sets it to the value given as the first argument, and disconnects.
 * Runs with either edition of the SDK.
 */
public class Example {

    public static void main(String[] args) {
        String newPort = args.length > 0 ? args[0] : "6060";

        Telmeto telmeto = Telmeto.createForCurrentTeam();
        telmeto.afterValueUpdated(update ->
                System.out.printf("Changed elsewhere: %s = %s%n", update.getKey(), update.getValue()));

        Folder theFirstFolder = telmeto.path("the-first-folder");
        int port = theFirstFolder.getInt("port");
        System.out.printf("the-first-folder/port = %d%n", port);

        String saved = theFirstFolder.set("port", newPort);
        System.out.printf("the-first-folder/port set to %s%n", saved);

        telmeto.disconnect();
    }
}

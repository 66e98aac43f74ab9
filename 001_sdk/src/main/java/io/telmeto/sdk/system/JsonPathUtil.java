/*
 * Helpers for bracket-style config paths in the form ['a']['b'], used to split the telmeto base,
 * strip the full base prefix from a path and append child names.
 */
package io.telmeto.sdk.system;

import io.telmeto.sdk.selfConfig.CommSelfSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonPathUtil {

    public static String trimTelmetoBase(String fullPath) {
        // Only the prefix length is used, not its content: a path shorter than the full base path
        // throws StringIndexOutOfBoundsException, and base + "['k']" gives "['k']".
        var trimmed = fullPath.substring(CommSelfSettings.getTelmetoBaseFullPath().length());
        // nothing left after trimming the full base path: use the root
        if (CommUtils.isBlank(trimmed)) {
            trimmed = "$";
        }
        return trimmed;
    }

    public static List<String> bracketsAsList(String userInputConfigPath) {
        List<String> result = new ArrayList<>(8);
        // The lazy group stops at the first quote followed by a closing bracket, so "['A']['B']"
        // gives [A, B]; text outside brackets is skipped, and a name that itself contains ']' is
        // cut short.
        Pattern pattern = Pattern.compile("\\['(.*?)'\\]");
        Matcher matcher = pattern.matcher(userInputConfigPath);
        while (matcher.find()) {
            result.add(matcher.group(1));
        }
        return result;
    }

    public static String getPath(String parentPath, String childName) {
        // Appends one bracket segment without escaping, so a name containing a quote makes a path
        // that bracketsAsList splits differently.
        return String.format("%s['%s']", parentPath, childName);
    }
}

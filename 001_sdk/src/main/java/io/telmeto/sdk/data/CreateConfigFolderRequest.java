/*
 * Request to create a folder (such as c) under a path (such as a/b); requestId has no setter, so
 * only a constructor sets it, and the no-args one leaves it null.
 */
package io.telmeto.sdk.data;

import io.telmeto.sdk.system.CommUtils;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@AllArgsConstructor
@NoArgsConstructor(force = true)
public class CreateConfigFolderRequest {
    @Setter(AccessLevel.NONE)
    private String requestId;
    @Setter
    private String path;  // a/b
    @Setter
    private String folder;  // c

    public CreateConfigFolderRequest(String path, String folderName) {
        // Each request built from a path and a name takes its id from
        // CommUtils.generateTimestampId.
        requestId = CommUtils.generateTimestampId();
        this.path = path;
        this.folder = folderName;
    }
}

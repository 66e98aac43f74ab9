/*
 * Builds a request to delete a folder under a base path. The two-argument constructor stamps it
 * with a fresh timestamp-based request id.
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
public class DeleteConfigFolderRequest {
    /**
     * No setter exists, so only a constructor sets requestId, and the forced no-arg constructor
     * leaves it null.
     */
    @Setter(AccessLevel.NONE)
    private String requestId;
    @Setter
    private String basePath;  // a/b/c
    @Setter
    private String folderName;  // c

    /**
     * Use this constructor for new requests, since it generates the id; the all-args constructor
     * takes the id as given.
     */
    public DeleteConfigFolderRequest(String basePath, String folderNameToDelete) {
        requestId = CommUtils.generateTimestampId();
        this.basePath = basePath;
        this.folderName = folderNameToDelete;
    }
}

/*
 * Holds a folder-rename request: parent path, old and new folder names, plus a requestId that
 * Lombok gives no setter.
 */
package io.telmeto.sdk.data;

import io.telmeto.sdk.system.CommUtils;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Data
@NoArgsConstructor
@ToString
@AllArgsConstructor
public class RenameConfigFolderRequest {
    @Setter(AccessLevel.NONE)
    private String requestId;
    private String parentPath;
    private String oldFolderName;
    private String newFolderName;

    /**
     * Only this constructor generates requestId itself; with the no-args constructor it stays
     * null.
     */
    public RenameConfigFolderRequest(String parentPath, String oldFolderName, String newFolderName) {
        this.requestId = CommUtils.generateTimestampId();
        this.parentPath = parentPath;
        this.oldFolderName = oldFolderName;
        this.newFolderName = newFolderName;
    }
}

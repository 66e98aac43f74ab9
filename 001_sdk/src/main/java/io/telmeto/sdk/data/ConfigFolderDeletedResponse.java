/*
 * Lombok data holder for a folder-deletion reply; with no JsonInclude rule, Jackson writes its
 * null fields too.
 */
package io.telmeto.sdk.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ConfigFolderDeletedResponse {

    private String requestId;
    private String basePath;
    private String folderName;
}

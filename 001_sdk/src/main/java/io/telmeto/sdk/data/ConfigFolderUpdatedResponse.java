/*
 * Lombok data holder for a folder-rename reply, with old and new names under a base path; Jackson
 * drops null strings, but the primitive whenModified is always written.
 */
package io.telmeto.sdk.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigFolderUpdatedResponse {
    private String requestId;
    private String basePath;
    private String oldFolderName;
    private String newFolderName;
    private long whenModified;
    private String whoModified;
    private String whyModified;
}

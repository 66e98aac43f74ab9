/*
 * Lombok data holder for the reply to a folder-creation request; when Jackson serializes it, null
 * fields are left out.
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
@JsonInclude(JsonInclude.Include.NON_NULL) // General config for all fields
public class ConfigFolderCreatedResponse {

    private String requestId;
    private String folderName;
    private String path;
    private String whenModified;
    private String whoModified;
    private String error;
}

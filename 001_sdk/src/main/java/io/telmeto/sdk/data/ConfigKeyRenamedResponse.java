/*
 * Carries the reply to renaming a config key, with the old and new key names under one base path.
 * Lombok generates the accessors, builder and constructors.
 */
package io.telmeto.sdk.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jackson skips null fields, so a reply missing oldKey or newKey leaves that key out.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigKeyRenamedResponse {
    private String requestId;
    private String basePath;
    private String oldKey;
    private String newKey;
}

/*
 * Carries the reply to deleting a config key: the request id, the base path and the removed key.
 * Lombok generates the accessors, builder and constructors.
 */
package io.telmeto.sdk.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jackson drops null fields from the serialized form.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigKeyDeletedResponse {
    private String requestId;
    private String basePath;
    private String key;
}

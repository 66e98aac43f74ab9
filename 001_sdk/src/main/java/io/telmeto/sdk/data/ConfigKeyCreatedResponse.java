/*
 * Carries the reply to creating a config key: the request id, the base path and the key. Lombok
 * generates the accessors, builder and constructors.
 */
package io.telmeto.sdk.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jackson omits fields left null, for example a key never set on the builder.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigKeyCreatedResponse {
    private String requestId;
    private String basePath;
    private String key;
}

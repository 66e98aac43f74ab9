/*
 * Carries the reply to saving a config item: the request id, base path, key, value, telmeto info
 * and an oldKey field. Lombok generates the accessors, builder and both constructors.
 */
package io.telmeto.sdk.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Jackson leaves null fields out of the JSON, so a response built without oldKey has no oldKey
 * entry.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigItemSavedResponse {
    private String requestId;
    private String basePath;
    private String key;
    private String value;
    private TelmetoInfo telmetoInfo;
    private String oldKey;
}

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
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SaveConfigItemRequest {
    @Setter(AccessLevel.NONE)
    private String requestId;
    private String basePath;
    private String key;
    private String value;
    private TelmetoInfo telmetoInfo;
    private String oldKey;

    /**
     * The all-args constructor is private, so callers get a generated requestId; telmetoInfo
     * starts null and only its setter can fill it.
     */
    public SaveConfigItemRequest(String basePath, String key, String value, String oldKey) {
        this(CommUtils.generateTimestampId(), basePath, key, value, null, oldKey);
    }
}

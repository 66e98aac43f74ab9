/*
 * Metadata for a config item: modification time, author and reason, title, description and boolean
 * flags. NON_NULL drops only null strings from JSON.
 */
package io.telmeto.sdk.data;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TelmetoInfo {
    /**
     * This is a primitive, like all the flags below, so it is always serialized, as 0 or false
     * when unset.
     */
    private long whenModified;

    private String whoModified;

    private String whyModified;

    private String title;

    private String description;


    private boolean keyEdit;

    private boolean valEdit;

    private boolean notice;

    private boolean warn;


    private boolean error;

    private boolean success;

    private boolean newItem;
}

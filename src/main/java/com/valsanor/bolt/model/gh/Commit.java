/*
 * Data holder whose id and url Jackson binds to the JSON fields "sha" and "html_url".
 */
package com.valsanor.bolt.model.gh;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class Commit {
    @JsonProperty("sha")
    private String id;
    @JsonProperty("html_url")
    private String url;
}

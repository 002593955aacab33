/*
 * Holds the base URL and session token that the connector sends with each authenticated request.
 */
package com.valsanor.bolt.model.sast;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SastConnectionData {
    private String url;
    private String token;
}

/*
 * Capability names of an organization; the list starts empty, so a response without the field
 * still gives an empty list.
 */
package com.valsanor.bolt.model.ws;

import lombok.Data;

import java.util.List;

@Data
public class OrganizationCapabilities {
    private List<String> capabilities = List.of();
}

/*
 * Base queue message with Lombok accessors: an extra-properties map and a retry visibility
 * timeout.
 */
package com.valsanor.common.queue;

import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class QueueMessage {
    private Map<String, Object> extraProperties = new HashMap<>();
    private int manualRetryVisibilityTimeoutInSeconds;
}

/*
 * Wraps repository settings, starting from a non-null default instance.
 */
package com.valsanor.bolt.model.settings;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import lombok.Data;

@Data
public class IntegrationSettings {
    private RepositorySettings repositorySettings = new RepositorySettings();
}

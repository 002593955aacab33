/*
 * Loads per-repository integration settings from a JSON file in the repository, at a configured
 * path that defaults to ".bolt4gh/settings.json". It fetches the file through ScmService and reads
 * it into IntegrationSettings.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.JsonHttp;
import com.valsanor.common.ioccontainer.IocContainer;

import java.io.IOException;

public class RepoConfigurationManager {

    private final ScmService scmService;
    private final String settingsFilePath;

    public RepoConfigurationManager(IocContainer ioc) {
        this.scmService = ioc.get(ScmService.class);
        this.settingsFilePath = ioc.get(ConfigurationMgr.class).getString("bolt4gh.repo.settings.file", ".bolt4gh/settings.json");
    }

    public IntegrationSettings getIntegrationSettings(ScmLogContext logContext, String token, ScmRepoIdentifiers repo) throws IOException {
        String settings = scmService.getFileContent(token, repo, settingsFilePath, null);
        // A missing file (null content) gives default settings. Content that is not valid JSON for
        // IntegrationSettings makes the mapper throw an IOException.
        return settings == null ? new IntegrationSettings() : JsonHttp.MAPPER.readValue(settings, IntegrationSettings.class);
    }
}

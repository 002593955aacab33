/*
 * Entry point that loads properties from the classpath, wires the shared services into an
 * IocContainer, and starts a SastResultsPublisherModule with this class as its lifecycle listener.
 * main runs init and then start, and only after that registers a shutdown hook, so exiting the JVM
 * calls the module's stop. The module receives both this handler and the container, and the two
 * handler callbacks just log the module's class name.
 */
package com.valsanor.bolt.sast.results.publisher;

import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.WhiteSourceIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.queue.whitesource.WssMultiEnvQueueFactoryImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.QueueFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SastResultsPublisherMain implements ModuleHandler {

    private final Logger logger = new LoggerFactory().getLogger(SastResultsPublisherMain.class);

    public static void main(String[] args) throws Exception {
        SastResultsPublisherModule module = new SastResultsPublisherModule(new SastResultsPublisherMain(),
                createContainer(new ConfigurationMgr(loadSettings())));
        module.init();
        module.start();
        Runtime.getRuntime().addShutdownHook(new Thread(module::stop));
    }

    public static Properties loadSettings() throws IOException {
        Properties settings = new Properties();
        // The properties file must be on the classpath; when it is absent, getResourceAsStream
        // yields null, load throws, and startup ends.
        try (InputStream file = SastResultsPublisherMain.class.getResourceAsStream("/bolt4gh.properties")) {
            settings.load(file);
        }
        return settings;
    }

    public static IocContainer createContainer(ConfigurationMgr config) {
        IocContainer ioc = new IocContainer();
        // Configuration and the logger factory go in first because each service constructor reads
        // them from the container while it is being built; registering them later would hand those
        // constructors null.
        ioc.put(ConfigurationMgr.class, config);
        ioc.put(LoggerFactory.class, new LoggerFactory());
        ioc.put(ScmService.class, new ScmService(ioc));
        ioc.put(WhiteSourceIdentifiersService.class, new WhiteSourceIdentifiersService(ioc));
        ioc.put(OrganizationService.class, new OrganizationService(ioc));
        ioc.put(QueueFactory.class, new WssMultiEnvQueueFactoryImpl(ioc));
        return ioc;
    }

    @Override
    public void moduleRunning(BaseModule module) {
        logger.info("", module.getClass().getSimpleName() + " is running");
    }

    @Override
    public void moduleStopped(BaseModule module) {
        logger.info("", module.getClass().getSimpleName() + " stopped");
    }
}

/*
 * Lifecycle base for modules: start runs runModule on a new thread named after the subclass and
 * returns at once.
 */
package com.valsanor.common.module;

public abstract class BaseModule {

    protected ModuleHandler moduleHandler;

    protected BaseModule(ModuleHandler moduleHandler) {
        this.moduleHandler = moduleHandler;
    }

    public abstract void init();

    protected abstract void runModule();

    public abstract void stop();

    public void start() {
        new Thread(this::runModule, getClass().getSimpleName()).start();
    }
}

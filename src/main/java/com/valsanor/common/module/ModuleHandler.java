/*
 * Callbacks through which a module reports that it is running or stopped.
 */
package com.valsanor.common.module;

public interface ModuleHandler {

    void moduleRunning(BaseModule module);

    void moduleStopped(BaseModule module);
}

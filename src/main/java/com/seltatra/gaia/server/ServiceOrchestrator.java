/*
 * Lets engine services be shut down through one release call.
 */
package com.seltatra.gaia.server;

/** An engine service that can be released. */
public interface ServiceOrchestrator {
    void release();
}

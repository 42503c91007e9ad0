/*
 * Process-wide map from module id to ModuleEntry. Registering an id again replaces the earlier
 * entry, and an unknown id yields null.
 */
package com.seltatra.hider.modules.config;

import com.seltatra.hider.module.commons.ModuleEntry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleRegistry {

    private static final ModuleRegistry INSTANCE = new ModuleRegistry();
    /**
     * Because this is a ConcurrentHashMap, a null id or entry throws.
     */
    private final Map<String, ModuleEntry> modules = new ConcurrentHashMap<>();

    public static ModuleRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String moduleId, ModuleEntry entry) {
        modules.put(moduleId, entry);
    }

    public ModuleEntry getModule(String moduleId) {
        return modules.get(moduleId);
    }
}

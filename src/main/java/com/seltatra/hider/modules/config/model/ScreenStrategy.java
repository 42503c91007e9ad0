/*
 * Three start-screen choices with no logic of their own.
 */
package com.seltatra.hider.modules.config.model;

/**
 * Which workspace screen a SpaceFinder starts looking on.
 */
public enum ScreenStrategy {
    FIRST,
    SECOND,
    LAST_NOT_FIRST
}

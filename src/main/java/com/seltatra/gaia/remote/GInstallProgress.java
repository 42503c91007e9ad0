/*
 * Immutable snapshot of install progress; proceedEnd marks the snapshot that ends the operation.
 */
package com.seltatra.gaia.remote;

/**
 * Install progress as fractions 0..1: the progress reached and the most the current stage reaches.
 */
public class GInstallProgress {
    /**
     * Nothing here checks the 0..1 range or that progress stays at or below stageMaxProgress;
     * values are stored exactly as given.
     */
    private final double progress;
    private final double stageMaxProgress;
    private final boolean proceedEnd;

    public GInstallProgress(double progress, double stageMaxProgress, boolean proceedEnd) {
        this.progress = progress;
        this.stageMaxProgress = stageMaxProgress;
        this.proceedEnd = proceedEnd;
    }

    public double getProgress() {
        return progress;
    }

    public double getStageMaxProgress() {
        return stageMaxProgress;
    }

    public boolean isProceedEnd() {
        return proceedEnd;
    }
}

/*
 * SmartLifecycle phases of the application's own lifecycles.
 */
package run.halo.app.infra;

public enum InitializationPhase {

    /** The controllers that run the reconcilers. */
    CONTROLLERS(100);

    private final int phase;

    InitializationPhase(int phase) {
        this.phase = phase;
    }

    public int getPhase() {
        return phase;
    }
}

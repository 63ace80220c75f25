package beldavex.rebase.instance;

/** What an instance's server process is doing. */
public enum InstanceState {
    STOPPED, STARTING, RUNNING, STOPPING, CRASHED
}

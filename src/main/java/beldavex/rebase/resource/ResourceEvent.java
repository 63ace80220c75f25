package beldavex.rebase.resource;

import beldavex.rebase.instance.Instance;

/** Something happened to an instance's resources. */
public record ResourceEvent(EventType type, Instance instance) {
    public enum EventType { LOAD_STARTED, LOAD_COMPLETED, LOAD_FAILED, INSTALLED, REMOVED }
}

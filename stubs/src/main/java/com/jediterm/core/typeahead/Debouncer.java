// Stand-in for JetBrains' JediTerm (not on Maven Central): runs a task once after calls stop coming.
package com.jediterm.core.typeahead;

public interface Debouncer {
    void call();

    void terminateCall();
}

// Stand-in for JetBrains' JediTerm (not on Maven Central): who asked for a resize.
package com.jediterm.terminal;

public enum RequestOrigin {
    User, Remote
}

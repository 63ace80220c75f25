// Stand-in for JetBrains' JediTerm (not on Maven Central): where keys and terminal replies go (the process's input).
package com.jediterm.terminal;

public interface TerminalOutputStream {
    void sendBytes(byte[] response, boolean userInput);

    void sendString(String string, boolean userInput);
}

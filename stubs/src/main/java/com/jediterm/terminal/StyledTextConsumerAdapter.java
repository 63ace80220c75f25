// Stand-in for JetBrains' JediTerm (not on Maven Central): a StyledTextConsumer that ignores everything.
package com.jediterm.terminal;

import com.jediterm.terminal.model.CharBuffer;

public class StyledTextConsumerAdapter implements StyledTextConsumer {
    @Override
    public void consume(int x, int y, TextStyle style, CharBuffer characters, int startRow) {
    }

    @Override
    public void consumeQueue(int x, int y, int nulIndex, int startRow) {
    }
}

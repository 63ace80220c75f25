// Stand-in for BeldaVex's ReScreen framework (not published): the OpenGL text renderer; batching does nothing here.
package beldavex.rescreen.platform.lwjgl;

import beldavex.rescreen.render.TextRenderer;

public class TextRendererLwjgl extends TextRenderer {
    public void beginBatch() {
    }

    public void endBatch() {
    }
}

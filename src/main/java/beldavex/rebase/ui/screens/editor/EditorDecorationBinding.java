package beldavex.rebase.ui.screens.editor;

import java.nio.file.Path;

import beldavex.rebase.backend.FileSystemProvider;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.ui.widgets.editor.CodeEditorWidget;

/** What a decoration binder (FileEditorScreen.setEditorDecorationBinder) gets for each opened or saved file. */
public record EditorDecorationBinding(Instance instance, FileSystemProvider provider, Path workspaceRoot, Path file,
        String language, CodeEditorWidget editor) {
}

// Stand-in for BeldaVex's ReScreen framework (not published): the colour slots of a theme.
package beldavex.rescreen.theme;

public enum ThemeColor {
    background, innerBackground, innerBorder, innerBackgroundSelected,
    elementBackground, elementBorder, elementHoverBackground, elementHoverBorder,
    inClickableBackground, inClickableBorder,
    text, textDark, textHover, globalOuterBorder,
    selection, cursor, cursorAnimated,
    syntaxComment, syntaxGlobalVar, syntaxLocalVar, syntaxKeyword, syntaxString, syntaxNumber, syntaxBoolean, syntaxKey,
    terminalStatusBar, terminalText, terminalTextInput, terminalWarn, terminalError, terminalInfo
}

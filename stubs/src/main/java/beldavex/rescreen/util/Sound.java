// Stand-in for BeldaVex's ReScreen framework (not published): the UI sounds.
package beldavex.rescreen.util;

public enum Sound { CREATE, RECEIVEERROR }

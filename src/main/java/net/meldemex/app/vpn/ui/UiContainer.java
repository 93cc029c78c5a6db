/*
 * Holds only Marker, a nested interface with no methods.
 */
package net.meldemex.app.vpn.ui;

public class UiContainer {

    public static interface Marker {}

}

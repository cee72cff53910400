/*
 * Stand-in for the vivo union SDK (an outside service): the places jumpTo opens.
 */
package com.vivo.unionsdk.open;

public class VivoConstants {
    public enum JumpType {
        FORUM
    }
}

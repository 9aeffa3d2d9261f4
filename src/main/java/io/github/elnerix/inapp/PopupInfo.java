/*
 * Serializable record of a label, with priority and count both defaulting to 0.
 */
package io.github.elnerix.inapp;

import java.io.Serializable;

public class PopupInfo implements Serializable {
    public String label;
    public int priority = 0;
    public int count = 0;
}

/*
 * Empty interface that declares no constants or methods.
 */
package io.github.elnerix.constants;

public interface Tags {

}

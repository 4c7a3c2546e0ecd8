/*
 * Declares a final class with no fields or methods, so it holds no state and does nothing.
 */
package org.apache.commons.io.function;

public final class IOFunctionApiModelOutline {
}

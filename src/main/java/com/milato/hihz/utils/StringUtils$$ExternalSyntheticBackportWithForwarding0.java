/*
 * Declares an empty public final class with no fields or methods.
 */
package com.milato.hihz.utils;

public final class StringUtils$$ExternalSyntheticBackportWithForwarding0 {
}

/*
 * Declares an empty abstract base type that has no members or behavior of its own.
 */
package com.peldevia.dlna;

public abstract class DlnaBase {
}

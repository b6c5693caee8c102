/*
 * Declares an empty abstract base type with no members.
 */
package com.peldevia.pip;

public abstract class FloatingWindowBase {
}

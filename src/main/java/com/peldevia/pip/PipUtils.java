/*
 * Declares no members; being abstract, it cannot be instantiated.
 */
package com.peldevia.pip;

public abstract class PipUtils {
}

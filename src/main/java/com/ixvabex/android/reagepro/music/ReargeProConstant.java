/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixvabex.android.reagepro.music;

public class ReargeProConstant {
}

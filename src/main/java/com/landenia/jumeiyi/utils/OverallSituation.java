/*
 * Declares an empty public class with no fields or methods.
 */
package com.landenia.jumeiyi.utils;

public class OverallSituation
{
}

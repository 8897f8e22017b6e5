/*
 * Declares an empty public class with no fields or methods.
 */
package com.torrelio.youtu;

public class DataBindingInfo {
}

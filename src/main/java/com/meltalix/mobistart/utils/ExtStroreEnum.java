/*
 * Names five external storage outcomes: usable, shared, not found, short of space and other.
 */
package com.meltalix.mobistart.utils;

public enum ExtStroreEnum {
	OK,	SHARED, NOTFOUND, NOTSPACE, OTHER;
}

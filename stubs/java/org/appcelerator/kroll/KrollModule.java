/*
 * Stand-in for Titanium's KrollModule (the Titanium SDK is not served): the base class of a
 * module that the runtime creates by its id.
 */
package org.appcelerator.kroll;

public class KrollModule {
}

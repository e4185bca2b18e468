/*
 * Declares an empty public class with no fields or methods.
 */
package net.fenneren.Request;

public class SH_Request {
}

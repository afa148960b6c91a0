/*
 * Marker exception with no message; only its type identifies it.
 */
package com.renvatec.nomedia.firebase;

public class MoreSFException extends Exception {

}

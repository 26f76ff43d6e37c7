/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.ralnevo.bgsmssender;

public class SmsStats {
}

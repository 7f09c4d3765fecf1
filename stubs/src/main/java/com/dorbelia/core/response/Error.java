/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.response;

/**
 * An error a response can send.
 */
public class Error {
}

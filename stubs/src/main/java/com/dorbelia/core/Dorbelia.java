/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core;

/**
 * The platform itself; the brokers only hand it on.
 */
public class Dorbelia {
}

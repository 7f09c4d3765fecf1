/* Stand-in of the host: a plain replacement of its API for building, running and testing the brokers. */
package com.dorbelia.core.request;

public interface HttpRequest extends DorbeliaRequest {
}

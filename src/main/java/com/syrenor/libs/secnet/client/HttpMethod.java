/*
 * Request methods; execute passes the constant's name to setRequestMethod.
 */
package com.syrenor.libs.secnet.client;

public enum HttpMethod {
	GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE
}

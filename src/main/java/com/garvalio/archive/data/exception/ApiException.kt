/*
 * Exception carrying a code, either the HTTP status or the answer's body code.
 */
package com.garvalio.archive.data.exception

class ApiException(val code: Int, message: String?) : Exception(message)

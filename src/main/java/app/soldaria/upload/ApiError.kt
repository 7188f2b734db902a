/*
 * An exception that holds an HTTP status and detail, with the message "HTTP 404: detail" for
 * status 404.
 */
package app.soldaria.upload

class ApiError(val status: Int, val detail: String) :
    Exception("HTTP $status: $detail")

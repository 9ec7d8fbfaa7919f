// Stand-in for the Facebook SDK's GraphResponse: the answer of a Graph request, its JSON or its
// error.
package com.facebook;

public class GraphResponse {

    private final Object body;
    private final FacebookException error;

    GraphResponse(Object body, FacebookException error) {
        this.body = body;
        this.error = error;
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (error != null ? "error: " + error.getMessage() : body) + "}";
    }
}

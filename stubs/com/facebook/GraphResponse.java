// Stand-in for Facebook's GraphResponse: a Graph request's response (its data is handed to the callback itself).
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}

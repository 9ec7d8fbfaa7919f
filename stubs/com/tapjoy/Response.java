// Stand-in for tapjoy's Response: the project only passes it around.
package com.tapjoy;

public class Response {
}

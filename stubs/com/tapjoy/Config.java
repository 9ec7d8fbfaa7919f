// Stand-in for tapjoy's Config: the project only passes it around.
package com.tapjoy;

public class Config {
}

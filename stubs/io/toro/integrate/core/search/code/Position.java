// Stand-in for the package server's code search position.
package io.toro.integrate.core.search.code;

public record Position(int line, int column) {
}

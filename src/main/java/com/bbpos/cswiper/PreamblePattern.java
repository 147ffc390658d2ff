/*
 * Declares an empty type with no fields or methods.
 */
package com.bbpos.cswiper;

final class PreamblePattern {
}

/*
 * A compile-time constant, so branches on it are settled when compiling.
 */
package com.bbpos.cswiper;

/**
 * Build-time switches of the SDK. DEBUG makes each command first discard a second of recorded
 * input.
 */
final class SwiperConfig {

    static final boolean DEBUG = false;
}

package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.CAPK;

/**
 * A certification authority public key as the reader stores it: the controller's CAPK fields.
 */
public class CapkData extends CAPK {
}

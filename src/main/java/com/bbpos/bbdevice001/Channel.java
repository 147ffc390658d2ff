package com.bbpos.bbdevice001;

/**
 * A link to the device, such as the serial connection, that a DataSender writes through.
 */
interface Channel {
}

package com.welbenex.dds;

/**
 * Marker interface implemented by objects that hold DDS information.
 * 
 */
interface DisplayObject {

}

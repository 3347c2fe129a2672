/*
 * Empty interface: it declares no methods, so implementing it adds no behaviour.
 */
package com.ixvotix.supersonic;

public interface SupersonicShowListener {
}

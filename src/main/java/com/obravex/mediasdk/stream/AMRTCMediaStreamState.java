/*
 * Only one stream state is defined here: successful creation.
 */
package com.obravex.mediasdk.stream;

public enum AMRTCMediaStreamState {
    AMRTCMediaStreamStateCreateSuccess
}

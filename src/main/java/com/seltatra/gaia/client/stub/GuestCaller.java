package com.seltatra.gaia.client.stub;

/** The guest side of a broadcast call. */
public final class GuestCaller {
}

package com.yy.sdk.proto;

/**
 * A handler for packets carried inside another packet's payload.
 */
public interface WrapUriDataHandler extends UriDataHandler {
}

package org.zallano.core.resource;

/** A resource's content. */
public record Resource(byte[] bytes) {}

package org.zallano.core.runtime;

/** The integers from start to end inclusive, by step; a negative step counts down. */
public record VmIntSeq(long start, long end, long step) {}

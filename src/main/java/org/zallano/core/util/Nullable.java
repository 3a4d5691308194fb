package org.zallano.core.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks a parameter, field or return value that may be null. */
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface Nullable {}

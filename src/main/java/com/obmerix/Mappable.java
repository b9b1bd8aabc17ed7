package com.obmerix;

import java.util.Map;

/**
 * A thing that can give its values as a map of names to values.
 */
public interface Mappable
{
    public Map toMap();
}

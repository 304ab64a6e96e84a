package com.minecolonies.api.util;

public class ItemStackUtils {
}

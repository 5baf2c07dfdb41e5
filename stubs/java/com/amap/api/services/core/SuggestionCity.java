package com.amap.api.services.core;

/**
 * Stand-in for AMap search's com.amap.api.services.core.SuggestionCity (not served): a city
 * suggested when a keyword finds nothing; this stand-in suggests none.
 */
public class SuggestionCity {
}
